/*
 * Serves a third-party user-management API under the configurable v3 prefix: paged listing,
 * creation, editing and deletion of user accounts. Add and edit check a password against a regex
 * from system config, store an MD5 hash (prefixed with the user name when encryption is on), and
 * check the role, the organisation and the alias length. They put the first available assistant
 * and studio license serials into a map on the user. Delete walks the user's license bindings,
 * lowers usage counts, removes agent and binding rows, refreshes the license and robot-token
 * caches, then removes the user and linked process, rule and mapping data. Add first runs the
 * static name/password check, which throws instead of returning an error.
 */
package com.calvizo.oapi.oapithree.controller;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.BaseController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.RobotApiCache;
import com.calvizo.common.util.SecretUtil;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.EncryptionConfig;
import com.calvizo.oapi.oapione.model.OapiUser;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.model.vo.UserAddVo;
import com.calvizo.oapi.oapione.model.vo.UserEditVo;
import com.calvizo.oapi.oapione.model.vo.UserInfo;
import com.calvizo.oapi.oapione.model.vo.UserQuery;
import com.calvizo.oapi.oapione.service.OapiUserService;
import com.calvizo.oapi.oapithree.model.OapiUserDelDto;
import com.calvizo.owner.service.RuleService;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.LicenseUser;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.LicenseUserService;
import com.calvizo.rpa.service.ProcUserMapService;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.Role;
import com.calvizo.sauth.model.RoleMenuRef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.service.OrgDefService;
import com.calvizo.sauth.service.RoleMenuRefService;
import com.calvizo.sauth.service.RoleService;
import com.calvizo.sauth.service.UserService;
import com.calvizo.sys.model.License;
import com.calvizo.sys.service.LicenseService;
import com.calvizo.sys.sysconfig.model.SysConfig;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each endpoint takes a token object as a request attribute but does not read it. Outcomes are
 * returned as ResultVo codes, apart from the exception that the name/password check throws.
 */
@RestController
@Api(tags = "第三方用户管理")
@RequestMapping("/${apiprefix-oapi-v3}/user")
public class OapiUserThreeController extends BaseController {

    @Autowired
    private OapiUserService oapiUserService;

    @Autowired
    private UserService userService;

    @Autowired
    private RoleService roleService;

    @Autowired
    private OrgDefService orgDefService;

    /**
     * Its isEncryption flag picks the hashing scheme in add and edit, so both must read the same
     * flag or stored hashes stop matching.
     */
    @Autowired
    private EncryptionConfig encryption;

    @Autowired
    private LicenseUserService licenseUserService;

    /**
     * Supplies the available license lists whose first entry is bound, looks up License records
     * during delete and receives the refreshed licenses afterwards.
     */
    @Autowired
    private LicenseCache licenseCache;

    /**
     * Holds entries keyed by agent comm tokens, which delete evicts for every agent it removes.
     */
    @Autowired
    private RobotApiCache robotApiCache;

    @Autowired
    private CdaAgentService cdaAgentService;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private ProcessesService processesService;

    @Autowired
    private ProcessesVersService processesVersService;

    @Autowired
    private RuleService ruleService;

    @Autowired
    private ProcUserMapService procUserMapService;

    @Autowired
    private RoleMenuRefService roleMenuRefService;

    /**
     * 日志
     */
    protected final Log log = LogFactory.get(getClass());

    /**
     * 用户列表
     */
    @GetMapping
    @ApiOperation(value = "用户列表", notes = "用户列表")
    public ResultVo<PageResult<UserInfo>> userList(UserQuery user) {
        // Only page, size and userName are passed on from the query; other UserQuery fields do not
        // filter the result.
        OapiPage page = new OapiPage();
        page.setPage(user.getPage());
        page.setSize(user.getSize());
        OapiUser userEntry = new OapiUser();
        userEntry.setUserName(user.getUserName());

        PageResult<OapiUser> result = oapiUserService.getUserList(userEntry, page);
        // The item list is attached before it is filled, so the response always carries a non-null
        // list even when the service returns no items.
        PageResult<UserInfo> userInfoPage = new PageResult<>();
        userInfoPage.setTotal(result.getTotal());
        List<UserInfo> userInfoList = new ArrayList<>();
        userInfoPage.setItems(userInfoList);
        if (null != result.getItems()) {
            for (OapiUser dbUser : result.getItems()) {
                UserInfo info = new UserInfo();
                // Copies the properties that share a name into the outward view, so entity fields
                // missing from UserInfo are left out of the response.
                BeanUtils.copyProperties(dbUser, info);
                userInfoList.add(info);
            }
        }
        return ResultVo.ok(userInfoPage);
    }

