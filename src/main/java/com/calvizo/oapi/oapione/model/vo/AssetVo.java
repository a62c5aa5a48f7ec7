/*
 * Describes one robot asset, a named text or password value that MyBatis-Plus maps to the
 * t_rpa_asset table, with Lombok generating the accessors. The Bean Validation groups split the
 * rules: AddGroup and UpdateGroup both require a name and value and bound their lengths, while
 * type and robot number are required only under AddGroup, so an update may leave them blank.
 */
package com.calvizo.oapi.oapione.model.vo;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.OapiEntity;
import com.calvizo.common.validator.group.AddGroup;
import com.calvizo.common.validator.group.UpdateGroup;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel("变量信息")
@TableName(value = "t_rpa_asset")
public class AssetVo extends OapiEntity {
    private static final long serialVersionUID = 1L;
    /**
     * These are the allowed assetType values, but no annotation ties assetType to them, so any
     * non-blank string passes validation.
     */
    public static final String ASSET_TYPE_TEXT="text";
    public static final String ASSET_TYPE_PASSWD="passwd";
    public static final String IS_CLIENT_EDIT_NO="no";
    public static final String IS_CLIENT_EDIT_YES="yes";

    @ApiModelProperty("变量名称")
    @NotBlank(message="assetName不能为空",groups = {AddGroup.class, UpdateGroup.class} )
    @Size(message="assetName长度只能为1~50,",min = 1,max=50,groups = {AddGroup.class, UpdateGroup.class})
    private String assetName;

    @ApiModelProperty("变量值")
    @NotBlank(message="assetValue不能为空",groups = {AddGroup.class, UpdateGroup.class})
    @Size(message="assetValue长度只能为1~100,",min = 1,max=100,groups = {AddGroup.class, UpdateGroup.class})
    private String assetValue;

    @ApiModelProperty("变量类型text：文本passwd：密码")
    @NotBlank(message="assetType不能为空",groups = AddGroup.class)
    private String assetType;

    @ApiModelProperty("变量描述")
    @Size(message="assetDesc长度只能为1~100,",min = 0,max=100,groups = {AddGroup.class, UpdateGroup.class})
    private String assetDesc;

    @ApiModelProperty("机器人编号")
    @NotBlank(message="robotsNo不能为空",groups = AddGroup.class)
    private String robotsNo;

    @ApiModelProperty("机器人别名")
    private String agentAlias;

    @ApiModelProperty("客户端可修改")
    private String isClientEdit=IS_CLIENT_EDIT_NO;

    @ApiModelProperty("是否python表达式")
    private String isPythonExpr="no";

    @ApiModelProperty("所属部门编号")
    private String orgCode;
}
