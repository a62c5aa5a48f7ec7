/*
 * Carries the filter and paging inputs of a robot (agent) list query: a name to search for,
 * terminal type, department code, licence and current-user-department switches, a scheduling flag,
 * a process code and version, and a compatible-or-strict mode. The class holds values only, with
 * no logic of its own. The string constants hold the literal values that its yes/no switches take,
 * and page and size come from the inherited search base.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

public class AgentSelectVo extends ISearchEntityVo {

    /**
     * 是否查询全部机器人
     */
    public final static String IS_ALL_AGENT_YES = "yes";

    /**
     * 是否查询全部机器人
     */
    public final static String IS_ALL_AGENT_NO = "no";

    /**
     * 是否拥有许可
     */
    public final static String IS_HAS_LIC = "yes";

    /**
     * Matches the strict setting of compliant; both are boxed Integer objects, so compare with
     * STRICT_MODE.equals(compliant), which gives false when compliant is null, rather than ==,
     * which compares references.
     */
    public static final Integer STRICT_MODE = 1;

    /**
     * 页面查询的名称
     */
    @ApiModelProperty(value = "页面查询的名称")
    private String queryName;

    /**
     * 终端类型
     */
    @ApiModelProperty(value = "终端类型:robot 后台机器人;assistant 前台机器人")
    private String agentType;

    /**
     * 部门编码
     */
    @ApiModelProperty(value = "部门编码")
    private String orgCode;

    /**
     * 是否是全部类型机器人查询
     */
    @ApiModelProperty(value = "是否是全部类型机器人查询")
    private String isAgent;

    /**
     * 是否查询管理者绑定
     */
    @ApiModelProperty(value = "是否查询管理者绑定")
    private String listType;

    /**
     * 是否绑定许可
     */
    @ApiModelProperty(value = "是否绑定许可")
    private String hastLic;

    /**
     * 是否根据当前登录者过滤部门 是传yes ; 否：不传
     */
    @ApiModelProperty(value = "是否根据当前登录者过滤部门 是传yes ; 否：不传")
    private String isUserOrg;

    /**
     * 是否调度查询
     */
    @ApiModelProperty(value = "是否调度查询")
    private Boolean queryForSch = false;

    /**
     * 流程code
     */
    @ApiModelProperty(value = "流程code")
    private String procCode;

    /**
     * 流程ver
     */
    @ApiModelProperty(value = "流程ver")
    private String procVer;

    /**
     * 是否兼容模式,0:兼容,1:严格
     */
    @ApiModelProperty(value = "是否兼容模式,0:兼容,1:严格")
    private Integer compliant;

    /**
     * The field has no default, so this returns null when no mode was supplied; otherwise 0 means
     * compatible and 1, equal to STRICT_MODE, means strict.
     */
    public Integer getCompliant() {
        return compliant;
    }

    public void setCompliant(Integer compliant) {
        this.compliant = compliant;
    }


    public String getQueryName() {
        return queryName;
    }

    public void setQueryName(String queryName) {
        this.queryName = queryName;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getIsAgent() {
        return isAgent;
    }

    public void setIsAgent(String isAgent) {
        this.isAgent = isAgent;
    }

    public String getListType() {
        return listType;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    public String getHastLic() {
        return hastLic;
    }

    public void setHastLic(String hastLic) {
        this.hastLic = hastLic;
    }

    public String getIsUserOrg() {
        return isUserOrg;
    }

    public void setIsUserOrg(String isUserOrg) {
        this.isUserOrg = isUserOrg;
    }

    /**
     * These overrides only read and write the inherited page and size fields, adding no checks, so
     * any int, including zero or a negative number, is stored as given.
     */
    @Override
    public int getPage() {
        return page;
    }

    @Override
    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public void setSize(int size) {
        this.size = size;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    /**
     * The field starts as false, so this returns false rather than null unless a caller explicitly
     * sets null.
     */
    public Boolean getQueryForSch() {
        return queryForSch;
    }

    public void setQueryForSch(Boolean queryForSch) {
        this.queryForSch = queryForSch;
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getProcVer() {
        return procVer;
    }

    public void setProcVer(String procVer) {
        this.procVer = procVer;
    }
}
