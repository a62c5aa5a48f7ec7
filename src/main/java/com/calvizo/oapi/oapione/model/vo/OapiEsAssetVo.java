package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;

/**
 * 变量访问日志查询条件（变量id、动作、机器人、流程、时间范围、分页）
 */
@ApiModel(description = "变量访问日志查询条件")
public class OapiEsAssetVo extends OapiAssetVo {
}
