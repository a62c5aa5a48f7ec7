/*
 * Defines a named variable stored in t_rpa_asset, with a value, a type (text or passwd), a
 * description, a robot number and alias, a client-edit flag, a Python-expression flag and an
 * owning department code. orgName and agentInfo are non-persisted and are filled for display. The
 * class only holds state: nothing here validates the type, the value length or the flag strings.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;
import com.calvizo.rpa.model.vo.AgentVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

@ApiModel(value="变量信息")
@TableName("t_rpa_asset")
public class RpaAsset extends ISearchEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The setter accepts any string for assetType, so values other than these two constants are
     * stored unchanged.
     */
    public static final String ASSET_TYPE_TEXT = "text";
    public static final String ASSET_TYPE_PASSWD = "passwd";
    /**
     * The client-edit flag is stored as the text yes or no rather than as a Boolean, so compare it
     * with equals; a null value matches neither.
     */
    public static final String IS_CLIENT_EDIT_NO = "no";
    public static final String IS_CLIENT_EDIT_YES = "yes";
    /**
     * Upper-case names for the robotsNo and agentAlias columns.
     */
    public static final String ROBOTS_NO = "ROBOTS_NO";
    public static final String AGENT_ALIAS = "AGENT_ALIAS";
    /**
     * Long size limits named for the two asset types; this class never applies them, so
     * setAssetValue accepts a 5000-character text value unless the caller first checks it against
     * 4096.
     */
    public static final Long LIMIT_PWD_SIZE = 100L;
    public static final Long LIMIT_TEXT_SIZE = 4096L;

    @ApiModelProperty(value = "变量名称")
    private String assetName;

    @ApiModelProperty(value = "变量值")
    private String assetValue;

    @ApiModelProperty(value = "变量类型text：文本passwd：密码")
    private String assetType;

    @ApiModelProperty(value = "变量描述")
    private String assetDesc;

    @ApiModelProperty(value = "机器人编号")
    private String robotsNo;

    @ApiModelProperty(value = "机器人别名")
    private String agentAlias;

    @ApiModelProperty(value = "客户端可修改")
    private String isClientEdit;

    /**
     * A String flag with no constants defined for its values here, unlike isClientEdit.
     */
    @ApiModelProperty(value = "是否python表达式")
    private String isPythonExpr;

    @ApiModelProperty(value = "所属部门编号")
    private String orgCode;

    /**
     * Non-persisted, while orgCode above is stored, so loading a row gives the code but leaves the
     * name null until it is looked up.
     */
    @ApiModelProperty(value = "所属部门名称")
    @TableField(exist = false)
    private String orgName;

    /**
     * Keyed by Long and not persisted; the getter returns this same map, so changes made by
     * callers show up on the entity.
     */
    @TableField(exist = false)
    private Map<Long, AgentVo> agentInfo;

    public Map<Long, AgentVo> getAgentInfo() {
        return agentInfo;
    }

    public void setAgentInfo(Map<Long, AgentVo> agentInfo) {
        this.agentInfo = agentInfo;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public String getAssetValue() {
        return assetValue;
    }

    public void setAssetValue(String assetValue) {
        this.assetValue = assetValue;
    }

    public String getAssetType() {
        return assetType;
    }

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

    public void setIsClientEdit(String isClientEdit) {
        this.isClientEdit = isClientEdit;
    }

    public String getIsPythonExpr() {
        return isPythonExpr;
    }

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
}
