/*
 * Checks a user's password against an AD/LDAP directory by pointing the injected LdapTemplate at a
 * server built from an AdConfig and then binding as that user. The LdapTemplate and one
 * LdapContextSource are shared by every call, so connection settings are rewritten on each
 * authenticate call. Both methods are synchronized on this bean, so one caller's settings cannot
 * be overwritten by another before its bind completes.
 */
package com.calvizo.rpa.utils;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.sys.model.AdConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.AuthenticationSource;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.stereotype.Component;

@Component
public class LdapManager {
    private static final Log log = LogFactory.get(LdapManager.class);
    @Autowired
    private LdapTemplate ldapTemplate;

    private String http = "ldap://";
    /**
     * Single context source reused and reconfigured on every conn call, not one per request.
     */
    LdapContextSource cs = new LdapContextSource();

    public synchronized void conn(AdConfig adConfig) {
        // A null config leaves the template on whatever server the previous call set, and
        // authenticate still goes on to bind against it.
        if (adConfig == null) {
            log.error("账号需要输入域登陆账号");
            return;
        }
        String adAddress = adConfig.getAdAddress();
        String port = adConfig.getPort();
        String baseDn = adConfig.getBaseDn();
        String manageAccount = adConfig.getManageAccount();
        String managePassword = adConfig.getManagePassword();
        cs.setCacheEnvironmentProperties(false);
        cs.setUrl(http + adAddress + ":" + port);
        cs.setBase(baseDn);
        // The manager account is the identity used to search for the user's entry before the
        // user's own bind.
        cs.setAuthenticationSource(new AuthenticationSource() {
            public String getCredentials() {
                return managePassword;
            }
            public String getPrincipal() {
                return manageAccount;
            }
        });

        ldapTemplate.setContextSource(cs);
        ldapTemplate.setIgnorePartialResultException(true);

    }

    /**
     * Returns true only when exactly one entry matches sAMAccountName and a bind with the given
     * password succeeds.
     */
    public synchronized Boolean authenticate(AdConfig adConfig, String username, String password) {
        // Empty passwords are rejected before any bind, since an LDAP simple bind with an empty
        // password can succeed as an unauthenticated bind.
        if (password == null || password.isEmpty()) {
            return false;
        }
        conn(adConfig);
        EqualsFilter filter = new EqualsFilter("sAMAccountName", username);
        // An empty base searches from the base DN set in conn.
        boolean authenticated = ldapTemplate.authenticate("", filter.toString(), password);
        return authenticated;

    }

}
