package com.calvizo.rpa.service.impl;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.apply.mapper.ApplyWelcomeMapper;
import com.calvizo.apply.mapper.TRpaProcApplyColMapper;
import com.calvizo.apply.service.ApplytWelcomeService;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.config.ApplicationConfig;
import com.calvizo.config.FileConfig;
import com.calvizo.config.ProcessParameterConfig;
import com.calvizo.owner.mapper.RuleMapper;
import com.calvizo.owner.mapper.RuleUsersMapper;
import com.calvizo.owner.utils.RuleRedisUtils;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.mapper.ProcUserMapMapper;
import com.calvizo.rpa.mapper.ProcessScheduleMapper;
import com.calvizo.rpa.mapper.ProcessesDelMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.ProcessesVersDelMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.mapper.RpaNoRobotMapper;
import com.calvizo.rpa.mapper.RpaProcOptLogMapper;
import com.calvizo.rpa.mapper.SchCalScriptMapper;
import com.calvizo.rpa.message.JobQueueProducer;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.service.RpaProcOptLogService;
import com.calvizo.rpa.session.mapper.CdaSessionMapper;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.service.OrgDefService;
import com.calvizo.sauth.service.UserService;
import com.calvizo.sys.alert.AlertQueueProducer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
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
    private OrgDefMapper orgDefMapper;

    @Resource
    private ProcessParameterConfig processParameterConfig;

    @Resource
    private FileConfig fig;

    @Resource
    private ProcUserMapMapper procUserMapMapper;

    @Autowired
    private UserService userService;

    @Autowired
    private FileConfig fileConfig;

    @Autowired
    private RpaJobMapper rpaJobMapper;

    @Autowired
    private RpaJobService rpaJobService;

    @Autowired
    private JobQueueProducer jobQueueProducer;

    @Autowired
    private ProcessesDelMapper processesDelMapper;

    @Resource
    private SchCalScriptMapper schCalScriptMapper;

    @Autowired
    private ProcessesVersService processesVersService;

    @Autowired
    private ElasticService elasticService;

    @Autowired
    private ProcessesVersDelMapper processesVersDelMapper;

    @Autowired
    AlertQueueProducer alertQueueProducer;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private RpaProcOptLogService pRpaProcOptLogService;

    @Autowired
    private RpaNoRobotMapper noRobotMapper;

    @Autowired
    private TRpaProcApplyColMapper rpaProcApplyColMapper;

    @Autowired
    private RpaProcOptLogMapper rpaProcOptLogMapper;

    @Autowired
    private ApplytWelcomeService applytWelcomeService;

    @Resource
    private ApplyWelcomeMapper applyWelcomeMapper;

    @Autowired
    private RuleUsersMapper ruleUsersMapper;

    @Autowired
    private RuleMapper ruleMapper;

    @Autowired
    private RuleRedisUtils ruleRedisUtils;

    @Autowired
    private JobStatusCache jobStatusCache;

    @Autowired
    private ApplicationConfig applicationConfig;

    @Autowired
    private RobotPendingJobCache robotPendingJobCache;

    @Autowired
    private CdaAgentService cdaAgentService;

    @Autowired
    private OrgDefService orgDefService;

    @Autowired
    private ScheduleXxljobApi scheduleXxljobApi;

    @Autowired
    private CdaSessionMapper cdaSessionMapper;

    @Override
    public PageResult<Processes> pageQuery(ProcessesVo processesVo) {
        PageHelper.startPage(processesVo.getPage(), processesVo.getSize());
        List<Processes> list = processMapper.getPageData(processesVo);

        for (Processes processes : list) {
            String procCode = processes.getProcCode();
            //查询定时作业的条数
            QueryWrapper<RpaProcessSchedule> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("PROC_CODE",procCode);
            processes.setScheduleCount(processScheduleMapper.selectList(queryWrapper));


            //获取流程的版本号 版本数量
            QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
            queryWrapperVers.eq("PROC_CODE",procCode);
            List<ProcessesVers> listVers = processesVersService.list(queryWrapperVers);
            if(CollectionUtils.isNotEmpty(listVers)){
                listVers.sort(new ProcVerComparator());

                //设置最大版本
                processes.setMaxVersion(listVers.get(0).getProcVer());
            }

            //设置版本数量
            processes.setVerCount(listVers.size());

            //设置用户 部门
            Map<String, Object> param = new HashMap<>();
            param.put("procCode", procCode);
            param.put("type", "user");
            List<Map<String, Object>> users = processMapper.getProcUsersOrUserDepts(param);
            param.put("type", "dept");
            List<Map<String, Object>> depts = processMapper.getProcUsersOrUserDepts(param);
            Map<String, Object> userMap = new HashMap<>();
            userMap.put("user", users);
            userMap.put("dept", depts);
            processes.setUsers(userMap);

            //拼接url
            processes.setProcIcon(fileConfig.getImgUrl() + processes.getProcIcon());
            queryWrapperVers.eq("WORK_STATUS",ProcessesStatus.RELEASE.getCode());
            long i = processesVersService.count(queryWrapperVers);
            processes.setAddSch(i>0);
        }

        PageInfo<Processes> pageInfo = new PageInfo<>(list);
        return new PageResult<>(list, pageInfo.getTotal());
    }

    @Override
    public int saveReturnId(Processes pro) {
        return processMapper.insert(pro);
    }

    @Override
    public List<Map<String, Object>> getAgentList(String orgCode) {
        return processMapper.getAgentList(orgCode);
    }

    /**
     * 开始解析ipkg项目编码、版本
     * @param fileName 文件位置
     */
    @Override
    public String readProjectCodeAndVer(String fileName) {
        int buffer = 1024 * 1024;
        String result = "";
        ZipArchiveInputStream is = null;
        try {
            is = new ZipArchiveInputStream(new BufferedInputStream(new FileInputStream(fileName), buffer));
            ZipArchiveEntry entry = null;
            while ((entry = is.getNextZipEntry()) != null) {
                if (!entry.isDirectory() && entry.getSize() > 0) {
                    if ("Project.json".equals(entry.getName()) ||
                            "/Project.json".equals(entry.getName())) {
                        StringBuilder out = new StringBuilder();
                        // 将输入流 写入字符流
                        readFromInputStream(is, out);
                        if(StringUtils.isNotBlank(out.toString())) {
                            Map map = (Map) JSONObject.parse(out.toString());
                            String proName = (String) map.get("code");
                            String proVersion = (String) map.get("version");
                            //流程名称|流程版本|流程参数|流程描述|变更原因
                            result = proName+"|"+proVersion+"|||";
                            break;
                        }
                    }else if("Project.pro".equals(entry.getName()) ||
                            "/Project.pro".equals(entry.getName())){
                        StringBuilder out = new StringBuilder();
                        // 将输入流 写入字符流
                        readFromInputStream(is, out);
                        if(StringUtils.isNotBlank(out.toString())) {
                            Map map = (Map) JSONObject.parse(out.toString());
                            Map<String,String> proInfo = (Map)map.get("ProInfo");
                            String proName = proInfo.get("ProName");
                            String proVersion = proInfo.get("ProVersion");
                            String proDesc = proInfo.get("ProDesc");
                            String proChange = proInfo.get("ProChange");

                            if(StringUtils.isBlank(proName)){
                                throw new ISearchException(ResultStatus.RPOC_NAME_ISNULL);
                            }

                            if(proName.length()>64){
                                throw new ISearchException(ResultStatus.RPOC_NAME_ISLONG);
                            }

                            if(proDesc.length()>254){
                                throw new ISearchException(ResultStatus.RPOC_DESC_ISLONG);
                            }

                            //流程名称|流程版本|流程参数|流程描述|变更原因
                            result = proName+"|"+proVersion+"||"+proDesc+"|"+proChange;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.warn(e, "Ipkg文件错误");
            throw  new ISearchException(ResultStatus.IPKG_FILE_ERROR);
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.warn(e, "Ipkg文件错误");
                }
            }
        }

        if(StringUtils.isEmpty(result)){
            throw  new ISearchException(ResultStatus.IPKG_FILE_ERROR);
        }

        return result;
    }

    /**
     * 将输入流 写入字符流
     */
    private void readFromInputStream(InputStream instream, StringBuilder out) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(instream, "utf-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
        } catch (IOException e) {
            log.warn(e, "ipkg解析异常");
            throw  new ISearchException(ResultStatus.IPKG_FILE_ERROR);
        }
    }

    /**
     * 修改流程详情及流程、机器人绑定关系
     */
    @Override
    public ResultVo<?> configProcesses(Processes processes, List<ProcUserMap> procUserMapList) {
        //当前时间
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
        //更新流程、机器人绑定关系
        QueryWrapper<ProcUserMap> queryWrapper = new QueryWrapper<ProcUserMap>();
        queryWrapper.eq("PROC_CODE", processes.getProcCode());
        procUserMapMapper.delete(queryWrapper);
        if(null != procUserMapList && procUserMapList.size() > 0){
            for (ProcUserMap procUserMap : procUserMapList) {
                procUserMap.setProcCode(processes.getProcCode());
                if (StringUtils.isNotEmpty(procUserMap.getOrgCode())) {
                    QueryWrapper<OrgDef> queryWrapper1 = new QueryWrapper<>();
                    queryWrapper1.eq("ORG_CODE", procUserMap.getOrgCode()) ;
                    List<OrgDef> list = orgDefMapper.selectList(queryWrapper1);
                    if (list.isEmpty()) {
                        throw new ISearchException(ResultStatus.ORG_NOT_EXITS);
                    }
                }
                if(null != procUserMap.getUserId()){
                    User user = userService.getById(procUserMap.getUserId());
                    if(null == user){
                        throw new ISearchException(ResultStatus.USER_NOT_EXIT);
                    }
                }
                procUserMap.setCreateTime(DateUtils.getTimestamp());
                procUserMap.setModifyTime(DateUtils.getTimestamp());
                procUserMapMapper.insert(procUserMap);
            }
        }


        Processes saveProcesses = processMapper.selectById(processes.getId());
        if(null == saveProcesses){
            throw  new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }

        upProStatus(saveProcesses, processes);

        if(!saveProcesses.getWorkStatus().equals(processes.getWorkStatus())){
            saveProcesses.setStatusCtime(now);
        }
        saveProcesses.setProcName(processes.getProcName());
        saveProcesses.setWorkStatus(processes.getWorkStatus());

        saveProcesses.setProcDesc(processes.getProcDesc());
        saveProcesses.setPendingTimeout(processes.getPendingTimeout());
        saveProcesses.setRunningTimeout(processes.getRunningTimeout());
        saveProcesses.setHandDoMin(processes.getHandDoMin());
        saveProcesses.setAutoStopTime(processes.getAutoStopTime());
        saveProcesses.setFailTryTimes(processes.getFailTryTimes());
        saveProcesses.setDeveloperUser(processes.getDeveloperUser());
        Long owberUserId = processes.getOwberUserId();
        User owberUser = userService.getById(owberUserId);
        saveProcesses.setOwberUserId(owberUserId);
        saveProcesses.setOwberUser(owberUser.getUserName());
        String orgCode = processes.getOrgCode();
        QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
        queryOrgDef.eq("ORG_CODE",orgCode);
        queryOrgDef.last("Limit 1");
        OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
        saveProcesses.setOrgCode(orgCode);
        saveProcesses.setCurOrgName(orgDef.getCurName());
        saveProcesses.setModifyTime(now);
        saveProcesses.setIsAssistant(processes.getIsAssistant());
        saveProcesses.setIsStartUp(processes.getIsStartUp());
        saveProcesses.setCompliant(processes.getCompliant());
        processMapper.updateById(saveProcesses);


        //修改 负责人、与负责人同角色
        if(StringUtils.isNotEmpty(saveProcesses.getDeveloperUser())){
            //更新版本
            UpdateWrapper<ProcessesVers> updateWrapperVers = new UpdateWrapper<>();
            updateWrapperVers.set("DEVELOPER_USER", saveProcesses.getDeveloperUser());
            updateWrapperVers.set("PROC_NAME", saveProcesses.getProcName());
            if(saveProcesses.getOwberUserId()!=null){
                updateWrapperVers.set("OWBER_USER_ID", saveProcesses.getOwberUserId());
            }
            updateWrapperVers.set("OWBER_USER", saveProcesses.getOwberUser());
            updateWrapperVers.set("ORG_CODE", saveProcesses.getOrgCode());
            updateWrapperVers.set("CUR_ORG_NAME", saveProcesses.getCurOrgName());
            updateWrapperVers.eq("PROC_CODE", saveProcesses.getProcCode());
            processesVersMapper.update(null,updateWrapperVers);

            //修改定时作业
            UpdateWrapper<RpaProcessSchedule> updateSchedule = new UpdateWrapper<>();
            updateSchedule.set("DEVELOPER_USER", saveProcesses.getDeveloperUser());
            if(saveProcesses.getOwberUserId()!=null){
                updateSchedule.set("OWBER_USER_ID", saveProcesses.getOwberUserId());
            }
            updateSchedule.set("OWBER_USER", saveProcesses.getOwberUser());
            updateSchedule.set("ORG_CODE", saveProcesses.getOrgCode());
            updateSchedule.set("CUR_ORG_NAME", saveProcesses.getCurOrgName());
            if(saveProcesses.getCompliant()!=null){
                updateSchedule.set("compliant", saveProcesses.getCompliant());
            }
            updateSchedule.eq("PROC_CODE", saveProcesses.getProcCode());
            processScheduleMapper.update(null,updateSchedule);
        } else {

            if(saveProcesses.getCompliant()!=null){
                //修改定时作业
                UpdateWrapper<RpaProcessSchedule> updateSchedule = new UpdateWrapper<>();

                updateSchedule.set("compliant", saveProcesses.getCompliant());
                updateSchedule.eq("PROC_CODE", saveProcesses.getProcCode());
                processScheduleMapper.update(null,updateSchedule);
            }

        }

        //修改流程
        QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
        queryWrapperVers.eq("PROC_CODE",processes.getProcCode());
        List<ProcessesVers> listVers = processesVersService.list(queryWrapperVers);
        ProcessesVers processesVers = new ProcessesVers();
        if(CollectionUtils.isNotEmpty(listVers)){
            listVers.sort(new ProcVerComparator());
            processesVers = listVers.get(0);
        }
        if(null != processesVers){
            processesVers.setProcDesc(processes.getProcDesc());
            processesVersService.updateById(processesVers);
        }

        return ResultVo.ok();
    }

}
