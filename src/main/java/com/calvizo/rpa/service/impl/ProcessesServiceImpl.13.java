package com.calvizo.rpa.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.Elastic.ESKeyItems;
import com.calvizo.common.elastic.Elastic.Order;
import com.calvizo.common.elastic.Elastic.Query;
import com.calvizo.common.elastic.Elastic.Stat;
import com.calvizo.common.elastic.ElasticAgg;
import com.calvizo.common.elastic.ElasticException;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.elastic.agg.StatAgg;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.config.AbilityConfig;
import com.calvizo.config.FileConfig;
import com.calvizo.owner.mapper.RuleMapper;
import com.calvizo.owner.mapper.RuleUsersMapper;
import com.calvizo.owner.model.Rule;
import com.calvizo.owner.model.RuleUsers;
import com.calvizo.owner.utils.RuleRedisUtils;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.mapper.ProcUserMapMapper;
import com.calvizo.rpa.mapper.ProcessScheduleMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.ProcessesVersDelMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.mapper.SchCalScriptMapper;
import com.calvizo.rpa.message.JobQueueProducer;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.ProcessesVersDel;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.SchCalScript;
import com.calvizo.rpa.model.vo.LogSearchVo;
import com.calvizo.rpa.model.vo.ScenesAgentProcVo;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.sauth.service.OrgDefService;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProcessesServiceImpl extends ServiceImpl<ProcessesMapper, Processes> implements ProcessesService {
    protected final Log log = LogFactory.get(this.getClass());

    @Resource
    private ProcessesMapper processMapper;

    @Resource
    private ProcessesVersMapper processesVersMapper;

    @Resource
    private ProcessScheduleMapper processScheduleMapper;

    @Resource
    private ProcUserMapMapper procUserMapMapper;

    @Autowired
    private FileConfig fileConfig;

    @Autowired
    private RpaJobMapper rpaJobMapper;

    @Autowired
    private JobQueueProducer jobQueueProducer;

    @Resource
    private SchCalScriptMapper schCalScriptMapper;

    @Autowired
    private ProcessesVersService processesVersService;

    @Autowired
    private ElasticService elasticService;

    @Autowired
    private ProcessesVersDelMapper processesVersDelMapper;

    @Autowired
    private RuleUsersMapper ruleUsersMapper;

    @Autowired
    private RuleMapper ruleMapper;

    @Autowired
    private RuleRedisUtils ruleRedisUtils;

    @Autowired
    private CdaAgentService cdaAgentService;

    @Autowired
    private OrgDefService orgDefService;

    @Autowired
    private ScheduleXxljobApi scheduleXxljobApi;

    /**
     * 任务执行节点类型
     * @param jobNo
     */
    @Override
    public List<Map<String,Object>> getLogType(String jobNo){
        List<Map<String,Object>> resultList=null;
        List<JSONObject> aggs=null;
        try{
            StatAgg statAgg1=StatAgg.StatAggBuilders.newBuilder().keyword("StatResult1")
                    .type(Stat.terms)
                    .fields(new String[]{"action"})
                    .fetchSize(50)
                    .build();
            ElasticQuery query=ElasticQuery.ElasticQueryBuilder.newBuilder().index(ESKeyItems.UEBA_LOG_INDEX.getTenantKey())
                    .closeHits()
                    .aggs(new ElasticAgg[]{statAgg1})
                    .matchPhrase(Query.must,"jobNo",jobNo)
                    .build();
            ElasticResult er= elasticService.query(query);
            resultList=new ArrayList<Map<String,Object>>();
            aggs= er.getAggs();
        }catch (ElasticException e){
            log.warn(e);
        }
        if(aggs!=null&& !aggs.isEmpty()){
            JSONObject agg=aggs.get(0);
            List<Map<String,Object>> buckets=JSON.parseObject(JSON.toJSONString(agg.get("buckets")),List.class);
            for(Map<String,Object> bucket:buckets){
                Map<String,Object> map=new HashMap<>();
                map.put("name",bucket.get("keyAsString"));
                map.put("value",bucket.get("key"));
                resultList.add(map);
            }
        }
        return resultList;
    }

    /**
     * 获取节点的执行时间
     * @param logSearchVo
     */
    @Override
    public JSONObject getProNodeShowTime(LogSearchVo logSearchVo){
        String jobNo=logSearchVo.getJobNo();
        JSONObject jb=new JSONObject();
        List<Map<String,Object>> hits=null;
        Date beginTime=DateUtils.parseDate(logSearchVo.getTimeStart());
        try{
            ElasticQuery.ElasticQueryBuilder builder=ElasticQuery.ElasticQueryBuilder.newBuilder()
                    .index(ESKeyItems.UEBA_LOG_INDEX.getTenantKey())
                    .sort("logTime", Order.asc);
            Integer seconds = logSearchVo.getSeconds();
            if(null==seconds){
                seconds=0;
            }
            Date startTime=DateUtils.addSeconds(beginTime, seconds);
            builder.from(Query.must, "logTime",Query.gte, DateUtils.formatDate(startTime,"yyyy-MM-dd HH:mm:ss,SSS"));
            Integer endSeconds = logSearchVo.getEndSeconds();
            Date endTime=null;
            // 未指定结束秒数时取起始时间后2秒内的日志
            if(null==endSeconds){
                endTime = DateUtils.addSeconds(startTime, 2);
            }else{
                endTime = DateUtils.addSeconds(beginTime, endSeconds);
            }
            builder.to(Query.must, "logTime",Query.lt, DateUtils.formatDate(endTime,"yyyy-MM-dd HH:mm:ss,SSS"));
            builder.matchPhrase(Query.must,"jobNo",jobNo);
            builder.matchPhrase(Query.must, "action", "widget");
            ElasticResult esResult= elasticService.query(builder.build());
            hits = esResult.getHits();
        }catch (ElasticException e){
            log.warn(e);
        }
        if(CollectionUtils.isNotEmpty(hits)){        	
        	for(Map<String,Object> hit:hits){
                Date time = DateUtils.parseDate(String.valueOf(hit.get("logTime")), "yyyy-MM-dd HH:mm:ss,SSS");
                String logTime = String.valueOf(time.getTime()-beginTime.getTime());
                String tagId=String.valueOf(hit.get("tagId"));
                jb.put(logTime, tagId);
            }
        }
        return jb;
    }

    @Override
    public List<Map<String,Object>> exportLog(LogSearchVo logSearchVo){
        List<Map<String,Object>> hits=null;
        try{
            ElasticQuery.ElasticQueryBuilder builder=ElasticQuery.ElasticQueryBuilder.newBuilder()
                    .index(ESKeyItems.UEBA_LOG_INDEX.getTenantKey())
                    .sort("logTime", Order.asc)
                    .page(new ElasticQuery.ElasticPage(logSearchVo.getPage(), logSearchVo.getSize()));
            if(StringUtils.isNotBlank(logSearchVo.getJobNo())){
                builder.matchPhrase(Query.must,"jobNo",logSearchVo.getJobNo());
            }
            if(StringUtils.isNotBlank(logSearchVo.getAction())){
                builder.matchPhrase(Query.must,"action",logSearchVo.getAction());
            }
            if(StringUtils.isNotBlank(logSearchVo.getFilter())){
                builder.lucene(Query.must,logSearchVo.getFilter());
            }
            if(StringUtils.isNotEmpty(logSearchVo.getTimeStart())){
                builder.from(Query.must,"logTime",Query.gte, DateUtils.formatDate(DateUtils.parseDate(logSearchVo.getTimeStart()),"yyyy-MM-dd HH:mm:ss,SSS"));
            }
            if(StringUtils.isNotEmpty(logSearchVo.getTimeEnd())){
                builder.to(Query.must,"logTime",Query.lte, DateUtils.formatDate(DateUtils.parseDate(logSearchVo.getTimeEnd()),"yyyy-MM-dd HH:mm:ss" )+",999");
            }
            ElasticResult esResult= elasticService.query(builder.build());
            hits = esResult.getHits();

        }catch (ElasticException e){
            log.warn(e);
        }
        return hits;
    }


    @Override
    public void delFileProc(Processes processes){
        try{
            if(null == processes || StringUtils.isEmpty(processes.getProcFile()))
                return;

            String ipkgPath = fileConfig.getIpkgPath();
            String ipkgDirPath = fileConfig.getIpkgDirPath();
            File deleteFile = new File(ipkgPath +"delete/"+ processes.getProcFile());
            File file = new File(ipkgPath + processes.getProcFile());
            if(file.exists()){
                FileUtil.move(file,deleteFile,true);
            }
            File dirFile = new File(ipkgDirPath + processes.getProcFile().substring(0, processes.getProcFile().lastIndexOf(".")));
            FileUtil.del(dirFile);
        }catch (IORuntimeException e){
            log.warn(e);
        }
    }

    /**
     * 删除流程
     * @param ids 需要删除的流程ID
     */
    @Override
    public void delProcess(Long[] ids) {
    	List<String> proCodes = new ArrayList<String>();
        for(int i=0;i<ids.length;i++){
            Processes processes = processMapper.selectById(ids[i]);
            if(null == processes){
                throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
            }
            String procCode = processes.getProcCode();
            if(procCode==null){
            	procCode = "";
            }
            String series = AbilityConfig.parseSeriesWithSupport(processes.getStudioVer(),false);
            proCodes.add(procCode);
            //清空流程授权信息
            QueryWrapper<ProcUserMap> query = new QueryWrapper<ProcUserMap>();
            query.eq("PROC_CODE", procCode);
            List<ProcUserMap>  procUserMapList = procUserMapMapper.selectList(query);
            if(CollectionUtils.isNotEmpty(procUserMapList)){
            	for(ProcUserMap procUserMap : procUserMapList){
            		procUserMapMapper.deleteById(procUserMap.getId());
            	}
            }
            insertProce(processes);
            removeById(ids[i]);
            //清空流程调度信息,同时删除xxl-job的调度
            QueryWrapper<RpaProcessSchedule> wrapper = new QueryWrapper<RpaProcessSchedule>();
            wrapper.eq("PROC_CODE",processes.getProcCode());
            List<RpaProcessSchedule> schList = processScheduleMapper.selectList(wrapper);
            if(CollectionUtils.isNotEmpty(schList)) {
            	for(RpaProcessSchedule rpa : schList) {
            		QueryWrapper<SchCalScript> querySchedule = new QueryWrapper<SchCalScript>();
            		querySchedule.eq("SCH_ID", rpa.getId());
            		schCalScriptMapper.delete(querySchedule);
            		scheduleXxljobApi.delXxljobInfo(rpa.getJobInfoId());
            		processScheduleMapper.deleteById(rpa.getId());
            	}
            }
            QueryWrapper<ProcessesVers> wrapperVers = new QueryWrapper<ProcessesVers>();
            wrapperVers.eq("PROC_CODE",processes.getProcCode());
            List<ProcessesVers> versList = processesVersService.list(wrapperVers);
            for(ProcessesVers vers : versList){
                ProcessesVersDel verDel = ProcessesVersDel.buildFromVer(vers);
                processesVersDelMapper.insert(verDel);
            }
            processesVersMapper.delete(wrapperVers);

            QueryWrapper<RpaJob> wrapperJob = new QueryWrapper<RpaJob>();
            wrapperJob.eq("PROC_CODE",procCode);
            wrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
            List<RpaJob> jobList = rpaJobMapper.selectList(wrapperJob);
            if(CollectionUtils.isNotEmpty(jobList)){
                for(RpaJob job : jobList){
                    jobQueueProducer.removeJob(job.getJobNo(),series,job.getOperatingSystem());
                    rpaJobMapper.deleteById(job.getId());
                }
            }
        }
        //清楚规则信息
        clearRule(proCodes);

    }
    /**
     * 清楚规则信息
     * @param proCodes
     */
    private void clearRule(List<String> proCodes){
    	try {
    		for(String procCode : proCodes){
                QueryWrapper<RuleUsers> query = new QueryWrapper<RuleUsers>();
                query.eq("PROC_CODE", procCode);
                List<RuleUsers> list = ruleUsersMapper.selectList(query);
				for(RuleUsers ruleUsers : list){
					Rule rule = ruleMapper.selectById(ruleUsers.getRuleId());
					ruleRedisUtils.remove(rule.getFromProcessCode());
				}
				ruleUsersMapper.deleteByProcCode(procCode);
            }
		} catch (Exception e) {
			log.warn(e);
		}
    		

    }

    @Override
    public void delProcDeveloperUser(String userName) {
        processMapper.delProcDeveloperUser(userName);
    }

    /**
     * 场景调试流程列表
     * @param vo
     */
    @Override
    public PageResult<Processes> sceneProcList(ScenesAgentProcVo vo) {
        QueryWrapper<CdaAgent> agentQuery = new QueryWrapper<CdaAgent>();
        agentQuery.eq("agent_no",vo.getRobotsNo());
        agentQuery.eq("agent_type","scenes");
        agentQuery.last("Limit 1");
        CdaAgent agent = cdaAgentService.getOne(agentQuery);
        if(null == agent)
            return new PageResult<Processes>();
        QueryWrapper<Processes> queryWrapper = new QueryWrapper<Processes>();
        if (StringUtils.isNotBlank(vo.getProcCode())) {
            queryWrapper.like("PROC_CODE",vo.getProcCode());
        }
        List<String> parentOrgList = orgDefService.queryParentOrg(agent.getOrgCode());
        
        queryWrapper.in("ORG_CODE",parentOrgList);
        queryWrapper.eq("CLIENT_SERIES",agent.getClientSeries());
        queryWrapper.eq("operating_system",agent.getOperatingSystem());
        if (StringUtils.isBlank(vo.getSortField()) || !isProcessColumn(vo.getSortField())) {
            vo.setSortField(vo.defaultSortField());
        }
        if (StringUtils.isBlank(vo.getSortType())) {
            vo.setSortType(vo.defaultSortType());
        }
        if("asc".equals(vo.getSortType())) {
            queryWrapper.orderByAsc(vo.getSortField());
        } else {
            queryWrapper.orderByDesc(vo.getSortField());
        }

        IPage<Processes> page = new Page<Processes>(vo.getPage(),vo.getSize());
        IPage<Processes> pageInfo = baseMapper.selectPage(page, queryWrapper);
        List<Processes> dataList = pageInfo.getRecords();


        return new PageResult<Processes>(dataList,pageInfo.getTotal());
    }

    private static boolean isProcessColumn(String column) {
        TableInfo tableInfo = TableInfoHelper.getTableInfo(Processes.class);
        if (null == tableInfo) {
            return false;
        }
        if (column.equalsIgnoreCase(tableInfo.getKeyColumn())) {
            return true;
        }
        for (TableFieldInfo fieldInfo : tableInfo.getFieldList()) {
            if (column.equalsIgnoreCase(fieldInfo.getColumn())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 从版本中获取统计数据
     * @param procCode 流程编号
     * @param procVer 流程版本
     */
    @Override
    public Map<String,Object> statistical(String procCode,String procVer) {
    	//从版本取
    	QueryWrapper<ProcessesVers>  queryWrapper = new QueryWrapper<ProcessesVers>();
    	queryWrapper.eq("PROC_CODE",procCode);
    	queryWrapper.eq("PROC_VER",procVer);
    	List<ProcessesVers> processesVers = processesVersMapper.selectList(queryWrapper);
    	ProcessesVers ver = null;
    	if(CollectionUtils.isNotEmpty(processesVers)) {
    		ver = processesVers.get(0);
    	}
        if(null == ver)
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        String statis = ver.getStatis();
        Map<String,Object> rtMap = new HashMap<>();   
        getStatis(rtMap,statis);
        return rtMap;
    }
    
    /**
     * 解析统计数据并放入map
     * @param map 
     * @param statis
     */
    @Override
    public void getStatis(Map<String,Object> map, String statis) {
    	if(StringUtils.isNotBlank(statis)) {
    		JSONObject jsonObject = JSONObject.parseObject(statis);            
            map.put("flows",jsonObject.get("flows"));
            map.put("totalFlowsCount",jsonObject.get("totalFlowsCount"));
            map.put("totalNodesCount", jsonObject.get("totalNodesCount"));
    	}else {
    		map.put("flows",null);
            map.put("totalFlowsCount",null);
            map.put("totalNodesCount", null);
    	}
	}
}
