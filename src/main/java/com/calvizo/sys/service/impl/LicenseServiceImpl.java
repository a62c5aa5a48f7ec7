/*
 * Manages license seats for terminals and users, where each terminal type (robot, scenes, studio,
 * assistant) consumes one unit of the matching total on a license. Mutating methods collect every
 * touched License in a map keyed by license number through cachedLicense, adjust counts in memory
 * with take and release, and then write them all once through saveLicenses, which also refreshes
 * LicenseCache. Agent rows, user seat rows and the robot API cache keyed by comm token are kept in
 * step with these counts. Imports send the license text to a remote client for parsing, keep a
 * copy on disk and upsert the row.
 */
package com.calvizo.sys.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.RobotApiCache;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.feign.LicenseFeignClient;
import com.calvizo.rpa.enums.LicTransLog;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.LicOptLogMapper;
import com.calvizo.rpa.mapper.LicenseUserMapper;
import com.calvizo.rpa.mapper.RpaStudioMapper;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.LicenseOptLog;
import com.calvizo.rpa.model.LicenseUser;
import com.calvizo.rpa.model.RpaStudio;
import com.calvizo.rpa.model.vo.BindCdaAgentVo;
import com.calvizo.rpa.model.vo.CdaAgentVo;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sys.mapper.LicenseMapper;
import com.calvizo.sys.model.License;
import com.calvizo.sys.model.query.LicenseQuery;
import com.calvizo.sys.model.vo.LicenseVo;
import com.calvizo.sys.service.LicenseService;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 许可服务：导入、删除、机器人/用户的许可占用与释放、转移。
 * 许可数量按终端类型计：robot 机器人，scenes 场景机器人，studio 设计器，assistant 助手。
 */
@Service
@Transactional
public class LicenseServiceImpl extends ISearchServiceImpl<LicenseMapper, License> implements LicenseService {

    @Autowired
    private LicenseCache licenseCache;
    @Autowired
    private LicenseFeignClient licenseFeignClient;
    @Autowired
    private CdaAgentMapper cdaAgentMapper;
    @Autowired
    private LicenseUserMapper licenseUserMapper;
    @Autowired
    private LicOptLogMapper licOptLogMapper;
    @Autowired
    private RpaStudioMapper rpaStudioMapper;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private OrgDefMapper orgDefMapper;
    /**
     * Maps comm tokens to robot and scenes agents; an entry is refreshed or removed whenever an
     * agent is bound, moved, edited or deleted here.
     */
    @Autowired
    private RobotApiCache robotApiCache;

    /**
     * Releases each agent's seat and then deletes the agent. Without isForce, an agent whose data
     * status is running throws ROBOT_PROGRESS_DELETE. Null agents are skipped, and an agent whose
     * license is not found is still deleted along with its user seat and its token cache entry.
     */
    @Override
    public void unbind(List<CdaAgent> cdaAgents, boolean isForce, String remark) {
        Map<String, License> changed = new HashMap<>();
        for (CdaAgent agent : cdaAgents) {
            if (agent == null) {
                continue;
            }
            if (!isForce && "running".equals(agent.getDataStatus())) {
                throw new ISearchException(ResultStatus.ROBOT_PROGRESS_DELETE);
            }
            // cachedLicense returns the same instance for a repeated license number, so two agents
            // on one license lower its count twice on one object rather than overwriting each
            // other.
            License license = cachedLicense(changed, agent.getLicSn());
            if (license != null) {
                release(license, agent);
            }
            // For studio and assistant agents the agent number is a user name, so the matching
            // seat row is removed too; deleteSeat does nothing for other types.
            deleteSeat(agent.getAgentNo(), agent.getAgentType(), agent.getLicSn());
            cdaAgentMapper.deleteById(agent.getId());
            robotApiCache.remove(agent.getCommToken());
        }
        // Writes every license touched in the loop, once each, and refreshes the license cache.
        saveLicenses(changed);
    }

