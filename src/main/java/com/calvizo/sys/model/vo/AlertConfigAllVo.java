/*
 * Holds one user's alert settings: the user id, mail address, whether mail is wanted, four role
 * flags and the set of alert names the user takes part in. Alert names enter only through
 * addAlertName and are checked with containAlertName. Both methods skip null, empty and
 * whitespace-only names, so the set never gains a blank entry through them. The role flags start
 * false, while isReceMail starts null.
 */
package com.calvizo.sys.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Title:通知用户配置视图</p>
 *
 */
public class AlertConfigAllVo extends ISearchEntityVo {

    private Long userId;

    /**
     * 通知配置项数组 通知配置记录
     */
    private Set<String> alertNameSet = new HashSet<>();

    /**
     * 邮件地址
     */
    private String mail;
    /**
     * 是否通过邮件接收通知
     */
    private Boolean isReceMail;

    /**
     * 是否为管理者(所属项目级角色)
     */
    private Boolean isManager = false;

    /**
     * 是否为开发者
     */
    private Boolean isDeveloper = false;

    /**
     * 是否为应用/流程所有者
     */
    private Boolean isOwner = false;

    /**
     * 是否为使用者
     */
    private Boolean isApply = false;

    /**
     * Returns false for a blank name without looking at the set. Otherwise it does an exact,
     * case-sensitive HashSet lookup, so "abc" does not match "ABC" or " abc".
     */
    public boolean containAlertName(String alertName){
        if(StringUtils.isBlank(alertName)){
            return false;
        }
        return this.alertNameSet.contains(alertName);
    }

    /**
     * Quietly ignores blank names. Adding the same name twice leaves a single entry, because the
     * backing store is a Set.
     */
    public void addAlertName(String alertName){
        if(StringUtils.isBlank(alertName)){
            return ;
        }
        this.alertNameSet.add(alertName);
    }


    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    /**
     * May return null until a value is set, since this field has no default, unlike the role
     * flags.
     */
    public Boolean getIsReceMail() {
        return isReceMail;
    }

    public void setIsReceMail(Boolean isReceMail) {
        this.isReceMail = isReceMail;
    }

    /**
     * The role setters accept null, which replaces the false default, so callers reading these
     * flags must allow for null.
     */
    public Boolean getIsManager() {
        return isManager;
    }

    public void setIsManager(Boolean isManager) {
        this.isManager = isManager;
    }

    public Boolean getIsDeveloper() {
        return isDeveloper;
    }

    public void setIsDeveloper(Boolean isDeveloper) {
        this.isDeveloper = isDeveloper;
    }

    public Boolean getIsOwner() {
        return isOwner;
    }

    public void setIsOwner(Boolean isOwner) {
        this.isOwner = isOwner;
    }

    public Boolean getIsApply() {
        return isApply;
    }

    public void setIsApply(Boolean isApply) {
        this.isApply = isApply;
    }
}