    /**
     * 添加用户
     */
    @PostMapping("/add")
    @ApiOperation(value = "用户新增", notes = "用户新增")
    public ResultVo<String> addUser(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody @Valid UserAddVo addUser) {
        // Covers a null body; field rules on UserAddVo are enforced earlier by @Valid.
        if (null == addUser) {
            return ResultVo.error(ResultStatus.INVALID_PARAM);
        }
        //密码不能与账号相同或为账号倒序
        userNameFlashbackToPsw(addUser.getUserName(), addUser.getUserPassword());
        // The name/password check above throws ISearchException, so a password equal to the name
        // or its reverse stops the request before any database lookup.
        OapiUser user = new OapiUser();
        BeanUtils.copyProperties(addUser, user);
        //登录账号不能重复
        QueryWrapper<OapiUser> userQuery = new QueryWrapper<>();
        // Uniqueness is checked by exact match on the user_name column; any existing row yields
        // USER_EXITS.
        userQuery.eq("user_name", user.getUserName());
        Long userNum = oapiUserService.count(userQuery);
        if (userNum > 0) {
            return ResultVo.error(ResultStatus.USER_EXITS);
        }
        if (StringUtils.isNotBlank(user.getUserPassword())) {
            SysConfig pwdPatten = userService.queryPwdSysConfig();
            String psw = user.getUserPassword();
            // String.matches needs the whole password to fit the configured regex; on failure the
            // error text is resolved from the config's description key.
            if (user.getUserPassword().matches(pwdPatten.getValStr())) {
                // With encryption on, the hash input is name plus password, e.g. user "bob",
                // password "Pa55" gives md5("bobPa55"); otherwise md5("Pa55"). Edit rebuilds the
                // same input to verify the old password.
                if (encryption.isEncryption()) {
                    psw = user.getUserName() + psw;
                }
                user.setUserPassword(SecretUtil.md5Encode(psw));
                // A blank alias defaults to the user name. Otherwise the trimmed alias must be 2
                // to 30 characters, but the stored value is the untrimmed one.
                if (StringUtils.isBlank(user.getUserAlias())) {
                    //别名
                    user.setUserAlias(user.getUserName());
                } else {
                    String userAlias = user.getUserAlias().trim();
                    if (userAlias.length() < 2 || userAlias.length() > 30) {
                        return ResultVo.error(ResultStatus.USER_ALIAS_LEN_ERROR);
                    }
                }
                // The role's name is copied onto the user, so the role must exist before the
                // license checks run.
                Role role = roleService.getById(user.getRoleId());
                if (null == role) {
                    return ResultVo.error(ResultStatus.ROLE_NOT_EXITS);
                }
                user.setRoleName(role.getRoleName());

                //开启许可校验
                List<License> handAsstAuthresult = new ArrayList<>();
                // For each type the first license the cache returns is chosen. A requested type
                // with no license aborts with NOTICE_INVALID_LICENSE, and an unrequested type
                // stores an empty serial, so the map always holds both keys.
                List<License> handStudioAuthresult = new ArrayList<>();
                //许可证号：存储方式，key：studio（设计者）/assistant（机器人），value许可证sn
                Map<String, String> userLicSnAndBundType = new HashMap<>();
                if (addUser.getAsstAuth()) {
                    handAsstAuthresult = licenseCache.queryAvailAssistsLic();
                    if (CollectionUtil.isEmpty(handAsstAuthresult)) {
                        return ResultVo.error(ResultStatus.NOTICE_INVALID_LICENSE);
                    }
                    userLicSnAndBundType.put("assistant", handAsstAuthresult.get(0).getLicSn());
                } else {
                    userLicSnAndBundType.put("assistant", "");

                }
                if (addUser.getStudioAuth()) {
                    handStudioAuthresult = licenseCache.queryAvailStudioLic();
                    if (CollectionUtil.isEmpty(handStudioAuthresult)) {
                        return ResultVo.error(ResultStatus.NOTICE_INVALID_LICENSE);
                    }
                    userLicSnAndBundType.put("studio", handStudioAuthresult.get(0).getLicSn());
                } else {
                    userLicSnAndBundType.put("studio", "");

                }
                user.setLicSnAndBundType(userLicSnAndBundType);

                // This runs after the license lookups, so a missing studio license is reported
                // before a role lacking the DEVELOPERS menu.
                long count = roleMenuRefService.getRoleMenuRefCount(Menu.DEVELOPERS, role.getId());
//                是否开启设计者权限
                if(count == 0 && addUser.getStudioAuth()){
                    return ResultVo.error(ResultStatus.USER_NO_APPLY_STUDIO);
                }
                QueryWrapper<OrgDef> orgQuery = new QueryWrapper<>();
                orgQuery.eq("org_code", user.getOrgCode());
                // The raw "Limit 1" suffix makes getOne receive at most one row even if org_code
                // is duplicated.
                orgQuery.last("Limit 1");
                OrgDef orgDef = orgDefService.getOne(orgQuery);
                if (null == orgDef) {
                    return ResultVo.error(ResultStatus.ORG_NOT_EXITS);
                }
                user.setOrgName(orgDef.getCurName());
                // New third-party users start active, unlocked, not forced to change password and
                // not receiving mail; both timestamps come from separate getTimestamp calls.
                user.setIsNeedModifyPwd(User.IS_MODIFY_PWD_FALSE);
                user.setStatus(User.STATUS_OK);
                user.setUserSource("thrid");
                user.setHandLock(false);
                user.setIsReceMail(false);
                user.setCreateTime(DateUtils.getTimestamp());
                user.setModifyTime(DateUtils.getTimestamp());
                // The built user, its serial map and the resolved org are handed to bindLicense;
                // nothing in this method writes the user itself.
                oapiUserService.bindLicense(user, orgDef);
                return ResultVo.ok();
            }
            return ResultVo.error(SpringUtils.getMessage(pwdPatten.getConfDesc()));

        }
        return ResultVo.error(ResultStatus.USER_PASSWORD_IS_NOT);
    }