    /**
     * Moves agents to the license whose number arrives in targetType. Agents that are null or
     * already on the target are skipped. For each remaining agent, the old seat is released and a
     * target seat is taken. If the target has 5 robot units with 4 used, the first robot moved
     * makes used 5 and the second makes take throw NO_LICENSE.
     */
    @Override
    public void transformLic(List<CdaAgent> cdaAgents, String targetType, UserDetailsVo userDetailsVo) {
        String newLicSn = targetType;
        Map<String, License> changed = new HashMap<>();
        License target = cachedLicense(changed, newLicSn);
        if (target == null) {
            throw new ISearchException(ResultStatus.LIC_NOT_EXIST);
        }
        // Existence is checked first, so a missing license reports LIC_NOT_EXIST rather than an
        // expiry.
        if (!licenseCache.isValid(newLicSn)) {
            throw new ISearchException(ResultStatus.LICENSE_HAS_EXPIRED);
        }
        for (CdaAgent agent : cdaAgents) {
            if (agent == null || newLicSn.equals(agent.getLicSn())) {
                continue;
            }
            License old = cachedLicense(changed, agent.getLicSn());
            if (old != null) {
                release(old, agent);
            }
            // take reads the same type and manager flag that release just used, so the unit moves
            // between matching counters.
            take(target, agent);
            // Must run before setLicSn, because moveSeat matches the user's seat by the agent's
            // current license number.
            moveSeat(agent, newLicSn);
            agent.setLicSn(newLicSn);
            agent.setLicStatus(target.getStatus());
            agent.setModifyTime(DateUtils.getTimestamp());
            cdaAgentMapper.updateById(agent);
            // Refreshes the token cache for robots and scenes so lookups by comm token see the new
            // license.
            cacheRobot(agent);
        }
        saveLicenses(changed);
    }

    /**
     * Binds a robot by number to a license, creating the agent row when none exists, and returns
     * the token and license details for the client. When no license number is given, the first
     * entry of queryAvailRobotLic is used. A robot already on the chosen license keeps its seat;
     * otherwise its old seat is released and a new one is taken. A comm token is generated only
     * when the agent has none, so rebinding keeps the existing token.
     */
    @Override
    public Map<String, Object> robotsHandBind(BindCdaAgentVo bindVo, UserDetailsVo user) {
        License license;
        if (StringUtils.isBlank(bindVo.getLic_sn())) {
            List<License> avail = licenseCache.queryAvailRobotLic();
            license = avail.isEmpty() ? null : avail.get(0);
        } else {
            license = licenseCache.findLicense(bindVo.getLic_sn());
        }
        if (license == null) {
            throw new ISearchException(ResultStatus.LICENSE_ROBOT_NULL);
        }
        if (!licenseCache.isValid(license.getLicSn())) {
            throw new ISearchException(ResultStatus.LICENSE_HAS_EXPIRED);
        }
        Timestamp now = DateUtils.getTimestamp();
        // Only robot-type rows match, and LIMIT 1 makes selectOne read at most one row even if the
        // number repeats.
        CdaAgent agent = cdaAgentMapper.selectOne(new QueryWrapper<CdaAgent>().eq("AGENT_NO", bindVo.getRobot_no())
                .eq("AGENT_TYPE", "robot").last("LIMIT 1"));
        Map<String, License> changed = new HashMap<>();
        // Pre-seeding the map makes saveLicenses write the chosen license even when no seat
        // changes.
        changed.put(license.getLicSn(), license);
        if (agent == null) {
            // A new agent has no license number yet, so newSeat is always true for it.
            agent = new CdaAgent();
            agent.setAgentNo(bindVo.getRobot_no());
            agent.setAgentType("robot");
            agent.setStatus(0);
            agent.setDataStatus("free");
            agent.setWinStatus("unbind");
            agent.setUnderManagerment(false);
            agent.setAutoLogin(false);
            agent.setCreateTime(now);
        }
        boolean newSeat = !license.getLicSn().equals(agent.getLicSn());
        if (newSeat) {
            License old = cachedLicense(changed, agent.getLicSn());
            if (old != null) {
                release(old, agent);
            }
        }
        // Set after release and before take, so the old seat is released under the previous
        // manager flag and the new one is counted under the new flag; only an explicit false makes
        // the robot personal, and null counts as manager.
        agent.setIsManager(!Boolean.FALSE.equals(bindVo.getIsManager()));
        if (newSeat) {
            take(license, agent);
        }
        // The org falls back to the caller's org, and the alias falls back to the robot number.
        String orgCode = StringUtils.isNotBlank(bindVo.getOrg_code()) ? bindVo.getOrg_code() : user.getOrgCode();
        agent.setOrgCode(orgCode);
        agent.setCurOrgName(curOrgName(orgCode));
        agent.setAgentAlias(StringUtils.isNotBlank(bindVo.getAgent_alias()) ? bindVo.getAgent_alias() : bindVo.getRobot_no());
        agent.setAgentIp(bindVo.getAgent_ip());
        agent.setUserName(bindVo.getAgent_user());
        agent.setUserDomain(bindVo.getAgent_domain());
        agent.setAgentName(bindVo.getAgent_name());
        agent.setAgentOs(bindVo.getAgent_os());
        agent.setAgentVersion(bindVo.getAgent_version());
        agent.setDesktopType(bindVo.getDesktop_type());
        agent.setRpaUserName(user.getUserName());
        agent.setLicSn(license.getLicSn());
        agent.setLicStatus(license.getStatus());
        // A random UUID with its dashes removed, giving 32 hex characters.
        if (StringUtils.isBlank(agent.getCommToken())) {
            agent.setCommToken(UUID.randomUUID().toString().replace("-", ""));
        }
        agent.setModifyTime(now);
        if (agent.getId() == null) {
            cdaAgentMapper.insert(agent);
        } else {
            cdaAgentMapper.updateById(agent);
        }
        saveLicenses(changed);
        cacheRobot(agent);
        Map<String, Object> result = new HashMap<>();
        result.put("comm_token", agent.getCommToken());
        result.put("robot_no", agent.getAgentNo());
        result.put("lic_sn", license.getLicSn());
        result.put("date_expiry", license.getDateExpiry());
        result.put("cust_name", license.getCustName());
        return result;
    }

