/*
 * Serves robot listing, detail, alias editing, license release and run-log search. Robot rows come
 * from the mapper and get license expiry dates from LicenseCache, looked up by license serial.
 * Alias edits and license release keep two places in step: the database row and the cached agent
 * or license. Run logs are read from Elasticsearch through ElasticService. They are filtered by
 * job number, a Lucene query and a time range, then converted to RobotRunLog objects.
 */
package com.calvizo.oapi.oapithree.service.impl;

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
import com.calvizo.oapi.oapione.model.OapiRobot;
import com.calvizo.oapi.oapione.model.OapiRpaJob;
import com.calvizo.oapi.oapione.model.RobotRunLog;
import com.calvizo.oapi.oapione.model.vo.RobotEditVo;
import com.calvizo.oapi.oapione.model.vo.RobotInfo;
import com.calvizo.oapi.oapione.model.vo.RobotLogQuery;
import com.calvizo.oapi.oapione.model.vo.RobotQuery;
import com.calvizo.oapi.oapithree.mapper.OapiRobotThreeMapper;
import com.calvizo.oapi.oapithree.mapper.OapiRpaJobThreeMapper;
import com.calvizo.oapi.oapithree.service.OapiRobotThreeService;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sys.mapper.LicenseMapper;
import com.calvizo.sys.model.License;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 *  服务实现类
 * </p>
 */
@Service
@Transactional
public class OapiRobotThreeServiceImpl extends ServiceImpl<OapiRobotThreeMapper, OapiRobot> implements OapiRobotThreeService {

    @Autowired
    private OapiRpaJobThreeMapper oapiRpaJobMapper;

    @Autowired
    private LicenseCache licenseCache;

    @Autowired
    private OrgDefMapper defMapper;

    @Autowired
    private LicenseMapper licenseMapper;

    @Autowired
    private RobotApiCache robotApiCache;

    @Autowired
    private ElasticService elasticService;

    /**
     * Expiry is filled from the license cache after the paged query; a robot whose serial has no
     * cached license keeps whatever expiry the query set.
     */
    @Override
    public PageResult<OapiRobot> getRobotList(RobotQuery robotQuery, OapiRobot robot) {
        // 分页查询
        PageHelper.startPage(robotQuery.getPage(), robotQuery.getSize());
        // 分页数据
        List<OapiRobot> list = baseMapper.getAgentListByStudio3(robot);
        for (OapiRobot map : list) {
            License license = licenseCache.findLicense(map.getLicSn());
            if (null != license) {
                map.setLicDateExpiry(license.getDateExpiry());
            }
        }
        // 获取总记录数
        PageInfo<OapiRobot> pageInfo = new PageInfo<>(list);
        /// 返回结果
        return new PageResult<>(list, pageInfo.getTotal());
    }

    @Override
    public RobotInfo getRobotDetail(Long id) {
        OapiRobot robot = this.getById(id);
        if (null == robot) {
            throw new ISearchException(ResultStatus.EXT_ROBOT_NOT_FIND);
        }
        // Studio agents are reported as not found, so detail and edit only ever expose other agent
        // types.
        if ("studio".equals(robot.getAgentType())) {
            throw new ISearchException(ResultStatus.EXT_ROBOT_NOT_FIND);
        }
        License license = licenseCache.findLicense(robot.getLicSn());
        if (null != license) {
          robot.setLicDateExpiry(license.getDateExpiry());
        }
        RobotInfo info = new RobotInfo();
        BeanUtils.copyProperties(robot, info);
        return info;
    }

    @Override
    public void editRobot(RobotEditVo editVo) {
        OapiRobot robot = this.getById(editVo.getId());
        if (null == robot) {
            throw new ISearchException(ResultStatus.EXT_ROBOT_NOT_FIND);
        }
        if ("studio".equals(robot.getAgentType())) {
            throw new ISearchException(ResultStatus.EXT_ROBOT_NOT_FIND);
        }
        // 先校验别名是否为空
        String alias = editVo.getRobotAlias();
        if (StringUtils.isBlank(alias)) {
            alias = robot.getAgentNo();
        }
        // The length check runs after the fallback, so an agent number longer than 40 characters
        // used as the alias is rejected too.
        if (alias.length() > 40) {
            throw new ISearchException(ResultStatus.ROBOT_ALIAS_ERROR);
        }
        // 修改别名
        UpdateWrapper<OapiRobot> update = new UpdateWrapper<>();
        update.eq("id", robot.getId());
        update.set("agent_alias", alias);
        // A null entity with an UpdateWrapper changes only agent_alias on the row with this id.
        baseMapper.update(null, update);
        // 缓存中也需要更新数据
        if (StringUtils.isNotBlank(robot.getCommToken())) {
            CdaAgent newAgent = robotApiCache.get(robot.getCommToken());
            if (ObjectUtils.isNotEmpty(newAgent)) {
                newAgent.setAgentAlias(alias);
                this.robotApiCache.put(robot.getCommToken(), newAgent);
            }
        }
    }

