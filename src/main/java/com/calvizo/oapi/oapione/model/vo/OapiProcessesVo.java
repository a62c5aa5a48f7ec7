/*
 * Describes one process for search and listing. It adds the process name, code and version, the
 * owning department's code and name, and the developer and owner user names to the fields
 * inherited from ISearchEntityVo. It is a plain bean: fields are only stored and returned, with no
 * validation or defaults, so all of them may be null.
 */
package com.calvizo.oapi.oapione.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

/**
 * 流程所有的数据
 */

public class OapiProcessesVo extends ISearchEntityVo {

    @ApiModelProperty("流程名")
    private String procName;

    @ApiModelProperty("流程编号")
    private String procCode;

    @ApiModelProperty("所属部门编号")
    private String orgCode;

    @ApiModelProperty("开发者用户名")
    private String deveUserName;

    @ApiModelProperty("所有者用户名")
    private String ownUserName;

    @ApiModelProperty("流程版本")
    private String procVer;

    /**
     * Holds the department name next to orgCode. Nothing in this class keeps the two consistent,
     * so whoever fills the bean must set both.
     */
    @ApiModelProperty("部门")
    private String orgName;

    public String getProcName() {
        return procName;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getDeveUserName() {
        return deveUserName;
    }

    public void setDeveUserName(String deveUserName) {
        this.deveUserName = deveUserName;
    }

    public String getOwnUserName() {
        return ownUserName;
    }

    public void setOwnUserName(String ownUserName) {
        this.ownUserName = ownUserName;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getProcVer() {
        return procVer;
    }

    public void setProcVer(String procVer) {
        this.procVer = procVer;
    }
}
