/*
 * Query object for listing or acting on assets; it extends OapiPage and adds filters by name,
 * department, asset id, process, robot and a from/to range. Every field has a plain hand-written
 * getter and setter with no checks, so any field may be null and callers decide which filters
 * apply.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description ="变量信息")
public class OapiAssetVo extends  OapiPage {
    @ApiModelProperty("变量名称")
    private String assetName;

    /**
     * userInOrgCode and loginOrgCode are separate fields, and setting one does not fill the other.
     */
    @ApiModelProperty("用户部门")
    private String userInOrgCode;

    @ApiModelProperty("变量id")
    private Long assetId;

    /**
     * action is free text; the annotation lists edit, create and read, but no check limits it to
     * them.
     */
    @ApiModelProperty("访问动作:edit,create,read")
    private String action;

    @ApiModelProperty("所属流程")
    private String procCode;

    @ApiModelProperty("所属机器人")
    private String robotNo;

    //开始时间
    @ApiModelProperty("开始时间")
    private String from;

    //结束时间
    @ApiModelProperty("结束时间")
    private String to;

    @ApiModelProperty("许可编号")
    private String loginOrgCode;

    public String getLoginOrgCode() {
        return loginOrgCode;
    }

    public void setLoginOrgCode(String loginOrgCode) {
        this.loginOrgCode = loginOrgCode;
    }

    public Long getAssetId() {
        return assetId;
    }

    public void setAssetId(Long assetId) {
        this.assetId = assetId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getRobotNo() {
        return robotNo;
    }

    public void setRobotNo(String robotNo) {
        this.robotNo = robotNo;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public String getUserInOrgCode() {
        return userInOrgCode;
    }

    public void setUserInOrgCode(String userInOrgCode) {
        this.userInOrgCode = userInOrgCode;
    }
}
