/*
 * Serves robot records for the console: paged robot listing and single-robot detail, both enriched
 * with licence expiry looked up from LicenseCache, alias editing that writes the database and then
 * the cached agent keyed by comm token, and release of a licence seat. Detail and edit treat
 * records whose client series is RPAUN as absent, and jobs of that series yield empty run logs.
 * Run logs are read from Elasticsearch rather than the database, with a retry on the last page
 * when the requested page is past the end. The class-level @Transactional makes each public method
 * run in a Spring transaction.
 */
package com.calvizo.oapi.oapione.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.RobotApiCache;
import com.calvizo.oapi.oapione.mapper.OapiRobotMapper;
import com.calvizo.oapi.oapione.mapper.OapiRpaJobMapper;
import com.calvizo.oapi.oapione.model.OapiRobot;
import com.calvizo.oapi.oapione.model.OapiRpaJob;
import com.calvizo.oapi.oapione.model.RobotRunLog;
import com.calvizo.oapi.oapione.model.vo.RobotEditVo;
import com.calvizo.oapi.oapione.model.vo.RobotInfo;
import com.calvizo.oapi.oapione.model.vo.RobotLogQuery;
import com.calvizo.oapi.oapione.model.vo.RobotQuery;
import com.calvizo.oapi.oapione.service.OapiRobotService;
import com.calvizo.rapi.utils.ConsoleContext;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sys.mapper.LicenseMapper;
import com.calvizo.sys.model.License;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description 机器人SERVICE
 */
@Service
@Transactional
public class OapiRobotServiceImpl extends ServiceImpl<OapiRobotMapper, OapiRobot> implements OapiRobotService {

    @Resource
    private OapiRobotMapper robotMapper;
    @Autowired
    private OapiRpaJobMapper oapiRpaJobMapper;
    @Autowired
    private LicenseCache licenseCache;
    @Autowired
    private OrgDefMapper defMapper;
    @Autowired
    private LicenseMapper licenseMapper;
    @Autowired
    private RobotApiCache robotApiCache;
    @Autowired
    private ConsoleContext consoleContext;
    @Autowired
    private ElasticService elasticService;

    @Override
    public PageResult<OapiRobot> getRobotList(RobotQuery robotQuery, OapiRobot robot) {
        // PageHelper pages only the next mapper query on this thread, so startPage must come right
        // before getAgentListByStudio with no other query in between.
        PageHelper.startPage(robotQuery.getPage(), robotQuery.getSize());
        List<OapiRobot> list = robotMapper.getAgentListByStudio(robot);
        // Expiry comes from the licence cache per row; a robot whose licence serial is not cached
        // keeps whatever expiry the mapper returned.
        for (OapiRobot map : list) {
            License license = licenseCache.findLicense(map.getLicSn());
            if (null != license) {
                map.setLicDateExpiry(license.getDateExpiry());
            }
        }
        // PageInfo reads the total from the paged list returned by the mapper, so the licence loop
        // above does not change the count.
        PageInfo<OapiRobot> pageInfo = new PageInfo<OapiRobot>(list);
        return new PageResult(list, pageInfo.getTotal());
    }

    @Override
    public RobotInfo getRobotDetail(Long id) {
        OapiRobot robot = this.getById(id);
        // RPAUN robots get the same not-found status as missing ids, so callers cannot tell the
        // two apart.
        if (null == robot || "RPAUN".equals(robot.getClientSeries())) {
            throw new ISearchException(ResultStatus.EXT_ROBOT_NOT_FIND);
        }
        License license = licenseCache.findLicense(robot.getLicSn());
        if (null != license) {
            robot.setLicDateExpiry(license.getDateExpiry());
        }
        RobotInfo info = new RobotInfo();
        // Only properties with matching names and types are copied, so the expiry set above
        // reaches the result only if RobotInfo has a matching property.
        BeanUtils.copyProperties(robot, info);
        return info;
    }

    @Override
    public void editRobot(RobotEditVo editVo) {
        OapiRobot robot = this.getById(editVo.getId());
        if (null == robot) {
            throw new ISearchException(ResultStatus.EXT_ROBOT_NOT_FIND);
        }
        if ("RPAUN".equals(robot.getClientSeries())) {
            throw new ISearchException(ResultStatus.EXT_ROBOT_NOT_FIND);
        }
        String alias = editVo.getRobotAlias();
        // A blank alias resets it to the agent number; the 40-character limit is checked after
        // this fallback, so an agent number longer than 40 also fails.
        if (StringUtils.isBlank(alias)) {
            alias = robot.getAgentNo();
        }
        if (alias.length() > 40) {
            throw new ISearchException(ResultStatus.ROBOT_ALIAS_ERROR);
        }

        // Only agent_alias is set, with a null entity, so no other column of the row is written.
        UpdateWrapper<OapiRobot> update = new UpdateWrapper<>();
        update.eq("id", robot.getId());
        update.set("agent_alias", alias);
        robotMapper.update(null, update);

        // The cached agent is changed only if one is cached under this comm token; the database
        // update above happens either way.
        CdaAgent newAgent = robotApiCache.get(robot.getCommToken());
        if (ObjectUtils.isNotEmpty(newAgent)) {
            newAgent.setAgentAlias(alias);
            robotApiCache.put(robot.getCommToken(), newAgent);
        }
    }

