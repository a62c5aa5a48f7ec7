/*
 * Request body for creating an asset. Every constraint belongs to AddGroup, so it runs only when
 * validation is invoked with that group. Unlike AssetVo, it requires orgCode and gives
 * isClientEdit and isPythonExpr no default, so they stay null when omitted.
 */
package com.calvizo.oapi.oapione.model.vo;

import com.calvizo.common.validator.group.AddGroup;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OapiAssetAddVo {


    public static final String IS_DEIT_YES="yes";
    public static final String IS_DEIT_NO="no";
    public static final String TYPE_TEXT="text";
    public static final String TYPE_PWD="passwd";
    public static final Long LIMIT_PWD_SIZE=100L;
    public static final Long LIMIT_TEXT_SIZE=4096L;

    @ApiModelProperty(value ="变量名",required=true)
    @NotBlank(message="assetName不能为空",groups = AddGroup.class)
    @Size(message="assetName长度只能为1~50,",min = 1,max=50,groups = AddGroup.class)
    private String assetName;

    @ApiModelProperty(value ="变量类型  text/passwd" ,required=true)
    @NotBlank(message="assetType不能为空",groups = AddGroup.class)
    private String assetType;

    @ApiModelProperty(value ="变量值",required=true)
    @NotBlank(message="assetValue不能为空",groups = AddGroup.class)
    private String assetValue;

    @ApiModelProperty("变量描述")
    @Size(message=  "assetDesc长度不能超过100,",max=100,groups = AddGroup.class)
    private String assetDesc;

    @ApiModelProperty(value ="机器人编号",required=true)
    @NotBlank(message="robotsNo不能为空",groups = AddGroup.class)
    private String robotsNo;

    @ApiModelProperty("是否客户端修改   yes/no")
    private String isClientEdit;

    @ApiModelProperty("是否是Python表达式  yes/no")
    private String isPythonExpr;

    @ApiModelProperty("部门编号")
    @NotBlank(message="部门编号不能为空",groups = AddGroup.class)
    private String orgCode;

}