    /**
     * Edits an agent's manager flag, alias, org and identity. Switching the manager flag moves a
     * robot between its license's manager and personal counts by releasing and then taking again.
     * Because take checks the total after release, used goes from 5 to 4 and back to 5 on a
     * license with 5 units, so the switch succeeds for a robot that already held a unit.
     */
    @Override
    public void changeBindType(CdaAgentVo cdaAgentVo, UserDetailsVo userDetailsVo) {
        CdaAgent agent = cdaAgentMapper.selectById(cdaAgentVo.getId());
        if (agent == null) {
            throw new ISearchException(ResultStatus.EXT_ROBOT_NOT_FIND);
        }
        if (cdaAgentVo.getIsManager() != null) {
            // Only the value 1 means manager; any other number means personal.
            boolean isManager = cdaAgentVo.getIsManager() == 1;
            License license = licenseCache.findLicense(agent.getLicSn());
            if (license != null && isManager != Boolean.TRUE.equals(agent.getIsManager())) {
                release(license, agent);
                agent.setIsManager(isManager);
                take(license, agent);
                Map<String, License> changed = new HashMap<>();
                changed.put(license.getLicSn(), license);
                saveLicenses(changed);
            }
            // Also set when no license is found, so the flag still changes without touching any
            // counts.
            agent.setIsManager(isManager);
        }
        if (cdaAgentVo.getAgentAlias() != null) {
            // A blank alias resets to the agent number, and a null alias leaves it unchanged.
            agent.setAgentAlias(StringUtils.isBlank(cdaAgentVo.getAgentAlias()) ? agent.getAgentNo() : cdaAgentVo.getAgentAlias());
        }
        if (StringUtils.isNotBlank(cdaAgentVo.getOrgCode())) {
            agent.setOrgCode(cdaAgentVo.getOrgCode());
            agent.setCurOrgName(curOrgName(cdaAgentVo.getOrgCode()));
        }
        // Identity is always overwritten, including with null.
        agent.setIdentity(cdaAgentVo.getIdentity());
        agent.setModifyTime(DateUtils.getTimestamp());
        cdaAgentMapper.updateById(agent);
        cacheRobot(agent);
    }

