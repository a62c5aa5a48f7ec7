/*
 * Carries the fields for querying and returning asset variables: name, value, type, description,
 * owning robot, department and process, plus filter inputs such as the combined query text and
 * sort settings. It extends ISearchEntityVo and overrides the sortType accessors and
 * defaultSortField declared there, so callers going through the base type get the values held
 * here. Every field is a String except assetSortType, which holds an Elastic.Order, and no
 * accessor validates or converts its input.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;
import com.calvizo.common.elastic.Elastic;

import io.swagger.annotations.ApiModelProperty;

public class RpaAssetVo extends ISearchEntityVo {
    @ApiModelProperty(value = "变量名称")
    private String assetName;
    @ApiModelProperty(value = "变量值")
    private String assetValue;
    /**
     * Stored as a free String; the documented values are text and passwd, but any string,
     * including null, is kept as given.
     */
    @ApiModelProperty(value = "变量类型text：文本passwd：密码")
    private String assetType;
    @ApiModelProperty(value = "变量描述")
    private String assetDesc;
    @ApiModelProperty(value = "机器人编号")
    private String robotsNo;
    @ApiModelProperty(value = "机器人别名")
    private String agentAlias;
    /**
     * Flag kept as a String rather than a boolean, so callers must compare its text; isPythonExpr
     * below follows the same rule.
     */
    @ApiModelProperty(value = "客户端可修改")
    private String isClientEdit;
    @ApiModelProperty(value = "是否python表达式")
    private String isPythonExpr;
    @ApiModelProperty(value = "所属部门编号")
    private String orgCode;
    @ApiModelProperty(value = "所属部门名称")
    private String orgName;
    @ApiModelProperty(value = "动作")
    private String action;
    @ApiModelProperty(value = "流程名")
    private String procName;
    /**
     * Single combined-query input, kept apart from the per-field filters above so both can be set
     * on one request.
     */
    @ApiModelProperty(value = "综合查询")
    private String queryAll;
    @ApiModelProperty(value = "用户名")
    private String userName;

    /**
     * Sort field name and, below it, its direction as an Elastic.Order; the two are set
     * independently and neither falls back to the other.
     */
    @ApiModelProperty(value = "变量排序")
    private String assetSort;

    @ApiModelProperty(value = "变量排序类型")
    private Elastic.Order assetSortType;

    /**
     * String form of the sort direction, held in this class's own field by the overridden
     * accessors below; it is never derived from or synced with assetSortType here.
     */
    @ApiModelProperty(value = "变量排序类型返回值")
    private String sortType;


    /**
     * Overrides the base getter, so a caller using an ISearchEntityVo reference reads this class's
     * sortType field.
     */
    @Override
    public String getSortType() {
        return sortType;
    }

    @Override
    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public Elastic.Order getAssetSortType() {
        return assetSortType;
    }

    public void setAssetSortType(Elastic.Order assetSortType) {
        this.assetSortType = assetSortType;
    }

    public String getAssetSort() {
        return assetSort;
    }

    public void setAssetSort(String assetSort) {
        this.assetSort = assetSort;
    }

    /**
     * Returns the snake_case key asset_name rather than the Java property name assetName, so
     * renaming the stored field means changing this literal too.
     */
    @Override
    public String defaultSortField() {
        return "asset_name";
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getProcName() {
        return procName;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public String getQueryAll() {
        return queryAll;
    }

    public void setQueryAll(String queryAll) {
        this.queryAll = queryAll;
    }
}
