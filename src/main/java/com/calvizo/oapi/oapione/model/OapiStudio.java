/*
 * Shares OapiRobot's fields and its t_cda_agent mapping, adding nothing but its own API model
 * name.
 */
package com.calvizo.oapi.oapione.model;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;

/**
 * 设计器：机器人表中类型为 studio 的终端
 */
@ApiModel(value = "设计器")
@TableName("t_cda_agent")
public class OapiStudio extends OapiRobot {

    private static final long serialVersionUID = 1L;
}