    /**
     * Returns one page of licenses under licList and the cached platform license under platLic.
     */
    @Override
    public Map<String, Object> licenseList(LicenseVo licenseVo) {
        Map<String, Object> result = new HashMap<>();
        result.put("licList", page(licenseVo, false));
        result.put("platLic", licenseCache.findPlatLic());
        return result;
    }

    /**
     * Same paging as licenseList, restricted to licenses with at least one studio unit.
     */
    @Override
    public PageResult<License> getStudiolist(LicenseVo licenseVo) {
        return page(licenseVo, true);
    }

    /**
     * Requires a valid studio seat for the user, then records the studio client. An existing row
     * is matched by customer number and, when given, by device code; the row is then updated or
     * inserted with the license, org and login time. An existing row keeps its alias, while a new
     * row defaults the alias to the customer number. The result map keeps insertion order.
     */
    @Override
    public Map<String, Object> checkStudioLic(UserDetailsVo userDetailsVo, RpaStudio rpaStudio) {
        License license = studioLicense(userDetailsVo);
        Timestamp now = DateUtils.getTimestamp();
        QueryWrapper<RpaStudio> query = new QueryWrapper<RpaStudio>().eq("CUST_NO", rpaStudio.getCustNo());
        query.eq(StringUtils.isNotBlank(rpaStudio.getDeviceCode()), "DEVICE_CODE", rpaStudio.getDeviceCode()).last("LIMIT 1");
        RpaStudio studio = rpaStudioMapper.selectOne(query);
        rpaStudio.setLicSn(license.getLicSn());
        rpaStudio.setLicStatus(license.getStatus());
        rpaStudio.setOrgCode(userDetailsVo.getOrgCode());
        rpaStudio.setLastLoginTime(now);
        rpaStudio.setModifyTime(now);
        if (studio == null) {
            if (StringUtils.isBlank(rpaStudio.getStuAlias())) {
                rpaStudio.setStuAlias(rpaStudio.getCustNo());
            }
            // Clears any id sent in the request so insert does not reuse it.
            rpaStudio.setId(null);
            rpaStudio.setCreateTime(now);
            rpaStudioMapper.insert(rpaStudio);
        } else {
            rpaStudio.setId(studio.getId());
            rpaStudio.setStuAlias(studio.getStuAlias());
            rpaStudioMapper.updateById(rpaStudio);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("licSn", license.getLicSn());
        result.put("licType", license.getLicType());
        result.put("dateExpiry", license.getDateExpiry());
        result.put("custName", license.getCustName());
        return result;
    }

    /**
     * Throws when the user has no valid studio license and returns nothing otherwise.
     */
    @Override
    public void checkAccessToken(UserDetailsVo userDetailsVo, String tenantId, String macAddr) {
        studioLicense(userDetailsVo);
    }

    /**
     * Scans agents that have a license number and moves each one whose license is no longer valid
     * to the first available license for its type, logging every attempt. The reason text comes
     * from a message key built from a fixed prefix plus the reason. When no license is free, a
     * failed entry is logged and the agent stays where it is. The success entry is written before
     * the move itself.
     */
    @Override
    public void licenseTranslate() {
        List<CdaAgent> agents = cdaAgentMapper.selectList(new QueryWrapper<CdaAgent>().isNotNull("LIC_SN").ne("LIC_SN", ""));
        for (CdaAgent agent : agents) {
            if (licenseCache.isValid(agent.getLicSn())) {
                continue;
            }
            License old = licenseCache.findLicense(agent.getLicSn());
            // A license missing from the cache counts as INVALID; otherwise reasonOf maps its
            // status.
            String reason = old == null ? LicTransLog.Reason.INVALID.getReason() : reasonOf(old.getStatus());
            String transReason = SpringUtils.getMessage(I18nKeyEnums.HEAD_LIC_LOG_REASON.getKey() + reason);
            List<License> avail = availFor(agent.getAgentType());
            if (avail.isEmpty()) {
                saveOptLog(agent, null, transReason, "failed");
                continue;
            }
            String newLicSn = avail.get(0).getLicSn();
            saveOptLog(agent, newLicSn, transReason, "success");
            // Passes a one-element mutable list and a null user; transformLic never reads the
            // user.
            transformLic(new ArrayList<>(Collections.singletonList(agent)), newLicSn, null);
        }
    }

    /**
     * Frees every seat the user holds. For each seat, the matching used count is lowered (never
     * below 0), the terminal whose agent number is the user name with that type and license is
     * deleted and its token removed from the cache, and then the seat row itself is deleted.
     */
    @Override
    public void releaseLicense(User user) {
        Map<String, License> changed = new HashMap<>();
        List<LicenseUser> seats = licenseUserMapper.selectList(new QueryWrapper<LicenseUser>().eq("USER_ID", user.getId()));
        for (LicenseUser seat : seats) {
            License license = cachedLicense(changed, seat.getLicSn());
            if (license != null) {
                addUsed(license, seat.getBundType(), -1);
            }
            CdaAgent agent = cdaAgentMapper.selectOne(new QueryWrapper<CdaAgent>().eq("AGENT_NO", user.getUserName())
                    .eq("AGENT_TYPE", seat.getBundType()).eq("LIC_SN", seat.getLicSn()).last("LIMIT 1"));
            if (agent != null) {
                robotApiCache.remove(agent.getCommToken());
                cdaAgentMapper.deleteById(agent.getId());
            }
            licenseUserMapper.deleteById(seat.getId());
        }
        saveLicenses(changed);
    }

    /**
     * Reads the upload as trimmed UTF-8 text, has the license server check and parse it, and
     * upserts the row by license number. Re-importing an existing number requires cover to be
     * TRUE, and null counts as false. Writing the .lic copy is best effort: an IO error is only
     * logged.
     */
    @Override
    public License importLicenseFile(MultipartFile file, FileConfig fileConfig, Boolean cover, String userName) {
        if (file == null || file.isEmpty()) {
            throw new ISearchException(ResultStatus.LIC_FILE_NULL);
        }
        String licText;
        try {
            licText = new String(file.getBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new ISearchException(ResultStatus.LIC_FILE_NULL);
        }
        LicenseQuery query = new LicenseQuery();
        query.setLicText(licText);
        ResultVo<License> parsed = licenseFeignClient.checkAndParseLicText(query);
        // Anything other than a success code with a result is refused. A missing response, or a
        // success code without a result, becomes LIC_STATUS_INVALID; an error response passes on
        // the server's code and message.
        if (parsed == null || parsed.getCode() != ResultStatus.SUCCESS.getCode() || parsed.getResult() == null) {
            log.warn("licence import by {} refused by the licence server: {}", userName, parsed == null ? null : parsed.getMsg());
            throw parsed == null || parsed.getCode() == ResultStatus.SUCCESS.getCode()
                    ? new ISearchException(ResultStatus.LIC_STATUS_INVALID) : new ISearchException(parsed.getCode(), parsed.getMsg());
        }
        License license = parsed.getResult();
        License old = getOne(new QueryWrapper<License>().eq("LIC_SN", license.getLicSn()).last("LIMIT 1"));
        if (old != null && !Boolean.TRUE.equals(cover)) {
            throw new ISearchException(ResultStatus.FAIL.getCode(), "License " + license.getLicSn() + " is already imported");
        }
        try {
            File dir = new File(fileConfig.getLicensePath());
            dir.mkdirs();
            Files.write(new File(dir, license.getLicSn() + ".lic").toPath(), licText.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.warn(e, "licence file not kept");
        }
        Timestamp now = DateUtils.getTimestamp();
        license.setLicText(licText);
        license.setLicTime(now);
        license.setLastUpdateTime(DateUtils.date());
        if (StringUtils.isBlank(license.getBindDcode())) {
            license.setBindDcode(license.getDeviceCode());
        }
        license.setModifyTime(now);
        // A new license starts with zero used counts, while a re-imported one keeps its old
        // counts, id and create time, so seats already taken carry over to the new totals.
        if (old == null) {
            license.setId(null);
            license.setUsedRobots(0);
            license.setUsedScenes(0);
            license.setUsedStudios(0);
            license.setUsedAssistants(0);
            license.setManagerRobots(0);
            license.setPersonalRobots(0);
            license.setCreateTime(now);
            save(license);
        } else {
            license.setId(old.getId());
            license.setUsedRobots(old.getUsedRobots());
            license.setUsedScenes(old.getUsedScenes());
            license.setUsedStudios(old.getUsedStudios());
            license.setUsedAssistants(old.getUsedAssistants());
            license.setManagerRobots(old.getManagerRobots());
            license.setPersonalRobots(old.getPersonalRobots());
            license.setCreateTime(old.getCreateTime());
            updateById(license);
        }
        // The cache is refreshed only after the database write.
        licenseCache.cacheLicense(license);
        return license;
    }

    /**
     * Deletes the license whose number arrives in tenantId and marks every agent on it INVALID
     * without clearing its license number. It then refreshes their token cache entries and drops
     * the license from the cache.
     */
    @Override
    public void delLic(String tenantId) {
        String licSn = tenantId;
        remove(new QueryWrapper<License>().eq("LIC_SN", licSn));
        for (CdaAgent agent : cdaAgentMapper.selectList(new QueryWrapper<CdaAgent>().eq("LIC_SN", licSn))) {
            agent.setLicStatus(License.LIC_STATUS_INVALID);
            agent.setModifyTime(DateUtils.getTimestamp());
            cdaAgentMapper.updateById(agent);
            cacheRobot(agent);
        }
        licenseCache.removeLicense(licSn);
    }

    /** 设计器许可：用户占用的设计器许可，须有效 */
    private License studioLicense(UserDetailsVo user) {
        // Only the user's first studio seat is checked.
        LicenseUser seat = licenseUserMapper.selectOne(new QueryWrapper<LicenseUser>().eq("USER_ID", user.getId())
                .eq("BUND_TYPE", LicenseUser.STUDIO).last("LIMIT 1"));
        License license = seat == null ? null : licenseCache.findLicense(seat.getLicSn());
        if (license == null) {
            throw new ISearchException(ResultStatus.LICENSE_STUDIO_NULL);
        }
        if (!licenseCache.isValid(license.getLicSn())) {
            // An invalid license is reported by its status: machine-code error, not effective and
            // invalid each get their own error, while any other status, including valid or null,
            // is reported as expired.
            Integer status = license.getStatus();
            if (License.LIC_STATUS_DCODE_ERR.equals(status)) {
                throw new ISearchException(ResultStatus.LIC_STATUS_DCODE_ERR);
            } else if (License.LIC_STATUS_NOT_EFFECTIVE.equals(status)) {
                throw new ISearchException(ResultStatus.LIC_STATUS_NOT_EFFECTIVE);
            } else if (License.LIC_STATUS_INVALID.equals(status)) {
                throw new ISearchException(ResultStatus.LIC_STATUS_INVALID);
            }
            throw new ISearchException(ResultStatus.LIC_STATUS_TRIAL_ERR);
        }
        return license;
    }

    /**
     * Each filter is added only when its condition holds. PageHelper.startPage applies to the next
     * query only, so it must directly precede list; PageInfo then gives the full match count for
     * that paged query.
     */
    private PageResult<License> page(LicenseVo licenseVo, boolean studioOnly) {
        QueryWrapper<License> query = new QueryWrapper<>();
        query.gt(studioOnly, "TOTAL_STUDIOS", 0);
        query.like(StringUtils.isNotBlank(licenseVo.getLicSn()), "LIC_SN", licenseVo.getLicSn());
        query.orderByDesc("ID");
        PageHelper.startPage(licenseVo.getPage(), licenseVo.getSize());
        List<License> list = list(query);
        return new PageResult<>(list, new PageInfo<>(list).getTotal());
    }

    /**
     * Picks the cached available-license list by type; any other type, including assistant and
     * null, uses the assistant list.
     */
    private List<License> availFor(String agentType) {
        if ("robot".equals(agentType)) {
            return licenseCache.queryAvailRobotLic();
        } else if ("scenes".equals(agentType)) {
            return licenseCache.queryAvailScenesLic();
        } else if (LicenseUser.STUDIO.equals(agentType)) {
            return licenseCache.queryAvailStudioLic();
        }
        return licenseCache.queryAvailAssistsLic();
    }

    /**
     * Maps a license status to a transfer reason; an unknown or null status falls back to INVALID.
     */
    private static String reasonOf(Integer status) {
        if (License.LIC_STATUS_DCODE_ERR.equals(status)) {
            return LicTransLog.Reason.ERROR_CODE.getReason();
        } else if (License.LIC_STATUS_TRIAL_ERR.equals(status)) {
            return LicTransLog.Reason.EXPIRED.getReason();
        } else if (License.LIC_STATUS_NOT_EFFECTIVE.equals(status)) {
            return LicTransLog.Reason.NOT_EFFECTIVE.getReason();
        }
        return LicTransLog.Reason.INVALID.getReason();
    }

    /**
     * Records one license change attempt. Robot and scenes agents are logged by alias and the
     * others by agent number. The source license is the agent's current one, so this must run
     * before the agent is moved.
     */
    private void saveOptLog(CdaAgent agent, String newLicSn, String transReason, String transResult) {
        Timestamp now = DateUtils.getTimestamp();
        LicenseOptLog optLog = new LicenseOptLog();
        optLog.setAgentId(agent.getId());
        optLog.setAgentNo("robot".equals(agent.getAgentType()) || "scenes".equals(agent.getAgentType())
                ? agent.getAgentAlias() : agent.getAgentNo());
        optLog.setLicSn(agent.getLicSn());
        optLog.setOptType("changeLic");
        optLog.setTgLicSn(newLicSn);
        optLog.setTransReason(transReason);
        optLog.setTransResult(transResult);
        optLog.setAgentType(agent.getAgentType());
        optLog.setCreateTime(now);
        optLog.setModifyTime(now);
        licOptLogMapper.insert(optLog);
    }

    /** 同一次操作中同一许可只取一次，最后一并保存 */
    private License cachedLicense(Map<String, License> changed, String licSn) {
        // A blank number returns null without a lookup. A license found once is reused from the
        // map, while numbers that are not found are not stored and are looked up again.
        if (StringUtils.isBlank(licSn)) {
            return null;
        }
        License license = changed.get(licSn);
        if (license == null) {
            license = licenseCache.findLicense(licSn);
            if (license != null) {
                changed.put(licSn, license);
            }
        }
        return license;
    }

    /**
     * Writes each license once with a shared modify time and then refreshes the cache for all of
     * them; an empty map makes no update calls.
     */
    private void saveLicenses(Map<String, License> changed) {
        Timestamp now = DateUtils.getTimestamp();
        for (License license : changed.values()) {
            license.setModifyTime(now);
            updateById(license);
        }
        licenseCache.cacheBatchLicense(changed.values(), true);
    }

    /** 占用一个许可，无空余时 NO_LICENSE */
    private static void take(License license, CdaAgent agent) {
        String type = agent.getAgentType();
        // Null counts read as 0. With total 5 and used 4, used becomes 5; a second take then sees
        // 6 > 5 and throws before changing anything.
        if (used(license, type) + 1 > total(license, type)) {
            throw new ISearchException(ResultStatus.NO_LICENSE);
        }
        addUsed(license, type, 1);
        // Only robots are split into manager and personal counts, using the agent's current
        // manager flag.
        if ("robot".equals(type)) {
            if (Boolean.TRUE.equals(agent.getIsManager())) {
                license.setManagerRobots(num(license.getManagerRobots()) + 1);
            } else {
                license.setPersonalRobots(num(license.getPersonalRobots()) + 1);
            }
        }
    }

    /**
     * Undoes take for the agent's type and manager flag, clamping each count at 0; it never
     * throws, even for an agent that held no unit.
     */
    private static void release(License license, CdaAgent agent) {
        String type = agent.getAgentType();
        addUsed(license, type, -1);
        if ("robot".equals(type)) {
            if (Boolean.TRUE.equals(agent.getIsManager())) {
                license.setManagerRobots(Math.max(0, num(license.getManagerRobots()) - 1));
            } else {
                license.setPersonalRobots(Math.max(0, num(license.getPersonalRobots()) - 1));
            }
        }
    }

    /**
     * Adds delta to the used count of the type, clamped at 0, so used 0 with delta -1 stays 0. A
     * type other than the four named ones changes nothing here, whereas used and total read such a
     * type as assistant.
     */
    private static void addUsed(License license, String type, int delta) {
        int used = Math.max(0, used(license, type) + delta);
        if ("robot".equals(type)) {
            license.setUsedRobots(used);
        } else if ("scenes".equals(type)) {
            license.setUsedScenes(used);
        } else if (LicenseUser.STUDIO.equals(type)) {
            license.setUsedStudios(used);
        } else if (LicenseUser.ASSISTANT.equals(type)) {
            license.setUsedAssistants(used);
        }
    }

    /**
     * An unknown or null type reads the assistant count, and a null count reads as 0.
     */
    private static int used(License license, String type) {
        if ("robot".equals(type)) {
            return num(license.getUsedRobots());
        } else if ("scenes".equals(type)) {
            return num(license.getUsedScenes());
        } else if (LicenseUser.STUDIO.equals(type)) {
            return num(license.getUsedStudios());
        }
        return num(license.getUsedAssistants());
    }

    /**
     * Uses the same type mapping as used, applied to totals.
     */
    private static int total(License license, String type) {
        if ("robot".equals(type)) {
            return num(license.getTotalRobots());
        } else if ("scenes".equals(type)) {
            return num(license.getTotalScenes());
        } else if (LicenseUser.STUDIO.equals(type)) {
            return num(license.getTotalStudios());
        }
        return num(license.getTotalAssistants());
    }

    /**
     * A missing count is treated as 0.
     */
    private static int num(Integer value) {
        return value == null ? 0 : value;
    }

    /** 用户的助手/设计器许可占用随终端转到新许可 */
    private void moveSeat(CdaAgent agent, String newLicSn) {
        // Only studio and assistant agents resolve to a user; any other type returns here.
        User user = seatUser(agent.getAgentType(), agent.getAgentNo());
        if (user == null) {
            return;
        }
        LicenseUser seat = new LicenseUser();
        seat.setLicSn(newLicSn);
        seat.setModifyTime(DateUtils.getTimestamp());
        // Changes only licSn and the modify time on the user's seat rows of this type that point
        // at the agent's current license.
        licenseUserMapper.update(seat, new QueryWrapper<LicenseUser>().eq("USER_ID", user.getId())
                .eq("BUND_TYPE", agent.getAgentType()).eq("LIC_SN", agent.getLicSn()));
    }

    /**
     * Removes the user's seat rows for this type and license; a blank license number deletes
     * nothing.
     */
    private void deleteSeat(String agentNo, String agentType, String licSn) {
        User user = seatUser(agentType, agentNo);
        if (user != null && StringUtils.isNotBlank(licSn)) {
            licenseUserMapper.delete(new QueryWrapper<LicenseUser>().eq("USER_ID", user.getId())
                    .eq("BUND_TYPE", agentType).eq("LIC_SN", licSn));
        }
    }

    /** 助手、设计器终端的编号是用户名 */
    private User seatUser(String agentType, String agentNo) {
        if (!LicenseUser.STUDIO.equals(agentType) && !LicenseUser.ASSISTANT.equals(agentType)) {
            return null;
        }
        // The first user with that name is taken.
        return userMapper.selectOne(new QueryWrapper<User>().eq("USER_NAME", agentNo).last("LIMIT 1"));
    }

    /**
     * Only robot and scenes agents with a comm token are cached, keyed by that token.
     */
    private void cacheRobot(CdaAgent agent) {
        if (("robot".equals(agent.getAgentType()) || "scenes".equals(agent.getAgentType()))
                && StringUtils.isNotBlank(agent.getCommToken())) {
            robotApiCache.put(agent.getCommToken(), agent);
        }
    }

    /**
     * Returns the current name of the first org with the given code, or null when the code is
     * blank or unknown.
     */
    private String curOrgName(String orgCode) {
        OrgDef orgDef = StringUtils.isBlank(orgCode) ? null
                : orgDefMapper.selectOne(new QueryWrapper<OrgDef>().eq("ORG_CODE", orgCode).last("LIMIT 1"));
        return orgDef == null ? null : orgDef.getCurName();
    }
}
