/*
 * Opens a JNDI LDAP connection with a simple bind, runs searches and turns each entry into an
 * ordered map from attribute name to its first value. Call init before query, because query
 * searches the context that init stores. queryByContext accepts any context. The static close
 * releases a context: it ignores null and only logs failures at debug level.
 */
package com.calvizo.common;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.StringUtils;

/**
 * AD/LDAP 连接（JNDI）：以管理员账号绑定，按过滤条件查询条目属性。
 */
public class LDAPConnection {
    private static final Log log = LogFactory.get(LDAPConnection.class);

    /**
     * Set only by init and null until then, so calling query before init makes queryByContext
     * throw NullPointerException on ctx.search.
     */
    private LdapContext ldapContext;

    /**
     * 连接并以 account/pwd 简单绑定，失败抛出 AuthenticationException / CommunicationException 等
     */
    public void init(String host, int port, String account, String pwd) throws NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, account);
        // Hashtable rejects null values, so a null password is stored as an empty string instead
        // of making put throw NullPointerException.
        env.put(Context.SECURITY_CREDENTIALS, null == pwd ? "" : pwd);
        // follow makes JNDI chase referrals itself instead of raising ReferralException to the
        // caller.
        env.put(Context.REFERRAL, "follow");
        // This timeout, 2000 ms, only limits how long opening the connection may take; it does not
        // limit reads on an open connection.
        env.put("com.sun.jndi.ldap.connect.timeout", "2000");
        ldapContext = new InitialLdapContext(env, null);
    }

    public LdapContext getLdapContext() {
        return ldapContext;
    }

    /**
     * 在子树中查询
     *
     * @param base   查询根（DN）；为空时取 domain
     * @param domain 域名（example.com）或 DN（DC=example,DC=com）
     * @param attrs  返回的属性
     * @param filter 过滤条件
     */
    public List<Map<String, Object>> query(String base, String domain, String[] attrs, String filter) throws NamingException {
        // A non-blank base is used as it is; otherwise the domain is converted, so base null and
        // domain example.com search under DC=example,DC=com.
        String searchBase = StringUtils.isNotBlank(base) ? base : toDn(domain);
        return queryByContext(ldapContext, searchBase, filter, attrs, SearchControls.SUBTREE_SCOPE);
    }

    /**
     * 按范围查询（scope：0 本条目，1 下一级，2 子树），属性取第一个值
     */
    public List<Map<String, Object>> queryByContext(LdapContext ctx, String base, String filter, String[] attrs, int scope) throws NamingException {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(scope);
        controls.setReturningAttributes(attrs);
        // The filter is normalised: a blank filter becomes (objectClass=*), which matches every
        // entry; cn=x is wrapped to (cn=x); and (cn=x) is left unchanged.
        String realFilter = StringUtils.isBlank(filter) ? "(objectClass=*)" : filter.startsWith("(") ? filter : "(" + filter + ")";
        List<Map<String, Object>> result = new ArrayList<>();
        // A null base becomes the empty name, so the search starts at the context's own root.
        NamingEnumeration<SearchResult> answer = ctx.search(null == base ? "" : base, realFilter, controls);
        while (answer.hasMore()) {
            Attributes attributes = answer.next().getAttributes();
            Map<String, Object> map = new LinkedHashMap<>();
            NamingEnumeration<? extends Attribute> all = attributes.getAll();
            while (all.hasMore()) {
                Attribute attribute = all.next();
                // Attribute.get returns only the first value, so the other values of a
                // multi-valued attribute are dropped; LinkedHashMap keeps the order the server
                // returned.
                map.put(attribute.getID(), attribute.get());
            }
            result.add(map);
        }
        return result;
    }

    /**
     * Null is ignored and a NamingException is logged at debug level instead of being rethrown, so
     * this can run in finally blocks.
     */
    public static void close(LdapContext ctx) {
        if (null == ctx) {
            return;
        }
        try {
            ctx.close();
        } catch (NamingException e) {
            log.debug(e);
        }
    }

    /**
     * A blank value, including null, or one already containing = is returned unchanged; otherwise
     * each dot-separated label becomes a DC part, so corp.example.com becomes
     * DC=corp,DC=example,DC=com.
     */
    private static String toDn(String domain) {
        if (StringUtils.isBlank(domain) || domain.contains("=")) {
            return domain;
        }
        return "DC=" + String.join(",DC=", domain.split("\\."));
    }
}
