/*
 * Mutable holder for two Integer values, a login failure count and a verification value, used only
 * through plain getters and setters.
 */
package com.calvizo.sso.model;

public class SessionUser {
    private Integer loginFailureTimes;
    private Integer verification;

    public Integer getLoginFailureTimes() {
        return loginFailureTimes;
    }

    public void setLoginFailureTimes(Integer loginFailureTimes) {
        this.loginFailureTimes = loginFailureTimes;
    }

    public Integer getVerification() {
        return verification;
    }

    public void setVerification(Integer verification) {
        this.verification = verification;
    }

}