    @PostMapping("/edit")
    @ApiOperation(value = "用户修改", notes = "用户修改")
    public ResultVo<String> modifyUser(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody @Valid UserEditVo editUser) {
        // A missing body or id skips everything and returns USER_ID_NOT_NULL.
        if (null != editUser && null != editUser.getId()) {
            OapiUser dbUser = oapiUserService.getById(editUser.getId());
            // The account named "admin" is reported as not existing, so it cannot be edited
            // through this endpoint.
            if (null == dbUser || "admin".equals(dbUser.getUserName())) {
                return ResultVo.error(ResultStatus.USER_NOT_EXIT);
            }
            // A password change only starts when the old password is given. It is hashed with the
            // same name-prefix rule as add and must equal the stored hash; a blank new password
            // then leaves the hash unchanged.
            if (StringUtils.isNotBlank(editUser.getLodePass())) {
                SysConfig pwdPatten = userService.queryPwdSysConfig();
                String psw = editUser.getLodePass();
                if (encryption.isEncryption()) {
                    psw = dbUser.getUserName() + psw;
                }
                String lodePass = SecretUtil.md5Encode(psw);
                //原密码
                if (!lodePass.equals(dbUser.getUserPassword())) {
                    return ResultVo.error(ResultStatus.OLDPASSWORD_NO_MATCHING);
                }
                //新密码
                if (StringUtils.isNotBlank(editUser.getNewPass())) {
                    if (!editUser.getNewPass().matches(pwdPatten.getValStr())) {
                        return ResultVo.error(SpringUtils.getMessage(pwdPatten.getConfDesc()));
                    }
                    // Old and new are compared as plain text, before either is hashed.
                    if (editUser.getNewPass().equals(editUser.getLodePass())) {
                        //新密码不能和旧密码相同
                        return ResultVo.error(ResultStatus.NEWPASSWORD_NO_MATCHING);
                    }
                    String psd = editUser.getNewPass();
                    if (encryption.isEncryption()) {
                        psd = dbUser.getUserName() + psd;
                    }
                    dbUser.setUserPassword(SecretUtil.md5Encode(psd));
                }
            }
            // Role and organisation change only when supplied, and each must resolve to an
            // existing record or the edit stops before anything is saved.
            if (null != editUser.getRoleId()) {
                Role role = roleService.getById(editUser.getRoleId());
                if (null == role) {
                    return ResultVo.error(ResultStatus.ROLE_NOT_EXITS);
                }
                dbUser.setRoleId(editUser.getRoleId());
                dbUser.setRoleName(role.getRoleName());
            }
            // When no orgCode is given, this empty OrgDef is what modifyUserInfo receives.
            OrgDef orgDef = new OrgDef();
            if (StringUtils.isNotBlank(editUser.getOrgCode())) {
                QueryWrapper<OrgDef> orgQuery = new QueryWrapper<>();
                orgQuery.eq("org_code", editUser.getOrgCode());
                orgQuery.last("Limit 1");
                orgDef = orgDefService.getOne(orgQuery);
                if (null == orgDef) {
                    return ResultVo.error(ResultStatus.ORG_NOT_EXITS);
                }
                dbUser.setOrgCode(editUser.getOrgCode());
                dbUser.setOrgName(orgDef.getCurName());
            }
            // As in add, the trimmed length is checked but the untrimmed alias is stored.
            if (StringUtils.isNotBlank(editUser.getUserAlias())) {
                String userAlias = editUser.getUserAlias().trim();
                if (userAlias.length() < 2 || userAlias.length() > 30) {
                    return ResultVo.error(ResultStatus.USER_ALIAS_LEN_ERROR);
                }
                dbUser.setUserAlias(editUser.getUserAlias());
            }
            // Description is always overwritten, with null when the request omits it.
            dbUser.setDescription(editUser.getDescription());
            dbUser.setModifyTime(DateUtils.getTimestamp());

            //开启许可校验
            List<License> handAsstAuthresult = new ArrayList<>();
            List<License> handStudioAuthresult = new ArrayList<>();
            Map<String, String> userLicSnAndBundType = new HashMap<>();
            // The serial map is rebuilt on every edit; a false flag writes an empty serial for
            // that type.
            if (editUser.getAsstAuth()) {
                handAsstAuthresult = licenseCache.queryAvailAssistsLic();
                if (CollectionUtil.isEmpty(handAsstAuthresult)) {
                    return ResultVo.error(ResultStatus.NOTICE_INVALID_LICENSE);
                }
                userLicSnAndBundType.put("assistant", handAsstAuthresult.get(0).getLicSn());
            } else {
                userLicSnAndBundType.put("assistant", "");
            }
            if (editUser.getStudioAuth()) {
                //用户角色没有设计者权限时，不能绑定设计者
                List<RoleMenuRef> roleMenuRefs = roleMenuRefService.list(new LambdaQueryWrapper<RoleMenuRef>()
                        .eq(RoleMenuRef::getRoleId, dbUser.getRoleId())
                        .between(RoleMenuRef::getMenuId, Menu.MANAGERS,Menu.ASPPLY_USER));

                // The flag is an AtomicBoolean because the lambda below cannot assign a local
                // variable. The refs come from the role already updated above and are limited to
                // menu ids from MANAGERS to ASPPLY_USER inclusive, then tested with
                // Menu.hasDeveloper.
                AtomicBoolean hasDevelop = new AtomicBoolean(false);
                // 设计者
                roleMenuRefs.stream().forEach(item -> {
                    if(Menu.hasDeveloper(item.getMenuId())){
                        hasDevelop.set(true);
                    }
                });
                
                if(!hasDevelop.get()){
                    return ResultVo.error(ResultStatus.NO_DESIGNER_ACCESS_TO_CURRENT_USER);
                }
                
                
                
                // Unlike add, the role permission is checked before a studio license is looked up.
                handStudioAuthresult = licenseCache.queryAvailStudioLic();
                if (CollectionUtil.isEmpty(handStudioAuthresult)) {
                    return ResultVo.error(ResultStatus.NOTICE_INVALID_LICENSE);
                }
                userLicSnAndBundType.put("studio", handStudioAuthresult.get(0).getLicSn());
            } else {
                userLicSnAndBundType.put("studio", "");

            }
            dbUser.setLicSnAndBundType(userLicSnAndBundType);
            // Password, role, org, alias, description and serial map changes all reach the service
            // in this single call with the org resolved above.
            oapiUserService.modifyUserInfo(dbUser, orgDef);
            return ResultVo.ok();
        }
        return ResultVo.error(ResultStatus.USER_ID_NOT_NULL);
    }