    /**
     * Releases one robot seat. It removes the cached agent for the token and decrements usedRobots
     * on the license, writing the new count to both the table and the cache.
     */
    public void editLicenAndcommToken(String licSn, String commToken) {
        if (StringUtils.isNotBlank(commToken)) {
            robotApiCache.remove(commToken);
        }

        if (StringUtils.isNotBlank(licSn)) {
            License license = licenseCache.findLicense(licSn);
            if (null != license) {
                Integer usedRobots = license.getUsedRobots();
                // A null or zero count is set to 1 first so the decrement ends at 0, e.g. 3
                // becomes 2 while 0 stays 0.
                if (null == usedRobots || usedRobots.intValue() == 0) {
                    usedRobots = 1;
                }
                usedRobots = Integer.valueOf(usedRobots.intValue() - 1);
                license.setUsedRobots(usedRobots);

                licenseMapper.updateById(license);
                // The cache is refreshed after the update so later findLicense calls see the new
                // count.
                licenseCache.cacheLicense(license);
            }
        }
    }

    @Override
    public OapiRobot isRobot(String robotNo) {
        QueryWrapper<OapiRobot> query = new QueryWrapper<>();
        query.eq("AGENT_NO", robotNo);
        // Matches only robot and scenes agent types; LIMIT 1 keeps selectOne to at most one row
        // when an agent number repeats.
        query.in("AGENT_TYPE", new Object[] {"robot", "scenes"});
        query.last("LIMIT 1");
        return baseMapper.selectOne(query);
    }

    @Override
    public boolean isParent(String parentOrgCode, String childOrgCode) {
        List<OrgDef> isChild = defMapper.isChildOrgOrTrueOrg(parentOrgCode, childOrgCode);
        // Returns true when the mapper finds no matching org rows and false otherwise.
        return isChild.isEmpty();
    }

    @Override
    public PageResult<RobotRunLog> getRobotRunLogList(RobotLogQuery logVo) {
        PageResult<RobotRunLog> result = new PageResult<>();
        // Queries the tenant's log index, oldest entries first, with the caller's page and size.
        ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder().index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey()).sort("logTime", Elastic.Order.asc).page(new ElasticQuery.ElasticPage(logVo.getPage(), logVo.getSize()));
        // 1、设置任务id
        if (logVo.getTaskId() != null) {
            // The task id is resolved to its job number because log entries are matched on jobNo;
            // an unknown id throws JOB_NOT_EXITS.
            OapiRpaJob job = this.oapiRpaJobMapper.selectById(logVo.getTaskId() );
            if (job== null){
                throw new ISearchException(ResultStatus.JOB_NOT_EXITS);
            }
            builder.matchPhrase(Elastic.Query.must, "jobNo", job.getJobNo());
        }

        // 2、查询条件
        if (StringUtils.isNotEmpty(logVo.getSearchConditions()))
            builder.lucene(Elastic.Query.must, logVo.getSearchConditions());
        // 3、查询时间开始
        if (StringUtils.isNotEmpty(logVo.getRunTimeBeg())) {
            // Start and end times are reformatted to the yyyy-MM-dd HH:mm:ss,SSS form and used as
            // inclusive bounds on logTime.
            builder.from(Elastic.Query.must, "logTime", Elastic.Query.gte, DateUtils.formatDateString(logVo.getRunTimeBeg(), "yyyy-MM-dd HH:mm:ss,SSS"));
        }

        // 4、查询时间结束
        if (StringUtils.isNotEmpty(logVo.getRunTimeEnd())) {
            builder.to(Elastic.Query.must, "logTime", Elastic.Query.lte, DateUtils.formatDateString(logVo.getRunTimeEnd(), "yyyy-MM-dd HH:mm:ss,SSS"));
        }


        ElasticResult data = elasticService.query(builder.build());
        //如果数据是空的,取最后一页的日志返回
        if (data.getHits().isEmpty()) {
            // The last page is the total divided by the size, rounded up. For example, a total of
            // 45 with size 20 gives 2, plus 1 for the remainder, so page 3. A total of 0 gives
            // page 0, which is then raised to 1.
            int page = (int) data.getTotal() / logVo.getSize();
            if (data.getTotal() % logVo.getSize() > 0)
                page += 1;
            if (page == 0)
                page = 1;

            // The retry caps the page size at 100, while the page number above was computed with
            // the requested size.
            builder.page(new ElasticQuery.ElasticPage(page, logVo.getSize() > 100 ? 100 : logVo.getSize()));
            data = elasticService.query(builder.build());
        }

        List<RobotRunLog> logs = new ArrayList<>();
        for (Map<String, Object> map : data.getHits()) {
            // Each hit map becomes a RobotRunLog through a JSON round trip, so fields are matched
            // by their JSON names.
            RobotRunLog log = JSON.parseObject(JSON.toJSONString(map),RobotRunLog.class);
            logs.add(log);
        }

        result.setItems(logs);
        // The total is the full Elasticsearch hit count, not the number of logs on this page.
        result.setTotal(data.getTotal());
        return result;
    }

    @Override
    public String queryAgentAlias(String agentNo) {
        return this.baseMapper.getAgentAlias(agentNo);
    }
}
