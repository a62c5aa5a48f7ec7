package com.calvizo.common.base.controller;

/**
 * <p>页面 controller 基类</p>
 */
public abstract class PageController extends BaseController {

}