    @PostMapping("/del")
    @ApiOperation(value = "删除用户", notes = "删除用户")
    public ResultVo<String> deleteUser(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody OapiUserDelDto oapiUserDelDto) {
        // Only the id from the body is used; a null id returns USER_ID_NOT_NULL.
        Long id = oapiUserDelDto.getId();
        if (null == id) {
            return ResultVo.error(ResultStatus.USER_ID_NOT_NULL);
        }
        // The user is loaded through UserService; unknown users and "admin" both return
        // USER_NOT_EXIT.
        User user = userService.getById(id);
        if (null != user && !"admin".equals(user.getUserName())) {
            List<String> commTokenList = new ArrayList<>();
            QueryWrapper<LicenseUser> query = new QueryWrapper<>();
            query.eq("USER_ID", id);
            // Every license binding row of the user is processed, one agent record per binding.
            List<LicenseUser> licenseUserList = licenseUserService.list(query);
            Map<String, License> licenseMap = new HashMap<>();

            for (LicenseUser licenseUser : licenseUserList) {
                // The map keeps one License object per serial, so bindings that share a serial
                // adjust the same object. For example, studio and assistant bindings on one serial
                // turn usedStudios 3 to 2 and usedAssistants 5 to 4 on that object. A null lookup
                // is not stored, so it is retried.
                License license = licenseMap.computeIfAbsent(licenseUser.getLicSn(), key -> licenseCache.findLicense(licenseUser.getLicSn()));

                //查询该用户占用此许可的客户端记录
                QueryWrapper<CdaAgent> wrapper = new QueryWrapper<>();
                // The agent row is matched on user name, binding type and serial, one row at most.
                wrapper.eq("AGENT_NO", user.getUserName());
                wrapper.eq("AGENT_TYPE", licenseUser.getBundType());
                wrapper.eq("LIC_SN", licenseUser.getLicSn());
                wrapper.last("Limit 1");
                CdaAgent cdaAgentOne = cdaAgentService.getOne(wrapper);

                //机器人登出token
                if (StringUtils.isNotBlank(cdaAgentOne.getCommToken())) {
                    commTokenList.add(cdaAgentOne.getCommToken());
                }

                if (null != license) {
                    //设计者使用总量-1
                    if ("studio".equals(cdaAgentOne.getAgentType())) {
                        // A null count becomes 0; otherwise it drops by one and is clamped at
                        // zero, e.g. 0 gives -1, then 0.
                        license.setUsedStudios(null == license.getUsedStudios() ? 0 : license.getUsedStudios() - 1);
                        if (license.getUsedStudios() < 0) {
                            license.setUsedStudios(0);
                        }
                    }
                    //机器人使用总量-1
                    if ("assistant".equals(cdaAgentOne.getAgentType())) {
                        license.setUsedAssistants(null == license.getUsedAssistants() ? 0 : license.getUsedAssistants() - 1);
                        if (license.getUsedAssistants() < 0) {
                            license.setUsedAssistants(0);
                        }
                    }
                    // The license row is written once per binding, so a shared serial is saved
                    // after each decrement.
                    licenseService.updateById(license);
                }
                // Both the agent row and the binding row are deleted whether or not a License was
                // found.
                cdaAgentService.removeById(cdaAgentOne.getId());
                licenseUserService.removeById(licenseUser.getId());
            }
            Collection<License> licenseCollection = licenseMap.values();
            // Only licenses actually found are in the map, and their adjusted counts are pushed to
            // the cache in one batch.
            licenseCache.cacheBatchLicense(licenseCollection, true);
            for (String commToken : commTokenList) {
                robotApiCache.remove(commToken);
            }

            // Records the delete description with the user name for the operation log before the
            // remaining data is removed.
            addDesc(OperateLog.Desc.DELETE_USERS.getDesc(), user.getUserName());

            //清除该用户所有流程的设计
            processesService.delProcDeveloperUser(user.getUserName());
            //清除该用户所有流程版本的设计
            processesVersService.delProcVerDeveloperUser(user.getUserName());
            //删除用户信息
            userService.removeById(id);
            //删除用户规则
            List<Long> idList = new ArrayList<>();
            // The rule and mapping services take id lists, so the single id is wrapped; deleteRule
            // gets null as its second argument.
            idList.add(id);
            ruleService.deleteRule(idList, null);
            //删除用户流程关联
            procUserMapService.removeByUserIds(idList);
            return ResultVo.ok();
        }
        return ResultVo.error(ResultStatus.USER_NOT_EXIT);
    }

    /**
     * Throws ISearchException with PASSWORD_NO_MATCHING when either value is blank, when they are
     * equal, or when the password is the name reversed; e.g. name "admin1" rejects "1nimda".
     * Comparisons are case-sensitive.
     */
    public static void userNameFlashbackToPsw(String userName, String psw) {
        if (StringUtils.isBlank(userName) || StringUtils.isBlank(psw)) {
            throw new ISearchException(ResultStatus.PASSWORD_NO_MATCHING);
        }
        //密码和账号不能相同
        if (userName.equals(psw)) {
            throw new ISearchException(ResultStatus.PASSWORD_NO_MATCHING);
        }
        //密码不能是账号倒序
        int length = userName.length();
        StringBuffer newPsw = new StringBuffer();
        // Builds the reversed name by appending characters from the last index down to 0.
        for (int i = length - 1; i > -1; i--) {
            newPsw.append(userName.charAt(i));
        }
        if (psw.equals(newPsw.toString())) {
            throw new ISearchException(ResultStatus.PASSWORD_NO_MATCHING);
        }
    }
}
