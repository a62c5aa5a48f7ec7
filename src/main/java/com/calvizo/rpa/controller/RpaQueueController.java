/*
 * Manages task queues: queue definitions are rows handled through RpaQueueService with
 * MyBatis-Plus query wrappers, while each queue's items and their access records are documents in
 * tenant-keyed Elasticsearch indices reached through ElasticService. Create and modify validate
 * the input, keep queue names unique, and turn the submitted agent number list into a dash-wrapped
 * number string plus a comma-joined alias string. The listing endpoints build filtered, paged
 * queries, cap the reported total at 10,000, and enrich every hit with agent and process names
 * from ConsoleContext, which is cleared after each listing. The clearing endpoints repeat
 * query-then-delete until nothing matches, and the endpoints annotated with OperateLog pass a
 * description to the operation log through addDesc.
 */
package com.calvizo.rpa.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.Elastic.ESKeyItems;
import com.calvizo.common.elastic.Elastic.Order;
import com.calvizo.common.elastic.Elastic.Query;
import com.calvizo.common.elastic.ElasticException;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticQuery.ElasticPage;
import com.calvizo.common.elastic.ElasticQuery.ElasticQueryBuilder;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.operationLog.OperateLog.Module;
import com.calvizo.common.operationLog.OperateLog.Type;
import com.calvizo.common.util.DateUtils;
import com.calvizo.rapi.utils.ConsoleContext;
import com.calvizo.rpa.enums.ItemQueueStatus;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.RpaQueue;
import com.calvizo.rpa.model.dto.QueryItemIdDto;
import com.calvizo.rpa.model.dto.QueryItemsDelDto;
import com.calvizo.rpa.model.vo.QueryIdVo;
import com.calvizo.rpa.model.vo.QueryIdsVo;
import com.calvizo.rpa.model.vo.RpaQueueVo;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.RpaQueueService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 任务数据 前端控制器
 */
@Api(tags = "任务数据")
@RestController
@RequestMapping("/${apiprefix-rpa}/queue")
public class RpaQueueController extends PageController {

    /**
     * Relational side of queues: paging, name-uniqueness counts, lookups by id, inserts, updates
     * and batch deletion.
     */
    @Autowired
    private RpaQueueService rpaQueueService;
    /**
     * Queried once per agent number in create and modify to collect display aliases, with agents
     * of type studio excluded.
     */
    @Autowired
    private CdaAgentService cdaAgentService;
    /**
     * Reads, deletes and indexes documents in the queue item index and the data access index; each
     * index name comes from getTenantKey.
     */
    @Autowired
    private ElasticService elasticService;
    /**
     * Turns agent numbers and process numbers into display names for ES hits; each listing
     * endpoint calls clearAgent and clearProcess after all hits are processed.
     */
    @Autowired
    private ConsoleContext consoleContext;

    /**
     * 首页列表分页
     */
    @PostMapping
    @ApiOperation(value = "任务数据列表", notes = "任务数据列表")
    public ResultVo<PageResult<?>> getQueueList(@RequestHeader("accesstoken") String accessToken, @RequestBody RpaQueueVo rpaQueueVo) {
        log.info("任务数据列表分页数据：{}", rpaQueueVo);
        try {

            // The caller must hold a valid access token; findUserInToken resolves it, and a null
            // user ends the request with TOKEN_NOT_EXITS before any query runs.
            UserDetailsVo tokenUser = findUserInToken(accessToken);
            if (null == tokenUser) {
                return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
            }

            // 判断组织机构参数
            rpaQueueVo.setHasOrgParams(true);

            // hasOrgParams was set to true on the query object just before this call, and the
            // token user is passed with it, so pageQuery receives both the filters and the caller.
            PageResult<RpaQueue> result = rpaQueueService.pageQuery(tokenUser, rpaQueueVo);
            return ResultVo.ok(result);

        } catch (Exception e) {
            // Any failure, including one inside the service, is logged and answered with a generic
            // error instead of propagating.
            log.warn(e, "");
            return ResultVo.error();
        }
    }

    /**
     * 任务数据新增
     */
    @PostMapping(value = "/add")
    @ApiOperation(value = "任务数据新增", notes = "任务数据新增")
    @OperateLog(module = Module.QUEUE, type = Type.CREATE)
    public ResultVo<?> addQueue(RpaQueue rpaQueue) {
        // The queue is bound from request parameters rather than a JSON body, because it has no
        // RequestBody annotation. Checks run in order: null object, then required name, max items
        // and retry count, then unique name, then a non-blank agent list; the first failure
        // returns its status and nothing is saved.
        try {
            if (null == rpaQueue) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }

            // 超时时间
            rpaQueue.setTimeOut(0L);

            // timeOut has already been forced to 0 above, so any submitted value is ignored on
            // create and this log shows 0.
            log.info("任务数据新增数据：{}", rpaQueue);

            // 校验参数
            if (StringUtils.isBlank(rpaQueue.getQueueName())
                    || null == rpaQueue.getQueueMaxItems()
                    || null == rpaQueue.getFailTryTimes()) {

                return ResultVo.error(ResultStatus.NULL_PARAM);
            }

            // The description is attached here, before the uniqueness and agent checks, so it is
            // already set when a later check returns an error.
            addDesc(OperateLog.Desc.ADD_QUEUE.getDesc(), rpaQueue.getQueueName());


            // 任务数据名称唯一校验
            QueryWrapper<RpaQueue> queueQuery = new QueryWrapper<>();
            queueQuery.eq("QUEUE_NAME", rpaQueue.getQueueName());
            // Any existing row with exactly this QUEUE_NAME rejects the create with
            // QUEUE_NAME_EXITS.
            long queueCount = rpaQueueService.count(queueQuery);
            if (queueCount > 0) {
                return ResultVo.error(ResultStatus.QUEUE_NAME_EXITS);
            }


            String agentNos = rpaQueue.getAgentNo();
            if (StringUtils.isBlank(agentNos)) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }

