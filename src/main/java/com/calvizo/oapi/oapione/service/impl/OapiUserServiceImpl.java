/*
 * Manages users together with their license bindings: a paged user listing, creating a user and
 * binding licenses, changing a user and its bindings, and reading a user's roles and bound
 * licenses. Each binding is keyed by a bundle type, "assistant" or "studio", and takes a license
 * serial. A binding is kept in three places that the methods change together: a LicenseUser row, a
 * CdaAgent row named after the user, and the used-seat counter of the License, which is written to
 * the database and then to LicenseCache. modifyUserInfo calls getUserAllInfo on every loop pass to
 * find the current bindings. That call can itself move a user off an invalid license before the
 * change is applied.
 */
package com.calvizo.oapi.oapione.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageQueryParam;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.RobotApiCache;
import com.calvizo.oapi.oapione.mapper.OapiUserMapper;
import com.calvizo.oapi.oapione.model.OapiUser;
import com.calvizo.oapi.oapione.service.OapiUserService;
import com.calvizo.owner.utils.RuleRedisUtils;
import com.calvizo.rpa.enums.RobotDataStatus;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.LicenseUserMapper;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.LicenseUser;
import com.calvizo.sauth.mapper.RoleMenuRefMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.RoleMenuRef;
import com.calvizo.sauth.model.vo.UserInfoVo;
import com.calvizo.sys.mapper.LicenseMapper;
import com.calvizo.sys.model.License;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户表 服务实现类
 **/
@Service
@Transactional
public class OapiUserServiceImpl extends ISearchServiceImpl<OapiUserMapper, OapiUser> implements OapiUserService {

    /**
     * getUserList queries through this field, while the other methods use the inherited baseMapper
     * for the same user table.
     */
    @Resource
    private OapiUserMapper oapiUserMapper;

    /**
     * Role-to-menu rows whose MENU_ID is at most Menu.ASPPLY_USER. They decide an agent's identity
     * and the idenList returned by getUserAllInfo.
     */
    @Autowired
    private RoleMenuRefMapper roleMenuRefMapper;

    /**
     * Agent rows are matched by agent_no (the user name) and agent_type (the bundle type).
     * getUserAllInfo and the keep-serial branch of modifyUserInfo also match on lic_sn.
     */
    @Resource
    private CdaAgentMapper cdaAgentMapper;

    /**
     * Every updateById on a License here is followed by licenseCache.cacheLicense with the same
     * object, so the database row and the cache get the same counter values.
     */
    @Autowired
    private LicenseMapper licenseMapper;

    /**
     * Link rows of user id, license serial and bundle type; getUserAllInfo rebuilds a user's
     * bindings from them.
     */
    @Autowired
    private LicenseUserMapper licenseUserMapper;

    /**
     * Looks up a License and its status by serial, lists available licenses per bundle type, and
     * stores a License after its counters change.
     */
    @Autowired
    private LicenseCache licenseCache;

    /**
     * Evicted for a user after modifyUserInfo updates the user row.
     */
    @Autowired
    private RuleRedisUtils ruleRedisUtils;

    /**
     * Keyed by an agent's comm token. An entry is removed when its agent row is deleted, and
     * replaced when getUserAllInfo moves the agent to another serial.
     */
    @Autowired
    private RobotApiCache robotApiCache;

    @Override
    public PageResult<OapiUser> getUserList(OapiUser userEntry, PageQueryParam page) {
        // PageHelper.startPage takes effect on the next mapper query on this thread, so it must
        // come right before getPageData with nothing in between; page 2 with size 20 returns rows
        // 21 to 40.
        PageHelper.startPage(page.getPage(), page.getSize());
        List<OapiUser> list = oapiUserMapper.getPageData(userEntry);
        // PageInfo reads the total row count from the paged list that PageHelper returned, not
        // from list.size(), so the result carries the count across all pages.
        PageInfo<OapiUser> pageInfo = new PageInfo<>(list);
        PageResult<OapiUser> pageResult = new PageResult<OapiUser>(list, pageInfo.getTotal());
        return pageResult;
    }

