package com.calvizo.sso.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * APP授权表 实体类：开放接口调用方（accessKey/secretKey），归属一个部门。
 */
@TableName("t_app_access")
@Data
@EqualsAndHashCode(callSuper = true)
public class AppAccess extends ISearchEntity {
    private static final long serialVersionUID = 1L;

    /**
     * Display name of the calling application.
     */
    @ApiModelProperty("应用名称")
    private String appName;
    @ApiModelProperty("所属部门编码")
    private String orgCode;
    @ApiModelProperty("所属部门名称")
    private String orgName;
    /**
     * Identifies the caller; secretKey is its matching secret.
     */
    @ApiModelProperty("访问key")
    private String accessKey;
    @ApiModelProperty("访问密钥")
    private String secretKey;
    @ApiModelProperty("描述")
    private String description;
    /**
     * ID of the user who created the entry.
     */
    @ApiModelProperty("创建人ID")
    private Long createUserId;
}
