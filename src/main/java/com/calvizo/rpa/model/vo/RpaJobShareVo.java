/*
 * Carries the data for sharing a job: the job and the sharing user, a share token, an expiry, an
 * access password, an open or close status, and the logged-in user's id, department and name. It
 * extends ISearchEntityVo, so the same object can also serve as a search input. Expiry is set as a
 * String, and getExpiryTimeObj derives its Timestamp form from that String on each call.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;
import com.calvizo.common.util.DateUtils;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.Date;

/**
 * 分享流程 vo 模型类
 *
 * @className: RpaJobShareVo
 */
public class RpaJobShareVo extends ISearchEntityVo {

    /**
     * Public constant holding random; nothing in this class assigns it to the type field, so
     * callers compare against it or set it themselves.
     */
    public static final String TYPE = "random";

    @ApiModelProperty(value = "任务id")
    private Long jobId;
    @ApiModelProperty(value = "分享者用户ID")
    private Long userId;

    @ApiModelProperty(value = "分享人")
    private String curName;

    @ApiModelProperty(value = "分享TOKEN")
    private String shareToken;
    /**
     * Textual expiry that getExpiryTimeObj passes to DateUtils.parseDate, so it must be in a
     * format that parser accepts.
     */
    @ApiModelProperty(value = "有效期")
    private String expiryTime;
    /**
     * Cached Timestamp form of expiryTime; it has no setter and is written only by
     * getExpiryTimeObj.
     */
    @ApiModelProperty(value = "有效期时间类型")
    private Timestamp expiryTimeObj;
    @ApiModelProperty(value = "访问密码")
    private String passwd;
    /**
     * Free String; the documented values are open and close, but any string is stored.
     */
    @ApiModelProperty(value = "分享状态 open 打开分享 close 关闭分享")
    private String status;
    @ApiModelProperty(value = "登录用户id")
    private Long loginUserId;
    @ApiModelProperty(value = "登录用户部门")
    private String loginOrgCode;
    @ApiModelProperty(value = "登录用户名")
    private String loginUserName;

    @ApiModelProperty(value = "类型")
    private String type;

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getShareToken() {
        return shareToken;
    }

    public void setShareToken(String shareToken) {
        this.shareToken = shareToken;
    }

    public String getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(String expiryTime) {
        this.expiryTime = expiryTime;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getLoginUserId() {
        return loginUserId;
    }

    public void setLoginUserId(Long loginUserId) {
        this.loginUserId = loginUserId;
    }

    public String getLoginOrgCode() {
        return loginOrgCode;
    }

    public void setLoginOrgCode(String loginOrgCode) {
        this.loginOrgCode = loginOrgCode;
    }

    public String getLoginUserName() {
        return loginUserName;
    }

    public void setLoginUserName(String loginUserName) {
        this.loginUserName = loginUserName;
    }

    public String getCurName() {
        return curName;
    }

    public void setCurName(String curName) {
        this.curName = curName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Re-parses expiryTime on every call and overwrites the cached field only when parseDate
     * returns a date. If it returns null, the earlier value is returned, which is null until a
     * parse has succeeded. For example, a parsed Date whose getTime() is 1000 yields new
     * Timestamp(1000).
     */
    public Timestamp getExpiryTimeObj() {
        Date expiryDate = DateUtils.parseDate(this.expiryTime);
        if (null != expiryDate) {
            this.expiryTimeObj = new Timestamp(expiryDate.getTime());
        }
        return expiryTimeObj;
    }
}