    /**
     * 机器人授权
     *
     * @param user
     */
    @Override
    public void bindLicense(OapiUser user, OrgDef orgDef) {
        // The user is inserted first because user.getId() is written into each LicenseUser row
        // below. A null map leaves a user with no bindings. Otherwise each key is taken as a
        // bundle type and each value as a license serial.
        baseMapper.insert(user);
        Map<String, String> userLicSnAndBundType = user.getLicSnAndBundType();
        if (userLicSnAndBundType == null) {
            return;
        }

        for (Map.Entry<String, String> entry : userLicSnAndBundType.entrySet()) {
            // A blank serial means no license is wanted for that bundle type, so no row is written
            // and no seat is taken.
            if (StringUtils.isBlank(entry.getValue())) {
                continue;
            }
            // Checks run in a fixed order: missing license, then status 1, 2 or 3, then free
            // seats. The first failure throws and stops the remaining entries.
            License license = licenseCache.findLicense(entry.getValue());
            if (license == null) {
                throw new ISearchException(ResultStatus.LICENSE_NULL);
            }
            if (license.getStatus() == 1) {
                throw new ISearchException(ResultStatus.LICENSE_INVALID_CURRENT);
            }
            if (license.getStatus() == 2) {
                throw new ISearchException(ResultStatus.LICENSE_MACHINE_CODE_ERROR);
            }
            if (license.getStatus() == 3) {
                throw new ISearchException(ResultStatus.LICENSE_HAS_EXPIRED);
            }
            // A license is full when the used count equals the total; with total 5 and used 5 this
            // throws, and with used 4 it passes and the count becomes 5 below. Keys other than
            // "assistant" and "studio" skip this seat check.
            if (entry.getKey().equals("assistant")) {
                if (license.getTotalAssistants().equals(license.getUsedAssistants())) {
                    throw new ISearchException(ResultStatus.LICENSE_ASSIST_NULL);
                }
            } else if (entry.getKey().equals("studio")) {
                if (license.getTotalStudios().equals(license.getUsedStudios())) {
                    throw new ISearchException(ResultStatus.LICENSE_STUDIO_NULL);
                }

            }
            // Records the user-to-license binding for this bundle type, with both timestamps set
            // to the same moment.
            LicenseUser licenseUser = new LicenseUser();
            licenseUser.setBundType(entry.getKey());
            licenseUser.setLicSn(entry.getValue());
            licenseUser.setUserId(user.getId());
            licenseUser.setCreateTime(DateUtils.getTimestamp());
            licenseUser.setModifyTime(DateUtils.getTimestamp());
            licenseUserMapper.insert(licenseUser);

            // 创建智能体
            CdaAgent cdaAgent = new CdaAgent();
            // The agent takes the user name as both agent number and RPA user name. It starts with
            // status 0, win status "unbind", not under management, no auto login, and the current
            // time as last heartbeat. Only an assistant agent gets a data status, set to OFFLINE.
            cdaAgent.setAgentNo(user.getUserName());
            cdaAgent.setAgentAlias(user.getUserAlias());
            cdaAgent.setAgentType(entry.getKey());
            cdaAgent.setRpaUserName(user.getUserName());
            cdaAgent.setOrgCode(user.getOrgCode());
            cdaAgent.setCurOrgName(orgDef.getCurName());
            cdaAgent.setLastHeartTime(DateUtils.getCurrentDate());
            cdaAgent.setStatus(0);
            if (entry.getKey().equals("assistant")) {
                cdaAgent.setDataStatus(RobotDataStatus.OFFLINE.getCode());
            }
            cdaAgent.setLicSn(entry.getValue());
            // Copies the license status from the cache onto the agent at creation time.
            cdaAgent.setLicStatus(licenseCache.findLicStatus(entry.getValue()));
            cdaAgent.setWinStatus("unbind");
            cdaAgent.setUnderManagerment(false);
            cdaAgent.setAutoLogin(false);

            // 根据用户角色设置身份
            QueryWrapper<RoleMenuRef> queryWrapperMenu = new QueryWrapper<>();
            // Reads the role's menu ids up to Menu.ASPPLY_USER and picks one identity in the
            // priority order ASPPLY_USER, DEVELOPERS, OWNERRS, MANAGERS. isManager is false in
            // every branch. If the role has none of these ids, identity and isManager stay unset.
            queryWrapperMenu.eq("ROLE_ID", user.getRoleId());
            queryWrapperMenu.le("MENU_ID", Menu.ASPPLY_USER);
            List<RoleMenuRef> refList = roleMenuRefMapper.selectList(queryWrapperMenu);
            if (!refList.isEmpty()) {
                List<Long> idens = new ArrayList<>();
                for (RoleMenuRef ref : refList) {
                    idens.add(ref.getMenuId());
                }
                if (idens.contains(Menu.ASPPLY_USER)) {
                    cdaAgent.setIdentity(Menu.ASPPLY_USER);
                    cdaAgent.setIsManager(false);
                } else if (idens.contains(Menu.DEVELOPERS)) {
                    cdaAgent.setIdentity(Menu.DEVELOPERS);
                    cdaAgent.setIsManager(false);
                } else if (idens.contains(Menu.OWNERRS)) {
                    cdaAgent.setIdentity(Menu.OWNERRS);
                    cdaAgent.setIsManager(false);
                } else if (idens.contains(Menu.MANAGERS)) {
                    cdaAgent.setIdentity(Menu.MANAGERS);
                    cdaAgent.setIsManager(false);
                }
            }
            cdaAgentMapper.insert(cdaAgent);

            // Counts one more used seat on the license fetched above. Keys other than "assistant"
            // and "studio" change no counter but still write the license back with updateById and
            // cacheLicense.
            if (entry.getKey().equals("assistant")) {
                //使用坐席+1
                license.setUsedAssistants(license.getUsedAssistants() + 1);
                license.setModifyTime(DateUtils.getTimestamp());

            } else if (entry.getKey().equals("studio")) {
                //使用坐席+1
                license.setUsedStudios(license.getUsedStudios() + 1);
                license.setModifyTime(DateUtils.getTimestamp());

            }
            licenseMapper.updateById(license);
            licenseCache.cacheLicense(license);

        }

    }

