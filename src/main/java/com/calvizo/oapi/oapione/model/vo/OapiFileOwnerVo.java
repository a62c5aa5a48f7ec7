/*
 * Base for the share-file requests, naming the owner; all four fields are optional here, and no
 * check requires any of them.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

/**
 * 共享文件的归属：用户（id 或用户名）或流程（编号或名称）
 */
@Getter
@Setter
public class OapiFileOwnerVo {

    @ApiModelProperty("用户id")
    private Long userId;

    @ApiModelProperty("用户名")
    private String userName;

    @ApiModelProperty("流程编号")
    private String procCode;

    @ApiModelProperty("流程名")
    private String procName;
}
