/*
 * MyBatis-Plus entity for t_org_def, adding department columns to those inherited from OapiEntity;
 * equals and hashCode include the inherited fields through callSuper.
 */
package com.calvizo.oapi.oapione.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.OapiEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 部门表（开放接口）。orgCode/orgName 为全路径（如 "-A-B-"），curCode/curName 为本级。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "部门表")
@TableName("t_org_def")
public class OapiOrgDef extends OapiEntity {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("本级编码")
    private String curCode;
    @ApiModelProperty("本级名称")
    private String curName;
    @ApiModelProperty("部门全路径编码")
    private String orgCode;
    @ApiModelProperty("部门全路径名称")
    private String orgName;
    @ApiModelProperty("排序")
    private Integer orgPos;
    @ApiModelProperty("描述")
    private String description;
    @ApiModelProperty("来源 sys/ad/third")
    private String orgSource;
    @ApiModelProperty("上级部门编码")
    private String parentOrgCode;
    /**
     * Top-level departments hold 0 here rather than null, so a root test compares with 0.
     */
    @ApiModelProperty("上级部门ID，顶级为0")
    private Long parentOrgId;
    @ApiModelProperty("上级部门名称")
    private String parentOrgName;
    /**
     * Holds the ids of all ancestors joined by '-', the id form of the tree path that orgCode
     * holds in codes.
     */
    @ApiModelProperty("祖先ID路径，以-分隔")
    private String curParentId;
}