    /**
     * 用户信息修改
     *
     * @param user
     */
    @Override
    public void modifyUserInfo(OapiUser user, OrgDef orgDef) {

        //修改用户
        baseMapper.updateById(user);
        // The user row is updated first, and the cached user info is removed under the id turned
        // into a string.
        ruleRedisUtils.removeUserInfo("" + user.getId());

        //授权部分修改
        Map<String, String> userLicSnAndBundType = user.getLicSnAndBundType();
        // A null map changes only the user row; the hand-authorization flags and bindings stay as
        // they were.
        if (userLicSnAndBundType == null) {
            return;
        }

        //手动授权部分
        {
            // A fresh object carrying only the id, so updateById writes just the two flags, as
            // MyBatis-Plus by default leaves null fields out of the SET clause. A flag is false
            // when a serial is given for that bundle type and true when it is blank or absent.
            OapiUser lockUser = new OapiUser();
            lockUser.setId(user.getId());
            if (StringUtils.isNotBlank(userLicSnAndBundType.get("assistant"))) {
                lockUser.setIsHandAsstAuth(false);
            } else {
                lockUser.setIsHandAsstAuth(true);
            }
            if (StringUtils.isNotBlank(userLicSnAndBundType.get("studio"))) {
                lockUser.setIsHandStudioAuth(false);
            } else {
                lockUser.setIsHandStudioAuth(true);
            }
            super.updateById(lockUser);
        }

        // Each entry is one of four cases: no old binding and a serial given (add), old binding
        // and a different serial (switch), old binding and the same serial (refresh identity), or
        // old binding and a blank serial (remove). No old binding with a blank serial does
        // nothing.
        for (Map.Entry<String, String> entry : userLicSnAndBundType.entrySet()) {
            // 以前的授权码
            UserInfoVo userInfoVo = this.getUserAllInfo(user.getId());
            Map<String, License> licInfoMap = userInfoVo.getLicInfoMap();
            License licenseOld = null;
            // Any key other than "assistant" is matched against the old "studio" binding.
            if (entry.getKey().equals("assistant")) {
                licenseOld = licInfoMap.get("assistant");
            } else {
                licenseOld = licInfoMap.get("studio");
            }
            // 新的授权码
            License licenseNew = licenseCache.findLicense(entry.getValue());

            // 以前没有授权，现在加进去
            if (licenseOld == null && StringUtils.isNotBlank(entry.getValue())) {
                // Add branch. Here the seat check comes before the status checks, the reverse of
                // bindLicense, so a full license that is also invalid reports the seat error.
                if (licenseNew == null) {
                    throw new ISearchException(ResultStatus.LICENSE_NULL);
                }
                if (entry.getKey().equals("assistant")) {
                    if (licenseNew.getTotalAssistants().equals(licenseNew.getUsedAssistants())) {
                        throw new ISearchException(ResultStatus.LICENSE_ASSIST_NULL);
                    }
                } else if (entry.getKey().equals("studio")) {
                    if (licenseNew.getTotalStudios().equals(licenseNew.getUsedStudios())) {
                        throw new ISearchException(ResultStatus.LICENSE_STUDIO_NULL);
                    }
                }
                if (licenseNew.getStatus() == 1) {
                    throw new ISearchException(ResultStatus.LICENSE_INVALID_CURRENT);
                }
                if (licenseNew.getStatus() == 2) {
                    throw new ISearchException(ResultStatus.LICENSE_MACHINE_CODE_ERROR);
                }
                if (licenseNew.getStatus() == 3) {
                    throw new ISearchException(ResultStatus.LICENSE_HAS_EXPIRED);
                }
                LicenseUser licenseUser = new LicenseUser();
                licenseUser.setBundType(entry.getKey());
                licenseUser.setLicSn(entry.getValue());
                licenseUser.setUserId(user.getId());
                licenseUser.setCreateTime(DateUtils.getTimestamp());
                licenseUser.setModifyTime(DateUtils.getTimestamp());
                licenseUserMapper.insert(licenseUser);
                // Any agent rows for this user name and bundle type are deleted before a new one
                // is inserted. The rows are selected first because their comm token is needed
                // after the delete.
                QueryWrapper<CdaAgent> queryWrapperAgent = new QueryWrapper<>();
                queryWrapperAgent.eq("agent_no", user.getUserName());
                if (licenseUser.getBundType().equals("assistant")) {
                    queryWrapperAgent.eq("agent_type", "assistant");
                } else {
                    queryWrapperAgent.eq("agent_type", "studio");
                }
                List<CdaAgent> oldCdaAgentList = cdaAgentMapper.selectList(queryWrapperAgent);
                cdaAgentMapper.delete(queryWrapperAgent);
                // Only the first listed agent's comm token is removed from robotApiCache, even
                // when several rows were deleted.
                if (!oldCdaAgentList.isEmpty()) {
                    CdaAgent dbAgent = oldCdaAgentList.get(0);
                    if (dbAgent.getCommToken() != null) {
                        robotApiCache.remove(dbAgent.getCommToken());
                    }
                }
                // 创建智能体
                CdaAgent cdaAgent = new CdaAgent();
                // The new agent gets the same starting values as in bindLicense.
                cdaAgent.setAgentNo(user.getUserName());
                cdaAgent.setAgentAlias(user.getUserAlias());
                cdaAgent.setAgentType(entry.getKey());
                cdaAgent.setRpaUserName(user.getUserName());
                cdaAgent.setOrgCode(user.getOrgCode());
                cdaAgent.setCurOrgName(orgDef.getCurName());
                cdaAgent.setLastHeartTime(DateUtils.getCurrentDate());
                cdaAgent.setStatus(0);
                if (entry.getKey().equals("assistant")) {
                    cdaAgent.setDataStatus(RobotDataStatus.OFFLINE.getCode());
                }
                cdaAgent.setLicSn(entry.getValue());
                cdaAgent.setLicStatus(licenseCache.findLicStatus(entry.getValue()));
                cdaAgent.setWinStatus("unbind");
                cdaAgent.setUnderManagerment(false);
                cdaAgent.setAutoLogin(false);

                // Identity is chosen with the same priority order as in bindLicense, and isManager
                // is false in every branch.
                QueryWrapper<RoleMenuRef> queryWrapperMenu = new QueryWrapper<>();
                queryWrapperMenu.eq("ROLE_ID", user.getRoleId());
                queryWrapperMenu.le("MENU_ID", Menu.ASPPLY_USER);
                List<RoleMenuRef> refList = roleMenuRefMapper.selectList(queryWrapperMenu);
                if (!refList.isEmpty()) {
                    List<Long> idens = new ArrayList<>();
                    for (RoleMenuRef ref : refList) {
                        idens.add(ref.getMenuId());
                    }
                    if (idens.contains(Menu.ASPPLY_USER)) {
                        cdaAgent.setIdentity(Menu.ASPPLY_USER);
                        cdaAgent.setIsManager(false);
                    } else if (idens.contains(Menu.DEVELOPERS)) {
                        cdaAgent.setIdentity(Menu.DEVELOPERS);
                        cdaAgent.setIsManager(false);
                    } else if (idens.contains(Menu.OWNERRS)) {
                        cdaAgent.setIdentity(Menu.OWNERRS);
                        cdaAgent.setIsManager(false);
                    } else if (idens.contains(Menu.MANAGERS)) {
                        cdaAgent.setIdentity(Menu.MANAGERS);
                        cdaAgent.setIsManager(false);
                    }

                }
                cdaAgentMapper.insert(cdaAgent);

                // The used count rises only after the binding and agent rows are written, using
                // the counters from the licenseNew that was validated above.
                if (entry.getKey().equals("assistant")) {
                    //使用坐席+1
                    licenseNew.setUsedAssistants(licenseNew.getUsedAssistants() + 1);
                    licenseNew.setModifyTime(DateUtils.getTimestamp());

                } else if (entry.getKey().equals("studio")) {
                    //使用坐席+1
                    licenseNew.setUsedStudios(licenseNew.getUsedStudios() + 1);
                    licenseNew.setModifyTime(DateUtils.getTimestamp());

                }
                licenseMapper.updateById(licenseNew);
                licenseCache.cacheLicense(licenseNew);
            } else if (licenseOld != null && StringUtils.isNotBlank(entry.getValue())) { // 以前有授权，现在还有
                // Switch branch. The old LicenseUser row and agent are deleted and the old seat is
                // released before licenseNew is validated, so the release happens before any error
                // for the new serial is thrown.
                if (!licenseOld.getLicSn().equals(entry.getValue())) {
                    // 删除以前的关系
                    {
                        QueryWrapper<LicenseUser> queryWrapperLicUser = new QueryWrapper<>();
                        // The delete matches user id, old serial and bundle type, so bindings of
                        // the other bundle type are left alone.
                        queryWrapperLicUser.eq("USER_ID", user.getId());
                        queryWrapperLicUser.eq("LIC_SN", licenseOld.getLicSn());
                        if (entry.getKey().equals("assistant")) {
                            queryWrapperLicUser.eq("BUND_TYPE", "assistant");
                        } else {
                            queryWrapperLicUser.eq("BUND_TYPE", "studio");
                        }
                        licenseUserMapper.delete(queryWrapperLicUser);
                        {
                            QueryWrapper<CdaAgent> queryWrapperAgent = new QueryWrapper<>();
                            queryWrapperAgent.eq("agent_no", user.getUserName());
                            if (entry.getKey().equals("assistant")) {
                                queryWrapperAgent.eq("agent_type", "assistant");
                            } else {
                                queryWrapperAgent.eq("agent_type", "studio");
                            }
                            List<CdaAgent> oldCdaAgentList = cdaAgentMapper.selectList(queryWrapperAgent);
                            cdaAgentMapper.delete(queryWrapperAgent);
                            if (!oldCdaAgentList.isEmpty()) {
                                CdaAgent dbAgent = oldCdaAgentList.get(0);
                                if (dbAgent.getCommToken() != null) {
                                    robotApiCache.remove(dbAgent.getCommToken());
                                }
                            }
                        }

                        // 减去坐席，方便于后面的添加
                        if (entry.getKey().equals("assistant")) {
                            // The greater-than-zero guard keeps the counter from going below zero;
                            // when it is already 0, nothing is written and the cache is not
                            // touched.
                            if (licenseOld.getUsedAssistants() > 0) {
                                licenseOld.setUsedAssistants(licenseOld.getUsedAssistants() - 1);
                                licenseOld.setModifyTime(DateUtils.getTimestamp());
                                licenseMapper.updateById(licenseOld);
                                licenseCache.cacheLicense(licenseOld);
                            }

                        } else if (entry.getKey().equals("studio")) {
                            if (licenseOld.getUsedStudios() > 0) {
                                licenseOld.setUsedStudios(licenseOld.getUsedStudios() - 1);
                                licenseOld.setModifyTime(DateUtils.getTimestamp());
                                licenseMapper.updateById(licenseOld);
                                licenseCache.cacheLicense(licenseOld);
                            }
                        }
                    }


                    // 校验
                    if (licenseNew == null) {
                        // Same validation order as the add branch: missing license, then seats,
                        // then status 1, 2 or 3.
                        throw new ISearchException(ResultStatus.LICENSE_NULL);
                    }
                    if (entry.getKey().equals("assistant")) {
                        if (licenseNew.getTotalAssistants().equals(licenseNew.getUsedAssistants())) {
                            throw new ISearchException(ResultStatus.LICENSE_ASSIST_NULL);
                        }
                    } else if (entry.getKey().equals("studio")) {
                        if (licenseNew.getTotalStudios().equals(licenseNew.getUsedStudios())) {
                            throw new ISearchException(ResultStatus.LICENSE_STUDIO_NULL);
                        }
                    }
                    if (licenseNew.getStatus() == 1) {
                        throw new ISearchException(ResultStatus.LICENSE_INVALID_CURRENT);
                    }
                    if (licenseNew.getStatus() == 2) {
                        throw new ISearchException(ResultStatus.LICENSE_MACHINE_CODE_ERROR);
                    }
                    if (licenseNew.getStatus() == 3) {
                        throw new ISearchException(ResultStatus.LICENSE_HAS_EXPIRED);
                    }
                    // 创建新用户和新的坐席的关系
                    LicenseUser licenseUser2 = new LicenseUser();
                    // New binding to the new serial, followed by a new agent with the usual
                    // starting values and an identity taken from the role.
                    licenseUser2.setBundType(entry.getKey());
                    licenseUser2.setLicSn(entry.getValue());
                    licenseUser2.setUserId(user.getId());
                    licenseUser2.setCreateTime(DateUtils.getTimestamp());
                    licenseUser2.setModifyTime(DateUtils.getTimestamp());
                    licenseUserMapper.insert(licenseUser2);
                    // 创建智能体(根据户名和类型创建坐席)
                    CdaAgent cdaAgent = new CdaAgent();
                    cdaAgent.setAgentNo(user.getUserName());
                    cdaAgent.setAgentAlias(user.getUserAlias());
                    cdaAgent.setAgentType(entry.getKey());
                    cdaAgent.setRpaUserName(user.getUserName());
                    cdaAgent.setOrgCode(user.getOrgCode());
                    cdaAgent.setCurOrgName(orgDef.getCurName());
                    cdaAgent.setLastHeartTime(DateUtils.getCurrentDate());
                    cdaAgent.setStatus(0);
                    if (entry.getKey().equals("assistant")) {
                        cdaAgent.setDataStatus(RobotDataStatus.OFFLINE.getCode());
                    }
                    cdaAgent.setLicSn(entry.getValue());
                    cdaAgent.setLicStatus(licenseCache.findLicStatus(entry.getValue()));
                    cdaAgent.setWinStatus("unbind");
                    cdaAgent.setUnderManagerment(false);
                    cdaAgent.setAutoLogin(false);

                    // Same identity priority as the other branches, so a role holding both
                    // DEVELOPERS and MANAGERS gets DEVELOPERS.
                    QueryWrapper<RoleMenuRef> queryWrapperMenu = new QueryWrapper<>();
                    queryWrapperMenu.eq("ROLE_ID", user.getRoleId());
                    queryWrapperMenu.le("MENU_ID", Menu.ASPPLY_USER);
                    List<RoleMenuRef> refList = roleMenuRefMapper.selectList(queryWrapperMenu);
                    if (!refList.isEmpty()) {
                        List<Long> idens = new ArrayList<>();
                        for (RoleMenuRef ref : refList) {
                            idens.add(ref.getMenuId());
                        }
                        if (idens.contains(Menu.ASPPLY_USER)) {
                            cdaAgent.setIdentity(Menu.ASPPLY_USER);
                            cdaAgent.setIsManager(false);
                        } else if (idens.contains(Menu.DEVELOPERS)) {
                            cdaAgent.setIdentity(Menu.DEVELOPERS);
                            cdaAgent.setIsManager(false);
                        } else if (idens.contains(Menu.OWNERRS)) {
                            cdaAgent.setIdentity(Menu.OWNERRS);
                            cdaAgent.setIsManager(false);
                        } else if (idens.contains(Menu.MANAGERS)) {
                            cdaAgent.setIdentity(Menu.MANAGERS);
                            cdaAgent.setIsManager(false);
                        }
                    }
                    cdaAgentMapper.insert(cdaAgent);

                    // One seat is taken on the new license after its binding and agent are in
                    // place.
                    if (entry.getKey().equals("assistant")) {
                        //使用坐席+1
                        licenseNew.setUsedAssistants(licenseNew.getUsedAssistants() + 1);
                        licenseNew.setModifyTime(DateUtils.getTimestamp());

                    } else if (entry.getKey().equals("studio")) {
                        //使用坐席+1
                        licenseNew.setUsedStudios(licenseNew.getUsedStudios() + 1);
                        licenseNew.setModifyTime(DateUtils.getTimestamp());
                    }
                    licenseMapper.updateById(licenseNew);
                    licenseCache.cacheLicense(licenseNew);

                } else {
                    // Same-serial branch. No binding or counter changes; only the identity of the
                    // first agent matching user name, serial and bundle type is refreshed. If no
                    // agent matches, nothing is written.
                    QueryWrapper<CdaAgent> queryWrapperAgent = new QueryWrapper<>();
                    queryWrapperAgent.eq("agent_no", user.getUserName());
                    queryWrapperAgent.eq("lic_sn", licenseOld.getLicSn());
                    if (entry.getKey().equals("assistant")) {
                        queryWrapperAgent.eq("agent_type", "assistant");
                    } else {
                        queryWrapperAgent.eq("agent_type", "studio");
                    }
                    List<CdaAgent> cdaAgentList = cdaAgentMapper.selectList(queryWrapperAgent);
                    if (!cdaAgentList.isEmpty()) {
                        CdaAgent cdaAgent = cdaAgentList.get(0);
                        // 是否需要修改身份
                        QueryWrapper<RoleMenuRef> queryWrapperMenu = new QueryWrapper<>();
                        queryWrapperMenu.eq("ROLE_ID", user.getRoleId());
                        queryWrapperMenu.le("MENU_ID", Menu.ASPPLY_USER);
                        List<RoleMenuRef> refList = roleMenuRefMapper.selectList(queryWrapperMenu);
                        if (!refList.isEmpty()) {
                            List<Long> idens = new ArrayList<>();
                            for (RoleMenuRef ref : refList) {
                                idens.add(ref.getMenuId());
                            }
                            // Unlike the other branches, isManager is left as stored. If no menu
                            // id matches, the identity loaded from the row is written back
                            // unchanged.
                            if (idens.contains(Menu.ASPPLY_USER)) {
                                cdaAgent.setIdentity(Menu.ASPPLY_USER);
                            } else if (idens.contains(Menu.DEVELOPERS)) {
                                cdaAgent.setIdentity(Menu.DEVELOPERS);
                            } else if (idens.contains(Menu.OWNERRS)) {
                                cdaAgent.setIdentity(Menu.OWNERRS);
                            } else if (idens.contains(Menu.MANAGERS)) {
                                cdaAgent.setIdentity(Menu.MANAGERS);
                            }
                        }
                        cdaAgentMapper.updateById(cdaAgent);
                    }
                }
            } else if (licenseOld != null && StringUtils.isBlank(entry.getValue())) { // 以前有授权，现在没有了
                // 删除用户授权的关系
                {
                    // Remove branch. The binding for the old serial and this bundle type is
                    // deleted, then the agent and its cached token, then one seat on the old
                    // license is released.
                    QueryWrapper<LicenseUser> queryWrapperLicUser = new QueryWrapper<>();
                    queryWrapperLicUser.eq("USER_ID", user.getId());
                    queryWrapperLicUser.eq("LIC_SN", licenseOld.getLicSn());
                    if (entry.getKey().equals("assistant")) {
                        queryWrapperLicUser.eq("BUND_TYPE", "assistant");
                    } else {
                        queryWrapperLicUser.eq("BUND_TYPE", "studio");
                    }
                    licenseUserMapper.delete(queryWrapperLicUser);
                    // 删除坐席
                    {
                        QueryWrapper<CdaAgent> queryWrapperAgent = new QueryWrapper<>();
                        queryWrapperAgent.eq("agent_no", user.getUserName());
                        if (entry.getKey().equals("assistant")) {
                            queryWrapperAgent.eq("agent_type", "assistant");
                        } else {
                            queryWrapperAgent.eq("agent_type", "studio");
                        }
                        // Selected before the delete so that the comm token can still be evicted
                        // afterwards.
                        List<CdaAgent> oldCdaAgentList = cdaAgentMapper.selectList(queryWrapperAgent);
                        cdaAgentMapper.delete(queryWrapperAgent);
                        if (!oldCdaAgentList.isEmpty()) {
                            CdaAgent dbAgent = oldCdaAgentList.get(0);
                            if (dbAgent.getCommToken() != null) {
                                robotApiCache.remove(dbAgent.getCommToken());
                            }
                        }
                    }
                    // 减去坐席数
                    if (entry.getKey().equals("assistant")) {
                        // The same greater-than-zero guard as the switch branch stops the counter
                        // from going negative; at 0 the license is not written.
                        if (licenseOld.getUsedAssistants() > 0) {
                            licenseOld.setUsedAssistants(licenseOld.getUsedAssistants() - 1);
                            licenseOld.setModifyTime(DateUtils.getTimestamp());
                            licenseMapper.updateById(licenseOld);
                            licenseCache.cacheLicense(licenseOld);
                        }
                    } else if (entry.getKey().equals("studio")) {
                        if (licenseOld.getUsedStudios() > 0) {
                            licenseOld.setUsedStudios(licenseOld.getUsedStudios() - 1);
                            licenseOld.setModifyTime(DateUtils.getTimestamp());
                            licenseMapper.updateById(licenseOld);
                            licenseCache.cacheLicense(licenseOld);
                        }
                    }
                }
            }
        }
    }

