/*
 * Response view of a department with the same columns as OapiOrgDef except the ancestor id path,
 * plus id and creation and modification times; orgCode and orgName hold the full path while
 * curCode and curName hold this level only.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.sql.Timestamp;

@Getter
@Setter
@ApiModel("部门信息")
public class OrgDefInfo {
    @ApiModelProperty("主键ID")
    private Long id;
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
    @ApiModelProperty("来源")
    private String orgSource;
    @ApiModelProperty("上级部门编码")
    private String parentOrgCode;
    @ApiModelProperty("上级部门ID")
    private Long parentOrgId;
    @ApiModelProperty("上级部门名称")
    private String parentOrgName;
    @ApiModelProperty("创建时间")
    private Timestamp createTime;
    @ApiModelProperty("修改时间")
    private Timestamp modifyTime;
}
