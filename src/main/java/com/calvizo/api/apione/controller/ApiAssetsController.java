/*
 * Registers a REST controller under the configured API prefix that declares no handler methods of
 * its own.
 */
package com.calvizo.api.apione.controller;

import com.calvizo.common.base.controller.PageController;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/${apiprefix-pyapi}")
public class ApiAssetsController extends PageController {
}