    /**
     * 清除机器人缓存并释放一个授权占用数
     *
     * @param licSn
     * @param commToken
     */
    public void editLicenAndcommToken(String licSn, String commToken) {
        // Each step runs only when its argument is not blank, so either the cache removal or the
        // licence release can happen alone.
        if (StringUtils.isNotBlank(commToken)) {
            robotApiCache.remove(commToken);
        }
        if (StringUtils.isNotBlank(licSn)) {
            License license = licenseCache.findLicense(licSn);
            if (null != license) {
                Integer usedRobots = license.getUsedRobots();
                // Null or zero usage is treated as one so the decrement ends at zero, e.g. 3
                // becomes 2 and 0 stays 0.
                if (null == usedRobots || 0 == usedRobots) {
                    usedRobots = 1;
                }
                usedRobots--;
                license.setUsedRobots(usedRobots);
                // The database row is written before the cache is refreshed, so the cache holds
                // the same count that was stored.
                licenseMapper.updateById(license);
                licenseCache.cacheLicense(license);
            }
        }
    }


    /**
     * 按编号查询机器人或场景
     *
     * @param agentNo 机器人编号
     * @return 机器人对象
     */
    @Override
    public OapiRobot isRobot(final String agentNo) {
        QueryWrapper<OapiRobot> query = new QueryWrapper<>();
        query.eq("AGENT_NO", agentNo);
        // Only robot and scenes rows match; LIMIT 1 keeps selectOne from failing when several rows
        // share the number, and null is returned when none match.
        query.in("AGENT_TYPE", "robot", "scenes");
        query.last("LIMIT 1");
        return robotMapper.selectOne(query);
    }

    /**
     * 判断是否上下级
     *
     * @param parentOrgCode
     * @param childOrgCode
     */
    @Override
    public boolean isParent(String parentOrgCode, String childOrgCode) {
        // Returns true only when the mapper finds no rows for the two codes; any row gives false.
        List<OrgDef> isChild = defMapper.isChildOrgOrTrueOrg(parentOrgCode, childOrgCode);
        return isChild.isEmpty();
    }

    @Override
    public PageResult<RobotRunLog> getRobotRunLogList(RobotLogQuery logVo) {
        PageResult<RobotRunLog> result = new PageResult<>();
        // Logs come from the tenant's UEBA log index, oldest first by logTime, using the caller's
        // page and size.
        ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
                .index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey())
                .sort("logTime", Elastic.Order.asc)
                .page(new ElasticQuery.ElasticPage(logVo.getPage(), logVo.getSize()));
        //按任务过滤
        if (logVo.getTaskId() != null) {
            OapiRpaJob job = oapiRpaJobMapper.selectById(logVo.getTaskId());
            if (job == null) {
                throw new ISearchException(ResultStatus.JOB_NOT_EXITS);
            }
            // A job of the RPAUN series yields total 0 and null items without querying
            // Elasticsearch; an unknown task id throws instead.
            if ("RPAUN".equals(job.getClientSeries())) {
                result.setItems(null);
                result.setTotal(0L);
                return result;
            }
            builder.matchPhrase(Elastic.Query.must, "jobNo", job.getJobNo());
        }
        if (StringUtils.isNotEmpty(logVo.getSearchConditions())) {
            // searchConditions is passed as a Lucene query string and must hold along with the
            // other filters.
            builder.lucene(Elastic.Query.must, logVo.getSearchConditions());
        }
        if (StringUtils.isNotEmpty(logVo.getRunTimeBeg())) {
            // Both time bounds are inclusive and are reformatted into the yyyy-MM-dd HH:mm:ss,SSS
            // pattern before being compared with logTime.
            builder.from(Elastic.Query.must, "logTime", Elastic.Query.gte, DateUtils.formatDateString(logVo.getRunTimeBeg(), "yyyy-MM-dd HH:mm:ss,SSS"));
        }
        if (StringUtils.isNotEmpty(logVo.getRunTimeEnd())) {
            builder.to(Elastic.Query.must, "logTime", Elastic.Query.lte, DateUtils.formatDateString(logVo.getRunTimeEnd(), "yyyy-MM-dd HH:mm:ss,SSS"));
        }
        ElasticResult data = elasticService.query(builder.build());
        // 请求页超出范围时改查最后一页
        if (data.getHits().isEmpty()) {
            // The cast applies to the total before division, and the remainder check rounds up:
            // total 45 with size 20 gives 2, then 3.
            int page = (int) data.getTotal() / logVo.getSize();
            if (data.getTotal() % logVo.getSize() > 0) {
                page++;
            }
            // With no hits at all the total is 0, so page would be 0; it is raised to the first
            // page and the retry also returns nothing.
            if (page == 0) {
                page = 1;
            }
            // Only the retry caps the page size at 100; the first query used the caller's size as
            // given.
            builder.page(new ElasticQuery.ElasticPage(page, logVo.getSize() > 100 ? 100 : logVo.getSize()));
            data = elasticService.query(builder.build());
        }
        List<RobotRunLog> logs = new ArrayList<>();
        for (Map<String, Object> map : data.getHits()) {
            // Each hit map goes through a JSON round trip so fastjson can map its keys onto
            // RobotRunLog fields.
            RobotRunLog log = JSON.parseObject(JSON.toJSONString(map), RobotRunLog.class);
            logs.add(log);
        }
        result.setItems(logs);
        // The total is the full match count from Elasticsearch, not the size of this page.
        result.setTotal(data.getTotal());
        return result;
    }

    @Override
    public String queryAgentAlias(String agentNo) {
        return this.robotMapper.getAgentAlias(agentNo);
    }
}
