/*
 * Connects the local user and department tables to an Active Directory server described by the
 * first stored AdConfig row. connectText and all test a candidate server; all anonymously reads
 * the server's naming contexts. getAdUser first runs adUserFilter, a direct LDAP search that
 * checks the login name sits inside an accepted department. It then runs checkUser, which uses a
 * Spring LdapTemplate to lock or unlock the local account and, when synchronization is on, turns
 * the user's OU path into dash-joined department rows before creating or moving the user.
 * bindingLicense ties a user to a license seat and an agent row, raising the license's used count
 * and refreshing LicenseCache. detectOrgAndUser walks OUs recursively and locks local users no
 * longer found.
 */
package com.calvizo.sys.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.LDAPConnection;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.common.util.SecretUtil;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.LicenseUserMapper;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.LicenseUser;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.RoleMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.Role;
import com.calvizo.sauth.model.User;
import com.calvizo.sso.model.vo.PersonVo;
import com.calvizo.sys.mapper.AdConfigMapper;
import com.calvizo.sys.mapper.LicenseMapper;
import com.calvizo.sys.model.AdConfig;
import com.calvizo.sys.model.License;
import com.calvizo.sys.service.AdConfigService;
import com.calvizo.sys.service.LicenseService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.AuthenticationSource;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.query.LdapQuery;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.ldap.support.LdapEncoder;
import org.springframework.stereotype.Service;

/**
 * Generic CRUD helpers such as getOne, used by adUserFilter, are inherited from ISearchServiceImpl
 * over AdConfigMapper.
 */
@Service
public class AdConfigServiceImpl extends ISearchServiceImpl<AdConfigMapper, AdConfig> implements AdConfigService {

    @Autowired
    private AdConfigMapper adConfigMapper;

    @Autowired
    private OrgDefMapper orgDefMapper;

    @Autowired
    private UserMapper userMapper;

    @Resource
    private RoleMapper roleMapper;

    @Autowired
    private LicenseMapper licenseMapper;

    @Autowired
    private LicenseUserMapper licenseUserMapper;

    @Autowired
    private CdaAgentMapper cdaAgentMapper;

    @Autowired
    private LicenseCache licenseCache;
    @Autowired
    private RedisUtils redisUtils;

    @Autowired
    private LicenseService licenseService;

    /**
     * Shared connection state on this service bean; only detectOrgAndUser and detectUser read
     * these fields, and they expect a live connection and context in them. adUserFilter declares
     * locals with the same names instead.
     */
    private LDAPConnection ldap = null;
    private LdapContext ctx = null;
    /**
     * orgNum is raised by setOrgToOrgName for every department row it inserts; nothing in this
     * class resets it, so it accumulates over the bean's lifetime.
     */
    int orgNum = 0;
    int userNum = 0;


    /**
     * Tests a connection with the submitted settings rather than the stored ones, except for the
     * password fallback below. The result is a status code only: ok when LDAPConnection yields a
     * context, otherwise one of several error statuses.
     */
    @Override
    public ResultVo<String> connectText(AdConfig adConfig) {
        //adConfig到这里可以进行检测
        String adAddress = adConfig.getAdAddress();
        String port = adConfig.getPort();
        String manageAccount = adConfig.getManageAccount();
        String managePassword = adConfig.getManagePassword();

        //密码为空且地址、端口与库中配置一致时使用库中已保存的密码
        AdConfig adConfigDB = this.getAdConfigs();
        // The stored password is reused only when the form leaves it blank and both address and
        // port equal the stored ones. Example: stored host A:389, form A:389 with a blank password
        // tests with the stored password; form B:389 tests with the blank one.
        if (StringUtils.isBlank(managePassword) && null != adConfigDB && StringUtils.isNotBlank(adConfigDB.getManagePassword())
                && StringUtils.equals(adAddress, adConfigDB.getAdAddress())
                && StringUtils.equals(port, adConfigDB.getPort())) {
            managePassword = adConfigDB.getManagePassword();
        }

        if (StringUtils.isBlank(adAddress)) {
            return ResultVo.error(ResultStatus.AD_ADADDRESS_ISNULL);
        }
        if (StringUtils.isBlank(port)) {
            return ResultVo.error(ResultStatus.AD_PORT_ISNULL);
        }
        if (StringUtils.isBlank(manageAccount)) {
            return ResultVo.error(ResultStatus.AD_MANAGEACCOUNT_ISNULL);
        }
        // An account without '@', i.e. not in user@domain form, is rejected with the same status
        // as a blank account.
        if (!manageAccount.contains("@")) {
            return ResultVo.error(ResultStatus.AD_MANAGEACCOUNT_ISNULL);
        }
        LdapContext ldapContext = null;
        try {
            LDAPConnection ldapConnection = new LDAPConnection();
            // A non-numeric port makes parseInt throw NumberFormatException, which falls to the
            // generic catch and is reported as AD_CONNECT_ISNULL.
            ldapConnection.init(adAddress, Integer.parseInt(port), manageAccount, managePassword);
            ldapContext = ldapConnection.getLdapContext();
            if (null != ldapContext) {
                return ResultVo.ok(ResultStatus.AD_CONNECT_SUCCESS);
            }
            return ResultVo.error(ResultStatus.AD_CONNECT_ISNULL);
        } catch (AuthenticationException e) {
            return ResultVo.error(ResultStatus.AD_ERR_LOGIN);
        } catch (CommunicationException e) {
            return ResultVo.error(ResultStatus.AD_ERR_CONNECT);
        } catch (Exception e) {
            return ResultVo.error(ResultStatus.AD_CONNECT_ISNULL);
        } finally {
            // Closing in finally releases the test connection on success, on each error return and
            // on exceptions alike.
            try {
                if (null != ldapContext) {
                    ldapContext.close();
                }
            } catch (NamingException e) {
                log.debug(e);
            }
        }
    }