    /**
     * 操作当前用户相关信息
     *
     * @param id
     * @return
     */
    public UserInfoVo getUserAllInfo(Long id) {
        // Throws USER_NOT_EXIT for an unknown id. Besides building the result, this method can
        // rebind the user's invalid licenses, so it writes to the database and both caches.
        OapiUser user = baseMapper.selectById(id);
        UserInfoVo userInfoVo = new UserInfoVo();
        if (user == null) {
            throw new ISearchException(ResultStatus.USER_NOT_EXIT);
        }
        // idenList is filled only when the user has a role. It holds the role's menu ids up to
        // Menu.ASPPLY_USER, in the order the query returns them.
        if (user.getRoleId() != null) {
            //管理员,设计者,打开者,申请者,身份、授权  前端多选框列表
            QueryWrapper<RoleMenuRef> queryWrapperMenu = new QueryWrapper<>();
            queryWrapperMenu.eq("ROLE_ID", user.getRoleId());
            queryWrapperMenu.le("MENU_ID", Menu.ASPPLY_USER);
            List<RoleMenuRef> refList = roleMenuRefMapper.selectList(queryWrapperMenu);
            List<Long> idenList = new ArrayList<>();
            for (RoleMenuRef ref : refList) {
                idenList.add(ref.getMenuId());
            }
            userInfoVo.setIdenList(idenList);
        }
        //获取当前用户绑定的授权码,授权方式(只显示用户绑定的授权码)
        QueryWrapper<LicenseUser> queryWrapperLicUser = new QueryWrapper<>();
        // Every binding of the user, of any bundle type, is read; the map below keeps one license
        // per bundle type.
        queryWrapperLicUser.eq("USER_ID", id);
        List<LicenseUser> licenseUsersList = licenseUserMapper.selectList(queryWrapperLicUser);
        Map<String, License> licInfoMap = new HashMap<>();
        if (!licenseUsersList.isEmpty()) {
            for (LicenseUser licenseUser : licenseUsersList) {
                // A binding whose serial is not in the cache throws LICENSE_NULL, reached at the
                // end of this branch.
                License license = licenseCache.findLicense(licenseUser.getLicSn());
                if (license != null) {
                    //过期、阻止或机器码错误的授权码
                    if (license.getStatus() == 1 || license.getStatus() == 2 || license.getStatus() == 3) {
                        List<License> result = new ArrayList<>();
                        if ("assistant".equals(licenseUser.getBundType())) {
                            //查询未过期、未阻止、已授权的授权码库(坐席)
                            result = licenseCache.queryAvailAssistsLic();
                        } else if ("studio".equals(licenseUser.getBundType())) {
                            result = licenseCache.queryAvailStudioLic();
                        }
                        // With no available license, the invalid one is still returned in the map,
                        // so the caller sees the binding with its bad status.
                        if (result.isEmpty()) {
                            licInfoMap.put(licenseUser.getBundType(), license);
                            continue;
                        }
                        // The chosen license goes through the same missing, seat and status checks
                        // as in modifyUserInfo, and any failure throws before the old binding is
                        // touched.
                        License licenseNew = result.get(0);
                        if (licenseNew == null) {
                            throw new ISearchException(ResultStatus.LICENSE_NULL);
                        }
                        if (licenseUser.getBundType().equals("assistant")) {
                            if (licenseNew.getTotalAssistants().equals(licenseNew.getUsedAssistants())) {
                                throw new ISearchException(ResultStatus.LICENSE_ASSIST_NULL);
                            }
                        } else if (licenseUser.getBundType().equals("studio")) {
                            if (licenseNew.getTotalStudios().equals(licenseNew.getUsedStudios())) {
                                throw new ISearchException(ResultStatus.LICENSE_STUDIO_NULL);
                            }
                        }
                        if (licenseNew.getStatus() == 1) {
                            throw new ISearchException(ResultStatus.LICENSE_INVALID_CURRENT);
                        }
                        if (licenseNew.getStatus() == 2) {
                            throw new ISearchException(ResultStatus.LICENSE_MACHINE_CODE_ERROR);
                        }
                        if (licenseNew.getStatus() == 3) {
                            throw new ISearchException(ResultStatus.LICENSE_HAS_EXPIRED);
                        }
                        //删除原有绑定
                        licenseUserMapper.deleteById(licenseUser.getId());
                        //原来坐席改绑新授权码
                        QueryWrapper<CdaAgent> queryWrapperAgent = new QueryWrapper<>();
                        // The agent is matched on user name, the old serial and bundle type. The
                        // raw "limit 1" appended to the SQL keeps selectOne from failing when
                        // several rows match.
                        queryWrapperAgent.eq("agent_no", user.getUserName());
                        queryWrapperAgent.eq("lic_sn", licenseUser.getLicSn());
                        if (licenseUser.getBundType().equals("assistant")) {
                            queryWrapperAgent.eq("agent_type", "assistant");
                        } else {
                            queryWrapperAgent.eq("agent_type", "studio");
                        }
                        queryWrapperAgent.last("limit 1");
                        CdaAgent oldCdaAgent = cdaAgentMapper.selectOne(queryWrapperAgent);
                        if (oldCdaAgent == null) {
                            throw new ISearchException(ResultStatus.ASSISTANT_NOT_EXIST);
                        }
                        // Only the lic_sn column is set, by id, through an UpdateWrapper with a
                        // null entity, so the agent's other columns keep their values.
                        UpdateWrapper<CdaAgent> updateWrapper = new UpdateWrapper<>();
                        updateWrapper.eq("id", oldCdaAgent.getId());
                        updateWrapper.set("lic_sn", licenseNew.getLicSn());
                        cdaAgentMapper.update(null, updateWrapper);
                        // The agent is re-read to get its full row with the new serial. That row
                        // then replaces the cache entry under the same comm token, so token
                        // lookups return the moved agent.
                        CdaAgent newCdaAgent = cdaAgentMapper.selectById(oldCdaAgent.getId());
                        if (oldCdaAgent.getCommToken() != null) {
                            robotApiCache.put(oldCdaAgent.getCommToken(), newCdaAgent);
                        }
                        //授权-1
                        if (licenseUser.getBundType().equals("assistant")) {
                            // One seat on the old license is released, guarded so that a counter
                            // at 0 stays at 0 and the license is not written.
                            if (license.getUsedAssistants() > 0) {
                                license.setUsedAssistants(license.getUsedAssistants() - 1);
                                license.setModifyTime(DateUtils.getTimestamp());
                                licenseMapper.updateById(license);
                                licenseCache.cacheLicense(license);
                            }
                        } else if (licenseUser.getBundType().equals("studio")) {
                            if (license.getUsedStudios() > 0) {
                                license.setUsedStudios(license.getUsedStudios() - 1);
                                license.setModifyTime(DateUtils.getTimestamp());
                                licenseMapper.updateById(license);
                                licenseCache.cacheLicense(license);
                            }
                        }
                        //绑定新授权
                        LicenseUser licenseUserNew = new LicenseUser();
                        licenseUserNew.setBundType(licenseUser.getBundType());
                        licenseUserNew.setLicSn(licenseNew.getLicSn());
                        licenseUserNew.setUserId(user.getId());
                        licenseUserNew.setCreateTime(DateUtils.getTimestamp());
                        licenseUserNew.setModifyTime(DateUtils.getTimestamp());
                        licenseUserMapper.insert(licenseUserNew);
                        //授权+1
                        if (licenseUser.getBundType().equals("assistant")) {
                            // One seat is taken on the new license; it is always written and
                            // cached below, whether or not the bundle type matched.
                            licenseNew.setUsedAssistants(licenseNew.getUsedAssistants() + 1);
                            licenseNew.setModifyTime(DateUtils.getTimestamp());

                        } else if (licenseUser.getBundType().equals("studio")) {
                            licenseNew.setUsedStudios(licenseNew.getUsedStudios() + 1);
                            licenseNew.setModifyTime(DateUtils.getTimestamp());
                        }
                        licenseMapper.updateById(licenseNew);
                        licenseCache.cacheLicense(licenseNew);
                        // The map reports the new license, so the caller sees the rebound serial
                        // instead of the invalid one.
                        licInfoMap.put(licenseUser.getBundType(), licenseNew);
                    } else {
                        // A license with any other status is reported as it is.
                        licInfoMap.put(licenseUser.getBundType(), license);
                    }
                } else {
                    throw new ISearchException(ResultStatus.LICENSE_NULL);
                }
            }
        }
        // The map is keyed by bundle type. If a user has several bindings of one type, the last
        // one read replaces the earlier ones.
        userInfoVo.setLicInfoMap(licInfoMap);
        return userInfoVo;
    }

}
