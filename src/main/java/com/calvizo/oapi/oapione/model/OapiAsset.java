/*
 * Asset variable entity mapped to table t_rpa_asset and tagged with a robot number and a
 * department code. Validation groups split the rules: name and value are required on both add and
 * update, while type and robot number are required only on add, so an update may leave them blank.
 * Both yes/no flags start at the "no" constant. Fields marked exist = false travel with the object
 * for queries and responses, but MyBatis-Plus leaves them out of its generated inserts, updates
 * and selects.
 */
package com.calvizo.oapi.oapione.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.OapiEntity;
import com.calvizo.common.validator.group.AddGroup;
import com.calvizo.common.validator.group.UpdateGroup;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

/**
 * 变量表
 * 
 */
@ApiModel("变量信息")
@TableName("t_rpa_asset")
public class OapiAsset extends OapiEntity {
    private static final long serialVersionUID = 1L;
    /**  * 变量类型为文本 */
    public static final String ASSET_TYPE_TEXT = "text";
    /** * 变量类型为密码 */
    public static final String ASSET_TYPE_PASSWD = "passwd";
    /** * 不客户端修改 */
    public static final String IS_CLIENT_EDIT_NO = "no";
    /** * 客户端可修改 */
    public static final String IS_CLIENT_EDIT_YES = "yes";
    /** * 密码长度上限 */
    public static final Long LIMIT_PWD_SIZE = 100L;
    /** * 文本长度上限 */
    public static final Long LIMIT_TEXT_SIZE = 4096L;
    /** * 数据模块KEY */
    public static final String DATA_MODULE = "data_module";
    /** * 数据模块VALUE */
    public static final String DATA_MODULE_ASSET = "asset";
    /** * assetName */
    @ApiModelProperty(value = "变量名称")
    @NotBlank(message = "assetName不能为空", groups = {AddGroup.class, UpdateGroup.class})
    @Size(message = "assetName长度只能为1~50,", min=1, max = 50, groups = {AddGroup.class, UpdateGroup.class})
    private String assetName;
    /** * assetValue */
    @ApiModelProperty(value = "变量值")
    @NotBlank(message = "assetValue不能为空", groups = {AddGroup.class, UpdateGroup.class})
    private String assetValue;
    /** * assetType */
    @ApiModelProperty(value = "变量类型text：文本passwd：密码")
    @NotBlank(message = "assetType不能为空", groups = AddGroup.class)
    private String assetType;
    /** * assetDesc */
    @ApiModelProperty(value = "变量描述")
    @Size(message = "assetDesc长度只能为1~100,", min=0, max = 100, groups = {AddGroup.class, UpdateGroup.class})
    private String assetDesc;
    /** * robotsNo */
    @ApiModelProperty(value = "机器人编号")
    @NotBlank(message = "robotsNo不能为空", groups = AddGroup.class)
    private String robotsNo;
    /** * agentAlias */
    @ApiModelProperty(value = "机器人别名")
    private String agentAlias;
    /** * isClientEdit; */
    @ApiModelProperty(value = "客户端可修改")
    private String isClientEdit = IS_CLIENT_EDIT_NO;
    /**  * isPythonExpr; */
    @ApiModelProperty(value = "是否python表达式")
    private String isPythonExpr = IS_CLIENT_EDIT_NO;
    /** * orgCode; */
    @ApiModelProperty(value = "所属部门编号")
    private String orgCode;
    /**
     * The department name is not a column; it only carries a display name alongside the stored
     * orgCode.
     */
    @ApiModelProperty(value = "所属部门名称")
    @TableField(exist = false)
    private String orgName;
    /**
     * Non-persistent, so a value set here is neither written by generated inserts or updates nor
     * used as a column in generated conditions.
     */
    @ApiModelProperty(value = "变量ID")
    @TableField(exist = false)
    private Long assetId;
    /**
     * The caller's department code, kept apart from the stored orgCode; it never reaches the
     * table.
     */
    @ApiModelProperty(value = "登录部门")
    @TableField(exist = false)
    private String loginOrgCode;

    /**
     * Non-persistent application id that only travels with the object.
     */
    @TableField(exist = false)
    private Long appId;

    /**
     * Non-persistent application name, a companion to appId.
     */
    @TableField(exist = false)
    private String appName;

    public Long getAssetId() {
        return assetId;
    }

    public void setAssetId(Long assetId) {
        this.assetId = assetId;
    }

    public String getAssetName() {
        return assetName;
    }

    /**
     * The name must be 1 to 50 characters under both the add and update validation groups.
     */
    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public String getAssetValue() {
        return assetValue;
    }

    /**
     * The value is required in both groups; LIMIT_TEXT_SIZE (4096) and LIMIT_PWD_SIZE (100) name
     * length caps by type, but no annotation here applies them.
     */
    public void setAssetValue(String assetValue) {
        this.assetValue = assetValue;
    }

    public String getAssetType() {
        return assetType;
    }

    /**
     * The expected values are ASSET_TYPE_TEXT or ASSET_TYPE_PASSWD; an update may leave this blank
     * because its NotBlank check belongs to AddGroup only.
     */
    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }

    public String getAssetDesc() {
        return assetDesc;
    }

    public void setAssetDesc(String assetDesc) {
        this.assetDesc = assetDesc;
    }

    public String getRobotsNo() {
        return robotsNo;
    }

    public void setRobotsNo(String robotsNo) {
        this.robotsNo = robotsNo;
    }

    public String getAgentAlias() {
        return agentAlias;
    }

    public void setAgentAlias(String agentAlias) {
        this.agentAlias = agentAlias;
    }

    public String getIsClientEdit() {
        return isClientEdit;
    }

    /**
     * Stores the value as given; IS_CLIENT_EDIT_YES and IS_CLIENT_EDIT_NO are the named values,
     * and null overwrites the "no" default.
     */
    public void setIsClientEdit(String isClientEdit) {
        this.isClientEdit = isClientEdit;
    }

    public String getIsPythonExpr() {
        return isPythonExpr;
    }

    /**
     * This flag reuses the client-edit "no" string as its default; passing null replaces that
     * default.
     */
    public void setIsPythonExpr(String isPythonExpr) {
        this.isPythonExpr = isPythonExpr;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
