package com.calvizo.rpa.service.impl;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rpa.enums.LogOptType;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.TargetType;
import com.calvizo.rpa.mapper.ProcUserMapMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaProcOptLog;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.RpaProcOptLogService;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.rpa.utils.ProcessUtils;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.service.UserService;
import com.calvizo.sys.alert.AlertQueueProducer;
import com.calvizo.sys.model.Alerts;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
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
    private OrgDefMapper orgDefMapper;
    @Resource
    private FileConfig fig;
    @Resource
    private ProcUserMapMapper procUserMapMapper;
    @Autowired
    private UserService userService;
    @Autowired
    private FileConfig fileConfig;

    @Autowired
    AlertQueueProducer alertQueueProducer;

    @Autowired
    private RpaProcOptLogService pRpaProcOptLogService;
    @Override
    public void saveProcesses(Processes processes, List<ProcUserMap> procUserMapList, UserDetailsVo curUser) {
        Long menuId = curUser.getCurIdenMenu().getId();
        String procName = processes.getProcName();
        String procCode = processes.getProcCode();
        String procVer = processes.getProcVer();
        String workStatus = processes.getWorkStatus();
        String studioVer = processes.getStudioVer();

        String fl = ProcessUtils.getFlowsStr(processes.getFlows(),
                processes.getTotalFlowsCount(),
                processes.getTotalNodesCount());

        if(StringUtils.isBlank(workStatus) ||
                StringUtils.isBlank(procVer) ||
                StringUtils.isBlank(procCode)){
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }

        Timestamp now = DateUtils.getTimestamp();
        QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
        procWrapper.eq("PROC_CODE", procCode);
        procWrapper.last("Limit 1");
        Processes dbProcess = processMapper.selectOne(procWrapper);

        Processes osOldProcess = dbProcess;


        if(ObjectUtils.isNotEmpty(dbProcess) && StringUtils.isNotEmpty(procName)){
            dbProcess.setProcName(procName);
        }

        String clientSeries = checkStudioSeries(studioVer, dbProcess);

        QueryWrapper<ProcessesVers> procVerWrapper = new QueryWrapper<>();
        procVerWrapper.eq("PROC_CODE", procCode);
        procVerWrapper.eq("PROC_VER", procVer);
        procVerWrapper.last("Limit 1");
        ProcessesVers dbProcessVer = processesVersMapper.selectOne(procVerWrapper);

        Long owberUserId = processes.getOwberUserId();
        if(null != owberUserId) {
            User user = userService.getById(owberUserId);
            if(null != user) {
                processes.setOwberUser(user.getUserName());
                processes.setOwberUserId(user.getId());
                processes.setOrgCode(user.getOrgCode());
                QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
                queryOrgDef.eq("ORG_CODE", user.getOrgCode());
                queryOrgDef.last("Limit 1");
                OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
                if(null != orgDef) {
                    processes.setCurOrgName(orgDef.getCurName());
                }
            }
        }

        String saveType = processes.getSaveType();
        boolean isNewProc = false; // 新增流程
        boolean isNewProcVer = true; // 新增流程版本

        if("devAdd".equals(saveType)) { // 开发者 - 新增流程 保存草稿
            if(null == dbProcess) dbProcess = new Processes();
            isNewProc = true;
            dbProcess = new Processes();
            dbProcess.setProcCode(procCode);
            dbProcess.setProcName(processes.getProcName());
            dbProcess.setDeveloperUser(processes.getDeveloperUser());
            dbProcess.setOwberUserId(processes.getOwberUserId());
            dbProcess.setOrgCode(processes.getOrgCode());
            dbProcess.setProcDesc(processes.getProcDesc());
            dbProcess.setKeyWords(processes.getKeyWords());
            dbProcess.setPublishTime(now);
            dbProcess.setWorkStatus(ProcessesStatus.EDIT.getCode());
            dbProcess.setStatusCtime(now);
            dbProcess.setCreateTime(now);
            dbProcess.setModifyTime(now);

            dbProcessVer = new ProcessesVers();
            dbProcessVer.setProcCode(procCode);
            dbProcessVer.setProcVer(procVer);
            dbProcessVer.setDeveloperUser(dbProcess.getDeveloperUser());
            dbProcessVer.setPublishTime(now);
            dbProcessVer.setProcDesc(dbProcess.getProcDesc());
            dbProcessVer.setWorkStatus(ProcessesStatus.EDIT.getCode());
            dbProcessVer.setStatusCtime(now);
            dbProcessVer.setCreateTime(now);
            dbProcessVer.setModifyTime(now);
        }else if("devAddRel".equals(saveType)) { // 开发者-新增流程-并直接提交
            if(null == dbProcess) dbProcess = new Processes();
            isNewProc = true;
            dbProcess = new Processes();
            dbProcess.setProcCode(procCode);
            dbProcess.setProcName(processes.getProcName());
            dbProcess.setDeveloperUser(processes.getDeveloperUser());
            dbProcess.setOwberUserId(processes.getOwberUserId());
            dbProcess.setOrgCode(processes.getOrgCode());
            dbProcess.setProcDesc(processes.getProcDesc());
            dbProcess.setKeyWords(processes.getKeyWords());
            dbProcess.setCreateTime(now);
            dbProcess.setModifyTime(now);
            dbProcess.setPublishTime(now);
            dbProcess.setStatusCtime(now);
            dbProcess.setWorkStatus(ProcessesStatus.PRE_RELEASE.getCode());// 待发布

            dbProcessVer = new ProcessesVers();
            dbProcessVer.setProcCode(procCode);
            dbProcessVer.setProcVer(procVer);
            dbProcessVer.setDeveloperUser(dbProcess.getDeveloperUser());
            dbProcessVer.setPublishTime(now);
            dbProcessVer.setProcDesc(dbProcess.getProcDesc());
            dbProcessVer.setWorkStatus(ProcessesStatus.PRE_RELEASE.getCode());// 待发布
            dbProcessVer.setStatusCtime(now);
            dbProcessVer.setCreateTime(now);
            dbProcessVer.setModifyTime(now);
            if (null != owberUserId) {
                Alerts alerts = new Alerts();
                alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + dbProcess.getProcName()
                        + ResultStatus.PROC_VERSION.getMsg() + procVer + ResultStatus.PROC_MODERATED.getMsg());
                alerts.setAlertLevel("info");
                alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey()
                        + I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey(), new Object[0]));
                alerts.setAlertStatus("unsent");
                alerts.setAlertUserid(owberUserId);
                alerts.setAlertTime(now);
                alerts.setCreateTime(now);
                alerts.setModifyTime(now);
                alerts.setSendApply(false);
                alerts.setSendDeveloper(false);
                alerts.setSendManager(false);
                alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());
                alerts.setSendOwner(true);
                alerts.setAlertEmailDesc(ResultStatus.PROC_OWNER.getMsg() + processes.getOwberUser() + "。" + alerts.getAlertDesc());
                alertQueueProducer.pushAlerts(alerts);
                RpaProcOptLog optLog = new RpaProcOptLog();
                optLog.setOptUserId(curUser.getId());
                optLog.setOptUserName(curUser.getUserAlias() == null ? curUser.getUserName() : curUser.getUserAlias());
                if(StringUtils.isNotBlank(curUser.getOrgCode())){
                    QueryWrapper<OrgDef> query = new QueryWrapper<>();
                    query.eq("ORG_CODE", curUser.getOrgCode());
                    query.last("Limit 1");
                    OrgDef org = orgDefMapper.selectOne(query);
                    if (org != null) {
                        optLog.setOptOrgCode(curUser.getOrgCode());
                        optLog.setOptOrgName(org.getCurName());
                    }
                }
                optLog.setProcName(dbProcess.getProcName());
                optLog.setProcCode(dbProcess.getProcCode());
                optLog.setProcVer(processes.getProcVer());
                optLog.setTargetType(TargetType.PROC.getCode());
                optLog.setOptType(LogOptType.RELEASE.getCode());
                optLog.setOwberUserId(dbProcess.getOwberUserId());
                optLog.setOwberUser(processes.getOwberUser());
                optLog.setDeveloperUser(dbProcess.getDeveloperUser());
                optLog.setOrgCode(dbProcess.getOrgCode());
                optLog.setOptDesc(dbProcess.getProcName() + "_" + processes.getProcVer() +
                        pRpaProcOptLogService.getOptDesc(ProcessesStatus.EDIT, ProcessesStatus.PRE_RELEASE));
                pRpaProcOptLogService.saveRpaProcOptLog(optLog);
            }
        }else if("devNewVer".equals(saveType)) { // 开发者-若存在则新增流程版本-并保存草稿
            if(null == dbProcess) throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
            dbProcess.setProcName(processes.getProcName());
            dbProcess.setOwberUserId(processes.getOwberUserId());
            dbProcess.setOrgCode(processes.getOrgCode());
            dbProcess.setProcDesc(processes.getProcDesc());
            dbProcess.setKeyWords(processes.getKeyWords());
            dbProcess.setModifyTime(now);
            dbProcess.setStatusCtime(now);
            if(null == dbProcessVer) {
                dbProcessVer = new ProcessesVers();
                dbProcessVer.setProcCode(procCode);
                dbProcessVer.setProcVer(procVer);
                dbProcessVer.setDeveloperUser(dbProcess.getDeveloperUser());
                dbProcessVer.setPublishTime(now);
                dbProcessVer.setProcDesc(dbProcess.getProcDesc());
                dbProcessVer.setWorkStatus(ProcessesStatus.EDIT.getCode());
                dbProcessVer.setStatusCtime(now);
                dbProcessVer.setCreateTime(now);
                dbProcessVer.setModifyTime(now);
            }else {
                isNewProcVer = false;
                dbProcessVer.setDeveloperUser(dbProcess.getDeveloperUser());
                dbProcessVer.setProcDesc(dbProcess.getProcDesc());
                dbProcessVer.setModifyTime(now);
            }
        }else if("devNewVerRel".equals(saveType)) { // 开发者-若存在则新增流程版本-并提交
            if(null == dbProcess) throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
            dbProcess.setProcName(processes.getProcName());
            dbProcess.setOwberUserId(processes.getOwberUserId());
            dbProcess.setProcDesc(processes.getProcDesc());
            dbProcess.setKeyWords(processes.getKeyWords());
            dbProcess.setOrgCode(processes.getOrgCode());
            dbProcess.setModifyTime(now);
            if(ProcessesStatus.EDIT.getCode().equals(dbProcess.getWorkStatus())) {
                dbProcess.setWorkStatus(ProcessesStatus.PRE_RELEASE.getCode());
                dbProcess.setStatusCtime(now);
                if (null == owberUserId) {
                    RpaProcOptLog optLog = new RpaProcOptLog();
                    optLog.setOptUserId(curUser.getId());
                    optLog.setOptUserName(curUser.getUserAlias() == null ? curUser.getUserName() : curUser.getUserAlias());
                    if(StringUtils.isNotBlank(curUser.getOrgCode())){
                        QueryWrapper<OrgDef> query = new QueryWrapper<>();
                        query.eq("ORG_CODE", curUser.getOrgCode());
                        query.last("Limit 1");
                        OrgDef org = orgDefMapper.selectOne(query);
                        if (org != null) {
                            optLog.setOptOrgCode(curUser.getOrgCode());
                            optLog.setOptOrgName(org.getCurName());
                        }
                    }
                    optLog.setProcName(dbProcess.getProcName());
                    optLog.setProcCode(dbProcess.getProcCode());
                    optLog.setProcVer(processes.getProcVer());
                    optLog.setOwberUser(processes.getOwberUser());
                    optLog.setTargetType(TargetType.PROC.getCode());
                    optLog.setOptType(LogOptType.RELEASE.getCode());
                    optLog.setOwberUserId(dbProcess.getOwberUserId());
                    optLog.setDeveloperUser(dbProcess.getDeveloperUser());
                    optLog.setOrgCode(dbProcess.getOrgCode());
                    optLog.setOptDesc(dbProcess.getProcName() + "_" + processes.getProcVer() +
                            pRpaProcOptLogService.getOptDesc(ProcessesStatus.EDIT, ProcessesStatus.PRE_RELEASE));
                    pRpaProcOptLogService.saveRpaProcOptLog(optLog);
                }
            }
            if (null != owberUserId) {
                Alerts alerts = new Alerts();
                alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + dbProcess.getProcName()
                        + ResultStatus.PROC_VERSION.getMsg() + procVer + ResultStatus.PROC_MODERATED.getMsg());
                alerts.setAlertLevel("info");
                alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey()
                        + I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey(), new Object[0]));
                alerts.setAlertStatus("unsent");
                alerts.setAlertUserid(owberUserId);
                alerts.setAlertTime(now);
                alerts.setCreateTime(now);
                alerts.setModifyTime(now);
                alerts.setSendApply(false);
                alerts.setSendDeveloper(true);
                alerts.setSendManager(false);
                alerts.setSendOwner(true);
                alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());
                alerts .setAlertEmailDesc(ResultStatus.PROC_OWNER.getMsg() + processes.getOwberUser() + "," + alerts.getAlertDesc());
                alertQueueProducer.pushAlerts(alerts);
                RpaProcOptLog optLog = new RpaProcOptLog();
                optLog.setOptUserId(curUser.getId());
                optLog.setOptUserName(curUser.getUserAlias() == null ? curUser.getUserName() : curUser.getUserAlias());
                if(StringUtils.isNotBlank(curUser.getOrgCode())) {
                    QueryWrapper<OrgDef> query = new QueryWrapper<>();
                    query.eq("ORG_CODE", curUser.getOrgCode());
                    query.last("Limit 1");
                    OrgDef org = orgDefMapper.selectOne(query);
                    if (org != null) {
                        optLog.setOptOrgCode(curUser.getOrgCode());
                        optLog.setOptOrgName(org.getCurName());
                    }
                }
                QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("PROC_CODE", procCode);
                queryWrapper.ne("WORK_STATUS", ProcessesStatus.DELETED.getCode());
                queryWrapper.ne("WORK_STATUS", ProcessesStatus.EDIT.getCode());
                List<ProcessesVers> procVerList = processesVersMapper.selectList(queryWrapper);
                if(!procVerList.isEmpty()){
                    optLog.setTargetType(TargetType.VER.getCode());
                }else {
                    optLog.setTargetType(TargetType.PROC.getCode());
                }
                optLog.setProcName(dbProcess.getProcName());
                optLog.setProcCode(dbProcess.getProcCode());
                optLog.setProcVer(processes.getProcVer());
                optLog.setOwberUser(processes.getOwberUser());
                optLog.setOptType(LogOptType.RELEASE.getCode());
                optLog.setOwberUserId(dbProcess.getOwberUserId());
                optLog.setDeveloperUser(dbProcess.getDeveloperUser());
                optLog.setOrgCode(dbProcess.getOrgCode());
                optLog.setOptDesc(dbProcess.getProcName() + "_" + processes.getProcVer() +
                        pRpaProcOptLogService.getOptDesc(ProcessesStatus.EDIT, ProcessesStatus.PRE_RELEASE));
                pRpaProcOptLogService.saveRpaProcOptLog(optLog);
            }
            if(null == dbProcessVer) {
                dbProcessVer = new ProcessesVers();
                dbProcessVer.setProcCode(procCode);
                dbProcessVer.setProcVer(procVer);
                dbProcessVer.setDeveloperUser(dbProcess.getDeveloperUser());
                dbProcessVer.setPublishTime(now);
                dbProcessVer.setProcDesc(dbProcess.getProcDesc());
                dbProcessVer.setWorkStatus(ProcessesStatus.PRE_RELEASE.getCode());// 待发布
                dbProcessVer.setStatusCtime(now);
                dbProcessVer.setCreateTime(now);
                dbProcessVer.setModifyTime(now);
            }else {
                isNewProcVer = false;
                dbProcessVer.setDeveloperUser(dbProcess.getDeveloperUser());
                dbProcessVer.setProcDesc(dbProcess.getProcDesc());
                dbProcessVer.setWorkStatus(ProcessesStatus.PRE_RELEASE.getCode());
                dbProcessVer.setStatusCtime(now);
                dbProcessVer.setModifyTime(now);
            }
        }else if(("oneClickPublishing".equals(saveType) && curUser.hasIden(Menu.DEVELOPERS) &&
                curUser.hasIden(Menu.OWNERRS)) || ("oneClickPublishing".equals(saveType) && curUser.hasIden(Menu.MANAGERS) &&
                curUser.hasIden(Menu.OWNERRS))){// 一键发布，需同时拥有负责人身份与开发者或管理员身份
            if(dbProcess == null){ // 若是新增流程则设置状态为发布
                isNewProc = true;
                dbProcess = new Processes();
                dbProcess.setProcCode(procCode);
                dbProcess.setProcName(processes.getProcName());
                dbProcess.setDeveloperUser(processes.getDeveloperUser());
                dbProcess.setOwberUserId(processes.getOwberUserId());
                dbProcess.setOrgCode(processes.getOrgCode());
                dbProcess.setProcDesc(processes.getProcDesc());
                dbProcess.setKeyWords(processes.getKeyWords());      dbProcess.setOwberUser(processes.getOwberUser());
                dbProcess.setCreateTime(now);
                dbProcess.setModifyTime(now);
                dbProcess.setPublishTime(now);
                dbProcess.setStatusCtime(now);
                dbProcess.setWorkStatus(ProcessesStatus.RELEASE.getCode());// 若是新增流程默认发布

                dbProcessVer = new ProcessesVers();
                dbProcessVer.setProcCode(procCode);
                dbProcessVer.setProcVer(procVer);
                dbProcessVer.setDeveloperUser(dbProcess.getDeveloperUser());
                dbProcessVer.setPublishTime(now);
                dbProcessVer.setProcDesc(dbProcess.getProcDesc());
                dbProcessVer.setWorkStatus(ProcessesStatus.RELEASE.getCode());// 发布
                dbProcessVer.setStatusCtime(now);
                dbProcessVer.setCreateTime(now);
                dbProcessVer.setModifyTime(now);
            }else if(dbProcessVer == null){
                dbProcess.setProcName(processes.getProcName());
                dbProcess.setDeveloperUser(processes.getDeveloperUser());
                dbProcess.setOwberUserId(processes.getOwberUserId());
                dbProcess.setOwberUser(processes.getOwberUser());
                dbProcess.setProcDesc(processes.getProcDesc());
                dbProcess.setWorkStatus(ProcessesStatus.RELEASE.getCode());// 若是新增流程版本则设置状态为发布
                dbProcess.setModifyTime(now);
                dbProcess.setPublishTime(now);
                dbProcess.setStatusCtime(now);
                dbProcessVer = new ProcessesVers();
                dbProcessVer.setProcCode(procCode);
                dbProcessVer.setProcVer(procVer);
                dbProcessVer.setDeveloperUser(dbProcess.getDeveloperUser());
                dbProcessVer.setPublishTime(now);
                dbProcessVer.setProcDesc(dbProcess.getProcDesc());
                dbProcessVer.setWorkStatus(ProcessesStatus.RELEASE.getCode());// 发布
                dbProcessVer.setStatusCtime(now);
                dbProcessVer.setCreateTime(now);
                dbProcessVer.setModifyTime(now);
            }

            RpaProcOptLog optLog = new RpaProcOptLog();
            optLog.setOptUserId(curUser.getId());
            optLog.setOptUserName(curUser.getUserAlias() == null ? curUser.getUserName() : curUser.getUserAlias());
            if(StringUtils.isNotBlank(curUser.getOrgCode())) {
                QueryWrapper<OrgDef> query = new QueryWrapper<>();
                query.eq("ORG_CODE", curUser.getOrgCode());
                query.last("Limit 1");
                OrgDef org = orgDefMapper.selectOne(query);
                if (org != null) {
                    optLog.setOptOrgCode(curUser.getOrgCode());
                    optLog.setOptOrgName(org.getCurName());
                }
            }
            QueryWrapper<ProcessesVers> queryVer = new QueryWrapper<>();
            queryVer.eq("PROC_CODE",procCode);
            queryVer.eq("WORK_STATUS",ProcessesStatus.RELEASE.getCode());
            List<ProcessesVers> procVerList = processesVersMapper.selectList(queryVer);
            if(!procVerList.isEmpty()){
                optLog.setTargetType(TargetType.VER.getCode());
            }else {
                optLog.setTargetType(TargetType.PROC.getCode());
            }
            optLog.setProcName(dbProcess.getProcName());
            optLog.setProcCode(dbProcess.getProcCode());
            optLog.setProcVer(processes.getProcVer());
            optLog.setOwberUser(processes.getOwberUser());
            optLog.setOptType(LogOptType.APPR.getCode());
            optLog.setOwberUserId(dbProcess.getOwberUserId());
            optLog.setDeveloperUser(dbProcess.getDeveloperUser());
            optLog.setOrgCode(dbProcess.getOrgCode());
            optLog.setOptDesc(dbProcess.getProcName() + "_" + processes.getProcVer() +
                    pRpaProcOptLogService.getOptDesc(ProcessesStatus.EDIT, ProcessesStatus.RELEASE));
            pRpaProcOptLogService.saveRpaProcOptLog(optLog);
            // 重新生成用户关联表
            QueryWrapper<ProcUserMap> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("PROC_CODE", procCode);
            procUserMapMapper.delete(queryWrapper);
            if(null != procUserMapList && procUserMapList.size() > 0){
                for(ProcUserMap procUserMap : procUserMapList){
                    procUserMap.setProcCode(procCode);
                    // 判断传递过来的是否存在 orgCode
                    if(StringUtils.isNotEmpty(procUserMap.getOrgCode())){
                        QueryWrapper<OrgDef> queryWrapperOrgDef = new QueryWrapper<>();
                        queryWrapperOrgDef.eq("ORG_CODE", procUserMap.getOrgCode());
                        List<OrgDef> list = orgDefMapper.selectList(queryWrapperOrgDef);
                        if(list.isEmpty()){
                            throw new ISearchException(ResultStatus.ORG_NOT_EXITS);
                        }
                    }
                    // 判断传递过来的 userId
                    if(null != procUserMap.getUserId()){
                        User userOne = userService.getById(procUserMap.getUserId());
                        if(null == userOne){
                            throw new ISearchException(ResultStatus.USER_NOT_EXIT);
                        }
                    }
                    procUserMap.setCreateTime(DateUtils.getTimestamp());
                    procUserMap.setModifyTime(DateUtils.getTimestamp());
                    procUserMapMapper.insert(procUserMap);
                }
            }
        }else {
            throw new ISearchException(ResultStatus.PROC_NOT_SATISFIED_RELEASE);
        }

        UpdateWrapper<ProcessesVers> updateWrapper = new UpdateWrapper();
        updateWrapper.set("PROC_NAME", procName);
        updateWrapper.eq("PROC_CODE", procCode);
        processesVersMapper.update(null, updateWrapper);
        // ipkg 流程处理
        String tmpIpkg = processes.getProcFile();

        File tmpIpkgFile = new File( fileConfig.getIpkgPath() + "temp" +File.separator + tmpIpkg);
        if (!isInsideDir(fileConfig.getIpkgPath() + "temp", tmpIpkgFile)) {
            log.warn("ipkg文件处理异常！");
            throw new ISearchException(ResultStatus.IPKG_FILE_ERROR);
        }
        String fileName = tmpIpkgFile.getName();

        File targetIpkgFile = new File(fileConfig.getIpkgPath() + fileName);
        if(tmpIpkgFile.exists()) {
            if (targetIpkgFile.exists()) {
                targetIpkgFile.delete();
            }
            boolean boo = tmpIpkgFile.renameTo(targetIpkgFile);
            if (!boo) {
                log.warn("ipkg文件处理异常！");
                throw new ISearchException(ResultStatus.IPKG_FILE_ERROR);
            }
            log.info("该ipkg已经移动到正式目录！");
            unzipFile(fileConfig.getIpkgPath() + fileName, fileConfig.getIpkgDirPath()
                    + fileName.substring(0, fileName.lastIndexOf(".")));
        }

        dbProcess.setProcFile(fileName);
        dbProcessVer.setProcFile(fileName);
        dbProcessVer.setFileSize(targetIpkgFile.length());
        // 处理流程图标
        String tempProcIcon = processes.getProcIcon();
        String procIcon="";
        String imgPngUrl = fileConfig.getImgPngUrl();
        String imgUrl = fileConfig.getImgUrl();
        if(StringUtils.isNotBlank(tempProcIcon)) {
            if(tempProcIcon.startsWith(imgPngUrl)){
                String random = UUID.randomUUID().toString().replaceAll("-","");
                String last = tempProcIcon.substring(tempProcIcon.lastIndexOf("/") + 1);
                File file = new File(fileConfig.getIconPngPath() + last);
                if (isInsideDir(fileConfig.getIconPngPath(), file)) {
                    try {
                        FileUtils.copyFile(file, new File(fileConfig.getIconImagePath() + random + ".png"));
                    } catch (IOException e) {
                    }
                }
                dbProcess.setProcIcon(random + ".png");
            }else if(tempProcIcon.startsWith(imgUrl)) {
                int index = tempProcIcon.lastIndexOf("temp/");
                if(index>-1) {
                    procIcon = tempProcIcon.substring(index + 5);
                    // 将临时图标移动到正式目录
                    tempProcIcon = fig.getIconImagePath() + tempProcIcon.substring(index);
                    File file = new File(tempProcIcon);
                    File targetIcon = new File(fig.getIconImagePath() + procIcon);
                    if (isInsideDir(fig.getIconImagePath() + "temp", file)
                            && isInsideDir(fig.getIconImagePath(), targetIcon)) {
                        if (file.exists()) {
                            String procIconPath = fig.getIconImagePath() + tempProcIcon.substring(tempProcIcon.lastIndexOf("temp/") + 5,
                                    tempProcIcon.lastIndexOf("/"));
                            File path = new File(procIconPath);
                            if (!path.exists()) {
                                path.mkdirs();
                            }
                            file.renameTo(targetIcon);
                        }

                        dbProcess.setProcIcon(procIcon);
                    }
                }else {
                    dbProcess.setProcIcon(tempProcIcon.substring(tempProcIcon.lastIndexOf("icon/") + "icon/".length()));
                }
            }
        }else{
            // 未上传图标时随机选取一个内置图标
            File files = new File(fileConfig.getIconPngPath());
            File[] listFile = files.listFiles();
            if(listFile.length>0){
                long forte = (long) listFile.length;
                int num=(int)(Math.random() * forte + (0));
                if(num>=0){
                    String path = listFile[num].getPath();
                    if(path.endsWith(".png")){
                        String random = UUID.randomUUID().toString().replaceAll("-","");
                        String last = path.substring(path.lastIndexOf("/") + 1);
                        File file = new File(fileConfig.getIconPngPath() + last);
                        try {
                            FileUtils.copyFile(file, new File(fileConfig.getIconImagePath() + random + ".png"));
                        } catch (IOException e) {
                        }
                        dbProcess.setProcIcon(random + ".png");
                    }
                }else {
                    // 使用默认icon
                    dbProcess.setProcIcon("default_proc_inc.png");
                }
            }else {
                // 使用默认icon
                dbProcess.setProcIcon("default_proc_inc.png");
            }
        }

        if(null != processes.getOwberUserId()) {
            dbProcess.setOwberUserId(processes.getOwberUserId());
            dbProcess.setOwberUser(processes.getOwberUser());
        } else {
            dbProcess.setOwberUserId(null);
            dbProcess.setOwberUser(null);
        }

        dbProcess.setCurOrgName(processes.getCurOrgName());
        QueryWrapper<Processes> queryWrapperPro = new QueryWrapper<>();
        queryWrapperPro.eq("PROC_CODE", dbProcess.getProcCode());
        queryWrapperPro.last("Limit 1");
        Processes processesOne = processMapper.selectOne(queryWrapperPro);

        // 如果是已经存在的流程，那么流程状态不用去取传进来的，应该取数据库里面保存的.
        if (processesOne != null) {
            // 流程编号在数据库中已存在，执行更新而非新增
            isNewProc = false;
            dbProcess.setId(processesOne.getId());
            // 如果已保存的流程负责人不为空，那么组织机构使用之前保存的组织机构
            if (StringUtils.isNotEmpty(processesOne.getOwberUser())) {
                dbProcess.setOrgCode(processesOne.getOrgCode());
            }

            // 流程状态，若是一键发布那么设置为发布状态。若是开发者提交那么由草稿设置为待发布。
            if (("oneClickPublishing".equals(saveType) && curUser.hasIden(Menu.DEVELOPERS) &&
                    curUser.hasIden(Menu.OWNERRS)) || ("oneClickPublishing".equals(saveType) && curUser.hasIden(Menu.MANAGERS) &&
                    curUser.hasIden(Menu.OWNERRS))) {
                dbProcess.setWorkStatus(ProcessesStatus.RELEASE.getCode());
                dbProcessVer.setWorkStatus(ProcessesStatus.RELEASE.getCode());
            } else if(ProcessesStatus.EDIT.getCode().equals(processesOne.getWorkStatus()) &&
                ("devAddRel".equals(saveType) || "devNewVerRel".equals(saveType))){// 开发者 - 待发布
                    dbProcess.setWorkStatus(ProcessesStatus.PRE_RELEASE.getCode());
            } else {
                dbProcess.setWorkStatus(processesOne.getWorkStatus());
            }

            if (Menu.hasManager(menuId)) {
                dbProcess.setDeveloperUser(processesOne.getDeveloperUser());        // 开发者不能直接修改
            }

            dbProcess.setPublishTime(processesOne.getPublishTime());            // 发布时间保持不变
        }

        dbProcess.setStudioVer(studioVer);
        dbProcess.setClientSeries(clientSeries);

        ProcessUtils.setOperatingSystem(osOldProcess, dbProcess, processes.getOperatingSystem());

        if(isNewProc){
            processMapper.insert(dbProcess);
        }else {
            processMapper.updateById(dbProcess);
        }

        String verExplain = processes.getVerExplain();
        if (StringUtils.isNotBlank(verExplain)) {
            verExplain = verExplain.replace("#image/", "data:image/");
            dbProcessVer.setVerExplain(verExplain);
        }
        dbProcessVer.setProcName(dbProcess.getProcName());
        dbProcessVer.setOrgCode(dbProcess.getOrgCode());
        dbProcessVer.setCurOrgName(dbProcess.getCurOrgName());
        dbProcessVer.setOwberUserId(dbProcess.getOwberUserId());
        dbProcessVer.setOwberUser(dbProcess.getOwberUser());
        if(StringUtils.isNotBlank(fl)){
            dbProcessVer.setStatis(fl);
        }

        QueryWrapper<ProcessesVers> procVers = new QueryWrapper<>();
        procVers.eq("PROC_CODE", procCode);
        procVers.eq("PROC_VER", procVer);
        procVers.last("Limit 1");
        ProcessesVers processVer = processesVersMapper.selectOne(procVers);
        if(processVer==null){
            isNewProcVer = true;
        }else {
            isNewProcVer = false;
            dbProcessVer.setId(processVer.getId());
        }

        if(isNewProcVer){
                processesVersMapper.insert(dbProcessVer);
        }else {
            processesVersMapper.updateById(dbProcessVer);
        }

        QueryWrapper<ProcessesVers> queryWrapperNewVers = new QueryWrapper<>();
        queryWrapperNewVers.eq("PROC_CODE",dbProcess.getProcCode());
        List<ProcessesVers> newVersList = processesVersMapper.selectList(queryWrapperNewVers);
        if(!newVersList.isEmpty()){
            Collections.sort(newVersList, new ProcVerComparator());// 版本降序
            dbProcess.setProcVer(newVersList.get(0).getProcVer());
            processMapper.updateById(dbProcess);
        }

        if (StringUtils.isNotEmpty(dbProcess.getOwberUser())) {
            UpdateWrapper<ProcessesVers> updateWrapperVers = new UpdateWrapper<>();
            updateWrapperVers.set("OWBER_USER_ID", dbProcess.getOwberUserId());
            updateWrapperVers.set("OWBER_USER", dbProcess.getOwberUser());
            updateWrapperVers.eq("PROC_CODE", dbProcess.getProcCode());
            processesVersMapper.update(null, updateWrapperVers);
        }
    }

    private static boolean isInsideDir(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

}