            // Trimmed so that a whole-range code padded with spaces still matches the comparisons
            // below.
            agentNos = agentNos.trim();

            // 判断是否为全部机器人，如果是则不用拆分成多个
            if (RobotRange.ALL.getCode().equals(agentNos)) {
                // The range code itself is stored in both robotsNo and agentAlias, and no agent
                // lookups are made.
                rpaQueue.setRobotsNo(RobotRange.ALL.getCode());
                rpaQueue.setAgentAlias(RobotRange.ALL.getCode());

            } else if (RobotRange.DEPTALL.getCode().equals(agentNos)) { // 本部门所有机器人
                rpaQueue.setRobotsNo(RobotRange.DEPTALL.getCode());
                rpaQueue.setAgentAlias(RobotRange.DEPTALL.getCode());

            } else {
                // 不包含，则重新拼接
                List<String> noCacheList = new ArrayList<>();
                // Example: " a1, b2 ,a1," splits into "a1", "b2", "a1" and ""; the blank piece and
                // the repeated a1 are skipped, giving robotsNo "-a1-,-b2-".
                String[] agentNoArr = agentNos.split(",");
                StringBuilder rNoStr = new StringBuilder();
                StringBuilder stb = new StringBuilder();
                for (String agentNo : agentNoArr) {
                    if (StringUtils.isBlank(agentNo)) {
                        continue;
                    }

                    agentNo = agentNo.trim();

                    // Duplicates are detected after trimming, so "a1" and " a1 " count as the same
                    // number.
                    if (noCacheList.contains(agentNo)) { // 去重
                        continue;
                    }

                    noCacheList.add(agentNo);

                    // 拼接编号，格式为 -编号-
                    rNoStr.append("-");
                    // Each number is wrapped as -number- and followed by a comma; the item listing
                    // filters ES robot_no with the same -number- form.
                    rNoStr.append(agentNo);
                    rNoStr.append("-,");

                    // 获取应用编号名称
                    QueryWrapper<CdaAgent> agentQueryWrapper = new QueryWrapper<>();
                    agentQueryWrapper.eq("AGENT_NO", agentNo);
                    // Agents of type studio are excluded, so their aliases never enter agentAlias.
                    agentQueryWrapper.notIn("AGENT_TYPE", new Object[] {"studio"});

                    List<CdaAgent> agentList = cdaAgentService.list(agentQueryWrapper);

                    // A number with no matching agent still stays in robotsNo; only its alias is
                    // missing.
                    if (null == agentList || agentList.isEmpty()) {
                        continue;
                    }

                    // Several agents can share a number, and each one with a non-blank alias
                    // contributes that alias.
                    for (CdaAgent agent : agentList) {
                        String agentAlias = agent.getAgentAlias();
                        if (StringUtils.isNotBlank(agentAlias)) {
                            stb.append(agentAlias);
                            stb.append(",");
                        }
                    }
                }

                // Empty only when every comma-separated piece was blank, for example ",,"; unknown
                // but non-blank numbers do not trigger this.
                if (rNoStr.length() == 0) {
                    return ResultVo.error(ResultStatus.QUEUE_AGENT_NOT_EXITS);
                }

                if (stb.length() == 0) {
                    rpaQueue.setAgentAlias("");
                } else {
                    // Drops the trailing comma, so aliases x and y become "x,y".
                    rpaQueue.setAgentAlias(stb.substring(0, stb.length() - 1));
                }

                // rNoStr is non-empty here, so removing the last character always strips the
                // trailing comma.
                rpaQueue.setRobotsNo(rNoStr.substring(0, rNoStr.length() - 1));
            }