    /**
     * Removes, in place, every user map whose objectCategory does not contain checkFilter. Maps
     * without objectCategory are kept, and a blank checkFilter keeps everything. The list must be
     * modifiable.
     */
    private void paresUser(String checkFilter, List<Map<String, Object>> users) {
        if (users != null && !users.isEmpty()) {
            Iterator<Map<String, Object>> userIterator = users.iterator();
            while (userIterator.hasNext()) {
                Map<String, Object> user = userIterator.next();
                Object objectCategoryObj = user.get("objectCategory");
                if (StringUtils.isNotBlank(checkFilter) && null != objectCategoryObj) {
                    String objectCategroy = (String)objectCategoryObj;
                    // Substring test: with checkFilter "Person", a category
                    // "CN=Person,CN=Schema,..." is kept and "CN=Computer,CN=Schema,..." is
                    // dropped.
                    if (!objectCategroy.contains(checkFilter)) {
                        log.warn("------------解析过滤用户：--------------" + user);
                        // Removing through the iterator avoids the ConcurrentModificationException
                        // that list.remove inside the loop would raise.
                        userIterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Same objectCategory rule as paresUser, applied to department entries from the OU query.
     */
    private void parseOrgdef (String checkFilter, List<Map<String, Object>> orgs) {
        if (orgs != null && !orgs.isEmpty()) {
            Iterator<Map<String, Object>> orgsIterator = orgs.iterator();
            while (orgsIterator.hasNext()) {
                Map<String, Object> org = orgsIterator.next();
                Object objectCategoryObj = org.get("objectCategory");
                if (StringUtils.isNotBlank(checkFilter) && null != objectCategoryObj) {
                    String objectCategroy = (String)objectCategoryObj;
                    if (!objectCategroy.contains(checkFilter)) {
                        log.warn("------------解析过滤部门：--------------" + org);
                        orgsIterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Reads the root DSE of the given host and returns its namingContexts values, the DNs a user
     * can choose as base DN. The result is an empty list when the search returns no entry.
     */
    @Override
    public ResultVo<List<String>> all(AdConfig cdaAdCnfVO) {
        //adConfig到这里可以进行检测
        String adAddress = cdaAdCnfVO.getAdAddress();
        String port = cdaAdCnfVO.getPort();
        if (StringUtils.isBlank(adAddress)) {
            return ResultVo.error(ResultStatus.AD_ADADDRESS_ISNULL);
        }
        if (StringUtils.isBlank(port)) {
            return ResultVo.error(ResultStatus.AD_PORT_ISNULL);
        }
        LdapContext context = null;
        try {
            // No principal or credentials are put into the environment, so this is an anonymous
            // bind and the server must allow an anonymous read of its root entry.
            Hashtable<String, String> env = new Hashtable<String, String>();

            String put = env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, "ldap://" + adAddress + ":" + Integer.parseInt(port));
            env.put(Context.REFERRAL, "follow");
            // Connect timeout in milliseconds: an unreachable host fails after about two seconds
            // instead of the platform's default TCP timeout.
            env.put("com.sun.jndi.ldap.connect.timeout", "2000");
            context = new InitialLdapContext(env, null);
            // An empty base with OBJECT_SCOPE selects the root DSE entry itself and nothing below
            // it.
            String base = "";
            String filter = "(objectclass=*)";
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.OBJECT_SCOPE);
            NamingEnumeration<SearchResult> results = context.search(base, filter, controls);
            List<String> namingContextsList = new ArrayList<String>();
            if (results.hasMore()) {
                Attributes attrs = results.next().getAttributes();
                if (attrs != null) {
                    // namingContexts is multi-valued, for example "DC=corp,DC=com" plus
                    // configuration partitions. If the attribute is absent, getAll on null throws
                    // and the generic catch reports AD_CONNECT_ISNULL.
                    Attribute namingContexts = attrs.get("namingContexts");
                    NamingEnumeration enumeration = namingContexts.getAll();
                    while (enumeration.hasMore()) {
                        namingContextsList.add((String) enumeration.next());
                    }
                }
            }
            return ResultVo.ok(namingContextsList);
        } catch (CommunicationException e) {
            return ResultVo.error(ResultStatus.AD_ERR_CONNECT);
        } catch (Exception e) {
            return ResultVo.error(ResultStatus.AD_CONNECT_ISNULL);
        } finally {
            try {
                if (null != context) {
                    context.close();
                }
            } catch (NamingException e) {
                log.debug(e);
            }
        }
    }

    /**
     * Succeeds only if both steps pass. adUserFilter confirms membership using the stored config,
     * while checkUser works with the adConfig passed in, so the two may point at different
     * servers.
     */
    @Override
    public boolean getAdUser(User sourceUser, AdConfig adConfig, String bindingLicense) {
        if (StringUtils.isBlank(sourceUser.getUserName())) {
            return false;
        }
        if (adConfig == null) {
            return false;
        }

        //先判断这人是否在AD域当中
        boolean b = adUserFilter(sourceUser.getUserName());
        if (!b) {
            return false;
        } else {
            return checkUser(sourceUser.getUserName(), adConfig, sourceUser, bindingLicense);
        }
    }

    /**
     * Answers whether any entry under the first stored config's base DN has this sAMAccountName;
     * it writes nothing.
     */
    @Override
    public boolean isUserByName(String userName) {
        if (StringUtils.isBlank(userName)) {
            return false;
        }

        AdConfig adConfig = adConfigMapper.selectOne(new QueryWrapper<AdConfig>().last("limit 1"));

        LdapTemplate ldapTemplate = getLdapTemplate(adConfig);

        // LdapQueryBuilder's is() escapes the value into an equality filter, so characters such as
        // '*' in userName are matched literally.
        LdapQuery query = LdapQueryBuilder.query().where("sAMAccountName").is(userName);
        List<PersonVo> people = ldapTemplate.find(query, PersonVo.class);

        return CollectionUtils.isNotEmpty(people);
    }

    /**
     * Syncs one login against AD. An existing local user is locked when AD no longer has the name,
     * or unlocked when it has it again. Then, if AD has the name and synchronization is enabled,
     * the user's department chain and user row are created or updated and the license is bound. It
     * returns whether AD has the name.
     */
    private boolean checkUser(String userName, AdConfig adConfig, User sourceUser, String bindingLicense) {

        LdapTemplate ldapTemplate = getLdapTemplate(adConfig);

        //先判断是否锁定, 用户表检测用户是否存在，如果不存在
        // 并且启用了AD同步，就把他转换成用户。
        User user = userMapper.selectOne(new QueryWrapper<User>().eq("USER_NAME", userName).last("limit 1"));
        // Lock and unlock apply only to a user already in the table; a brand-new login skips
        // straight to the sync below.
        if (user != null) {
            LdapQuery query = LdapQueryBuilder.query().where("sAMAccountName").is(userName);
            List<PersonVo> people = ldapTemplate.find(query, PersonVo.class);
            // Missing from AD: status 1 and adLock are set together, and releaseLicense frees the
            // user's seat so another user can take it.
            if (people == null || people.size() <= 0) {
                //尝试锁定
                user.setAdLock(true);
                user.setStatus(1);
                userMapper.updateById(user);
                licenseService.releaseLicense(user);
                return false;
            } else {
                // Only an AD lock is undone here. Status returns to 0 only when handLock is
                // explicitly FALSE, so a manual lock, or a null handLock, keeps the account's
                // status.
                if ((people != null && people.size() > 0) && Boolean.TRUE.equals(user.getAdLock())) {
                    user.setAdLock(false);
                    if (Boolean.FALSE.equals(user.getHandLock())) {
                        user.setStatus(0);
                    }
                    userMapper.updateById(user);
                }
            }
        }

        // The search runs again after the lock step; this second result alone decides the sync and
        // the return value.
        LdapQuery query = LdapQueryBuilder.query().where("sAMAccountName").is(userName);
        List<PersonVo> people = ldapTemplate.find(query, PersonVo.class);

        if (people != null && people.size() > 0) {
            PersonVo personVo = people.get(0);
            String adName = personVo.getLoginName();
            // The match is case-sensitive. When loginName differs from userName, nothing is
            // synced, yet the method still returns true at the end.
            if (StringUtils.isNotEmpty(adName) && adName.equals(userName)) {//域里才进行同步操作

                if (adConfig.getSynchronize()) { //同步用户部门
                    // The DN is reversed into an OU path, as in getOrgNameByDistinguishedName:
                    // "CN=bob,OU=Dev,OU=Sales,DC=corp,DC=com" becomes "-Sales-Dev-". Only
                    // upper-case "OU" components count.
                    String groupNames = personVo.getDistinguishedName().toString();
                    String[] splits = groupNames.split(",");
                    StringBuilder builder = new StringBuilder();
                    for (int i = splits.length - 1; i >= 0; i--) {
                        String[] orgSplit = splits[i].split("=");
                        if (orgSplit[0].equals("OU")) {
                            builder.append("-").append(orgSplit[1]);
                        }
                    }
                    builder.append("-");
                    //查询机构名称是否存在,不存在就创建新的
                    QueryWrapper<OrgDef> orgQueryWrapper = new QueryWrapper<>();
                    orgQueryWrapper.eq("ORG_NAME", builder.toString());
                    // The ORG_NAME lookup does not filter on ORG_SOURCE, so a same-named
                    // department of any source is accepted.
                    OrgDef orgDef = orgDefMapper.selectOne(orgQueryWrapper);
                    if (orgDef != null) {
                        //如果用户表不存在,更新或者新增一条用户信息

                        QueryWrapper<User> userQueryWrapper = new QueryWrapper<>();
                        // Finds the user only within this department's code. A user filed under
                        // another department misses here, and setUser then moves the ad-sourced
                        // row to this department.
                        userQueryWrapper.eq("USER_NAME", userName).eq("ORG_CODE", orgDef.getOrgCode()).last("limit 1");
                        User orgToUser = userMapper.selectOne(userQueryWrapper);
                        if (orgToUser == null) {
                            this.setUser(sourceUser, orgDef, bindingLicense);
                        } else {//查询用户信息设置部门
                            orgToUser.setModifyTime(DateUtils.getTimestamp());
                            orgToUser.setLoginSource(sourceUser.getLoginSource());
                            if (sourceUser.getLastLoginTime() != null) {
                                orgToUser.setLastLoginTime(sourceUser.getLastLoginTime());
                            }
                            userMapper.updateById(orgToUser);
                            if (StringUtils.isNotBlank(bindingLicense)) {
                                this.userExitsBindLicens(orgDef, bindingLicense, orgToUser);
                            }
                        }

                    } else {
                        // The whole department chain is created first so that setUser can read an
                        // org code and name from it.
                        OrgDef tbOrg = this.setOrgToOrgName(builder.toString());
                        this.setUser(sourceUser, tbOrg, bindingLicense);
                    }

                }
            }

            // True whenever AD has the name, whether or not anything was synced.
            return true;
        }

        return false;
    }

    /**
     * A new context source and template are built on each call from the given config. The
     * connection uses the config's bind account and base DN, so queries through it are relative to
     * that DN.
     */
    private LdapTemplate getLdapTemplate(AdConfig adConfig) {
        LdapContextSource cs = new LdapContextSource();
        // With caching off, the context source rebuilds its environment for each context it opens,
        // so credentials are fetched from the authentication source every time.
        cs.setCacheEnvironmentProperties(false);
        String url = "ldap://" + adConfig.getAdAddress() + ":" + adConfig.getPort();
        cs.setUrl(url);
        cs.setBase(adConfig.getBaseDn());
        //设置服务用户密码
        cs.setAuthenticationSource(new AuthenticationSource() {
            public String getCredentials() {
                return adConfig.getManagePassword();
            }

            public String getPrincipal() {
                return adConfig.getManageAccount();
            }
        });
        LdapTemplate ldapTemplate = new LdapTemplate(cs);
        // AD answers searches near a domain root with referrals, which surface as
        // PartialResultException; ignoring them lets find() return the entries it did get.
        ldapTemplate.setIgnorePartialResultException(true);
        return ldapTemplate;
    }


    /**
     * Puts an ad-sourced user into orgDef. An existing row with USER_SOURCE "ad" and the same name
     * is moved and refreshed; otherwise a new row is inserted with defaults. A blank user name
     * writes nothing.
     */
    private void setUser(User user, OrgDef orgDef, String bindingLicense) {

        if (StringUtils.isBlank(user.getUserName())) {
            log.info("用户名为空");
            return;
        }

        // Only rows with USER_SOURCE "ad" are matched, so a local row of another source with the
        // same name is not reused.
        User oldUser = userMapper.selectOne(new QueryWrapper<User>().eq("USER_SOURCE", "ad").eq("USER_NAME", user.getUserName()).last("limit 1"));
        if (oldUser != null) {
            oldUser.setOrgCode(orgDef.getOrgCode());
            oldUser.setOrgName(orgDef.getOrgName());
            oldUser.setModifyTime(DateUtils.getTimestamp());
            oldUser.setLoginSource(user.getLoginSource());
            if (user.getLastLoginTime() != null) {
                oldUser.setLastLoginTime(user.getLastLoginTime());
            }
            userMapper.updateById(oldUser);

            // This runs even with a blank bindingLicense. In that case bindingLicense matches
            // neither "assistant" nor "studio" and writes nothing.
            this.userExitsBindLicens(orgDef, bindingLicense, oldUser);

        } else {
            User newUser = new User();
            newUser.setUserName(user.getUserName());
            newUser.setOrgName(orgDef.getOrgName());
            newUser.setOrgCode(orgDef.getOrgCode());
            newUser.setStatus(0);
            newUser.setIsNeedModifyPwd(0);
            newUser.setDescription("");
            newUser.setUserSource("ad");
            newUser.setLoginSource(user.getLoginSource());
            if (user.getLastLoginTime() != null) {
                newUser.setLastLoginTime(user.getLastLoginTime());
            }
            newUser.setHandLock(false);
            newUser.setIsReceMail(false);
            newUser.setHandAsstAuth(false);
            newUser.setHandStudioAuth(false);
            // The stored password is an md5 of the name plus a fresh uuid, so it is not known to
            // anyone and the account is meant for AD login.
            newUser.setUserPassword(SecretUtil.md5Encode(user.getUserName() + ISearchUtils.uuid()));
            newUser.setUserAlias(user.getUserName());
            newUser.setCreateTime(DateUtils.getTimestamp());
            newUser.setModifyTime(DateUtils.getTimestamp());
            newUser.setLoginFailureTimes(User.IS_MODIFY_PWD_FALSE);
            // New AD users get the "devAndApp" role when it exists; otherwise roleId stays unset.
            Role role = roleMapper.selectOne(new QueryWrapper<Role>().eq("ROLE_NAME", "devAndApp").last("limit 1"));
            if (role != null) {
                newUser.setRoleId(role.getId());
            }

            // Insert must precede bindingLicense, which stores user.getId() in the LicenseUser and
            // agent rows.
            userMapper.insert(newUser);
            if (StringUtils.isNotBlank(bindingLicense)) {
                bindingLicense(newUser, orgDef, bindingLicense);
            }
        }

    }

    /**
     * Ensures oldUser holds a usable seat of type bindingLicense. With no binding row it binds
     * one. With a row, it checks that row's license and rebinds only when that license's status is
     * not 0.
     */
    private void userExitsBindLicens(OrgDef orgDef, String bindingLicense, User oldUser) {
        //如果绑定证书空，则插入用户和证书的对应表
        List<LicenseUser> licenseUsers = licenseUserMapper.selectList(new QueryWrapper<LicenseUser>().eq("BUND_TYPE", bindingLicense).eq("USER_ID", oldUser.getId()));
        if (CollectionUtils.isEmpty(licenseUsers)) {
            bindingLicense(oldUser, orgDef, bindingLicense);
        } else {
            //检测证书是否有效
            String licSn = licenseUsers.get(0).getLicSn();
            List<License> linces = licenseMapper.selectList(new QueryWrapper<License>().eq("LIC_SN", licSn));

            // Status 0 is the same test bindingLicense uses when picking a license. Example: the
            // bound license now has status 1, so the user's seat is released and a seat on a
            // status-0 license is taken.
            if (!Integer.valueOf(0).equals(linces.get(0).getStatus())) {
                licenseService.releaseLicense(oldUser);
                bindingLicense(oldUser, orgDef, bindingLicense);
            }

        }
    }

    /**
     * 绑定许可证
     */
    public void bindingLicense(User user, OrgDef orgDef, String bindingLicense) {

        // Status-0 licenses, newest first; the first with a free seat of the requested type wins.
        // Example: the newest has 10 of 10 studio seats used and the next has 3 of 5, so the
        // second is chosen. An unknown type never matches.
        List<License> licenses = licenseMapper.selectList(new QueryWrapper<License>().eq("STATUS", 0).orderByDesc("create_time"));
        License license = null;
        for (License ls : licenses) {
            if ("assistant".equals(bindingLicense) && ls.getUsedAssistants() < ls.getTotalAssistants()) {
                license = ls;
                break;
            }
            if ("studio".equals(bindingLicense) && ls.getUsedStudios() < ls.getTotalStudios()) {
                license = ls;
                break;
            }
        }

        if ("assistant".equals(bindingLicense)) {
            if (user.getHandAsstAuth()) {
            }
        }

        if ("studio".equals(bindingLicense)) {
            if (user.getHandStudioAuth()) {
            }
        }

        // With no license found, or a blank type, nothing below is written and the user stays
        // unbound.
        if (license != null && StringUtils.isNotBlank(bindingLicense)) {
            //证书使用数量修改与用户关联
            Timestamp timestamp = DateUtils.getTimestamp();

            LicenseUser licenseUser = new LicenseUser();
            licenseUser.setUserId(user.getId());
            licenseUser.setLicSn(license.getLicSn());
            licenseUser.setBundType(bindingLicense);
            licenseUser.setCreateTime(timestamp);
            licenseUser.setModifyTime(timestamp);
            licenseUserMapper.insert(licenseUser);

            // The same wrapper serves as the lookup and the update condition. The update entity
            // carries only licSn, so under MyBatis-Plus's default null-skipping only that column
            // changes on the matching agents.
            QueryWrapper<CdaAgent> eq = new QueryWrapper<CdaAgent>().eq("agent_no", user.getUserName()).eq("agent_type", bindingLicense);
            List<CdaAgent> agentList = cdaAgentMapper.selectList(eq);
            if (CollectionUtils.isNotEmpty(agentList)) {
                CdaAgent newAgent = new CdaAgent();
                newAgent.setLicSn(license.getLicSn());
                cdaAgentMapper.update(newAgent, eq);
            } else {
                //插入agent表
                CdaAgent cdaAgent = new CdaAgent();
                cdaAgent.setAgentNo(user.getUserName());
                cdaAgent.setAgentAlias(user.getUserName());
                cdaAgent.setAgentType(bindingLicense);
                cdaAgent.setIsManager(false);
                cdaAgent.setRpaUserName(user.getUserName());
                cdaAgent.setOrgCode(orgDef.getOrgCode());
                cdaAgent.setCurOrgName(orgDef.getCurName());
                cdaAgent.setStatus(0);
                cdaAgent.setLicSn(license.getLicSn());
                cdaAgent.setLicStatus(0);
                cdaAgent.setWinStatus("unbind");
                cdaAgent.setUnderManagerment(false);
                cdaAgent.setAutoLogin(false);
                cdaAgent.setIdentity(user.getRoleId());
                cdaAgent.setCreateTime(timestamp);
                cdaAgent.setModifyTime(timestamp);
                cdaAgentMapper.insert(cdaAgent);
            }

            // The used count is raised only after the link rows exist, then written back and
            // pushed into the cache. The chosen license is the in-memory copy read at the top.
            if ("assistant".equals(bindingLicense)) {
                license.setUsedAssistants(license.getUsedAssistants() + 1);
            } else if ("studio".equals(bindingLicense)) {
                license.setUsedStudios(license.getUsedStudios() + 1);
            }
            license.setModifyTime(DateUtils.getTimestamp());
            licenseMapper.updateById(license);
            // Refreshes LicenseCache so readers of the cache see the new used count.
            licenseCache.cacheLicense(license);
        }
    }


    /**
     * Maps each department entry's DN to its dash-joined OU path, skipping entries with a blank or
     * missing DN. Duplicates are kept; the value must be a String or the cast throws.
     */
    private List<String> transOrgforList(List<Map<String, Object>> orgs) {
        Iterator<Map<String, Object>> orgIter = orgs.iterator();
        List<String> orgsList = new ArrayList<>();
        while (orgIter.hasNext()) {
            Map<String, Object> stringObjectMap = orgIter.next();
            String groupNames = (String) stringObjectMap.get("distinguishedName");
            if (StringUtils.isNotBlank(groupNames)) {
                String[] splits = groupNames.split(",");
                StringBuilder builder = new StringBuilder();
                for (int i = splits.length - 1; i >= 0; i--) {
                    String[] orgSplit = splits[i].split("=");
                    if (orgSplit[0].equals("OU")) {
                        builder.append("-").append(orgSplit[1]);
                    }
                }
                builder.append("-");
                String orgName = builder.toString();
                orgsList.add(orgName);
            }
        }
        return orgsList;
    }

    /**
     * Reverses the DN's OU components into "-A-B-" form: "CN=x,OU=B,OU=A,DC=d" gives "-A-B-". A DN
     * with no OU component gives "-".
     */
    private String getOrgNameByDistinguishedName(String groupNames) {
        String[] splits = groupNames.split(",");
        StringBuilder builder = new StringBuilder();
        for (int i = splits.length - 1; i >= 0; i--) {
            String[] orgSplit = splits[i].split("=");
            if (orgSplit[0].equals("OU")) {
                builder.append("-").append(orgSplit[1]);
            }
        }
        builder.append("-");
        return builder.toString();
    }

    /**
     * Keeps only users whose own OU path equals the path of some accepted department, keyed by
     * sAMAccountName. Example: a user at "-Sales-Dev-" is kept only if a department DN also yields
     * "-Sales-Dev-". Each user map must contain distinguishedName.
     */
    private Map<String, Map<String, Object>> filterUsersByOrgs(List<Map<String, Object>> users, List<Map<String, Object>> orgs) {
        List<String> orgsList = this.transOrgforList(orgs);
        Map<String, Map<String, Object>> map = new HashMap<>();
        for (Map<String, Object> userMap : users) {
            String groupNames = this.getOrgNameByDistinguishedName(userMap.get("distinguishedName").toString());
            if (orgsList.contains(groupNames)) {
                // Users sharing a sAMAccountName overwrite each other; the last one wins.
                map.put((String) userMap.get("sAMAccountName"), userMap);
            }
        }
        return map;
    }

    /**
     * Creates every missing level of an OU path such as "-Sales-Dev-" as ad-sourced department
     * rows, linking each to its parent, and returns the row for the full path. orgName must have
     * the "-A-B-" form with at least one segment.
     */
    private OrgDef setOrgToOrgName(String orgName) {
        long parentId = 0L;
        Integer curPos;
        String curCode;
        Timestamp timestamp = DateUtils.getTimestamp();
        StringBuilder orgNameBuilder = new StringBuilder();
        // Strips the outer dashes: "-Sales-Dev-" becomes "Sales-Dev", then splits into
        // ["Sales","Dev"].
        String qcName = orgName.substring(1, orgName.length() - 1);
        String[] split = qcName.split("-");
        parentId = 0L;
        String parentName;
        String parentCode;
        String curParentId;
        /**
         * 查询第一个节点存不存在，不存在就新增
         */
        OrgDef oneOrg = orgDefMapper.selectOne(new QueryWrapper<OrgDef>().eq("ORG_NAME", "-" + split[0] + "-").eq("ORG_SOURCE", "ad").eq("PARENT_ORG_ID", 0L).last("limit 1"));
        if (oneOrg == null) {
            OrgDef oneDef = new OrgDef();
            curPos = 1;
            curCode = "";
            // Top-level AD departments get codes "-AD1-", "-AD2-", ...; this query only checks
            // whether any such code exists yet.
            OrgDef yOrg = orgDefMapper.selectOne(new QueryWrapper<OrgDef>().eq("PARENT_ORG_ID", 0L).like("ORG_CODE", "-AD%").orderByDesc("ORG_CODE").last("limit 1"));
            if (yOrg != null) {
                // The smallest unused number is taken: with "-AD1-" and "-AD2-" present, curPos
                // ends at 3 and the code is "-AD3-". Gaps are reused.
                while (true) {
                    curCode = "-AD" + curPos + "-";
                    OrgDef orgCz = orgDefMapper.selectOne(new QueryWrapper<OrgDef>().eq("PARENT_ORG_ID", 0L).eq("ORG_CODE", curCode).orderByDesc("ORG_CODE").last("limit 1"));
                    if (orgCz == null) {
                        break;
                    }
                    ++curPos;
                }
            } else {
                curCode = "-AD1-";
            }

            oneDef.setCurCode(curCode);
            oneDef.setOrgCode(curCode);
            oneDef.setOrgPos(curPos);
            oneDef.setCurName(split[0]);
            oneDef.setOrgName("-" + split[0] + "-");
            oneDef.setParentOrgId(0L);
            oneDef.setOrgSource("ad");
            oneDef.setCreateTime(timestamp);
            oneDef.setModifyTime(timestamp);
            oneDef.setDescription("");
            orgDefMapper.insert(oneDef);
            // curParentId is the chain of ids from the root. The root's is its own id, which
            // exists only after insert, hence the second update.
            oneDef.setCurParentId(oneDef.getId().toString());
            orgDefMapper.updateById(oneDef);
            log.warn("ad域同步：部门新增【{}】", oneDef.getOrgName());
            orgNum++;
            parentId = oneDef.getId();
            parentName = oneDef.getOrgName();
            orgNameBuilder.append("-").append(split[0]);
            parentCode = oneDef.getCurCode();
            curParentId = oneDef.getCurParentId();

        } else {
            parentId = oneOrg.getId();
            parentName = oneOrg.getOrgName();
            orgNameBuilder.append("-").append(split[0]);
            parentCode = oneOrg.getCurCode();
            curParentId = oneOrg.getCurParentId();
        }
        // Each later segment is looked up by its full path name; missing ones are created under
        // the previous level, which then becomes the parent of the next.
        if (split.length > 1) {
            for (int i = 1; i < split.length; i++) {
                String s = split[i];
                orgNameBuilder.append("-").append(s);

                QueryWrapper<OrgDef> queryWrapper = new QueryWrapper<OrgDef>();
                // The lookup is by full path name and source only, not by parentId, so an existing
                // row with that name is reused as it stands.
                queryWrapper.eq("ORG_NAME", orgNameBuilder.toString() + "-").eq("ORG_SOURCE", "ad").last("limit 1");

                OrgDef orgDef = orgDefMapper.selectOne(queryWrapper);
                if (orgDef == null) {
                    OrgDef inOrgdef = new OrgDef();

                    // getOrgCode appends the next child number to the parent's code. Example:
                    // parent "-AD3-" with children "-0-" and "-1-" gives "-AD3-2-". The last
                    // segment, "2", becomes curCode "-2-" and orgPos 2.
                    curCode = this.getOrgCode(parentId);
                    String[] codeSplit = curCode.split("-");
                    inOrgdef.setCurCode("-" + codeSplit[codeSplit.length - 1] + "-");
                    inOrgdef.setOrgCode(curCode);
                    inOrgdef.setOrgPos(Integer.parseInt(codeSplit[codeSplit.length - 1]));
                    inOrgdef.setCurName(s);
                    inOrgdef.setOrgName(orgNameBuilder.toString() + "-");
                    inOrgdef.setParentOrgCode(parentCode);
                    inOrgdef.setParentOrgName(parentName);
                    inOrgdef.setParentOrgId(parentId);
                    inOrgdef.setOrgSource("ad");
                    inOrgdef.setCreateTime(timestamp);
                    inOrgdef.setModifyTime(timestamp);
                    orgDefMapper.insert(inOrgdef);
                    // Extends the parent's id chain, e.g. "17" plus new id 42 gives "17-42".
                    inOrgdef.setCurParentId(curParentId + "-" + inOrgdef.getId());
                    orgDefMapper.updateById(inOrgdef);
                    log.warn("ad域同步：部门新增【{}】", inOrgdef.getOrgName());
                    orgNum++;
                    parentId = inOrgdef.getId();
                    parentName = inOrgdef.getOrgName();
                    parentCode = inOrgdef.getCurCode();
                    curParentId = inOrgdef.getCurParentId();

                } else {
                    parentId = orgDef.getId();
                    parentName = orgDef.getOrgName();
                    parentCode = orgDef.getCurCode();
                    curParentId = orgDef.getCurParentId();
                }
            }
        }
        // Re-reads the row for the full path, which is the deepest level just found or created.
        OrgDef orgDef = orgDefMapper.selectOne(new QueryWrapper<OrgDef>().eq("org_name", orgName).eq("org_source", "ad").last("limit 1"));

        return orgDef;

    }

    /**
     * Recursively walks OUs directly under groupName. For each child OU that has a local ad row
     * under parentOrgId, it checks that department's users, then descends into the child with the
     * child's id.
     */
    private void detectOrgAndUser(String groupName, long parentOrgId) {

        try {

            String[] ATTRIBUTES_ARR = {"sAMAccountName", "name", "distinguishedName", "objectCategory", "memberOf", "userPrincipalName","description"};

            // Uses the shared ldap and ctx fields, which must already hold an open connection.
            List<Map<String, Object>> maps = ldap.queryByContext(ctx, groupName, "objectClass=organizationalUnit", ATTRIBUTES_ARR, 1);
            for (Map<String, Object> stringObjectMap : maps) {
                String name = (String) stringObjectMap.get("name");
                QueryWrapper<OrgDef> queryWrapper = new QueryWrapper<OrgDef>();
                queryWrapper.eq("CUR_NAME", name);
                queryWrapper.eq("PARENT_ORG_ID", parentOrgId);
                queryWrapper.eq("ORG_SOURCE", "ad");
                queryWrapper.last("limit 1");
                OrgDef byOrgDef = orgDefMapper.selectOne(queryWrapper);
                // An OU with no local row is skipped along with its whole subtree.
                if (byOrgDef != null) {

                    // The child DN is built by prefixing "OU=name," to the current base: "OU=Dev,"
                    // plus "OU=Sales,DC=corp" gives "OU=Dev,OU=Sales,DC=corp".
                    String  groupNames = "OU="+ name +","+groupName;
                    long parentOrgIds = byOrgDef.getId();

                    detectUser(groupNames,byOrgDef);
                    detectOrgAndUser(groupNames,  parentOrgIds);
                }
            }
        } catch (Exception e) {
            // Any exception is logged at debug and ends the walk at this level; sibling OUs after
            // the failure are not visited.
            log.debug("检测AD域用户异常" + e);
        }

    }

    /**
     * Locks local ad users of orgDef's department whose name is absent from the user entries found
     * directly under groupName.
     */
    private void detectUser(String groupName, OrgDef orgDef) {

        try {

            String[] ATTRIBUTES_ARR = {"sAMAccountName", "name", "distinguishedName", "objectCategory", "memberOf", "userPrincipalName","description"};

            List<Map<String, Object>> maps = ldap.queryByContext(ctx, groupName, "objectClass=User", ATTRIBUTES_ARR, 1);
            QueryWrapper<User> qwUser = new QueryWrapper<>();
            qwUser.eq("ORG_CODE", orgDef.getOrgCode());
            qwUser.eq("USER_SOURCE", "ad");
            List<User> userList = userMapper.selectList(qwUser);
            // When AD returns no users, nothing is locked, so an empty result never locks the
            // whole department.
            if (maps == null || maps.isEmpty()) {
                return;
            } else {
                Map<String, String> dataMap = new HashMap<>();
                for (Map<String, Object> map : maps) {
                    String name = (String) map.get("userPrincipalName");
                    if (StringUtils.isNotEmpty(name)) {
                        String[] split = name.split("@");
                        name = split[0];
                        dataMap.put(name, name);
                    }
                }
                for (User user : userList) {
                    // Exact, case-sensitive comparison with the local USER_NAME.
                    if (!dataMap.containsKey(user.getUserName())) {
                        QueryWrapper<User> queryWrapperUser = new QueryWrapper<>();
                        queryWrapperUser.eq("USER_NAME", user.getUserName());
                        queryWrapperUser.eq("USER_SOURCE", "ad");
                        queryWrapperUser.last("limit 1");
                        User decUser = this.userMapper.selectOne(queryWrapperUser);
                        decUser.setStatus(User.STATUS_LOCKED);
                        userMapper.updateById(decUser);
                    }
                }

            }


        } catch (Exception e) {
            log.debug("检测用户异常" + e);
        }


    }


    /**
     * 返回配置的AD域
     *
     * @return
     */
    @Override
    public AdConfig getAdConfigs() {

        // Returns the first config row, or null when none is stored; connectText relies on that
        // null for its password fallback.
        AdConfig adConfig = adConfigMapper.selectOne(new QueryWrapper<AdConfig>().last("limit 1"));

        return adConfig;
    }

    /**
     * 获取部门新编号
     *
     * @param parentOrgId
     * @return
     */
    public String getOrgCode(Long parentOrgId) {

        // Returns the code for a new child of parentOrgId: "" for null, "-0-" when neither the
        // parent row nor any child exists, otherwise the parent's code, or a bare "-n-" if the
        // parent row is missing, followed by one more than the highest child number.
        if (null == parentOrgId) {
            return "";
        }
        QueryWrapper<OrgDef> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("PARENT_ORG_ID", parentOrgId);
        List<OrgDef> orgDefList = orgDefMapper.selectList(queryWrapper);
        //父节点
        OrgDef orgDefParent = orgDefMapper.selectById(parentOrgId);
        int lastEnd = 0;

        if (null == orgDefParent && orgDefList.isEmpty()) {
            return "-0-";
        }
        if (orgDefList != null && orgDefList.size() > 0) {
            Collections.sort(orgDefList, new Comparator<OrgDef>() {
                @Override
                public int compare(OrgDef o1, OrgDef o2) {
                    // Sorts children by the number inside curCode, e.g. "-7-" is 7, highest first;
                    // every child curCode must have the "-digits-" form.
                    Integer org1 = Integer.valueOf(o1.getCurCode().substring(1, o1.getCurCode().length() - 1));
                    Integer org2 = Integer.valueOf(o2.getCurCode().substring(1, o2.getCurCode().length() - 1));
                    return (org2 - org1);
                }
            });
            String curCodeStr = orgDefList.get(0).getCurCode();
            // With children numbered 0, 1 and 4, lastEnd is 5; with no children it stays 0.
            lastEnd = Integer.valueOf(curCodeStr.substring(1, curCodeStr.length() - 1)) + 1;
        }

        if (null == orgDefParent) {
            return "-" + lastEnd + "-";
        } else {
            // Example: parent code "-AD1-3-" and lastEnd 5 give "-AD1-3-5-".
            return orgDefParent.getOrgCode() + lastEnd + "-";
        }
    }

    @Override
    public Boolean getEnableAdLogin() {
        // A value under the Redis key "enableAdLogin" takes precedence over the table; it must be
        // a Boolean for the cast.
        Boolean bl = (Boolean) redisUtils.get("enableAdLogin");
        if (bl != null) {
            return bl;
        }
        AdConfig adConfig = adConfigMapper.selectOne(new QueryWrapper<AdConfig>().last("limit 1"));
        if (adConfig == null) {
            return false;
        }
        // Without a cached value, the first config row's adCertification decides; no config means
        // false.
        return adConfig.getAdCertification();
    }

    @Override
    public boolean adUserFilter(String username) {


        // Decides whether username is an AD user inside one of the accepted departments. It reads
        // the first stored config, searches for the user, drops entries rejected by checkFilter,
        // then requires the user's OU path to match an accepted department.
        AdConfig adConfig = this.getOne(new QueryWrapper<AdConfig>().last("Limit 1"));
        if (adConfig == null) {
            return false;
        }

        String adAddress = adConfig.getAdAddress();
        String port = adConfig.getPort();
        String manageAccount = adConfig.getManageAccount();
        String managePassword = adConfig.getManagePassword();
        String queryFilter = adConfig.getQueryFilter();
        String queryDomain = adConfig.getDomain();
        String checkFilter = adConfig.getCheckFilter();
        String orgQueryFilter = adConfig.getOrgQueryFilter();
        String userQueryFilter = adConfig.getUserQueryFilter();
        // These locals shadow the ldap and ctx fields, so this method leaves the shared connection
        // state untouched.
        LdapContext ctx = null;
        try {

            LDAPConnection ldap = new LDAPConnection();
            ldap.init(adAddress, Integer.parseInt(port), manageAccount, managePassword);
            ctx = ldap.getLdapContext();
            // Only the exact string "objectClass=User" is wrapped in parentheses; any other
            // configured filter must already be parenthesized.
            if ("objectClass=User".equals(userQueryFilter)) {
                userQueryFilter = "(" + userQueryFilter + ")";
            }
            // filterEncode escapes filter metacharacters in the name. Example: "objectClass=User"
            // and "bob" give "(&(objectClass=User)(sAMAccountName=bob))".
            userQueryFilter = "(&" + userQueryFilter + "(sAMAccountName=" + LdapEncoder.filterEncode(username) + "))";
            String[] attributesUser = {"sAMAccountName", "name", "distinguishedName", "objectCategory", "memberOf", "userPrincipalName","description"};
            List<Map<String, Object>> users = ldap.query(queryFilter, queryDomain, attributesUser, userQueryFilter);
            // If checkFilter removes every match, the user counts as absent.
            this.paresUser(checkFilter, users);  /*过滤用户数据*/
            if (CollectionUtils.isEmpty(users)) {
                return false;
            }

            String[] attributesGroup = {"sAMAccountName", "name", "distinguishedName", "objectCategory", "memberOf", "userPrincipalName","description"};
            // orgQueryFilter is passed exactly as configured; the resulting department entries are
            // filtered by checkFilter like the users.
            List<Map<String, Object>> orgDefs = ldap.query(queryFilter, queryDomain, attributesGroup, orgQueryFilter);
            this.parseOrgdef(checkFilter, orgDefs); /*过滤部门数据*/
            Map<String, Map<String, Object>> stringMapMap = this.filterUsersByOrgs(users, orgDefs);
            // The key is the sAMAccountName returned by AD and is compared exactly, so a
            // differently cased name from AD yields false.
            if (stringMapMap.get(username) != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any failure, including a bad port or connection error, is logged and treated as "not
            // an AD user".
            log.warn("ad域同步失败:{}", e);
            return false;
        } finally {
            // Closing in finally releases the context on every return path.
            LDAPConnection.close(ctx);
        }
    }
}