            // Creation time comes from DateUtils.full() as a string parsed by Timestamp.valueOf,
            // which requires the yyyy-mm-dd hh:mm:ss form; a parse failure lands in the catch
            // below.
            rpaQueue.setCreateTime(Timestamp.valueOf(DateUtils.full()));
            rpaQueueService.save(rpaQueue);
            return ResultVo.ok();

        } catch (Exception e) {
            // Exceptions from the lookups or the save are logged and turned into a generic error.
            log.warn(e, "新增任务数据失败：");
            return ResultVo.error();
        }
    }

    /**
     * 任务数据修改
     */
    @PostMapping(value = "/modify")
    @ApiOperation(value = "任务数据修改", notes = "任务数据修改")
    @OperateLog(module = Module.QUEUE, type = Type.MODIFY)
    public ResultVo<?> modifyUser(RpaQueue rpaQueue) {
        // Validation and agent handling match create, but the changes are copied onto the stored
        // row instead of saving the submitted object, so fields not copied below keep their
        // database values.
        try {
            if (null == rpaQueue) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }

            log.info("任务数据修改数据：{}", rpaQueue);

            // 校验参数
            if (StringUtils.isBlank(rpaQueue.getQueueName())
                    || null == rpaQueue.getQueueMaxItems()
                    || null == rpaQueue.getFailTryTimes()) {

                return ResultVo.error(ResultStatus.NULL_PARAM);
            }

            // 任务数据名称唯一校验
            QueryWrapper<RpaQueue> queueQuery = new QueryWrapper<>();
            queueQuery.eq("QUEUE_NAME", rpaQueue.getQueueName());
            // Excluding the queue's own id lets a queue keep its current name while still blocking
            // a name used by another queue.
            queueQuery.ne("id", rpaQueue.getId());
            long queueCount = rpaQueueService.count(queueQuery);
            if (queueCount > 0) {
                return ResultVo.error(ResultStatus.QUEUE_NAME_EXITS);
            }

            // 验证任务数据是否存在
            RpaQueue dbQueue = rpaQueueService.getById(rpaQueue.getId());

            // Checked after the name check, so an unknown id with a duplicate name reports
            // QUEUE_NAME_EXITS rather than QUEUE_NOT_EXITS.
            if (null == dbQueue) {
                return ResultVo.error(ResultStatus.QUEUE_NOT_EXITS);
            }

            String agentNos = rpaQueue.getAgentNo();
            if (StringUtils.isBlank(agentNos)) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }

            agentNos = agentNos.trim();

            // 判断是否为全部机器人，如果是则不用拆分成多个
            if (RobotRange.ALL.getCode().equals(agentNos)) {
                // Range and alias are written onto the loaded row; the submitted object's robotsNo
                // and agentAlias are not used.
                dbQueue.setRobotsNo(RobotRange.ALL.getCode());
                dbQueue.setAgentAlias(RobotRange.ALL.getCode());

            } else if (RobotRange.DEPTALL.getCode().equals(agentNos)) { // 本部门所有机器人
                dbQueue.setRobotsNo(RobotRange.DEPTALL.getCode());
                dbQueue.setAgentAlias(RobotRange.DEPTALL.getCode());
            } else {
                // 不包含，则重新拼接
                List<String> noCacheList = new ArrayList<>();
                // Builds robotsNo and agentAlias by the same split, trim, dedupe and wrap steps as
                // addQueue.
                String[] agentNoArr = agentNos.split(",");
                StringBuilder rNoStr = new StringBuilder();
                StringBuilder stb = new StringBuilder();
                for (String agentNo : agentNoArr) {
                    if (StringUtils.isBlank(agentNo)) {
                        continue;
                    }

                    agentNo = agentNo.trim();

                    if (noCacheList.contains(agentNo)) { // 去重
                        continue;
                    }

                    noCacheList.add(agentNo);

                    // 拼接编号，格式为 -编号-
                    rNoStr.append("-");
                    rNoStr.append(agentNo);
                    rNoStr.append("-,");

                    // 获取应用编号名称
                    QueryWrapper<CdaAgent> agentQueryWrapper = new QueryWrapper<>();
                    agentQueryWrapper.eq("AGENT_NO", agentNo);
                    agentQueryWrapper.notIn("AGENT_TYPE", new Object[] {"studio"});

                    List<CdaAgent> agentList = cdaAgentService.list(agentQueryWrapper);

                    if (null == agentList || agentList.isEmpty()) {
                        continue;
                    }

                    for (CdaAgent agent : agentList) {
                        String agentAlias = agent.getAgentAlias();
                        if (StringUtils.isNotBlank(agentAlias)) {
                            stb.append(agentAlias);
                            stb.append(",");
                        }
                    }
                }

                // Returns before any field is copied or saved, so an agent list of only commas
                // leaves the stored queue unchanged.
                if (rNoStr.length() == 0) {
                    return ResultVo.error(ResultStatus.QUEUE_AGENT_NOT_EXITS);
                }

                if (stb.length() == 0) {
                    dbQueue.setAgentAlias("");
                } else {
                    dbQueue.setAgentAlias(stb.substring(0, stb.length() - 1));
                }

                dbQueue.setRobotsNo(rNoStr.substring(0, rNoStr.length() - 1));
            }

            // 修改前的名称，用于操作日志
            String oldQueueName = dbQueue.getQueueName();

            // Unlike create, timeOut is taken from the request here, so a modify can set a
            // non-zero timeout.
            dbQueue.setTimeOut(rpaQueue.getTimeOut());
            dbQueue.setOrgCode(rpaQueue.getOrgCode());
            dbQueue.setQueueName(rpaQueue.getQueueName());
            dbQueue.setQueueMaxItems(rpaQueue.getQueueMaxItems());
            dbQueue.setFailTryTimes(rpaQueue.getFailTryTimes());
            dbQueue.setQueueDesc(rpaQueue.getQueueDesc());
            // Only the modification time is set; createTime keeps its stored value.
            dbQueue.setModifyTime(Timestamp.valueOf(DateUtils.full()));

            rpaQueueService.updateById(dbQueue);

            // oldQueueName was read before setQueueName overwrote it; an unchanged name logs the
            // single-name description, while a rename from A to B logs MODIFY_QUEUE_ONE with A and
            // B.
            if (rpaQueue.getQueueName().equals(oldQueueName)) {
                addDesc(OperateLog.Desc.MODIFY_QUEUE.getDesc(), dbQueue.getQueueName());
            } else {
                addDesc(OperateLog.Desc.MODIFY_QUEUE_ONE.getDesc(), oldQueueName, rpaQueue.getQueueName());
            }

            return ResultVo.ok();

        } catch (Exception e) {
            // Logged at error level and answered with a generic error.
            log.error(e);
            return ResultVo.error();
        }
    }

    /**
     * 删除任务数据
     */
    @PostMapping(value = "/del")
    @ApiOperation(value = "删除任务数据", notes = "删除任务数据")
    @OperateLog(module = Module.QUEUE, type = Type.DELETE)
    public ResultVo<?> deleteQueue(@RequestBody QueryIdsVo queryIdsVo) {
        // ids is read before the try, so only later failures are caught and turned into an error
        // response.
        String ids = queryIdsVo.getIds();
        try {
            if (StringUtils.isBlank(ids)) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }

            // Example: "3, 7,,x" yields 3 and 7, then x fails to parse and the whole request
            // returns INVALID_PARAM before anything is deleted.
            String[] idStrArr = ids.split(",");

            List<Long> idList = new ArrayList<>();

            for (String idStr : idStrArr) {
                if (StringUtils.isBlank(idStr)) {
                    continue;
                }

                try {
                    idList.add(Long.parseLong(idStr.trim()));

                } catch (Exception e) {
                    log.warn(e);
                    return ResultVo.error(ResultStatus.INVALID_PARAM);
                }

            }

            // With exactly one id, the queue is fetched for its name before deleteQueue runs; an
            // id matching no row logs an empty name.
            if (idList.size() == 1) {
                RpaQueue queue = null;
                for (Long id : idList) {
                    queue = rpaQueueService.getById(id);
                }
                addDesc(OperateLog.Desc.DELETE_QUEUE.getDesc(), queue != null ? queue.getQueueName() : "");
            } else if (idList.size() > 1) {
                // Several ids log only their count, for example 3 for three ids.
                addDesc(OperateLog.Desc.BATCH_DELETE_QUEUE.getDesc(), idList.size());
            }

            // 删除任务数据
            rpaQueueService.deleteQueue(idList);

            // deleteQueue receives the parsed list even when it is empty, as with ids of only
            // commas, in which case no description is set.
            return ResultVo.ok();
        } catch (Exception e) {
            log.warn(e, "删除任务数据失败：");
            return ResultVo.error();
        }
    }

    /**
     * 查看数据项列表数据
     */
    @PostMapping(value = "/items")
    @ApiOperation(value = "查看数据项列表数据", notes = "查看数据项列表数据")
    public ResultVo<?> SeeData(@RequestBody RpaQueueVo query) {
        // Lists queue items from the ES item index, newest @timestamp first, one page per call;
        // each optional filter below is added only when its value is non-empty.
        log.info("查看数据项列表数据：{}", query);

        ElasticResult data = null;
        try {
            // The queue id term is added unconditionally, so results are always limited to the
            // items of one queue.
            ElasticQueryBuilder builder = ElasticQueryBuilder.newBuilder()
                                          .index(ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                                          .sort("@timestamp", Order.desc)
                                          .page(new ElasticPage(query.getPage(), query.getSize()))
                                          .term(Query.must, "id", query.getId());
            if(StringUtils.isNotEmpty(query.getQueueName())) {
                builder.term(Query.must, "queue_name", query.getQueueName());
            }
            if (StringUtils.isNotEmpty(query.getStatus())) {
                builder.term(Query.must, "status", query.getStatus());
            }
            if (StringUtils.isNotEmpty(query.getRobotsNo())) {
                // Stored robot_no entries use the -number- form, so the submitted number is
                // wrapped the same way to match one robot entry exactly.
                builder.term(Query.must, "robot_no", "-"+query.getRobotsNo()+"-");
            }
            if (StringUtils.isNotEmpty(query.getProcName())) {
                builder.term(Query.must, "proc_code", query.getProcName());
            }
            if (StringUtils.isNotEmpty(query.getTimeStart())) {
                // Date-only bounds are widened to the whole day: the start gets 00:00:00 and the
                // end gets 23:59:59, both inclusive.
                builder.from(Query.must, "@timestamp", Query.gte, query.getTimeStart()+" 00:00:00");
            }
            if (StringUtils.isNotEmpty(query.getTimeEnd())) {
                builder.to(Query.must, "@timestamp", Query.lte, query.getTimeEnd()+" 23:59:59");
            }
            if (StringUtils.isNotEmpty(query.getQueryAll())) {
                // The free-text search matches the phrase inside the structured field.
                builder.matchPhrase(Query.must, "structured", query.getQueryAll());
            }
            data = elasticService.query(builder.build());
            // The reported total is capped at 10,000 while the real count is kept in max; for
            // 25,000 hits the client sees total 10,000 and max 25,000.
            if (data.getTotal() > 10000L) {
                data.setMax(data.getTotal());
                data.setTotal(10000L);
            }
            data.getItems().forEach(hit -> {
            	// Dashes are stripped only from this local copy used for the type check and name
            	// lookup; the hit keeps its original robot_no until it is rewritten below.
            	String agentNo = (String) hit.get("robot_no");
            	agentNo =agentNo.replaceAll("-", "");
            	// Type resolution: robot by default, scenes when whetherScenesAgent accepts the
            	// number, any non-blank agent_type in the hit overrides both, and a value outside
            	// robot, studio, assistant and scenes falls back to robot.
            	String agentType = "robot";
              if (CdaAgent.whetherScenesAgent(agentNo)) {
            		agentType = "scenes";
            	}
            	Object typeObj = hit.get("agent_type");
                if (null != typeObj) {
                	String type = typeObj.toString();
                    if (StringUtils.isNotBlank(type)) {
                    	agentType = type;
                    }
                }
                if (!"robot".equals(agentType) 
                    && !"studio".equals(agentType)
                    && !"assistant".equals(agentType) 
                    && !"scenes".equals(agentType)) {
                    	agentType = "robot";
                }
                hit.put("agent_alias", consoleContext.getAgentName(agentNo, agentType));
                hit.put("proc_name", consoleContext.getProcName((String) hit.get("proc_no")));
                // custom_keys is dropped from every hit before it is returned.
                hit.remove("custom_keys");
                String robotNos = String.valueOf(hit.get("robot_no"));
                // Range codes stored as robot_no are left untouched; any other value is treated as
                // a list of -number- entries.
                if (StringUtils.isNotBlank(robotNos) 
                		&& !RobotRange.ALL.getCode().equals(robotNos)
                		&& !RobotRange.DEPTALL.getCode().equals(robotNos)) {
                	 // Each entry loses its first and last character, so "-a1-,-b2-" becomes
                	 // "a1,b2".
                	 String[] split = robotNos.split(","); 
                	 final StringBuffer robNos = new StringBuffer();
                	 for(String no : split) {
                		robNos.append(no.subSequence(1, no.length()-1)+",");
                	 }
                	 hit.put("robot_no", robNos.substring(0, robNos.length()-1));
                }
            });
            // The context is reset once per request, after every hit is enriched, and is not
            // reached when the ES query throws.
            consoleContext.clearAgent();
            consoleContext.clearProcess();
        } catch (ElasticException e) {
            // Only ElasticException is caught; the response then carries ES_CONNECTION_FAILED and
            // no data.
            log.error("es连接失败失败：" + e.getMessage());
            return ResultVo.error(ResultStatus.ES_CONNECTION_FAILED);
        }
        return ResultVo.ok(data);

    }

    /**
     * 数据项清空数据
     */
    @PostMapping(value = "/items/del")
    @ApiOperation(value = "数据项清空数据", notes = "数据项清空数据")
    @OperateLog(module = Module.QUEUE, type = Type.DELETE)
    public ResultVo<?> deleteQueueEs(@RequestBody QueryIdVo queryIdVo) {
        // Clears every item of one queue, selected by the id field, and then its access records in
        // the data access index tagged data_module queue.
        Long id = queryIdVo.getId();
        log.info("数据项清空数据：{}", id);

        // The description is set before the try, so it is already attached when the ES calls fail.
        addDesc(OperateLog.Desc.CLEAR_QUEUE_RECORDS.getDesc(), id);

        try {
            ElasticQuery query = ElasticQuery.ElasticQueryBuilder.newBuilder()
                                 .index(ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                                 .term(Query.must, "id", id)
                                 .page(new ElasticPage(1, 5000)).build();
            // Query and delete alternate until the query reports no match, so removal does not
            // depend on one delete call clearing everything; each pass uses the same
            // 5,000-document page.
            while (elasticService.query(query).getTotal() > 0) {
                elasticService.delete(query);
            }
            
            ElasticQuery queryAccess = ElasticQuery.ElasticQueryBuilder.newBuilder()
                                 .index(ESKeyItems.DATA_ACCESS_INDEX.getTenantKey())
                                 .term(Query.must, "id", id)
                                 .term(Query.must, "data_module", "queue")
                                 .page(new ElasticPage(1, 5000)).build();
            // Access records are removed only after the item loop has finished.
            while (elasticService.query(queryAccess).getTotal() > 0) {
                elasticService.delete(queryAccess);
            }
        } catch (ElasticException e) {
            log.error("es连接失败失败：" + e.getMessage());
            return ResultVo.error(ResultStatus.ES_CONNECTION_FAILED);
        }
        return ResultVo.ok();

    }

    /**
     * 查看操作记录列表数据
     */
    @PostMapping(value = "/items/optLog")
    @ApiOperation(value = "查看操作记录列表数据", notes = "查看操作记录列表数据")
    public ResultVo<?> SeeOptLogData(@RequestBody RpaQueueVo query) {
        // Lists access records for one item from the data access index, newest first, matched by
        // item_no; the optional filters use phrase matches rather than exact terms.
        log.info("查看操作记录列表数据：{}", query);

        ElasticResult data = null;
        try {
        	ElasticQueryBuilder builder = ElasticQueryBuilder.newBuilder()
                                          .index(ESKeyItems.DATA_ACCESS_INDEX.getTenantKey())
                                          .sort("@timestamp", Order.desc)
                                          .page(new ElasticPage(query.getPage(), query.getSize()))
                                          .matchPhrase(Query.must, "item_no", query.getItemNo());
            if (StringUtils.isNotEmpty(query.getStatus())) {
            	builder.matchPhrase(Query.must, "status", query.getStatus());
            }
            if (StringUtils.isNotEmpty(query.getAction())) {
            	builder.matchPhrase(Query.must, "action", query.getAction());
            }
            // The robot number is passed as given, without the dash wrapping used by the item
            // listing.
            if (StringUtils.isNotEmpty(query.getRobotsNo())) {
            	String robotsNo = query.getRobotsNo();
                builder.matchPhrase(Query.must, "robot_no", robotsNo);
            }
            if (StringUtils.isNotEmpty(query.getProcName())) {
            	builder.matchPhrase(Query.must, "proc_code", query.getProcName());
            }
            if (StringUtils.isNotEmpty(query.getTimeStart())) {
                builder.from(Query.must, "@timestamp", Query.gte, query.getTimeStart()+" 00:00:00");
            }
            if (StringUtils.isNotEmpty(query.getTimeEnd())) {
                builder.to(Query.must, "@timestamp", Query.lte, query.getTimeEnd()+" 23:59:59");
            }
            data = elasticService.query(builder.build());
            if (data.getTotal() > 10000L) {
                data.setMax(data.getTotal());
                data.setTotal(10000L);
            }
            data.getItems().forEach(hit -> {
            	String agentType = "robot";
            	// Same default, override and fallback rules as the item listing, except that
            	// whetherScenesAgent receives robot_no as stored, dashes included.
            	if (CdaAgent.whetherScenesAgent(hit.get("robot_no"))) {
            		agentType = "scenes";
            	}
            	Object typeObj = hit.get("agent_type");
                if (null != typeObj) {
                	String type = typeObj.toString();
                    if (StringUtils.isNotBlank(type)) {
                    	agentType = type;
                    }
                }
                if (!"robot".equals(agentType) 
                	&& !"studio".equals(agentType)
                	&& !"assistant".equals(agentType) 
                	&& !"scenes".equals(agentType)) {
                	agentType = "robot";
                }
            	
                // The name lookup uses robot_no as stored; the robot_no put two lines below
                // overwrites it, so it must run after this lookup.
                hit.put("agent_alias", consoleContext.getAgentName((String) hit.get("robot_no"), agentType));
                hit.put("proc_name", consoleContext.getProcName((String) hit.get("proc_no")));
                // Every dash is removed, so "-a1-" becomes "a1" and "-a1-,-b2-" becomes "a1,b2".
                hit.put("robot_no",String.valueOf(hit.get("robot_no")).replace("-", ""));
            });
            consoleContext.clearAgent();
            consoleContext.clearProcess();
        } catch (ElasticException e) {
            log.error("es连接失败失败：" + e.getMessage());
            return ResultVo.error(ResultStatus.ES_CONNECTION_FAILED);
        }
        return ResultVo.ok(data);

    }

    /**
     * 数据项清空数据
     */
    @PostMapping(value = "delByItemNo")
    @ApiOperation(value = "数据项清空数据", notes = "数据项清空数据")
    @OperateLog(module = Module.QUEUE, type = Type.DELETE)
    public ResultVo<?> deleteQueueByItemNo(@RequestBody QueryItemsDelDto queryItemsDelDto) {
        // Removes one item by item_no from the item index, then every access record with that
        // item_no; unlike the per-queue clear, the access query has no data_module filter.
        String itemNo = queryItemsDelDto.getItemNo();
        log.info("数据项清空数据：{}", itemNo);

        addDesc(OperateLog.Desc.DELETE_QUEUE_RECORDS.getDesc(), itemNo);

        try {
            ElasticQuery query = ElasticQuery.ElasticQueryBuilder.newBuilder()
            		.index(ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                    .term(Query.must, "item_no", itemNo)
                    .page(new ElasticPage(1, 5000)).build();
            // Same query-then-delete loop, repeated until no match is left.
            while (elasticService.query(query).getTotal() > 0) {
            	elasticService.delete(query);
            }
            
            ElasticQuery queryAccess = ElasticQuery.ElasticQueryBuilder.newBuilder()
                    .index(ESKeyItems.DATA_ACCESS_INDEX.getTenantKey())
                    .term(Query.must, "item_no", itemNo)
                    .page(new ElasticPage(1, 5000)).build();
            while (elasticService.query(queryAccess).getTotal() > 0) {
                elasticService.delete(queryAccess);
            }
        } catch (ElasticException e) {
            log.error("es连接失败失败：" + e.getMessage());
            return ResultVo.error(ResultStatus.ES_CONNECTION_FAILED);
        }
        return ResultVo.ok();
    }



    /**
     * 数据项单个删除
     */
    @PostMapping(value = "/items/{id}")
    @ApiOperation(value = "数据项单个删除", notes = "数据项单个删除")
    public ResultVo<?> deleteEs(@PathVariable("id") String id) {
        // Deletes the item document whose ES _id equals the path value; it has no OperateLog
        // annotation, so no log description is set.
        log.info("数据项单个删除：{}", id);
        try {
            ElasticQuery query = ElasticQuery.ElasticQueryBuilder.newBuilder()
                                 .index(ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                                 .term(Query.must, "_id", String.valueOf(id))
                                 .page(new ElasticPage(1, 5000)).build();
            // The loop ends as soon as the query reports zero matches.
            while (elasticService.query(query).getTotal() > 0) {
                elasticService.delete(query);
            }

        } catch (ElasticException e) {
            log.error("es连接失败失败：" + e.getMessage());
            return ResultVo.error(ResultStatus.ES_CONNECTION_FAILED);
        }
        return ResultVo.ok();

    }

    /**
     * 数据项历史访问数据
     */
    @PostMapping(value = "items/visit")
    @ApiOperation(value = "数据项历史访问数据", notes = "数据项历史访问数据")
    public ResultVo<?> itemsLog(RpaQueueVo query) {
        // Bound from request parameters, not a JSON body. It lists the access history of one item
        // within one queue, newest access_time first, with data_module, queue_name and item_no
        // always applied as must terms.
        log.info("数据项历史访问数据：{}", query);

        ElasticResult data = null;
        try {
        	ElasticQueryBuilder builder = ElasticQueryBuilder.newBuilder()
                                          .index(ESKeyItems.DATA_ACCESS_INDEX.getTenantKey())
            						      .sort("access_time", Order.desc)
            						      .page(new ElasticPage(query.getPage(), query.getSize()))
            						      .term(Query.must, "data_module", "queue")
            						      .term(Query.must, "queue_name", query.getQueueName())
            						      .term(Query.must, "item_no", query.getItemNo());
            if (StringUtils.isNotEmpty(query.getAction())) {
            	builder.term(Query.must, "action", query.getAction());
            }
            if (StringUtils.isNotEmpty(query.getAgentNo())) {
            	// Filters by the request's agent number against robot_no as an exact term, without
            	// dash wrapping.
            	builder.term(Query.must, "robot_no", query.getAgentNo());
            }
            if (StringUtils.isNotEmpty(query.getProcName())) {
            	builder.term(Query.must, "proc_code", query.getProcName());
            }
            if (StringUtils.isNotEmpty(query.getTimeStart())) {
                // Unlike the other listings, the time bounds are used exactly as sent, with no
                // time of day appended.
                builder.from(Query.must, "access_time", Query.gte, query.getTimeStart());
            }
            if (StringUtils.isNotEmpty(query.getTimeEnd())) {
                builder.to(Query.must, "access_time", Query.lte, query.getTimeEnd());
            }
            if (StringUtils.isNotEmpty(query.getQueryAll())) {
                builder.matchPhrase(Query.must, "structured", query.getQueryAll());
            }
            data = elasticService.query(builder.build());
            // The total is capped at 10,000 but, unlike the other listings, the original count is
            // not copied into max.
            if (data.getTotal() > 10000L) {
                data.setTotal(10000L);
            }
            // Hits come from getHits here rather than getItems; each gets agent_alias and
            // proc_name by the same type rules, and robot_no is not rewritten.
            data.getHits().forEach(hit -> {
            	String agentType = "robot";
            	if (CdaAgent.whetherScenesAgent(hit.get("robot_no"))) {
            		agentType = "scenes";
            	}
            	Object typeObj = hit.get("agent_type");
                if (null != typeObj) {
                	String type = typeObj.toString();
                    if (StringUtils.isNotBlank(type)) {
                    	agentType = type;
                    }
                }
                if (!"robot".equals(agentType) 
                	&& !"studio".equals(agentType)
                	&& !"assistant".equals(agentType) 
                	&& !"scenes".equals(agentType)) {
                	agentType = "robot";
                }
            	
                hit.put("agent_alias", consoleContext.getAgentName((String) hit.get("robot_no"), agentType));
                hit.put("proc_name", consoleContext.getProcName((String) hit.get("proc_no")));
            });
            consoleContext.clearAgent();
            consoleContext.clearProcess();
        } catch (ElasticException e) {
            log.error("es连接失败失败：" + e.getMessage());
            return ResultVo.error(ResultStatus.ES_CONNECTION_FAILED);
        }
        return ResultVo.ok(data);

    }

    /**
     * Overload of deleteQueueEs taking a queue query; it removes access records for queue_name
     * with data_module queue in a single delete call, without the repeat loop used elsewhere.
     */
    @PostMapping(value = "items/his/del")
    @ApiOperation(value = "清空访问数据历史", notes = "清空访问数据历史")
    public ResultVo<?> deleteQueueEs(@RequestBody RpaQueueVo query) {
        log.info("清空访问数据历史：{}", query);

        boolean delete = false;
        try {
            ElasticQuery es = ElasticQueryBuilder.newBuilder()
            		.index(ESKeyItems.DATA_ACCESS_INDEX.getTenantKey())
                    .term(Query.must, "data_module", "queue")
                    .term(Query.must, "queue_name", query.getQueueName())
                    .page(new ElasticPage(1, 5000))
                    .build();
            // The boolean returned by delete is sent back as the response data.
            delete = elasticService.delete(es);
        } catch (ElasticException e) {
            // An ElasticException is only logged; the response still has status SUCCESS, with data
            // false.
            log.warn(e);
        }
        return new ResultVo<Boolean>(ResultStatus.SUCCESS, delete);
    }

    /**
     * Re-queues an item by indexing a copy of it with status PENDING and returning the new
     * document id; this method leaves the source document as it is.
     */
    @PostMapping(value = "items/retry")
    @ApiOperation(value = "数据项重做", notes = "数据项重做")
    public ResultVo<?> retry(@RequestBody QueryItemIdDto queryIdVo) {
        String id = queryIdVo.getId();
        log.info("数据项重做：{}", id);

        List<Map<String, Object>> list = null;
        try {
            ElasticQuery query = ElasticQueryBuilder.newBuilder()
            		.index(ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                    .term(Query.must, "_id", id + "")
                    .page(new ElasticPage(1, 5000))
                    .build();
            // Matched by ES _id, and only the first hit is used below.
            ElasticResult data = elasticService.query(query);
            list = data.getHits();
        } catch (ElasticException e) {
            // A failed query leaves list null, which leads to the FAIL response below.
            log.warn(e);
        }
        if (null != list && list.size() > 0) {
            list.get(0).put("status", ItemQueueStatus.PENDING.getCode());
            // The id entry is removed before serialization, so the JSON sent for indexing has no
            // id field.
            list.get(0).remove("id");
            String json = new JSONObject(list.get(0)).toString();
            // The copy goes into the same tenant item index; this call is outside the try, so the
            // ES_CONNECTION_FAILED handling above does not cover it.
            String id1 = elasticService.indexByJson(ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey(), json);

            return new ResultVo<String[]>(ResultStatus.SUCCESS, new String[] {id1});
        }
        // Returned when the query failed or found nothing.
        return new ResultVo<>(ResultStatus.FAIL);
    }

    /**
     * Indexes one item built from fixed sample values into the item index; only item_no varies, as
     * a random UUID with its dashes removed, which gives 32 hexadecimal characters.
     */
    @PostMapping(value = "items/add")
    public ResultVo<?> itemsAdd() {

        Map<String, Object> params = new HashMap<>();
        params.put("tenant_no", "1111111111111");
        params.put("job_no", "8a936407aa984ce6adfecf3b423380b2");
        params.put("queue_id", 1);
        params.put("queue_name", "数据名");
        params.put("queue_desc", "数据描述");
        params.put("fail_desc", "失败描述");
        params.put("analyzer", "分析");
        params.put("item_no", UUID.randomUUID().toString()
                .replaceAll("-", ""));
        params.put("robot_no", "d5cas2e5a5w9a66asc75");
        params.put("run_times", 0);
        params.put("status", ItemQueueStatus.PENDING.getCode());
        params.put("start_time", "2020-03-10 11:30:02");
        params.put("end_time", "2020-03-10 11:30:02");
        params.put("proc_name", "NewProject");
        params.put("proc_code", "NewProject");
        params.put("item_priority", "紧急");
        params.put("structured", "keyword");
        String id = elasticService.indexByMap(ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey(), params);
        // A null id from indexByMap is reported as QUEUE_DATA_ERR; otherwise SUCCESS is returned
        // without the id.
        if (id == null) {
            return new ResultVo<String[]>(ResultStatus.QUEUE_DATA_ERR);
        }
        return new ResultVo<String[]>(ResultStatus.SUCCESS);
    }



}
