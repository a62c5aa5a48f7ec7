/*
 * Manages RPA process packages (.ipkg zip archives). Process and version rows go through
 * MyBatis-Plus mappers, uploads move from a temp directory into the package directory and are
 * unzipped, and metadata, node and variable properties are read from zip entries. Status changes
 * between edit, pre-release and release update the version rows, remove schedules or cancel
 * pending jobs, log operations and push alerts. Version lists are sorted with ProcVerComparator so
 * index 0 is the highest version, which the process row tracks by PROC_CODE. Manual-run jobs are
 * assembled here, and execution logs are paged from a log index through ElasticService. Under
 * @Transactional, database writes roll back together but file moves do not.
 */
package com.calvizo.rpa.service.impl;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.io.IoUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.apply.mapper.ApplyWelcomeMapper;
import com.calvizo.apply.mapper.TRpaProcApplyColMapper;
import com.calvizo.apply.model.TRpaProcApplyCol;
import com.calvizo.apply.service.ApplytWelcomeService;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.Elastic.ESKeyItems;
import com.calvizo.common.elastic.Elastic.Order;
import com.calvizo.common.elastic.Elastic.Query;
import com.calvizo.common.elastic.Elastic.Stat;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticAgg;
import com.calvizo.common.elastic.ElasticException;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.elastic.agg.StatAgg;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.config.AbilityConfig;
import com.calvizo.config.ApplicationConfig;
import com.calvizo.config.FileConfig;
import com.calvizo.config.ProcessParameterConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.owner.mapper.RuleMapper;
import com.calvizo.owner.mapper.RuleUsersMapper;
import com.calvizo.owner.model.Rule;
import com.calvizo.owner.model.RuleUsers;
import com.calvizo.owner.utils.RuleRedisUtils;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.enums.LogOptType;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.enums.TargetType;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.jobstatus.utils.JobStatusFullInofBuilder;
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
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesDel;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.ProcessesVersDel;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaProcOptLog;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.SchCalScript;
import com.calvizo.rpa.model.TRpaNoRobot;
import com.calvizo.rpa.model.vo.LogSearchVo;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.rpa.model.vo.ScenesAgentProcVo;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.service.RpaProcOptLogService;
import com.calvizo.rpa.session.mapper.CdaSessionMapper;
import com.calvizo.rpa.session.model.CdaSession;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.rpa.utils.ProcessUtils;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.service.OrgDefService;
import com.calvizo.sauth.service.UserService;
import com.calvizo.sys.alert.AlertQueueProducer;
import com.calvizo.sys.model.Alerts;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 流程发布 服务实现类
 */
@Service
@Transactional
public class ProcessesServiceImpl extends ServiceImpl<ProcessesMapper, Processes> implements ProcessesService {

    /**
     * Hutool logger bound to the runtime class. Several helpers below log I/O or search failures
     * here and carry on instead of rethrowing, so a warning may be the only trace of a missing
     * package, image or log page.
     */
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

    /**
     * Same FileConfig type as fileConfig below. This one supplies the base path in resolveIpkgFile
     * and the icon image paths when a temporary icon is moved in saveProcesses; the other methods
     * read paths from fileConfig.
     */
    @Resource
    private FileConfig fig;

    @Resource
    private ProcUserMapMapper procUserMapMapper;

    @Autowired
    private UserService userService;

    /**
     * Source of the package directory, its temp subdirectory, the unzip directory, icon paths,
     * image URL prefixes and the upload temp and formal directories. Paths are joined by plain
     * string concatenation, so a configured directory is expected to end with a separator wherever
     * a file name is appended directly.
     */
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

    /**
     * Receives the Alerts objects built in this class. Each alert is pushed with status "unsent",
     * and its send flags choose the audience: owner, developer or applicants.
     */
    @Autowired
    AlertQueueProducer alertQueueProducer;

    @Autowired
    private UserMapper userMapper;

    /**
     * Writes RpaProcOptLog rows and supplies the localized transition text from getOptDesc(from,
     * to). That text is appended to the process name, or to name_version, to form each log's
     * description.
     */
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

    /**
     * Pending jobs are cancelled by handing this cache a CANCELLED status with an end time through
     * chacheStatus, tagged with this class's name. The RpaJob row is not updated directly here.
     */
    @Autowired
    private JobStatusCache jobStatusCache;

    @Autowired
    private ApplicationConfig applicationConfig;

    /**
     * checkHasJob tells whether a pending job number is already held in this cache. The
     * cancellation loops skip such jobs, processReturnPrompt leaves them out of its count, and the
     * delete path of devUpProcStatus refuses to go on when one exists.
     */
    @Autowired
    private RobotPendingJobCache robotPendingJobCache;

    @Autowired
    private CdaAgentService cdaAgentService;

    @Autowired
    private OrgDefService orgDefService;

    /**
     * Whenever a schedule row is deleted here, its SCH_CAL_SCRIPT rows are deleted by SCH_ID and
     * its external timed job is removed through delXxljobInfo with the row's JobInfoId.
     */
    @Autowired
    private ScheduleXxljobApi scheduleXxljobApi;

    @Autowired
    private CdaSessionMapper cdaSessionMapper;

    /**
     * Pages processes for the management list and decorates each row with its schedules, highest
     * version and version count, mapped users and departments, the full icon URL, and addSch. Each
     * row costs several more queries, and PageHelper does not page those.
     */
    @Override
    public PageResult<Processes> pageQuery(ProcessesVo processesVo) {
        // PageHelper binds the page to the next MyBatis query on this thread, so startPage must
        // stay directly before getPageData. If another query is moved between them, that query
        // gets paged instead.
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
                // ProcVerComparator orders versions so that index 0 is the highest; maxVersion is
                // taken from it. With no versions, maxVersion stays unset and verCount below
                // becomes 0.
                listVers.sort(new ProcVerComparator());

                //设置最大版本
                processes.setMaxVersion(listVers.get(0).getProcVer());
            }

            //设置版本数量
            processes.setVerCount(listVers.size());

            //设置用户 部门
            Map<String, Object> param = new HashMap<>();
            // One parameter map serves both lookups. type changes from "user" to "dept" between
            // the calls, so the user list is fetched before that overwrite.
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
            // The icon is stored as a relative name, so the image URL prefix is added above for
            // display. The WORK_STATUS condition is added to the wrapper that already filters
            // PROC_CODE, so the count covers released versions of this process. addSch is true
            // when there is at least one.
            queryWrapperVers.eq("WORK_STATUS",ProcessesStatus.RELEASE.getCode());
            long i = processesVersService.count(queryWrapperVers);
            processes.setAddSch(i>0);
        }

        // PageInfo reads the total from the Page list that PageHelper returned. The total
        // therefore reflects the whole query, not the rows decorated here.
        PageInfo<Processes> pageInfo = new PageInfo<>(list);
        return new PageResult<>(list, pageInfo.getTotal());
    }

    /**
     * Returns what BaseMapper.insert returns, which is the number of inserted rows and not an id.
     */
    @Override
    public int saveReturnId(Processes pro) {
        return processMapper.insert(pro);
    }

    /**
     * Passes the org code to the mapper's getAgentList and returns its rows unchanged.
     */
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
        // Streams the .ipkg zip and stops at the first root Project.json or Project.pro whose text
        // is not blank. The result has the form name|version|params|desc|change, with params
        // always empty. Project.json only gives code and version, e.g. "Invoice|1.2|||". A
        // Project.pro with name Invoice, version 1.2, description d and change c gives
        // "Invoice|1.2||d|c". The 1 MB value is the read buffer size.
        int buffer = 1024 * 1024;
        String result = "";
        ZipArchiveInputStream is = null;
        try {
            is = new ZipArchiveInputStream(new BufferedInputStream(new FileInputStream(fileName), buffer));
            // Entries are visited in archive order. Both spellings of each root metadata name,
            // with and without a leading slash, are accepted.
            ZipArchiveEntry entry = null;
            while ((entry = is.getNextZipEntry()) != null) {
                // Directories are passed over without being read. So are entries whose size is 0
                // or unknown: getSize returns -1 when a streamed entry's local header carries no
                // size.
                if (!entry.isDirectory() && entry.getSize() > 0) {
                    if ("Project.json".equals(entry.getName()) ||
                            "/Project.json".equals(entry.getName())) {
                        StringBuilder out = new StringBuilder();
                        // 将输入流 写入字符流
                        readFromInputStream(is, out);
                        // readFromInputStream reads from the archive stream itself, which yields
                        // only the current entry's bytes, so the scan can move on to the next
                        // entry afterwards. A blank entry falls through and the search continues.
                        if(StringUtils.isNotBlank(out.toString())) {
                            Map map = (Map) JSONObject.parse(out.toString());
                            String proName = (String) map.get("code");
                            String proVersion = (String) map.get("version");
                            //流程名称|流程版本|流程参数|流程描述|变更原因
                            result = proName+"|"+proVersion+"|||";
                            // The first usable metadata entry ends the scan, so a later
                            // Project.pro in the same archive is never read.
                            break;
                        }
                    }else if("Project.pro".equals(entry.getName()) ||
                            "/Project.pro".equals(entry.getName())){
                        StringBuilder out = new StringBuilder();
                        // 将输入流 写入字符流
                        readFromInputStream(is, out);
                        if(StringUtils.isNotBlank(out.toString())) {
                            Map map = (Map) JSONObject.parse(out.toString());
                            // Project.pro nests its metadata under ProInfo, with the keys ProName,
                            // ProVersion, ProDesc and ProChange.
                            Map<String,String> proInfo = (Map)map.get("ProInfo");
                            String proName = proInfo.get("ProName");
                            String proVersion = proInfo.get("ProVersion");
                            String proDesc = proInfo.get("ProDesc");
                            String proChange = proInfo.get("ProChange");

                            // These checks throw for a blank name, a name over 64 characters, or a
                            // description over 254 characters. They sit inside the try, so the
                            // catch below replaces their specific status with IPKG_FILE_ERROR
                            // before the caller sees it.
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
                            // Unlike the Project.json form, this one carries the description and
                            // change reason; inSertProccess reads the change reason from the fifth
                            // field.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including parse errors and the validation errors above, is logged and
            // surfaced as IPKG_FILE_ERROR. The stream is closed in finally either way.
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

        // An empty result means that no root Project.json or Project.pro with content was found.
        if(StringUtils.isEmpty(result)){
            throw  new ISearchException(ResultStatus.IPKG_FILE_ERROR);
        }

        return result;
    }

    /**
     * 将输入流 写入字符流
     */
    private void readFromInputStream(InputStream instream, StringBuilder out) {
        // Decodes as UTF-8 and appends the lines without separators, so the JSON is parsed from
        // one joined line. The reader is not closed, because closing it would close the archive
        // stream the caller is still iterating. An IOException becomes IPKG_FILE_ERROR.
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
        // Grants are replaced first: every ProcUserMap row for the code is deleted, then each
        // supplied row is checked and inserted with fresh timestamps. Its org code must exist and
        // its user id must resolve. ISearchException is thrown without a throws clause, so it is
        // unchecked, and under the class-level @Transactional a failed check also rolls back this
        // delete.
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


        // The stored row is reloaded by id. It provides the old status that upProStatus compares
        // with the requested one; an unknown id fails with EXT_PROCESS_NOT_FIND.
        Processes saveProcesses = processMapper.selectById(processes.getId());
        if(null == saveProcesses){
            throw  new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }

        // upProStatus must run before workStatus is copied onto saveProcesses below. It reads the
        // old status from saveProcesses and the new status from processes.
        upProStatus(saveProcesses, processes);

        // statusCtime marks when the current status began, so it is reset only when the status
        // actually changes. procAudit later measures authTime from this moment.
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
        // An owner id that matches no user is still stored, with the owner name left null.
        User owberUser = userService.getById(owberUserId);
        saveProcesses.setOwberUserId(owberUserId);
        saveProcesses.setOwberUser(null == owberUser ? null : owberUser.getUserName());
        String orgCode = processes.getOrgCode();
        QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
        queryOrgDef.eq("ORG_CODE",orgCode);
        // last("Limit 1") appends raw SQL, so only the first org row with that code is read. Its
        // CUR_NAME becomes the org name cached on the process.
        queryOrgDef.last("Limit 1");
        OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
        saveProcesses.setOrgCode(orgCode);
        saveProcesses.setCurOrgName(orgDef.getCurName());
        saveProcesses.setModifyTime(now);
        saveProcesses.setIsAssistant(processes.getIsAssistant());
        saveProcesses.setIsStartUp(processes.getIsStartUp());
        saveProcesses.setCompliant(processes.getCompliant());
        // updateById writes the loaded row with the edited fields. The copies of these fields kept
        // on version and schedule rows are refreshed next.
        processMapper.updateById(saveProcesses);


        //修改 负责人、与负责人同角色
        if(StringUtils.isNotEmpty(saveProcesses.getDeveloperUser())){
            //更新版本
            UpdateWrapper<ProcessesVers> updateWrapperVers = new UpdateWrapper<>();
            // Version rows carry copies of developer, name, owner and org. These are overwritten
            // on every version of the code, but only when the process has a developer user.
            updateWrapperVers.set("DEVELOPER_USER", saveProcesses.getDeveloperUser());
            updateWrapperVers.set("PROC_NAME", saveProcesses.getProcName());
            // A null owner id is not written, so versions keep their previous owner id.
            // OWBER_USER, by contrast, is always set and becomes null when no owner user was
            // found.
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
            // compliant is pushed to the schedules only when it is provided. The else branch below
            // does the same when there is no developer user, without touching the other columns.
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
        // Only the highest version gets the new description; older versions keep theirs.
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


    /**
     * 记录流程状态变更的操作日志。
     */
    private void saveOptLog(Processes oldProcesses, Processes newProcesses) {

        // Writes at most one operation log for a status change between two process snapshots;
        // equal statuses write none. A missing owner id on the new snapshot is first filled from
        // the old one. Log types by transition: edit to pre-release gives RELEASE, edit to release
        // APPR, pre-release to edit REJECT, pre-release to release APPR, release to edit BACK.
        // Release to pre-release writes nothing.
        if (newProcesses.getOwberUserId() == null) {
            newProcesses.setOwberUserId(oldProcesses.getOwberUserId());
        }

        if (oldProcesses.getWorkStatus().equals(newProcesses.getWorkStatus())) {
            return;
        }

        // 编辑
        if (ProcessesStatus.EDIT.getCode().equals(oldProcesses.getWorkStatus())) {
            // In the edit branch, optDesc first holds only the transition text; the name, or
            // name_version, is prefixed below.
            RpaProcOptLog optLog = new RpaProcOptLog();

            // 编辑 -> 预申请
            if (ProcessesStatus.PRE_RELEASE.getCode().equals(newProcesses.getWorkStatus())) {
                optLog.setOptDesc(pRpaProcOptLogService.getOptDesc(ProcessesStatus.EDIT, ProcessesStatus.PRE_RELEASE));
                optLog.setOptType(LogOptType.RELEASE.getCode());

            } else if (ProcessesStatus.RELEASE.getCode().equals(newProcesses.getWorkStatus())) {
                optLog.setOptDesc(pRpaProcOptLogService.getOptDesc(ProcessesStatus.EDIT, ProcessesStatus.RELEASE));
                optLog.setOptType(LogOptType.APPR.getCode());
                // authTime is the interval from the moment the old status began (statusCtime)
                // until now, as DateUtils.getIntervals computes it.
                long time = DateUtils.getIntervals(DateUtils.getTimestamp(), oldProcesses.getStatusCtime());
                optLog.setAuthTime(time);   //授权时长
            }

            // getNewVers supplies the newest version still in EDIT. When one exists, the
            // description becomes name_version plus the transition text, e.g. "Invoice_1.2"
            // followed by that text. Otherwise it is the name plus the text.
            ProcessesVers vers = processMapper.getNewVers(oldProcesses.getProcCode(), ProcessesStatus.EDIT.getCode());
            if(null != vers) {
            	optLog.setProcVer(vers.getProcVer());//版本号
                optLog.setOptDesc(newProcesses.getProcName()+"_"+vers.getProcVer()+optLog.getOptDesc());
            } else {
                optLog.setOptDesc(newProcesses.getProcName()+optLog.getOptDesc());
            }
            optLog.setProcName(newProcesses.getProcName());
            optLog.setProcCode(newProcesses.getProcCode());//业务标识
            optLog.setTargetType(TargetType.PROC.getCode());
            optLog.setOwberUserId(newProcesses.getOwberUserId());
            optLog.setOwberUser(newProcesses.getOwberUser());
            optLog.setDeveloperUser(newProcesses.getDeveloperUser());
            optLog.setOrgCode(newProcesses.getOrgCode());
            pRpaProcOptLogService.saveRpaProcOptLog(optLog);
        }

        //预申请
        if (ProcessesStatus.PRE_RELEASE.getCode().equals(oldProcesses.getWorkStatus())) {
            RpaProcOptLog optLog = new RpaProcOptLog();

            // 预申请 -> 编辑
            if (ProcessesStatus.EDIT.getCode().equals(newProcesses.getWorkStatus())) {
                optLog.setOptDesc(newProcesses.getProcName() + pRpaProcOptLogService.getOptDesc(ProcessesStatus.PRE_RELEASE, ProcessesStatus.EDIT));
                optLog.setOptType(LogOptType.REJECT.getCode());//拒绝

                long time = DateUtils.getIntervals(DateUtils.getTimestamp(), oldProcesses.getStatusCtime());
                optLog.setAuthTime(time);   //授权时长

            } else if (ProcessesStatus.RELEASE.getCode().equals(newProcesses.getWorkStatus())) {

                // Here the version returned by getNewVers for PRE_RELEASE is used directly, so
                // this transition needs a pre-release version of the code.
                ProcessesVers vers = processMapper.getNewVers(oldProcesses.getProcCode(), ProcessesStatus.PRE_RELEASE.getCode());

                optLog.setProcVer(vers.getProcVer());//版本号
                optLog.setOptDesc(newProcesses.getProcName() + "_" + vers.getProcVer() + pRpaProcOptLogService.getOptDesc(ProcessesStatus.PRE_RELEASE, ProcessesStatus.RELEASE));
                optLog.setOptType(LogOptType.APPR.getCode());

                long time = DateUtils.getIntervals(DateUtils.getTimestamp(), oldProcesses.getStatusCtime());
                optLog.setAuthTime(time);   //授权时长
            }

            optLog.setProcName(newProcesses.getProcName());
            optLog.setProcCode(newProcesses.getProcCode());//业务标识
            optLog.setTargetType(TargetType.PROC.getCode());
            optLog.setOwberUserId(newProcesses.getOwberUserId());
            optLog.setOwberUser(newProcesses.getOwberUser());
            optLog.setDeveloperUser(newProcesses.getDeveloperUser());
            optLog.setOrgCode(newProcesses.getOrgCode());
            pRpaProcOptLogService.saveRpaProcOptLog(optLog);
        }

        if (ProcessesStatus.RELEASE.getCode().equals(oldProcesses.getWorkStatus())) {
            RpaProcOptLog optLog = new RpaProcOptLog();

            // 生效 -> 预申请：不记录日志
            if (ProcessesStatus.PRE_RELEASE.getCode().equals(newProcesses.getWorkStatus())) {
                // A change from release to pre-release returns before any log is built or saved.
                return;
            }

            // 生效 -> 编辑
            if (ProcessesStatus.EDIT.getCode().equals(newProcesses.getWorkStatus())) {
                // Going from release back to edit is logged as BACK, with the RELEASE-to-EDIT text
                // after the process name.
                optLog.setOptDesc(newProcesses.getProcName() + pRpaProcOptLogService.getOptDesc(ProcessesStatus.RELEASE, ProcessesStatus.EDIT));
                optLog.setOptType(LogOptType.BACK.getCode());//退回
            }

            optLog.setProcName(newProcesses.getProcName());
            optLog.setProcCode(newProcesses.getProcCode());//业务标识
            optLog.setTargetType(TargetType.PROC.getCode());
            optLog.setOwberUserId(newProcesses.getOwberUserId());
            optLog.setOwberUser(newProcesses.getOwberUser());
            optLog.setDeveloperUser(newProcesses.getDeveloperUser());
            optLog.setOrgCode(newProcesses.getOrgCode());
            pRpaProcOptLogService.saveRpaProcOptLog(optLog);
        }
    }

    /**
     * 根据状态变更同步版本状态、生成提醒，
     * 并在流程由生效变更时清理调度与待办任务。
     */
    private void upProStatus(Processes oldProcesses, Processes newProcesses) {

        // Applies the side effects of a status change requested through configProcesses: version
        // status updates, an alert, and, when the stored status is release, removal of schedules
        // and cancellation of pending jobs. Edit to pre-release alerts the owner, and edit to
        // release alerts the developer. One timestamp is shared by all the writes.
        Timestamp now = DateUtils.getTimestamp();
        QueryWrapper<ProcessesVers> queryWrapperNewVers = new QueryWrapper<>();
        queryWrapperNewVers.eq("PROC_CODE", oldProcesses.getProcCode());
        // All versions of the code are loaded and sorted so that lastVer is the highest version;
        // lastVer is null when the process has none.
        List<ProcessesVers> newVersList = processesVersMapper.selectList(queryWrapperNewVers);

        ProcessesVers lastVer = null;
        if (!newVersList.isEmpty()) {
            Collections.sort(newVersList,  new ProcVerComparator());
            lastVer = newVersList.get(0);
        }

        if (ProcessesStatus.EDIT.getCode().equals(oldProcesses.getWorkStatus())) {
        	
        	String newStatus = null;
        	Alerts alerts = null;
        	String descLast = "";
        	User devUser = null;
        	
            // Edit to pre-release always builds an alert for the owner: the requested owner id
            // when given, otherwise the stored one. It is only pushed later if that id is not
            // null.
            if (ProcessesStatus.PRE_RELEASE.getCode().equals(newProcesses.getWorkStatus())) {
            	
            	newStatus = ProcessesStatus.PRE_RELEASE.getCode();
            	alerts = new Alerts();
            	
            	descLast = SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey()+I18nKeyEnums.COMMON_WAIT_REV.getKey());
            	if (null == newProcesses.getOwberUserId()) {
                    alerts.setAlertUserid(oldProcesses.getOwberUserId());
                } else {
                    alerts.setAlertUserid(newProcesses.getOwberUserId());
                }
            	alerts.setSendOwner(true);
        		alerts.setSendDeveloper(false);
            }
            else if (ProcessesStatus.RELEASE.getCode().equals(newProcesses.getWorkStatus())) {	
            	
            	// Edit to release alerts the developer, looked up by user name. If no user
            	// matches, no alert is sent, though the version status still changes.
            	newStatus = ProcessesStatus.RELEASE.getCode();
               
            	devUser = userMapper.getByUserName(newProcesses.getDeveloperUser());
            	if(null != devUser) {
            		alerts = new Alerts();
            		descLast = SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey()+I18nKeyEnums.COMMON_APPROVED.getKey());
            		alerts.setSendDeveloper(true);
            		alerts.setSendOwner(false);
            		alerts.setAlertUserid(devUser.getId());
            	}
            }
            
            // For any other target, newStatus stays null, and neither versions nor alerts are
            // touched.
            if(null != newStatus) {
            	// Only the highest version changes status; lower versions keep theirs. The alert
            	// text names the process and that version, or only the process when there is no
            	// version, followed by the suffix chosen above.
            	if (null != lastVer) {
            		lastVer.setWorkStatus(newStatus);
            		lastVer.setStatusCtime(now);
            		lastVer.setModifyTime(now);
            		processesVersMapper.updateById(lastVer);

            		if (null != alerts) {
            			alerts.setAlertDesc(SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey()+I18nKeyEnums.COMMON_PROC_VER_INFO.getKey(), newProcesses.getProcName(), lastVer.getProcVer())+descLast);
            		}
            	}
            	else if (null != alerts) {
            		alerts.setAlertDesc(SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey()+I18nKeyEnums.COMMON_PROC_INFO.getKey(), newProcesses.getProcName())+descLast);
            	}
            	// Alerts without a recipient are dropped. Pushed alerts are info level and
            	// "unsent", addressed by the flags set above.
            	if (null != alerts && null != alerts.getAlertUserid()) {
            		alerts.setAlertLevel("info");
            		alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey()+I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey()));
            		alerts.setAlertStatus("unsent");
            		alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());
            		alerts.setAlertTime(now);
            		alerts.setCreateTime(now);
            		alerts.setModifyTime(now);
            		alerts.setSendApply(false);
            		alerts.setSendManager(false);
            		alertQueueProducer.pushAlerts(alerts);
            	}
            }
        }

        if (ProcessesStatus.PRE_RELEASE.getCode().equals(oldProcesses.getWorkStatus())) {

            // 预申请 -> 编辑：更新版本状态
            if (ProcessesStatus.EDIT.getCode().equals(newProcesses.getWorkStatus())) {

                // updateVerStatus receives the new status, the old status PRE_RELEASE and the
                // code. In the release-to-edit branch below, the old status is passed as null.
                processesVersMapper.updateVerStatus(newProcesses.getWorkStatus(), ProcessesStatus.PRE_RELEASE.getCode(), oldProcesses.getProcCode());
            }
            // 预申请 -> 生效：最新版本置为生效
            else if (ProcessesStatus.RELEASE.getCode().equals(newProcesses.getWorkStatus()) && null != lastVer) {

                // Pre-release to release promotes only the highest version, and only when the
                // process has a version.
                lastVer.setWorkStatus(ProcessesStatus.RELEASE.getCode());
                lastVer.setStatusCtime(now);
                lastVer.setModifyTime(now);
                processesVersMapper.updateById(lastVer);
            }
        }

        // Everything in this block depends on the stored status being release.
        if (ProcessesStatus.RELEASE.getCode().equals(oldProcesses.getWorkStatus())) {
            // 生效 -> 预申请：更新版本状态
            if (ProcessesStatus.PRE_RELEASE.getCode().equals(newProcesses.getWorkStatus())) {

                processesVersMapper.updateVerStatus(newProcesses.getWorkStatus(), ProcessesStatus.RELEASE.getCode(), oldProcesses.getProcCode());

            } else if (ProcessesStatus.EDIT.getCode().equals(newProcesses.getWorkStatus())) {// 生效 -> 编辑
            	
                // Release to edit updates version statuses with null passed as the old status.
                processesVersMapper.updateVerStatus(newProcesses.getWorkStatus(), null, oldProcesses.getProcCode());

                // 收集该流程的使用人
                Map<Long, String> applyUserMap = new HashMap<>();
                String procCode = oldProcesses.getProcCode();
                QueryWrapper<ProcUserMap> mapWrapper = new QueryWrapper<>();
                mapWrapper.eq("PROC_CODE", procCode);
                List<ProcUserMap> applyMap = procUserMapMapper.selectList(mapWrapper);
                for (ProcUserMap oneMap : applyMap) {
                    Long oneApplyId = oneMap.getUserId();
                    String orgCode = oneMap.getOrgCode();
                    if (null != oneApplyId) {
                        User user = userMapper.selectById(oneApplyId);
                        applyUserMap.put(user.getId(), user.getUserName());
                    } else if (StringUtils.isNotBlank(orgCode)) {
                        QueryWrapper<User> userWrapper = new QueryWrapper<>();
                        userWrapper.likeRight("ORG_CODE", orgCode);
                        List<User> applyUserList = userMapper.selectList(userWrapper);
                        for (User user : applyUserList) {
                            applyUserMap.put(user.getId(), user.getUserName());
                        }
                    }
                }
            }

            // 删除调度定时任务
            if (!newProcesses.getWorkStatus().equals(ProcessesStatus.RELEASE.getCode())) {
                // Leaving release removes every schedule of the code: first its calendar script
                // rows by SCH_ID, then its xxl-job entry by JobInfoId, then the schedule row
                // itself.
                QueryWrapper<RpaProcessSchedule> queryWrapperSchedule = new QueryWrapper<>();
                queryWrapperSchedule.eq("PROC_CODE", oldProcesses.getProcCode());
                List<RpaProcessSchedule> schedules = processScheduleMapper.selectList(queryWrapperSchedule);
                for (RpaProcessSchedule rpa : schedules) {
                    QueryWrapper<SchCalScript> querySchedule = new QueryWrapper<>();
                    querySchedule.eq("SCH_ID", rpa.getId());
                    schCalScriptMapper.delete(querySchedule);

                    //删除XXL-Job定时
                    scheduleXxljobApi.delXxljobInfo(rpa.getJobInfoId());
                    
                    processScheduleMapper.deleteById(rpa.getId());
                }
            }

            // 取消待办中的任务
            QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<>();
            // Unlike the schedule deletion above, pending-job cancellation is not limited by the
            // new status; it covers every PENDING job of the code.
            queryWrapperJob.eq("PROC_CODE", oldProcesses.getProcCode());
            queryWrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
            List<RpaJob> rpaJobList = rpaJobMapper.selectList(queryWrapperJob);
            for(RpaJob job:rpaJobList) {
            	// 缓存中已有的待办任务跳过
            	boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
            	// Jobs already in the robot pending cache are left as they are. The rest get a
            	// CANCELLED status with end time now, recorded through the job status cache.
            	if(isExist) {
            		continue;
            	}
            	JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(
            			job.getId(), job.getJobNo(), RpaJobStatus.CANCELLED.getCode(), now);
            	builder.endTime(now);
            	jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
            }
        }
    }

	/**
	 * Loads a schedule through the process mapper's own getSchedulesById query.
	 */
	@Override
	public RpaProcessSchedule getSchedulesById(Long id) {
		return processMapper.getSchedulesById(id);
	}
	
	/**
	 * Loads a process through the mapper's getProcessesById query, not through
	 * BaseMapper.selectById.
	 */
	@Override
	public Processes getProcessesById(Long id) {
		return processMapper.getProcessesById(id);
	}
	
	/**
	 * Reads one view of an open package, chosen by type. Type 0 gives {projName, procs}, where
	 * procs are the seq names in SequenceList. Type 2 gives process or project attributes, 3 node
	 * attributes from a view .ren file, 4 the variable tree, and 5 one variable's attributes. Type
	 * 1 and any other value return null.
	 */
	@Override
	public Object unipkg(ZipFile zf,int type,String proName,Integer nodeId) throws Exception {
		zf.entries();
		if(type==0) {
			List<String> list = new ArrayList<String>();
			// Type 0 reads the root Project.pro; the project name comes from ProInfo.ProName.
			ZipEntry zn = zf.getEntry("Project.pro");
			JSONObject json = new JSONObject();
			JSONObject projectPro = readInputStream(zf.getInputStream(zn));
			JSONObject proInfo = projectPro.getJSONObject("ProInfo");
			json.put("projName", proInfo.getString("ProName"));
			JSONArray nodeList = projectPro.getJSONArray("SequenceList");
			for (int i = 0; i < nodeList.size(); i++) {
				list.add(nodeList.getJSONObject(i).getString("seq"));
			}
			json.put("procs", list);
		
			return json;
		}
		if(type==2) {
			return getProcessAttribute(zf,proName);
		}
		if(type==3) {
			return getProcessNodeAttribute(zf,proName,nodeId);
		}
		if(type==4) {
			return getVariables(zf, proName);
		}
		if(type==5) {
			return getVariablesAttribute(zf,proName,nodeId);
		}
		return null;
	}


    /**
     * Reads view/<proName>.ren and, given a node index, returns that node's properties as
     * localized label/value entries. Without nodeId, the whole parsed file is returned unchanged.
     * Variable-read widgets, whose NodeSubType contains EnumWidget_Var, are answered from EP_Gen
     * with values passed through base64decode. Other widgets are answered tab by tab from the
     * layout that getPrimaryKeyProperList gives for the node type.
     */
    public Object getProcessNodeAttribute(ZipFile zf, String proName, Integer nodeId) throws IOException {
        //读取流程节点的属性信息
        JSONObject json = readInputStream(zf.getInputStream(zf.getEntry("view/" + proName + ".ren")));
        // For non-variable widgets this collects one object per tab: {localized tab name: [
        // {label: value}, ... ]}.
        JSONArray propertysVal = new JSONArray();
        if (nodeId == null) {
            return json;
        }
        // nodeId is an index into NodeList, not a node identifier. NodePro then holds sections,
        // such as EP_INPUT, whose names match the layout's tab keys.
        json = json.getJSONArray("NodeList").getJSONObject(nodeId);
        String nodeType = json.getString("NodeSubType");
        json = json.getJSONObject("NodePro");
        JSONArray propertys = ProcessParameterConfig.getPrimaryKeyProperList(nodeType);
        if (nodeType.indexOf("EnumWidget_Var") > -1) {
            JSONObject ep = json.getJSONObject("EP_Gen");
            if (nodeType.equals("EnumWidget_VarGGet")) {
                // Global-variable reads decode vartype and inputpar first, because
                // getVarAndProcProperList(2, ...) chooses the property keys from them.
                String varType = ProcessParameterConfig.base64decode(ep.getString("vartype"));//全局变量类型
                String inputpar = ProcessParameterConfig.base64decode(ep.getString("inputpar"));//参数类型
                propertys = ProcessParameterConfig.getVarAndProcProperList(2, varType, inputpar);//全局变量除权限选项以外设置项
                JSONArray returnArray = new JSONArray();
                Set<String> set = new HashSet<String>();
                // Known keys are emitted in configured order. For varpasstype, the key itself
                // rather than its decoded value goes to getSelectTypeName. Keys for which
                // getMessage has no label are dropped.
                for (int j = 0; j < propertys.size(); j++) {
                    String key = propertys.getString(j);
                    set.add(key);
                    JSONObject newSeq = new JSONObject();
                    String keyDecode = ProcessParameterConfig.base64decode(ep.getString(key));
                    String val = ProcessParameterConfig.getSelectTypeName(key.equals("varpasstype") ? key : keyDecode);//获取选项类型名
                    key = ProcessParameterConfig.getMessage(key);
                    if (key != null) {
                        newSeq.put(key, val);
                        returnArray.add(newSeq);
                    }
                }
                //hashSet中不存在的变量作为权限设置或其他添加，不处理
                set.add("vartag");
                // vartag, varRefType and, for robot variables, varimport are marked as handled, so
                // the leftover pass below does not show them.
                set.add("varRefType");//引用类型
                if (varType.equals("EIT_ProVar_Robot")) {
                    set.add("varimport");//数据库导入设置权限
                }
                //ipkg 中key集合
                Set<String> ipkgSet = ep.keySet();
                // poor is the set of EP_Gen keys not covered above. They are appended after the
                // configured entries, in set iteration order.
                Set<String> poor = new HashSet<String>();
                poor.addAll(ipkgSet);
                poor.removeAll(set);
                for (String key : poor) {
                    JSONObject newSeq = new JSONObject();
                    String keyDecode = ProcessParameterConfig.base64decode(ep.getString(key));
                    String val = ProcessParameterConfig.getSelectTypeName(key.equals("varpasstype") ? key : keyDecode);//获取选项类型名
                    key = ProcessParameterConfig.getMessage(key);
                    if (key != null) {
                        newSeq.put(key, val);
                        returnArray.add(newSeq);
                    }
                }
                JSONObject result = new JSONObject();
                // The entries are wrapped as [{<localized "gb" label>: entries}], the same shape
                // that getProcessAttribute and getVariablesAttribute return.
                result.put(ProcessParameterConfig.getMessage("gb"), returnArray);
                JSONArray resultArry = new JSONArray();
                resultArry.add(result);
                return resultArry;
            }

            // varType stays empty for the sub-process parameter read, so the robot-variable check
            // below is false for it.
            String varType = "";
            //子流程读取参数为特殊，需单独处理
            if (nodeType.equals("EnumWidget_VarBPGet")) {
                // Sub-process parameter reads use the fixed "procpm" layout (kind 1) instead of a
                // layout chosen by variable type.
                propertys = ProcessParameterConfig.getVarAndProcProperList(1, "procpm", null);
            } else {
                varType = ProcessParameterConfig.base64decode(ep.getString("vartype"));//流程变量类型
                String inputpar = ProcessParameterConfig.base64decode(ep.getString("inputpar"));//参数类型
                propertys = ProcessParameterConfig.getVarAndProcProperList(2, varType, inputpar);//非子流程各参数属性
            }
            JSONArray returnArray = new JSONArray();
            Set<String> set = new HashSet<String>();
            for (int j = 0; j < propertys.size(); j++) {
                String key = propertys.getString(j);
                set.add(key);
                JSONObject newSeq = new JSONObject();
                String keyDecode = ProcessParameterConfig.base64decode(ep.getString(key));
                String val = ProcessParameterConfig.getSelectTypeName(key.equals("varpasstype") ? key : keyDecode);//获取选项类型名
                key = ProcessParameterConfig.getMessage(key);
                if (key != null) {
                    newSeq.put(key, val);
                    returnArray.add(newSeq);
                }
            }
            //hashSet中不存在的变量作为权限设置或其他添加，不处理
            set.add("vartag");
            set.add("varRefType");//引用类型
            if (varType.equals("EIT_ProVar_Robot")) {
                set.add("varimport");//数据库导入设置权限
            }
            //ipkg 中key集合
            Set<String> ipkgSet = ep.keySet();
            Set<String> poor = new HashSet<String>();
            poor.addAll(ipkgSet);
            poor.removeAll(set);
            for (String key : poor) {
                JSONObject newSeq = new JSONObject();
                String keyDecode = ProcessParameterConfig.base64decode(ep.getString(key));
                String val = ProcessParameterConfig.getSelectTypeName(key.equals("varpasstype") ? key : keyDecode);//获取选项类型名
                key = ProcessParameterConfig.getMessage(key);
                if (key != null) {
                    newSeq.put(key, val);
                    returnArray.add(newSeq);
                }
            }
            JSONObject result = new JSONObject();
            result.put(ProcessParameterConfig.getMessage("gb"), returnArray);
            JSONArray resultArry = new JSONArray();
            resultArry.add(result);
            return resultArry;
        } else {
            //输出列表引用节点名
            if (json.getJSONObject("EP_INPUT") != null) {
                //判断节点名字是否添加到输出列表,解析 EP_INPUT节点下的EP_IFNELSE数组
                if (json.getJSONObject("EP_INPUT").getJSONArray("EP_IFNELSE") != null) {
                    // EP_IFNELSE is an array of small objects. Their keys are lifted directly into
                    // EP_INPUT and the array is removed, so they appear as ordinary EP_INPUT
                    // fields.
                    JSONArray array = json.getJSONObject("EP_INPUT").getJSONArray("EP_IFNELSE");
                    json.getJSONObject("EP_INPUT").remove("EP_IFNELSE");
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject par = array.getJSONObject(i);
                        for (Map.Entry<String, Object> entryChildren : par.entrySet()) {
                            String keyCh = entryChildren.getKey();
                            json.getJSONObject("EP_INPUT").put(keyCh, par.getString(keyCh));
                        }
                    }
                }
                //计算输出项
                if (json.getJSONObject("EP_INPUT").getJSONArray("EP_NOUTPUTINFO") != null) {
                    JSONArray array = json.getJSONObject("EP_INPUT").getJSONArray("EP_NOUTPUTINFO");
                    json.getJSONObject("EP_INPUT").remove("EP_NOUTPUTINFO");
                    // j counts across all EP_NOUTPUTINFO objects, so outputs are renumbered
                    // output0, output1 and so on, in the order met. Two objects with one key each
                    // become output0 and output1.
                    int j = 0;
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject par = array.getJSONObject(i);
                        for (Map.Entry<String, Object> entryChildren : par.entrySet()) {
                            String keyCh = entryChildren.getKey();
                            json.getJSONObject("EP_INPUT").put("output" + j++, par.getString(keyCh));
                        }
                    }
                }
            }
            //替换调用流程的流程变量节点名字
            if (json.getJSONObject("EP_FUN_PARAM") != null && json.getJSONObject("EP_FUN_PARAM").getJSONArray("EP_FLOW") != null) {
                // EP_FLOW keys are variable tags. Each is replaced by the variable's name through
                // getVarName, which reopens and parses Project.pro for every key.
                JSONArray array = json.getJSONObject("EP_FUN_PARAM").getJSONArray("EP_FLOW");
                json.getJSONObject("EP_FUN_PARAM").remove("EP_FLOW");
                for (int i = 0; i < array.size(); i++) {
                    JSONObject par = array.getJSONObject(i);
                    for (Map.Entry<String, Object> entryChildren : par.entrySet()) {
                        String keyCh = entryChildren.getKey();
                        json.getJSONObject("EP_FUN_PARAM").put(getVarName(zf, keyCh), par.getString(keyCh));
                    }
                }
            }
        }

        // propertys is an array of {tabKey: [ {fieldKey: labelKey, Item_Index: n}, ... ]}. Each
        // tab key also names the NodePro section its values come from.
        for (int i = 0; i < propertys.size(); i++) {
            JSONObject property = propertys.getJSONObject(i);
            for (Map.Entry<String, Object> entry : property.entrySet()) {
                //页签
                JSONObject propertyType = new JSONObject();
                JSONArray propertysChildVal = new JSONArray();
                JSONArray propertysChild = JSONArray.parseArray(entry.getValue().toString());

                Set<String> set = new HashSet<String>();
                //子页签
                for (int j = 0; j < propertysChild.size(); j++) {
                    JSONObject propertyChild = propertysChild.getJSONObject(j);
                    for (Map.Entry<String, Object> entryChild : propertyChild.entrySet()) {
                        // Item_Index orders fields within a tab and is not itself a field, so it
                        // is skipped.
                        if (!entryChild.getKey().equals("Item_Index")) {
                            JSONObject propertyVal = new JSONObject();
                            String key = entryChild.getKey();
                            set.add(key);
                            // Values come from the NodePro section named by the tab key. Fields
                            // absent there are skipped; present ones are translated by
                            // getMessageValue for this node type and section.
                            String val = json.getJSONObject(entry.getKey()).getString(key);
                            if (null == val) {
                                continue;
                            }
                            propertyVal.put(ProcessParameterConfig.getMessage((String) entryChild.getValue()),
                                    ProcessParameterConfig.getMessageValue(nodeType, entry.getKey(), val));
                            propertysChildVal.add(propertyVal);
                        }
                    }
                }
                //不在set集合中的节点，为字段盒子,作为其他字段追加在属性列表中
                Set<String> ipkgSet = json.getJSONObject(entry.getKey()).keySet();
                // Keys in the section that the layout does not list are appended after the listed
                // ones, labelled with their own key.
                Set<String> poor = new HashSet<String>();
                poor.addAll(ipkgSet);
                poor.removeAll(set);
                for (String key : poor) {
                    JSONObject propertyVal = new JSONObject();
                    String val = json.getJSONObject(entry.getKey()).getString(key);
                    if (val == null) {
                        continue;
                    }
                    propertyVal.put(ProcessParameterConfig.getMessage(key),
                            ProcessParameterConfig.getMessageValue(nodeType, entry.getKey(), val));
                    propertysChildVal.add(propertyVal);
                }
                // Each tab contributes one entry, even when it has no values.
                propertyType.put(ProcessParameterConfig.getMessage(entry.getKey()), propertysChildVal);
                propertysVal.add(propertyType);
            }
        }

        return propertysVal;
    }

    /**
     * With a blank proName, returns the project's ProInfo fields. Otherwise returns the fields of
     * the SequenceList entry whose seq equals proName, using the "process" layout (kind 0). Values
     * pass through conversionJsonStr and labels through getMessage; keys without a label are
     * dropped. Returns null when no sequence matches.
     */
    public JSONArray getProcessAttribute(ZipFile zf, String proName) throws IOException {
        ZipEntry zn = zf.getEntry("Project.pro");
        //读取流程属性信息
        JSONObject json = readInputStream(zf.getInputStream(zn));
        //参数为空 返回项目属性信息
        if (StringUtils.isBlank(proName)) {
            JSONArray array = new JSONArray();
            JSONObject proInfo = json.getJSONObject("ProInfo");
            for (Map.Entry<String, Object> entry : proInfo.entrySet()) {
                JSONObject newProInfo = new JSONObject();
                // ProInfo entries follow the JSONObject's own iteration order, not a configured
                // one.
                String val = ProcessParameterConfig.conversionJsonStr(entry.getValue().toString());
                String key = entry.getKey();
                key = ProcessParameterConfig.getMessage(key);
                if (key != null) {
                    newProInfo.put(key, val);
                    array.add(newProInfo);
                }
            }
            JSONObject result = new JSONObject();
            result.put(ProcessParameterConfig.getMessage("gb"), array);
            JSONArray resultArry = new JSONArray();
            resultArry.add(result);
            return resultArry;
        }
        JSONArray array = json.getJSONArray("SequenceList");
        JSONArray returnArray = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            JSONObject seq = array.getJSONObject(i);
            if (proName.equals(seq.getString("seq"))) {
                // Only keys in the process layout are shown; unlike the variable readers, this
                // method does not append the sequence's other keys.
                JSONArray propertys = ProcessParameterConfig.getVarAndProcProperList(0, "process", null);
                for (int j = 0; j < propertys.size(); j++) {
                    String key = propertys.getString(j);
                    JSONObject newSeq = new JSONObject();
                    String val = ProcessParameterConfig.conversionJsonStr(seq.getString(key));
                    key = ProcessParameterConfig.getMessage(key);
                    if (key != null) {
                        newSeq.put(key, val);
                        returnArray.add(newSeq);
                    }
                }
                JSONObject result = new JSONObject();
                result.put(ProcessParameterConfig.getMessage("gb"), returnArray);
                JSONArray resultArry = new JSONArray();
                resultArry.add(result);
                return resultArry;
            }
        }
        return null;
    }

    /**
     * Returns one variable's attributes from Project.pro. A proName containing "all" selects
     * GlobalVar[nodeId]. Otherwise proName is "<seq>_<array>": "Main_spv" with nodeId 2 reads the
     * third spv entry of the sequence Main. Values are used as stored, without base64decode. The
     * ids "all", "spr" and "spv" and the numeric nodeId are the ones getVariables produces.
     */
    public JSONArray getVariablesAttribute(ZipFile zf, String proName, Integer nodeId) throws IOException {
        ZipEntry zn = zf.getEntry("Project.pro");
        JSONObject json = readInputStream(zf.getInputStream(zn));
        //判断是否查看全局变量节点
        if (proName.indexOf("all") > -1) {
            // A package without GlobalVar yields an empty array here, whereas a missing array on a
            // sequence below yields null.
            if (json.getJSONArray("GlobalVar") == null) return new JSONArray();
            JSONObject gVar = json.getJSONArray("GlobalVar").getJSONObject(nodeId);
            String varType;
            varType = gVar.getString("vartype");//全局变量类型
            JSONArray propertys = ProcessParameterConfig.getVarAndProcProperList(2, varType, (String) gVar.get("inputpar"));//全局变量除权限选项以外设置项
            JSONArray returnArray = new JSONArray();
            Set<String> set = new HashSet<String>();
            for (int j = 0; j < propertys.size(); j++) {
                String key = propertys.getString(j);
                set.add(key);
                //过滤节点名称
                if (key.equals("NodeMName")) {
                    // NodeMName is recorded as handled and then skipped, so the node name appears
                    // neither in this pass nor among the leftovers.
                    continue;
                }
                JSONObject newSeq = new JSONObject();
                // As in the node reader, varpasstype passes its key rather than its value to
                // getSelectTypeName.
                String val = ProcessParameterConfig.getSelectTypeName(key.equals("varpasstype") ? key : gVar.getString(key));//获取选项类型名
                key = ProcessParameterConfig.getMessage(key);
                if (key != null) {
                    newSeq.put(key, val);
                    returnArray.add(newSeq);
                }
            }
            //hashSet中不存在的变量作为权限设置或其他添加，不处理
            set.add("vartag");
            // varimport is hidden only for robot variables. varRefType is not in the hidden set
            // here, so it shows among the leftovers when present.
            if (varType.equals("EIT_ProVar_Robot")) {
                set.add("varimport");//数据库导入设置权限
            }
            //ipkg 中key集合
            Set<String> ipkgSet = gVar.keySet();
            Set<String> poor = new HashSet<String>();
            poor.addAll(ipkgSet);
            poor.removeAll(set);
            for (String key : poor) {
                JSONObject newSeq = new JSONObject();
                String val = ProcessParameterConfig.getSelectTypeName(key.equals("varpasstype") ? key : gVar.getString(key));//获取选项类型名
                key = ProcessParameterConfig.getMessage(key);
                if (key != null) {
                    newSeq.put(key, val);
                    returnArray.add(newSeq);
                }
            }
            JSONObject result = new JSONObject();
            result.put(ProcessParameterConfig.getMessage("gb"), returnArray);
            JSONArray resultArry = new JSONArray();
            resultArry.add(result);
            return resultArry;
        }
        JSONArray array = json.getJSONArray("SequenceList");
        for (int i = 0; i < array.size(); i++) {
            JSONObject seq = array.getJSONObject(i);
            //proName 格式: 流程名_参数类型
            String[] proNameAndvarName = proName.split("_");
            // split("_") takes only the text before the first underscore as the sequence name, and
            // the next part as the array key.
            if (proNameAndvarName[0].equals(seq.getString("seq"))) {
                String varType;
                if (seq.getJSONArray(proNameAndvarName[1]) == null) return null;
                JSONObject sp = seq.getJSONArray(proNameAndvarName[1]).getJSONObject(nodeId);
                JSONArray propertys = null;

                // spr entries are sub-process parameters and use the fixed "procpm" layout. Any
                // other array key uses the layout chosen by the entry's vartype and inputpar.
                if (!proNameAndvarName[1].equals("spr")) {
                    varType = sp.getString("vartype");//流程变量类型
                    String inputpar = (String) sp.get("inputpar");//参数类型
                    propertys = ProcessParameterConfig.getVarAndProcProperList(2, varType, inputpar);//非子流程各参数属性
                } else {//子流程读取参数为特殊，需单独处理
                    varType = "";
                    propertys = ProcessParameterConfig.getVarAndProcProperList(1, "procpm", null);

                }
                Set<String> set = new HashSet<String>();
                JSONArray returnArray = new JSONArray();
                for (int j = 0; j < propertys.size(); j++) {
                    String key = propertys.getString(j);
                    set.add(key);
                    //过滤节点名称
                    if (key.equals("NodeMName")) {
                        continue;
                    }
                    JSONObject newSeq = new JSONObject();
                    String val = ProcessParameterConfig.getSelectTypeName(key.equals("varpasstype") ? key : sp.getString(key));//获取选项类型名
                    key = ProcessParameterConfig.getMessage(key);
                    if (key != null) {
                        newSeq.put(key, val);
                        returnArray.add(newSeq);
                    }
                }
                //hashSet中不存在的变量作为权限设置或其他添加，不处理
                set.add("vartag");
                if (varType.equals("EIT_ProVar_Robot")) {
                    set.add("varimport");//数据库导入设置权限
                }
                //ipkg 中key集合
                Set<String> ipkgSet = sp.keySet();
                Set<String> poor = new HashSet<String>();
                poor.addAll(ipkgSet);
                poor.removeAll(set);
                for (String key : poor) {
                    JSONObject newSeq = new JSONObject();
                    String val = ProcessParameterConfig.getSelectTypeName(key.equals("varpasstype") ? key : sp.getString(key));//获取选项类型名
                    key = ProcessParameterConfig.getMessage(key);
                    if (key != null) {
                        newSeq.put(key, val);
                        returnArray.add(newSeq);
                    }
                }
                JSONObject result = new JSONObject();
                result.put(ProcessParameterConfig.getMessage("gb"), returnArray);
                JSONArray resultArry = new JSONArray();
                resultArry.add(result);
                return resultArry;
            }
        }
        return null;

    }


    /**
     * Builds the variable tree for a package. First comes a node with id "all" holding the global
     * variables. When proName matches a sequence, nodes "spr" (its parameters) and "spv" (its
     * variables) follow. Children carry their array index as id, which getVariablesAttribute later
     * takes as nodeId.
     */
    public JSONArray getVariables(ZipFile zf, String proName) throws IOException {
        JSONArray gbAprApv = new JSONArray();
        ZipEntry zn = zf.getEntry("Project.pro");
        JSONObject json = readInputStream(zf.getInputStream(zn));
        // 全局变量
        JSONArray gVar = json.get("GlobalVar") == null ? new JSONArray() : json.getJSONArray("GlobalVar");
        // 组合对象
        JSONObject gb = new JSONObject();
        gb.put("id", "all");
        gb.put("varName", processParameterConfig.getMessage("Gbv"));
        JSONArray vars = new JSONArray();
        for (int i = 0; i < gVar.size(); i++) {
            JSONObject var = new JSONObject();
            var.put("id", i);
            var.put("varName", gVar.getJSONObject(i).getString("varname"));
            vars.add(var);
        }
        gb.put("children", vars);
        gbAprApv.add(gb);
        // 当前流程包含的变量和参数
        if (!StringUtils.isBlank(proName)) {
            // If several sequences share the name, each adds its own spr and spv nodes, since the
            // loop does not stop at the first match.
            JSONArray array = json.getJSONArray("SequenceList");
            for (int i = 0; i < array.size(); i++) {
                JSONObject seq = array.getJSONObject(i);
                if (proName.equals(seq.getString("seq"))) {
                    JSONArray spr = seq.getJSONArray("spr");
                    // 如果是主程序(流程)，所以没有参数
                    if (spr == null) {
                        spr = new JSONArray();
                    }
                    JSONObject apr = new JSONObject();
                    apr.put("id", "spr");
                    apr.put("varName", processParameterConfig.getMessage("Spr"));
                    JSONArray varsPr = new JSONArray();
                    for (int j = 0; j < spr.size(); j++) {
                        JSONObject varPr = new JSONObject();
                        varPr.put("id", j);
                        varPr.put("varName", spr.getJSONObject(j).getString("varname"));
                        varsPr.add(varPr);
                    }
                    apr.put("children", varsPr);
                    gbAprApv.add(apr);
                    // 当前流程中的变量
                    JSONArray spv = seq.getJSONArray("spv");
                    // A missing array becomes an empty list, so the spv node still appears once
                    // the sequence matches.
                    if (spv == null) {
                        spv = new JSONArray();
                    }
                    JSONObject apv = new JSONObject();
                    apv.put("id", "spv");
                    apv.put("varName", processParameterConfig.getMessage("Spv"));
                    JSONArray varsPv = new JSONArray();
                    for (int j = 0; j < spv.size(); j++) {
                        JSONObject varPv = new JSONObject();
                        varPv.put("id", j);
                        varPv.put("varName", spv.getJSONObject(j).getString("varname"));
                        varsPv.add(varPv);
                    }
                    apv.put("children", varsPv);
                    gbAprApv.add(apv);
                }
            }
        }

        return gbAprApv;
    }

    /**
     * Resolves a variable tag to its name. Global variables are searched first, then, sequence by
     * sequence, the spr array and then the spv array. The first matching vartag wins. An unknown
     * tag yields the empty string, which then becomes a key in the caller's map.
     */
    public String getVarName(ZipFile zf, String nodeTag) throws IOException {
        ZipEntry zn = zf.getEntry("Project.pro");
        JSONObject json = readInputStream(zf.getInputStream(zn));
        // 全局变量
        JSONArray gVar = json.getJSONArray("GlobalVar");
        if (gVar == null) {
            gVar = new JSONArray();
        }
        for (int i = 0; i < gVar.size(); i++) {
            JSONObject obj = gVar.getJSONObject(i);
            if (obj.getString("vartag").equals(nodeTag)) {
                return obj.getString("varname");
            }
        }
        JSONArray var = json.getJSONArray("SequenceList");
        // 对应流程存在的参数
        for (int i = 0; i < var.size(); i++) {
            JSONArray sprs = var.getJSONObject(i).getJSONArray("spr");
            if (sprs == null) {
                sprs = new JSONArray();
            }
            for (int j = 0; j < sprs.size(); j++) {
                JSONObject spr = sprs.getJSONObject(j);
                if (spr.getString("vartag").equals(nodeTag)) {
                    return spr.getString("varname");
                }
            }
            JSONArray spvs = var.getJSONObject(i).getJSONArray("spv");
            if (spvs == null) {
                spvs = new JSONArray();
            }
            for (int j = 0; j < spvs.size(); j++) {
                JSONObject spv = spvs.getJSONObject(j);
                if (spv.getString("vartag").equals(nodeTag)) {
                    return spv.getString("varname");
                }
            }
        }

        return "";
    }

    /**
     * Reads the stream as lines in the platform default charset, since no charset is given, unlike
     * readFromInputStream's UTF-8. The lines are joined and parsed as one JSON object. On
     * IOException it logs and returns an empty JSONObject. Closing the reader also closes the
     * given stream.
     */
    public JSONObject readInputStream(InputStream is) {
        BufferedReader br = null;
        try {
            StringBuilder str = new StringBuilder();
            String line = null;
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                str.append(line);
            }
            return JSONObject.parseObject(str.toString());
        } catch (IOException e) {
            log.warn(e.getMessage());
        } finally {
            IOUtils.closeQuietly(br);
        }
        return new JSONObject();
    }

    /**
     * Blank text is not JSON. Otherwise the answer is whether fastjson parses the text as an
     * object without throwing.
     */
    public boolean isJsonObject(String content) {
        if (StringUtils.isBlank(content)) {
            return false;
        }
        try {
            JSONObject.parseObject(content);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the entry <proName>.png from a package into the caller's stream in 1 KB chunks. The
     * package path is resolved through resolveIpkgFile, which throws IOException (logged here)
     * when the path resolves outside the ipkg directory. Zip and I/O errors are logged, not
     * thrown. The zip and the entry stream are closed; the output stream is left to the caller.
     */
    @Override
    public void getProcImg(String source, String proName, OutputStream os) {
        ZipFile zf = null;
        InputStream is = null;
        try {
            zf = new ZipFile(resolveIpkgFile(source));
            is = zf.getInputStream(zf.getEntry(proName + ".png"));
            byte[] buffer = new byte[1024];
            int count = 0;
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
        } catch (ZipException e) {
            log.warn(" 异常：{}", e);
        } catch (IOException e) {
            log.warn(" 异常：{}", e);
        } finally {
            IOUtils.closeQuietly(zf, is);
        }
    }

    /**
     * Like getProcImg, but the entry name is proName without its first character, so
     * "/preview/a.png" reads the entry "preview/a.png".
     */
    @Override
    public void getProPreImg(String source, String proName, OutputStream os) {
        ZipFile zf = null;
        InputStream is = null;
        try {
            zf = new ZipFile(resolveIpkgFile(source));
            is = zf.getInputStream(zf.getEntry(proName.substring(1, proName.length())));
            byte[] buffer = new byte[1024];
            int count = 0;
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
        } catch (ZipException e) {
            log.warn(" 异常：{}", e);
        } catch (IOException e) {
            log.warn(" 异常：{}", e);
        } finally {
            IOUtils.closeQuietly(zf, is);
        }
    }

    /**
     * Resolves a package path against the ipkg base and rejects it when its canonical path leaves
     * that base. With base "/data/ipkg/" and source "../x.ipkg", the target is "/data/x.ipkg",
     * which is not under "/data/ipkg/", so an IOException is thrown.
     */
    @Override
    public File resolveIpkgFile(String source) throws IOException {
        String basePath = StringUtils.defaultString(fig.getIpkgPath());
        File file = new File(basePath + source);
        // An empty base stands for the working directory.
        String base = new File(basePath.isEmpty() ? "." : basePath).getCanonicalPath();
        String target = file.getCanonicalPath();
        // When the base ends with a separator or is empty, the prefix keeps a trailing separator,
        // so "/data/ipkgx/a" does not pass for base "/data/ipkg/". A base without one acts as a
        // plain string prefix: base "/data/ipkg/P" accepts source "123.ipkg", giving
        // "/data/ipkg/P123.ipkg".
        boolean dirBase = basePath.isEmpty() || basePath.endsWith("/") || basePath.endsWith(File.separator);
        String prefix = dirBase && !base.endsWith(File.separator) ? base + File.separator : base;
        if (!target.startsWith(prefix)) {
            throw new IOException("Invalid package path: " + source);
        }
        return file;
    }

    /**
     * Returns null for a blank code without querying. Otherwise returns the first process row with
     * that PROC_CODE, or null when there is none.
     */
    @Override
    public Processes queryByCode(String procCode) {
        Processes proc = null;
        if (StringUtils.isBlank(procCode)) {
            return proc;
        }
        QueryWrapper<Processes> queryWrapper = new QueryWrapper<Processes>();
        queryWrapper.eq("PROC_CODE", procCode);
        queryWrapper.last("Limit 1");
        return processMapper.selectOne(queryWrapper);
    }

    /**
     * Extracts up to ten minutes of timestamped records from a zip of log text files. Records
     * inside the window become {date, content}. Lines without a timestamp are appended to the
     * previous record's content. Read failures are logged, and whatever was gathered so far is
     * returned.
     */
    @Override
    public JSONArray getProLog(File file, int seconds) {

        Date begTime = null;  //匹配到的第一个时间
        Date endTime = null; //第一个时间+10分钟

        JSONArray logs = new JSONArray(); //最后返回的日志内容
        ZipFile zf = null;
        try {
            zf = new ZipFile(file);
            Enumeration en = zf.entries();

            boolean flag = false;
            int count = 0;
            while (en.hasMoreElements()) {
                ZipEntry zn = (ZipEntry) en.nextElement();

                BufferedReader br = new BufferedReader(new InputStreamReader(zf.getInputStream(zn)));
                String line;
                while ((line = br.readLine()) != null) {
                    // begTime and endTime are set once, from the very first line read across all
                    // entries, so that line is expected to carry a timestamp. With a first
                    // timestamp of 10:00:00 and seconds 5, the window runs from 10:00:04 to
                    // 10:10:04.
                    if (begTime == null) {//只赋值一次

                        begTime = DateUtils.addSeconds(DateUtils.parseDate((String) getRegDate(line)[0]), seconds - 1);//加上偏移秒数再减一秒
                    }
                    if (endTime == null) {//只赋值一次

                        endTime = DateUtils.addMinutes(begTime, 10);
                    }

                    // parsingLog returns an empty date for a line with no timestamp in its first
                    // ten characters; such a line continues the previous record.
                    String[] jobLog = parsingLog(line);
                    //匹配除了3种情况，1、开始时间前 2、开始时间和结束日期中间 3、结束时间后
                    if (jobLog[0].equals("")) {//和前一条日期相同
                        // count is the number of records added so far, so count - 1 is the latest
                        // one. Continuation lines that come before any record are dropped.
                        if (count - 1 < 0) {//还没有带日期的日志，无法累加
                            continue;
                        }
                        JSONObject js = logs.getJSONObject(count - 1);//找上一条日期的数据，累加内容
                        js.put("content", js.get("content") + jobLog[1]);
                        continue;
                    }
                    // The first record past endTime ends the line loop for the current entry only;
                    // the next entry is still read.
                    if (compareDate(jobLog[0], endTime)) {//结束时间后不获取
                        break;
                    }
                    // compareDate tells whether the record's time is after begTime; earlier
                    // records are skipped.
                    if (compareDate(jobLog[0], begTime)) {
                        JSONObject logJs = new JSONObject();
                        logJs.put("date", jobLog[0]);
                        logJs.put("content", jobLog[1]);
                        logs.add(logJs);
                        count++;
                    }
                }
            }
        } catch (IOException e) {
            log.warn(" 异常：{}", e);
        } finally {
            IOUtils.closeQuietly(zf);
        }
        return logs;
    }

    /**
     * Pages the developer's process list and decorates each row. It adds the last operation type
     * while the process is in edit, and version counts: all, pre-release plus edit, and release.
     * It also adds the highest version, with its publish time when that version is released,
     * review-return or process-return flags taken from edit-phase logs, the icon URL, and an isNew
     * flag.
     */
    @Override
    public PageResult<Processes> devProcList(ProcessesVo processesVo) {
        PageHelper.startPage(processesVo.getPage(), processesVo.getSize());
        List<Processes> list = processMapper.devProcList(processesVo);
        if (list != null && list.size() > 0) {
            for (Processes proc : list) {
                String procCode = proc.getProcCode();
                //--------编辑状态时查询最后一次操作类型
                if (ProcessesStatus.EDIT.getCode().equals(proc.getWorkStatus())) {
                    // getProcOptLog with a null version and the "proc" target gives the latest
                    // process-level log. Its type tells the list how the process came back to
                    // edit.
                    RpaProcOptLog optLog = rpaProcOptLogMapper.getProcOptLog(procCode, null, "proc");
                    if (null != optLog) {
                        proc.setLastOptType(optLog.getOptType());
                    }
                }
                QueryWrapper<ProcessesVers> wrapper3 = new QueryWrapper<ProcessesVers>();
                wrapper3.eq("PROC_CODE", procCode);
                Long verCount = processesVersMapper.selectCount(wrapper3);

                QueryWrapper<ProcessesVers> wrapper1 = new QueryWrapper<ProcessesVers>();
                wrapper1.eq("PROC_CODE", procCode);
                // and(...) groups the two status alternatives so the OR stays inside the PROC_CODE
                // condition: PROC_CODE = ? AND (WORK_STATUS = pre-release code OR WORK_STATUS =
                // edit code).
                wrapper1.and(wrapper -> wrapper.eq("WORK_STATUS", ProcessesStatus.PRE_RELEASE.getCode()).or().eq("WORK_STATUS", ProcessesStatus.EDIT.getCode()));
                Long preReleaseVerCount = processesVersMapper.selectCount(wrapper1);

                QueryWrapper<ProcessesVers> wrapper2 = new QueryWrapper<ProcessesVers>();
                wrapper2.eq("PROC_CODE", procCode);
                wrapper2.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
                Long releaseVerCount = processesVersMapper.selectCount(wrapper2);

                ProcessesVers vers = null;
                QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<ProcessesVers>();
                queryWrapperVers.eq("PROC_CODE", procCode);
                List<ProcessesVers> listVers = processesVersService.list(queryWrapperVers);
                if (CollectionUtils.isNotEmpty(listVers)) {
                    Collections.sort(listVers, new ProcVerComparator());
                    vers = listVers.get(0);
                }

                Map<String, Object> procOptLog = new HashMap<>();
                // Flags come from the edit-phase logs, in mapper order. The first log decides at
                // once if it is REJECT (reviewReturn) or BACK (procReturn); otherwise it is stored
                // by version. For a later log of a stored version, the type of whichever log was
                // created later decides. Example: RELEASE for 1.0 at 10:05, then REJECT for 1.0 at
                // 10:01; the 10:05 log is later, so no flag is set.
                List<RpaProcOptLog> procOptLogEdit = rpaProcOptLogMapper.getProOptLogEdit(procCode);
                for (RpaProcOptLog optLog : procOptLogEdit) {
                    if (optLog == null) {
                        continue;
                    }
                    if (procOptLog.isEmpty()) {
                        if (LogOptType.REJECT.getCode().equals(optLog.getOptType())) {
                            proc.setReviewReturn(true);
                        } else if (LogOptType.BACK.getCode().equals(optLog.getOptType())) {
                            proc.setProcReturn(true);
                        } else {
                            procOptLog.put(optLog.getProcVer(), optLog);
                            continue;
                        }
                        break;
                    }
                    RpaProcOptLog rpaProcOptLog = (RpaProcOptLog) procOptLog.get(optLog.getProcVer());
                    if (rpaProcOptLog == null) {
                        procOptLog.put(optLog.getProcVer(), optLog);
                        continue;
                    }

                    if (rpaProcOptLog.getProcVer().equals(optLog.getProcVer())) {
                        Date mapTime = rpaProcOptLog.getCreateTime();
                        Date mysqlTime = optLog.getCreateTime();
                        String optType = null;
                        if (mapTime.getTime() > mysqlTime.getTime()) {
                            optType = String.valueOf(rpaProcOptLog.getOptType());
                        } else {
                            optType = optLog.getOptType();
                        }
                        if (LogOptType.REJECT.getCode().equals(optType)) {
                            proc.setReviewReturn(true);
                        } else if (LogOptType.BACK.getCode().equals(optType)) {
                            proc.setProcReturn(true);
                        } else {
                            continue;
                        }
                        break;
                    }
                }
                proc.setProcIcon(fileConfig.getImgUrl() + proc.getProcIcon());
                proc.setVerCount(Math.toIntExact(verCount));
                proc.setPreReleaseVerCount(Math.toIntExact(preReleaseVerCount));
                proc.setReleaseVerCount(Math.toIntExact(releaseVerCount));
                if (vers != null) {
                    // verPublishTime is shown only when the highest version is released; otherwise
                    // it is cleared.
                    if (!ProcessesStatus.RELEASE.getCode().equals(vers.getWorkStatus())) {
                        proc.setVerPublishTime(null);
                    } else {
                        proc.setVerPublishTime(vers.getStatusCtime());
                    }
                    proc.setMaxVersion(vers.getProcVer());
                }
                if (proc.getPublishTime() != null) {
                    Timestamp time = proc.getPublishTime();
                    Date publishTime = new Date(time.getTime());
                    publishTime = DateUtils.addDays(publishTime, 3);
                    // isNew holds for three days after publishTime. Published two days ago,
                    // publish plus three days is still ahead of now, so it is true; four days ago,
                    // it is false. With no publishTime, isNew is left unset.
                    if (DateUtils.dateAfter(publishTime, new Date())) {
                        proc.setIsNew(true);
                    } else {
                        proc.setIsNew(false);
                    }
                }
            }
        }

        PageInfo<Processes> pageInfo = new PageInfo<>(list);
        return new PageResult<>(list, pageInfo.getTotal());
    }



    /**
     * Pages the processes the applicant can see (getProcUserMap). Each row gets its highest
     * released version and that version's description, isNew, the count of released versions, and
     * whether the current user marked it as a favourite under the current identity. The col/notcol
     * filter is applied afterwards.
     */
    @Override
    public PageResult<Processes> processesList(ProcessesVo processesVo, UserDetailsVo tokenUser) {
        PageHelper.startPage(processesVo.getPage(), processesVo.getSize());
        List<Processes> processesList = procUserMapMapper.getProcUserMap(processesVo);
        if (processesList != null && processesList.size() > 0) {
            List<String> procColList = new ArrayList();//收藏的code
            List<String> procUserList = new ArrayList();//所有的code
            for (Processes processes : processesList)
            {
                processes.setProcIcon(fileConfig.getImgUrl() + processes.getProcIcon());
                // getNewVers with RELEASE gives the newest released version; its description
                // replaces the process description shown here.
                ProcessesVers vers = processMapper.getNewVers(processes.getProcCode(), ProcessesStatus.RELEASE.getCode());
                if (vers != null) {
                    processes.setMaxVersion(vers.getProcVer());
                    processes.setProcDesc(vers.getProcDesc());
                }
                if(processes.getPublishTime() != null) {//显示new
                    Timestamp time = processes.getPublishTime();
                    Date publishTime = new Date(time.getTime());
                    publishTime  =  DateUtils.addDays(publishTime, 3);
                    if(DateUtils.dateAfter(publishTime, new Date())) {
                        processes.setIsNew(true);
                    }else {
                        processes.setIsNew(false);
                    }
                }
                tokenUser.getOrgCode().trim();
                tokenUser.getUserName();
                procUserList.add(processes.getProcCode());
                //发布版本数的数量
                QueryWrapper<ProcessesVers> wrapper2 = new QueryWrapper<>();
                wrapper2.eq("PROC_CODE", processes.getProcCode());
                wrapper2.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
                int releaseVerCount = Math.toIntExact(processesVersMapper.selectCount(wrapper2));
                processes.setReleaseVerCount(releaseVerCount);

                //是否收藏
                boolean isCol = applytWelcomeService.isCollection(processes.getProcCode(),tokenUser.getId(),tokenUser.getCurIdenMenu().getId());
                // isCollection is called per row with the token user's id and the id of the
                // current identity menu.
                if(isCol){
                    processes.setCollect(true);
                }else{
                    processes.setCollect(false);
                }
            }
            //根据是否收藏筛选列表
            if(!"all".equals(processesVo.getCollection()) && StringUtils.isNotBlank(processesVo.getCollection())){
                //获取收藏表信息数据
                QueryWrapper<TRpaProcApplyCol> queryWrapperCol = new QueryWrapper<>();
                // Favourites for the filter are read for processesVo's user id, while the per-row
                // flag above used the token user's id.
                queryWrapperCol.eq("USER_ID",processesVo.getUserId());
                List<TRpaProcApplyCol> cols = rpaProcApplyColMapper.selectList(queryWrapperCol);
                for(TRpaProcApplyCol col : cols){
                    procColList.add(col.getProcCode());
                }
                //筛选出用户具备的流程数据和收藏中的流程数据相同的数据
                procUserList.retainAll(procColList);
                //根据是是否收藏筛选列表
                Iterator<Processes> iterator = processesList.iterator();
                // The filter runs on the already-paged list, so a page can hold fewer than size
                // rows while the PageInfo total still counts the unfiltered query. "col" keeps
                // only favourites and "notcol" drops them; "all" or a blank value skips filtering.
                while(iterator.hasNext()){
                    Processes proc = iterator.next();
                    if("col".equals(processesVo.getCollection())){//只显示被收藏的流程
                        if(!procUserList.contains(proc.getProcCode())){
                            iterator.remove();
                        }
                    }else if("notcol".equals(processesVo.getCollection())){//只显示没被收藏的流程
                        if(procUserList.contains(proc.getProcCode())){
                            iterator.remove();
                        }
                    }

                }
            }
        }

        PageInfo<Processes> pageInfo = new PageInfo<>(processesList);
        return new PageResult<>(processesList, pageInfo.getTotal());
    }

    /**
     * @Param [line] 待解析日志
     * @return [String[0] 日志时间,String[1] 日志内容]
     **/
    public String[] parsingLog(String line) {
        // Splits a line into [timestamp, content]. A line without a timestamp in its first ten
        // characters comes back as ["", whole line]. Example: a 3-character prefix "I: ", the
        // 19-character timestamp, then " done". The match spans 3 to 22, content starts at 23, and
        // the trimmed content is "done".
        String[] logs = {"", line};
        if (reg(line)) {
            Object[] obj = getRegDate(line);
            logs[0] = (String) obj[0];
            logs[1] = line.substring((int) obj[1], line.length()).trim();
        }
        return logs;
    }

    /**
     * 后面日期是否大于前面日期
     */
    public boolean compareDate(String logDate, Date date) {
        // True when the log time text, parsed by DateUtils.parseDate, is after the given date
        // according to DateUtils.dateAfter.
        return DateUtils.dateAfter(DateUtils.parseDate(logDate), date);
    }

    /**
     * @param line 待判断字符
     */
    public static boolean reg(String line) {
        // Matches a yyyy-MM-dd HH:mm:ss shape, but only the first match counts, and it must start
        // before index 10. A timestamp quoted deep inside a message therefore does not start a new
        // record.
        String reg = "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}";
        Pattern pattern = Pattern.compile(reg);
        Matcher m = pattern.matcher(line);
        return m.find() && m.start() < 10;
    }

    /**
     * @param line 待处理数据
     **/
    public static Object[] getRegDate(String line) {
        // Callers check reg first, because m.find() must succeed before group(0) and end() are
        // read. The second element is where the content begins: one past the match, which skips
        // the separator after the timestamp. When the timestamp ends the line it is the line
        // length, so the content becomes empty.
        String reg = "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}";
        Pattern pattern = Pattern.compile(reg);
        Matcher m = pattern.matcher(line);
        m.find();
        int lineLength = line.length();
        int end = m.end() == lineLength ? line.length() : m.end() + 1;

        Object[] value = {m.group(0), end};
        return value;
    }

    /**
     * Reads package metadata for saving: name (also used as the code), version, description,
     * change note, studio version and isNew. operatingSystem comes only from Project.pro, and flow
     * statistics from Project.stats. Every entry is visited, and a later metadata entry overwrites
     * values from an earlier one. A package without a usable name fails with IPKG_FILE_ERROR.
     */
    @Override
    public Map<String, Object> readIpkgFile(File procfile) {
        String procName = null;
        String procCode = null;
        String procVersion = null;
        String proChange = null;
        String proStudio = null;
        Integer os = null;
        boolean isNew = false;
        Map<String, Object> returnMap = new HashMap();
        ZipArchiveInputStream is = null;
        try {
            is = new ZipArchiveInputStream(new FileInputStream(procfile));
            ZipArchiveEntry entry = null;
            boolean isBreak = false;
            while (true) {
                entry = is.getNextZipEntry();
                //entry为空返回null，或者文件大小为0
                if (null != entry && !entry.isDirectory() && entry.getSize() > 0) {
                    // Only the exact root names are matched here, without the leading-slash
                    // variant that readProjectCodeAndVer accepts.
                    if ("Project.json".equals(entry.getName())) {
                        StringBuilder out = new StringBuilder();
                        readFromInputStream(is, out);
                        if (StringUtils.isNotBlank(out.toString())) {
                            JSONObject json = JSON.parseObject(out.toString());
                            // Project.json may use either naming style: proDesc and ProName are
                            // preferred, and description and name are used when those are blank.
                            String procDesc =  json.getString("proDesc");
                            if(StringUtils.isBlank(procDesc)) {//为空取description
                                procDesc =  json.getString("description");
                            }
                            procName =  json.getString("ProName");
                            if(StringUtils.isBlank(procName)) {//为空取name
                                procName =  json.getString("name");
                            }
                            procVersion =  json.getString("version");//流程版本
                            proChange =  json.getString("ProChange");
                            proStudio =  json.getString("ProStudio");
                            procCode = procName;//用名称作为代码

                            // isNew records whether applicationConfig.checkClientVersion accepts
                            // the studio version stated in the package.
                            if (applicationConfig.checkClientVersion(proStudio)) {
                                isNew = true;
                            }
                            returnMap.put("proVersion", procVersion);
                            returnMap.put("proDesc", procDesc);
                            returnMap.put("proName", procName);
                            returnMap.put("proCode", procCode);
                            returnMap.put("proChange", proChange);
                            returnMap.put("proStudio", proStudio);
                            returnMap.put("isNew", isNew);
                            isBreak = true;
                        }
                    } else {
                        if (entry.getName().equals("Project.pro")) {
                            StringBuilder out = new StringBuilder();
                            readFromInputStream(is, out);
                            if (StringUtils.isNotBlank(out.toString())) {
                                JSONObject json = JSON.parseObject(out.toString());
                                JSONObject innerJson = json.getJSONObject("ProInfo");
                                String procDesc = innerJson.getString("ProDesc");
                                procName = innerJson.getString("ProName");
                                procVersion = innerJson.getString("ProVersion");
                                proChange = innerJson.getString("ProChange");
                                procCode = procName;
                                proStudio = innerJson.getString("ProStudio");
                                os = innerJson.getInteger("operatingSystem");
                                if (applicationConfig.checkClientVersion(proStudio)) {
                                    isNew = true;
                                }
                                returnMap.put("proVersion", procVersion);
                                returnMap.put("proDesc", procDesc);
                                returnMap.put("proName", procName);
                                returnMap.put("proCode", procCode);
                                returnMap.put("proChange", proChange);
                                returnMap.put("proStudio", proStudio);
                                returnMap.put("operatingSystem", os);
                                returnMap.put("isNew", isNew);
                                isBreak = true;
                            }
                        } else if (entry.getName().equals("Project.stats")) {
                            // Project.stats contributes flows, totalFlowsCount and
                            // totalNodesCount, each only when present (and, for flows, non-empty).
                            StringBuilder out = new StringBuilder();//读取stats文件
                            readFromInputStream(is, out);
                            if (StringUtils.isNotBlank(out.toString())) {
                                JSONObject json = JSON.parseObject(out.toString());
                                JSONArray flowJson = json.getJSONArray("Flows");
                                if (flowJson != null && flowJson.size() > 0) {
                                    returnMap.put("flows", flowJson);
                                }
                                JSONObject flowsCountJson = json.getJSONObject("TotalFlowsCount");
                                if (flowsCountJson != null) {
                                    returnMap.put("totalFlowsCount", flowsCountJson);
                                }
                                JSONObject nodesScount = json.getJSONObject("TotalNodesCount");
                                if (nodesScount != null) {
                                    returnMap.put("totalNodesCount", nodesScount);
                                }
                                isBreak = true;
                            }
                        }
                    }
                } else {
                    // Null, directory, and zero- or unknown-size entries land here. isBreak
                    // becomes true, but the check below ends the loop only once entry is null.
                    isBreak = true;
                }
                // The loop continues while entries remain, so it ends only at the end of the
                // archive. isBreak alone never stops it, because a metadata branch sets isBreak
                // only while entry is non-null.
                if(null != entry || !isBreak) {
                    continue;
                }else {
                    break;
                }
            }
        } catch (Exception e) {
            log.warn(e, "ipkg解析异常");
            throw new ISearchException(ResultStatus.IPKG_FILE_ERROR);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.warn(e, "ipkg流关闭异常");
                }
            }
        }
        // procCode is the name from the last metadata entry read; blank means no usable metadata
        // was found.
        if (StringUtils.isBlank(procCode)) {
            throw new ISearchException(ResultStatus.IPKG_FILE_ERROR);
        }
        return returnMap;
    }

    /**
     * 解压文件
     * @param procFile zip包路径
     * @param directory 解压到目录
     */
    @Override
    public void unzipFile(final String procFile, final String directory) {
        // Extracts every entry of procFile under directory, creating the directory first; entry
        // names are decoded as GBK. Each entry's canonical path must start with the canonical
        // target plus a separator. A name such as "../x", or one that resolves to the target
        // itself, fails with IPKG_UNZIP_ERROR. I/O failures are rethrown as IPKG_UNZIP_ERROR with
        // their cause, and the zip is closed in finally.
        ZipFile zipFileObj = null;
        try {
            FileUtil.file(procFile);
            FileUtil.mkdir(directory);
            zipFileObj = new ZipFile(procFile, Charset.forName("GBK"));// 转码为GBK
            Enumeration<ZipEntry> em = (Enumeration<ZipEntry>) zipFileObj.entries();
            ZipEntry zipEntry = null;
            File outItemFile = null;
            String targetRoot = new File(directory).getCanonicalPath() + File.separator;
            while (em.hasMoreElements()) {
                zipEntry = em.nextElement();
                outItemFile = new File(directory, zipEntry.getName());
                // 拒绝解压到目标目录之外的条目
                if (!outItemFile.getCanonicalPath().startsWith(targetRoot)) {
                    throw new ISearchException(ResultStatus.IPKG_UNZIP_ERROR);
                }
                log.debug("UNZIP {}", outItemFile.getPath());
                if (zipEntry.isDirectory()) {
                    // 创建目录
                    outItemFile.mkdirs();
                } else {
                    // touch creates the file and any missing parent directories before copy writes
                    // the entry's bytes into it.
                    FileUtil.touch(outItemFile);
                    copy(zipFileObj, zipEntry, outItemFile);
                }
            }
        } catch (IOException e) {
            throw new ISearchException(ResultStatus.IPKG_UNZIP_ERROR, e);
        } catch (ISearchException e) {
            // An IPKG_UNZIP_ERROR from the path check is wrapped again with the same status,
            // keeping the original as the cause.
            throw new ISearchException(ResultStatus.IPKG_UNZIP_ERROR, e);
        } finally {
            if (zipFileObj != null) {
                IoUtil.close(zipFileObj);
            }
        }
    }

    /**
     * Streams one zip entry into a file. In finally the output is closed before the input, so both
     * are released even when the copy fails.
     */
    private static void copy(ZipFile zipFile, ZipEntry zipEntry, File outItemFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = zipFile.getInputStream(zipEntry);
            out = FileUtil.getOutputStream(outItemFile);
            IoUtil.copy(in, out);
        } finally {
            IoUtil.close(out);
            IoUtil.close(in);
        }
    }

    /**
     * Counts for the owner dashboard. User id 1 sees every process; any other id sees only the
     * processes it owns. waitProcessCount counts pre-release processes and waitProcessVerCount
     * pre-release versions. AllProcessCount counts processes in pre-release or release, and
     * allProcessVerCount is what getProcessVerCount returns without a status filter.
     */
    @Override
    public Map<String, Integer> geProsessesOverview(long userId) {
        Map<String, Integer> map = new HashMap<>();
        QueryWrapper<Processes> query = new QueryWrapper<>();//wps状态过程数
        if (userId != 1) {
            query.eq("OWBER_USER_ID", userId);
        }
        query.eq("WORK_STATUS", ProcessesStatus.PRE_RELEASE.getCode());
        map.put("waitProcessCount", Math.toIntExact(processMapper.selectCount(query)));

        Map<String, Object> pm = new HashMap<>();//wps状态版本数
        if (userId != 1) {
            pm.put("userId", userId);
        }
        pm.put("workStatus", ProcessesStatus.PRE_RELEASE.getCode());
        map.put("waitProcessVerCount", processMapper.getProcessVerCount(pm));

        QueryWrapper<Processes> queryAll = new QueryWrapper<>();//所有流程数
        if (userId != 1) {
            queryAll.eq("OWBER_USER_ID", userId);
        }
        queryAll.in("WORK_STATUS", ProcessesStatus.PRE_RELEASE.getCode(), ProcessesStatus.RELEASE.getCode());
        map.put("AllProcessCount", Math.toIntExact(processMapper.selectCount(queryAll)));

        // The same parameter map is reused. Removing workStatus turns the pre-release version
        // count into the unfiltered one while keeping the user filter.
        pm.remove("workStatus"); //所有版本数
        map.put("allProcessVerCount", processMapper.getProcessVerCount(pm));
        return map;
    }

    /**
     * Returns the pre-release versions waiting for this user, with each icon name turned into a
     * full URL.
     */
    @Override
    public List<Map<String, Object>> getWaitProcessVers(long userId) {
        List<Map<String, Object>> list = processMapper.getWaitProcessVers(userId);
        for (Map<String, Object> map : list) {
            map.put("procIcon", fileConfig.getImgUrl() + map.get("procIcon"));
        }
        return list;
    }

    /**
     * Run statistics between begin and end, scoped like geProsessesOverview so that user id 1 sees
     * all. Jobs are counted by START_TIME: successes, failures, and total pending time converted
     * by DateUtils.secondMinutes. No-robot rows with USER_INDE 3 are counted by CREATE_TIME.
     * BETWEEN includes both bounds.
     */
    @Override
    public Map<String, Integer> geRunOverview(long userId, String begin, String end) {
        Map<String, Integer> map = new HashMap<>();
        QueryWrapper<RpaJob> query = new QueryWrapper<>();//成功
        if (userId != 1) {
            query.eq("OWBER_USER_ID", userId);
        }
        query.between("START_TIME", begin, end);
        query.eq("STATUS", RpaJobStatus.SUCCESS.getCode());
        map.put("runSuccessCount", Math.toIntExact(rpaJobMapper.selectCount(query)));

        query = new QueryWrapper<>();//失败
        if (userId != 1) {
            query.eq("OWBER_USER_ID", userId);
        }
        query.between("START_TIME", begin, end);
        query.eq("STATUS", RpaJobStatus.FAILED.getCode());
        map.put("runFailCount", Math.toIntExact(rpaJobMapper.selectCount(query)));

        query = new QueryWrapper<>();//调度等待时间
        if (userId != 1) {
            query.eq("OWBER_USER_ID", userId);
        }
        query.between("START_TIME", begin, end);
        // select replaces the column list with a single SUM, so getMap returns one row map with
        // the key "sum"; a null map is read as 0.
        query.select("sum(PENDING_TIME) as sum");
        Map<String ,Object> sum = rpaJobService.getMap(query);
        int pendingTime = Integer.valueOf(String.valueOf(sum == null?"0":sum.get("sum")));
        map.put("dispatchWaitTime", (int) DateUtils.secondMinutes(pendingTime));

        QueryWrapper<TRpaNoRobot> noQuery = new QueryWrapper<>();//无在线机器人
        if (userId != 1) {
            noQuery.eq("USER_ID", userId);
        }
        noQuery.eq("USER_INDE", 3);
        noQuery.between("CREATE_TIME", begin, end);
        map.put("noStudioCount", Math.toIntExact(noRobotMapper.selectCount(noQuery)));

        return map;

    }

    /**
     * Saves an uploaded package as a process and version according to saveType. devAdd creates a
     * new process as a draft and devAddRel creates and submits it. devNewVer saves a draft version
     * of an existing process and devNewVerRel submits one. oneClickPublishing publishes at once
     * and needs the owner identity plus the developer or manager identity. Any other case fails
     * with PROC_NOT_SATISFIED_RELEASE. Afterwards the package is moved and unzipped, the icon
     * chosen, and both rows inserted or updated.
     */
    @Override
    public void saveProcesses(Processes processes, List<ProcUserMap> procUserMapList, UserDetailsVo curUser) {
        Long menuId = curUser.getCurIdenMenu().getId();
        String procName = processes.getProcName();
        String procCode = processes.getProcCode();
        String procVer = processes.getProcVer();
        String workStatus = processes.getWorkStatus();
        String studioVer = processes.getStudioVer();

        // fl is the statistics text built from the flows and counts carried on the request; it is
        // stored on the version only when not blank.
        String fl = ProcessUtils.getFlowsStr(processes.getFlows(),
                processes.getTotalFlowsCount(),
                processes.getTotalNodesCount());

        // workStatus, procVer and procCode are required, even though the branches below set the
        // statuses themselves.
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

        // osOldProcess keeps the row as loaded, for ProcessUtils.setOperatingSystem. It is the
        // same object as dbProcess until a branch assigns a new Processes, so changes made to
        // dbProcess before that point are visible through it.
        Processes osOldProcess = dbProcess;


        if(ObjectUtils.isNotEmpty(dbProcess) && StringUtils.isNotEmpty(procName)){
            dbProcess.setProcName(procName);
        }

        // The studio series must be a known one and, for an existing process with a stored studio
        // version, the same series; checkStudioSeries throws otherwise.
        String clientSeries = checkStudioSeries(studioVer, dbProcess);

        QueryWrapper<ProcessesVers> procVerWrapper = new QueryWrapper<>();
        procVerWrapper.eq("PROC_CODE", procCode);
        procVerWrapper.eq("PROC_VER", procVer);
        procVerWrapper.last("Limit 1");
        // dbProcessVer is the existing row for this exact code and version, or null.
        ProcessesVers dbProcessVer = processesVersMapper.selectOne(procVerWrapper);

        Long owberUserId = processes.getOwberUserId();
        // A resolvable owner id rewrites the owner name, the owner's org code and that org's
        // CUR_NAME on the request object, and the branches below copy from it.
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

        // devAdd and devAddRel always build a new process object, even when the code already
        // exists. The existence check after the icon step then switches to updating that row by
        // id.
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
            // As a draft, both process and version start in EDIT, with every timestamp set to now.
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
            // Submitted on creation, so both rows start in PRE_RELEASE.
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
            // With an owner, the submission alerts only the owner and logs a RELEASE operation by
            // the current user, named name_version plus the edit-to-pre-release text. Without an
            // owner, neither happens.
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
                // The e-mail text puts the owner's name in front of the alert description.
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
            // devNewVer requires an existing process. It refreshes the process fields and
            // statusCtime but not the status. An unknown version is created in EDIT; a known one
            // keeps its status, and only its developer, description and modify time are updated.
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
            // devNewVerRel moves an EDIT process to PRE_RELEASE. Without an owner, the RELEASE log
            // is written here. With an owner, the log and an alert to owner and developer are
            // written below, whatever the process status was.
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
                // The log is version-level when some version is already beyond edit (neither
                // DELETED nor EDIT), otherwise process-level. A newly created version is inserted
                // later, so it is not among these.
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
            // The submitted version ends in PRE_RELEASE, whether it is new or already existed.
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
            // On a new code, one-click creates both rows already released. On an existing process
            // with a new version, the process is set released and the version created released. An
            // existing version is left alone here; its status is forced to RELEASE after the
            // existence check further down.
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

            // One-click always logs an APPR operation named name_version plus the edit-to-release
            // text.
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
            // The log is version-level when some version was already released before this save,
            // otherwise process-level.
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
            // Grants are rebuilt as in configProcesses: all rows for the code are deleted, then
            // each org and user is checked and the row inserted. A failed check throws, and the
            // transaction rolls back.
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

        // Every version of the code gets the request's procName, including versions this save does
        // not otherwise touch.
        UpdateWrapper<ProcessesVers> updateWrapper = new UpdateWrapper();
        updateWrapper.set("PROC_NAME", procName);
        updateWrapper.eq("PROC_CODE", procCode);
        processesVersMapper.update(null, updateWrapper);
        // ipkg 流程处理
        String tmpIpkg = processes.getProcFile();

        // The uploaded file waits in <ipkgPath>temp/<procFile>. isInsideDir rejects a procFile
        // such as "../x.ipkg" that resolves outside that temp directory.
        File tmpIpkgFile = new File( fileConfig.getIpkgPath() + "temp" +File.separator + tmpIpkg);
        if (!isInsideDir(fileConfig.getIpkgPath() + "temp", tmpIpkgFile)) {
            log.warn("ipkg文件处理异常！");
            throw new ISearchException(ResultStatus.IPKG_FILE_ERROR);
        }
        // Only the last name component is kept, so the package lands directly in the ipkg
        // directory under the same name.
        String fileName = tmpIpkgFile.getName();

        File targetIpkgFile = new File(fileConfig.getIpkgPath() + fileName);
        // When the temp file exists, any package with the same name at the target is deleted, the
        // file is renamed into place and unzipped into <ipkgDirPath><name without extension>. A
        // failed rename aborts with IPKG_FILE_ERROR. When the temp file is absent, nothing moves
        // and the rows still record the name.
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
        // File.length() is 0 for a missing file, so fileSize is 0 when no package exists at the
        // target.
        dbProcessVer.setFileSize(targetIpkgFile.length());
        // 处理流程图标
        String tempProcIcon = processes.getProcIcon();
        String procIcon="";
        String imgPngUrl = fileConfig.getImgPngUrl();
        String imgUrl = fileConfig.getImgUrl();
        if(StringUtils.isNotBlank(tempProcIcon)) {
            // There are three icon sources. A library icon (URL starting with imgPngUrl) is copied
            // under a new random name. An imgUrl icon containing "temp/" is moved into the
            // permanent icon directory. Any other imgUrl icon keeps the text after the last
            // "icon/". A blank icon gets a random library icon.
            if(tempProcIcon.startsWith(imgPngUrl)){
                // The copy is named with a 32-character UUID without dashes plus .png. A failed
                // copy is ignored, and the new name is stored anyway.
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
                    // Example: imgUrl + "temp/ab/c.png" yields procIcon "ab/c.png", source
                    // <iconImagePath>temp/ab/c.png and target <iconImagePath>ab/c.png;
                    // <iconImagePath>ab is created if missing.
                    procIcon = tempProcIcon.substring(index + 5);
                    // 将临时图标移动到正式目录
                    tempProcIcon = fig.getIconImagePath() + tempProcIcon.substring(index);
                    File file = new File(tempProcIcon);
                    File targetIcon = new File(fig.getIconImagePath() + procIcon);
                    // Both the temp source and the final target must resolve inside their icon
                    // directories; otherwise the stored icon is left unchanged.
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
                // Math.random() is below 1, so num runs from 0 to length - 1; with 5 files it is 0
                // to 4. A pick that does not end in .png leaves the icon as it was.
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

        // The owner on the request wins. A request without an owner id clears both owner id and
        // owner name on the process.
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
        // The row is looked up again by code to decide between insert and update, overriding
        // isNewProc from the branches.
        Processes processesOne = processMapper.selectOne(queryWrapperPro);

        // 如果是已经存在的流程，那么流程状态不用去取传进来的，应该取数据库里面保存的.
        if (processesOne != null) {
            // 流程编号在数据库中已存在，执行更新而非新增
            isNewProc = false;
            dbProcess.setId(processesOne.getId());
            // 如果已保存的流程负责人不为空，那么组织机构使用之前保存的组织机构
            if (StringUtils.isNotEmpty(processesOne.getOwberUser())) {
                // An existing process whose stored owner name is set keeps its stored org code.
                dbProcess.setOrgCode(processesOne.getOrgCode());
            }

            // 流程状态，若是一键发布那么设置为发布状态。若是开发者提交那么由草稿设置为待发布。
            if (("oneClickPublishing".equals(saveType) && curUser.hasIden(Menu.DEVELOPERS) &&
                    curUser.hasIden(Menu.OWNERRS)) || ("oneClickPublishing".equals(saveType) && curUser.hasIden(Menu.MANAGERS) &&
                    curUser.hasIden(Menu.OWNERRS))) {
                // Status of an existing process: one-click forces both rows to RELEASE. A submit
                // type on a stored EDIT process gives PRE_RELEASE. Anything else keeps the stored
                // status, replacing what the branches set.
                dbProcess.setWorkStatus(ProcessesStatus.RELEASE.getCode());
                dbProcessVer.setWorkStatus(ProcessesStatus.RELEASE.getCode());
            } else if(ProcessesStatus.EDIT.getCode().equals(processesOne.getWorkStatus()) &&
                ("devAddRel".equals(saveType) || "devNewVerRel".equals(saveType))){// 开发者 - 待发布
                    dbProcess.setWorkStatus(ProcessesStatus.PRE_RELEASE.getCode());
            } else {
                dbProcess.setWorkStatus(processesOne.getWorkStatus());
            }

            // Under a manager identity, the stored developer is kept whatever the request carried.
            if (Menu.hasManager(menuId)) {
                dbProcess.setDeveloperUser(processesOne.getDeveloperUser());        // 开发者不能直接修改
            }

            // A save never moves the publishTime of an existing process.
            dbProcess.setPublishTime(processesOne.getPublishTime());            // 发布时间保持不变
        }

        dbProcess.setStudioVer(studioVer);
        dbProcess.setClientSeries(clientSeries);

        // setOperatingSystem receives the row as first loaded, the row to be saved, and the
        // requested operating system.
        ProcessUtils.setOperatingSystem(osOldProcess, dbProcess, processes.getOperatingSystem());

        if(isNewProc){
            processMapper.insert(dbProcess);
        }else {
            processMapper.updateById(dbProcess);
        }

        String verExplain = processes.getVerExplain();
        if (StringUtils.isNotBlank(verExplain)) {
            // "#image/" is rewritten to "data:image/", so "#image/png;base64,AAA" is saved as
            // "data:image/png;base64,AAA".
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
        // Insert versus update of the version is decided by a fresh lookup of code and version,
        // overriding isNewProcVer set above.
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
        // After the version write, the highest version of the code becomes the process's procVer,
        // which needs one more update.
        List<ProcessesVers> newVersList = processesVersMapper.selectList(queryWrapperNewVers);
        if(!newVersList.isEmpty()){
            Collections.sort(newVersList, new ProcVerComparator());// 版本降序
            dbProcess.setProcVer(newVersList.get(0).getProcVer());
            processMapper.updateById(dbProcess);
        }

        // Owner id and name are copied onto every version only when the process has an owner name.
        if (StringUtils.isNotEmpty(dbProcess.getOwberUser())) {
            UpdateWrapper<ProcessesVers> updateWrapperVers = new UpdateWrapper<>();
            updateWrapperVers.set("OWBER_USER_ID", dbProcess.getOwberUserId());
            updateWrapperVers.set("OWBER_USER", dbProcess.getOwberUser());
            updateWrapperVers.eq("PROC_CODE", dbProcess.getProcCode());
            processesVersMapper.update(null, updateWrapperVers);
        }
    }

    /**
     * True when file is baseDir itself or lies under it, comparing canonical paths against a
     * prefix with a trailing separator, so "/a/tempx" is not inside "/a/temp". An I/O error while
     * resolving counts as outside.
     */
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



	/**
	 * 校验studio版本
	 *
	 * @param nowStudioVer
	 * @param dbProcess
	 * @return String
	 **/
	@Override
	public String checkStudioSeries(String nowStudioVer,Processes dbProcess){
		// The series parsed from the uploading studio version must not be "RPAUN". When the
		// process has a stored studio version, the series must also equal the stored one's series.
		// The returned series is saved as the process's client series.
		String newSeries = ClientVerUtils.parseClientSeries(nowStudioVer);

		if ("RPAUN".equals(newSeries)) {
			// RPA未知系列的不支持
			throw new ISearchException(ResultStatus.PROC_STUDIO_SE_NOT_SUP);
		}

		if(null != dbProcess && StringUtils.isNotBlank(dbProcess.getStudioVer())){
			String dbStudioVer = dbProcess.getStudioVer();
			String dbSeries = ClientVerUtils.parseClientSeries(dbStudioVer);
			if (!newSeries.equals(dbSeries)) {
				throw new ISearchException(ResultStatus.PROC_STUDIO_VER_ERR);
			}
		}
		return newSeries;
	}

	/**
	 * Copies url1 to url2 through a 512-byte buffer. Both streams close through
	 * try-with-resources, and errors are logged, not thrown.
	 */
	private void copy(String url1, String url2) throws Exception {
		try (FileInputStream in = new FileInputStream(new File(url1))) {
			//写入文件路径 url2
			try (FileOutputStream out = new FileOutputStream(new File(url2))) {
				//读写数据
				// 创建一个512字节缓冲区
				byte[] buff = new byte[512];
				// 接取长度
				int n = 0;
				// 输入流读取文件内容
				while ((n = in.read(buff)) != -1) {
					// 输出流写到一个新文件
					out.write(buff, 0, n);
				}
			} catch (Exception e) {
				log.warn(e);
			}
		} catch (Exception e) {
			log.warn(e);
		}
	}

	/**
	 * Returns a version's input parameters: the Inputs array of Project.int in its unzipped
	 * package, unzipping first when the folder is missing. A missing package throws
	 * EXT_PROCESS_FILE_NOT_FIND. A missing or blank Project.int returns the string "[]" when
	 * oapiUse is true, and null when it is false or null.
	 */
	@Override
	public Object params(String procCode,String procVer,Boolean oapiUse) throws Exception {
		QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("PROC_CODE",procCode);
		queryWrapper.eq("PROC_VER",procVer);
		// The first version row with this code and version is used; none throws
		// EXT_PROCESS_NOT_FIND.
		List<ProcessesVers> processesVers = processesVersMapper.selectList(queryWrapper);
		ProcessesVers ver = null;
		if(CollectionUtils.isNotEmpty(processesVers)){
			ver = processesVers.get(0);
		}
		if(null == ver){
			throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
		}
		String procFile = ver.getProcFile();
		String ipkgPath = fileConfig.getIpkgDirPath();
		String ipkgTemp = fileConfig.getIpkgPath();

		File ipkgFile = new File(fileConfig.getIpkgPath()+procFile);
		if (!ipkgFile.exists()) {
			throw new ISearchException(ResultStatus.EXT_PROCESS_FILE_NOT_FIND);
		}
		String filePath = ipkgPath+ipkgFile.getName().substring(0, ipkgFile.getName().lastIndexOf("."));
		File unzipFile = new File(filePath);
		if (!unzipFile.exists()) {
			unzipFile(ipkgTemp+procFile, filePath);
			unzipFile = new File(filePath);
		}

		String intPath = filePath+File.separator+ "Project.int";
		File intFile = new File(intPath);
		if(!intFile.exists()){
			if(oapiUse != null){
				if(oapiUse){
					return "[]";
				}
				return null;
			}
			return null;
		}
		// readFileToString without a charset reads in the platform default charset.
		String intStr = FileUtils.readFileToString(new File(intPath));
		if(StringUtils.isNotBlank(intStr)){
			Map<String,Object> intMap = JSON.parseObject(intStr,Map.class);
			Object input = intMap.get("Inputs");
			JSONArray arrays = JSONArray.parseArray(input.toString());
			return arrays;
		}
        if(oapiUse != null){
            if(oapiUse){
                return "[]";
            }
            return null;
        }
        return null;
    }



    /**
     * 获取流程和授权的列表
     * @param processesVo
     * @return
     */
    @Override
    public PageResult<Map<String, Object>> getOwberProcList(ProcessesVo processesVo) {
        // Pages the owner's process list as maps. Each map gets grants, icon URL, isNew within
        // three days of publishTime, schedules, the count and highest of its released or
        // pre-release versions, the favourite flag and the pre-release versions. The last-job
        // fields and whetherVideo get constant values.
        PageHelper.startPage(processesVo.getPage(), processesVo.getSize());
        List<Map<String, Object>> procList = processMapper.getProcList(processesVo);
        Date now = new Date();
        for (Map<String,Object> proc:procList) {
            Map<String,Object> param = new HashMap<>();
            param.put("procCode",proc.get("procCode"));
            param.put("type","user");
            List<Map<String, Object>> users = processMapper.getProcUsersOrUserDepts( param);
            param.put("type","dept");
            List<Map<String, Object>> depts = processMapper.getProcUsersOrUserDepts( param);

            Map<String,Object> userMap = new HashMap<>();
            userMap.put("user",users);
            userMap.put("dept",depts);
            proc.put("users",userMap);
            proc.put("procIcon",fileConfig.getImgUrl()+proc.get("procIcon"));
            proc.put("isNew",false);

            QueryWrapper<RpaProcessSchedule> queryWrapper=new QueryWrapper<>();
            queryWrapper.eq("PROC_CODE",proc.get("procCode"));
            proc.put("scheduleCount",processScheduleMapper.selectList(queryWrapper));
            if(proc.get("publishTime") != null){
                String start = DateUtils.timeStampToStr((Timestamp) proc.get("publishTime"));
                Date publishTime = DateUtils.strToDate(start);//发布日期
                // publishTime is formatted and reparsed through DateUtils before three days are
                // added. isNew starts false and turns true only while that moment still lies ahead
                // of now.
                publishTime = DateUtils.addDays(publishTime,3);//多加三天则过有效期了
                if(DateUtils.dateAfter(publishTime,now)){
                    proc.put("isNew",true);
                }
            }
            QueryWrapper<ProcessesVers> queryWrapperVers=new QueryWrapper<>();
            queryWrapperVers.eq("PROC_CODE",proc.get("procCode"));
            // The literal status codes are grouped in and(...) so that PROC_CODE applies to both
            // alternatives.
            queryWrapperVers.and(wrapper -> {
                wrapper.eq("WORK_STATUS", "release").or().eq("WORK_STATUS", "pre_release");
            });
            List<ProcessesVers> listVers = processesVersService.list(queryWrapperVers);
            proc.put("verCount", listVers.size());
            if(CollectionUtils.isNotEmpty(listVers)){
                Collections.sort(listVers,new ProcVerComparator());
                ProcessesVers vers = listVers.get(0);
                proc.put("maxVersion", vers.getProcVer());
            }
            long i = processesVersService.count();
            if(i > 0){
                proc.put("addSch", true);
            }else {
                proc.put("addSch", false);
            }
            proc.put("whetherVideo",false);
            proc.put("lastJobStatus",null);
            proc.put("lastJobTime",null);
            proc.put("lastJobTimes",null);
            proc.put("lastJobId",null);
            // The favourite check uses the user id and identity id carried on the request.
            proc.put("isCollection",applytWelcomeService.isCollection((String) proc.get("procCode"),processesVo.getUserId(),
                    processesVo.getIdenId()));
            List<Map<String, Object>> procVer = processMapper.getPreRelease((String) proc.get("procCode"), ProcessesStatus.PRE_RELEASE.getCode());
            proc.put("preReleaseVer",procVer);
        }
        PageInfo<Map<String,Object>> pageInfo = new PageInfo<>(procList);
        return new PageResult<>(procList,pageInfo.getTotal());
    }

    /**
     * 保存流程权限和组织机构的映射
     * @param mappings
     */
    @Override
    public void saveMappingRelationship(List<Map<String,Object>> mappings) {
        // Each mapping gets the current date string as create and modify time before
        // saveProcUserMap inserts it; the maps passed in are modified.
        for (Map<String,Object> map:mappings) {
            String nowDate = DateUtils.getCurrentDate();
            map.put("createTime",nowDate);
            map.put("modifyTime",nowDate);
            procUserMapMapper.saveProcUserMap(map);
        }
    }


    /**
     * 获取首页 统计数据
     * @param processesVo
     * @return
     */
    @Override
    public ResultVo<?> getStatisticalData(ProcessesVo processesVo) {
        // Returns today's job success and failure counts and the number of processes the user can
        // use. The day window, 00:00:00 to 23:59:59, is written into the caller's processesVo.
        Map<String,Object> mapData = new HashMap<>();
        processesVo.setTimeStart(DateUtils.date()+" 00:00:00");
        processesVo.setTimeEnd(DateUtils.date()+" 23:59:59");
        int runSeccessCount = processMapper.getJobCountSucc(processesVo);
        int runFailCount = processMapper.getJobCountFail(processesVo);
        mapData.put("runSeccessCount",runSeccessCount);
        mapData.put("runFailCount",runFailCount);

        int procCount = applyWelcomeMapper.getProcUseCount(processesVo.getUserId(),processesVo.getOrgCode());
        mapData.put("procCount",procCount);
        return ResultVo.ok(mapData);
    }

    /**
     * 操作趋势图
     * @param orgCode
     * @return
     */
    @Override
    public ResultVo<?> operationTrendChart(String orgCode) {
        // Builds three chart rows (total, success and failed job counts) over the days from
        // DateUtils.getSevenDays(7). Each row is a LinkedHashMap, so "name" comes first and the
        // days follow in list order. Three queries run per day, 21 for seven days, and xFields
        // repeats the day list.
        Map<String,Object> mapData = new HashMap<>();
        List<Map<String,Object>> sourceData = new ArrayList<>();
        LinkedHashMap<String,Object> mapJob = new LinkedHashMap<>();
        mapJob.put("name", SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey()+I18nKeyEnums.COMMON_TOTAL.getKey(), new Object[0]));
        LinkedHashMap<String,Object> mapSucc = new LinkedHashMap<>();
        mapSucc.put("name", SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey()+ I18nKeyEnums.COMMON_SUCCESS.getKey(), new Object[0]));
        LinkedHashMap<String,Object> mapFail = new LinkedHashMap<>();
        mapFail.put("name",SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey()+ I18nKeyEnums.COMMON_FAILED.getKey(), new Object[0]));

        List<String> list = DateUtils.getSevenDays(7);
        for (int i = 0;i < list.size();i++){
            String day = list.get(i);
            String begDate = day+" 00:00:00";
            String endDate = day+" 23:59:59";
            int jobCount = processMapper.jobCount(begDate,endDate,orgCode);
            int successCount = processMapper.successCount(begDate,endDate,orgCode);
            int failedCount = processMapper.failedCount(begDate,endDate,orgCode);
            mapJob.put(day,jobCount);
            mapSucc.put(day,successCount);
            mapFail.put(day,failedCount);
        }
        sourceData.add(mapJob);
        sourceData.add(mapSucc);
        sourceData.add(mapFail);
        mapData.put("chartData",sourceData);

        mapData.put("xFields",list);
        return ResultVo.ok(mapData);
    }


    /**
     * 审核待发布的流程：审核通过时删除旧的拥有者信息，存入新的拥有者信息；审核不通过时退回编辑状态。
     * 入参：流程状态、流程编号、流程拥有者信息列表
     */
    @Override
    public ResultStatus procAudit(UserDetailsVo user, String reasonDesc, String workStatus, String procCode,
                                  List<ProcUserMap> procUserMapList) {
        // Approves (target RELEASE) or rejects (target EDIT) a pre-release process. A missing
        // process, a stored status other than PRE_RELEASE, or any other target returns an error
        // code before anything is written. The process row is updated before the version work. The
        // developer alert and the operation log follow, both only when the developer user exists.
        Timestamp now = new Timestamp(new Date().getTime());
        QueryWrapper<Processes> procQuery = new QueryWrapper<>();
        procQuery.eq("PROC_CODE", procCode);
        procQuery.last("Limit 1");

        Processes proc = getOne(procQuery);
        if (null == proc) {
            return ResultStatus.EXT_PROCESS_NOT_FIND;
        }

        if (!proc.getWorkStatus().equals(ProcessesStatus.PRE_RELEASE.getCode())) {
            return ResultStatus.STATUS_NOT_IN_PRERELEAS;
        }

        if (!workStatus.equals(ProcessesStatus.RELEASE.getCode())
                && !workStatus.equals(ProcessesStatus.EDIT.getCode())) {
            return ResultStatus.STATUS_IS_INVALID;
        }

        // The previous statusCtime is captured before being overwritten, because the log's
        // authTime measures from submission until now.
        Timestamp publishTime = proc.getStatusCtime();

        proc.setStatusCtime(now);
        proc.setWorkStatus(workStatus);
        proc.setModifyTime(now);
        baseMapper.updateById(proc);

        Alerts alerts = new Alerts();

        RpaProcOptLog optLog = new RpaProcOptLog();
        List<ProcessesVers> verList = new ArrayList<ProcessesVers>();

        //审核通过
        if (workStatus.equals(ProcessesStatus.RELEASE.getCode())) {

            // Approval promotes the newest pre-release version from getPreReleaseNewVers; without
            // one, OWNER_NOT_EXIST_PRE_RELEASE is returned.
            ProcessesVers newProcVer = baseMapper.getPreReleaseNewVers(procCode);
            if (newProcVer == null) {
                return ResultStatus.OWNER_NOT_EXIST_PRE_RELEASE;
            }
            newProcVer.setWorkStatus(workStatus);
            newProcVer.setStatusCtime(now);
            newProcVer.setModifyTime(now);
            processesVersMapper.updateById(newProcVer);

            alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + proc.getProcName()
                                    + ResultStatus.PROC_VERSION.getMsg() + newProcVer.getProcVer()
                                    + ResultStatus.PROC_EXAMINATION_PASSED.getMsg());

            alerts.setAlertLevel("info");

            optLog.setOptUserId(user.getId());
            optLog.setOptUserName(user.getUserAlias() == null ? user.getUserName() : user.getUserAlias());
            if (StringUtils.isNotBlank(user.getOrgCode())) {
                QueryWrapper<OrgDef> query = new QueryWrapper<OrgDef>();
                query.eq("ORG_CODE", user.getOrgCode());
                query.last("Limit 1");

                OrgDef org = orgDefMapper.selectOne(query);
                if (org != null) {
                    optLog.setOptOrgCode(user.getOrgCode());
                    optLog.setOptOrgName((org.getCurName()));
                }
            }
            optLog.setProcName(proc.getProcName());
            optLog.setProcCode(proc.getProcCode());
            optLog.setProcVer(newProcVer.getProcVer());

            optLog.setOptType(LogOptType.APPR.getCode());
            optLog.setOptDesc(proc.getProcName() + "_" + newProcVer.getProcVer()
                                      + pRpaProcOptLogService
                    .getOptDesc(ProcessesStatus.PRE_RELEASE,
                                ProcessesStatus.RELEASE));

            QueryWrapper<ProcUserMap> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("PROC_CODE", procCode);
            procUserMapMapper.delete(queryWrapper);
            // Approval replaces the grants with the supplied list, checking each org and user. An
            // empty list leaves the process with no grants.
            if (null != procUserMapList && procUserMapList.size() > 0) {
                for (ProcUserMap procUserMap : procUserMapList) {
                    procUserMap.setProcCode(procCode);
                    if (StringUtils.isNotEmpty(procUserMap.getOrgCode())) {
                        QueryWrapper<OrgDef> queryWrapperOrgDef = new QueryWrapper<>();
                        queryWrapperOrgDef.eq("ORG_CODE", procUserMap.getOrgCode());
                        List<OrgDef> list = orgDefMapper.selectList(queryWrapperOrgDef);
                        if (list.isEmpty()) {
                            throw new ISearchException(ResultStatus.ORG_NOT_EXITS);
                        }
                    }
                    if (null != procUserMap.getUserId()) {
                        User userOne = userService.getById(procUserMap.getUserId());
                        if (null == userOne) {
                            throw new ISearchException(ResultStatus.USER_NOT_EXIT);
                        }
                    }
                    procUserMap.setCreateTime(DateUtils.getTimestamp());
                    procUserMap.setModifyTime(DateUtils.getTimestamp());
                    procUserMapMapper.insert(procUserMap);
                }
            } else {
                // 说明编号下的用户没有
                QueryWrapper<ProcUserMap> queryMap = new QueryWrapper<>();
                queryMap.eq("PROC_CODE", procCode);
                procUserMapMapper.delete(queryMap);
            }
        } else {
            // On rejection, the pre-release versions are collected before updateProcVerWorkStatus
            // changes them, so their version names can be logged below.
            QueryWrapper<ProcessesVers> verWrapper = new QueryWrapper<>();
            verWrapper.eq("PROC_CODE", procCode);
            verWrapper.eq("WORK_STATUS", ProcessesStatus.PRE_RELEASE.getCode());

            verList = processesVersMapper.selectList(verWrapper);
            baseMapper.updateProcVerWorkStatus(procCode, now);
            alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + proc.getProcName()
                                    + ResultStatus.PROC_AUDIT_FAILED.getMsg());
            alerts.setAlertLevel("warn");

            QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<>();
            queryWrapperJob.eq("PROC_CODE", procCode);
            queryWrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
            List<RpaJob> rpaJobList = rpaJobMapper.selectList(queryWrapperJob);
            for (RpaJob job : rpaJobList) {
                // Pending jobs of the code are cancelled through the job status cache, skipping
                // those already in the robot pending cache.
                boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
                // 缓存中存在job时，将不会将作业更新为取消。
                if (isExist) {
                    continue;
                }

                JobStatusFullInofBuilder builder = JobStatusFullInofBuilder
                        .newBuilder(job.getId(), job.getJobNo(), RpaJobStatus.CANCELLED.getCode(), now);
                builder.endTime(now);
                jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
            }
            optLog.setOptUserId(user.getId());
            optLog.setOptUserName(user.getUserAlias() == null ? user.getUserName() : user.getUserAlias());
            if (StringUtils.isNotBlank(user.getOrgCode())) {
                QueryWrapper<OrgDef> query = new QueryWrapper<OrgDef>();
                query.eq("ORG_CODE", user.getOrgCode());
                query.last("Limit 1");

                OrgDef org = orgDefMapper.selectOne(query);
                if (org != null) {
                    optLog.setOptOrgCode(user.getOrgCode());
                    optLog.setOptOrgName((org.getCurName()));
                }
            }
            optLog.setProcName(proc.getProcName());
            optLog.setProcCode(proc.getProcCode());

            optLog.setOptType(LogOptType.REJECT.getCode());
            optLog.setReasonDesc(reasonDesc);
            optLog.setOptDesc(proc.getProcName()
                                      + pRpaProcOptLogService
                    .getOptDesc(ProcessesStatus.PRE_RELEASE,
                                ProcessesStatus.EDIT));
        }

        alerts.setAlertModule(
                SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE
                        .getKey()));
        alerts.setAlertStatus("unsent");
        alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());

        UserDetailsVo devUser = userService.findUserByUsername(proc.getDeveloperUser());

        // Without a developer user, neither the alert nor the operation log is written.
        if (null != devUser) {
            alerts.setAlertUserid(devUser.getId());
            alerts.setAlertTime(now);
            alerts.setCreateTime(now);
            alerts.setModifyTime(now);
            alerts.setSendApply(false);
            alerts.setSendDeveloper(true);
            alerts.setSendManager(false);
            alerts.setSendOwner(false);
            alerts.setAlertEmailDesc(
                    ResultStatus.PROC_DEVELOPER.getMsg() + proc.getDeveloperUser() + "," + alerts.getAlertDesc());

            alertQueueProducer.pushAlerts(alerts);

            optLog.setTargetType(TargetType.PROC.getCode());
            optLog.setOwberUser(proc.getOwberUser());
            optLog.setOwberUserId(proc.getOwberUserId());
            optLog.setDeveloperUser(proc.getDeveloperUser());
            optLog.setOrgCode(proc.getOrgCode());

            long time = DateUtils.getIntervals(DateUtils.getTimestamp(), publishTime);
            optLog.setAuthTime(time);
            // On rejection, one version logs the process's procVer; several log "-" followed by
            // one VER-level log per version. Three rejected versions save one PROC log with "-"
            // and three VER logs. On approval verList is empty, so the version set earlier stays.
            if (!verList.isEmpty() && verList.size() == 1) {
                optLog.setProcVer(proc.getProcVer());
            }
            if (verList.size() > 1) {
                optLog.setProcVer("-");
            }
            pRpaProcOptLogService.saveRpaProcOptLog(optLog);

            if (verList.size() > 1) {
                for (int i = 0; i < verList.size(); i++) {
                    optLog.setProcVer(verList.get(i).getProcVer());
                    optLog.setTargetType(TargetType.VER.getCode());
                    pRpaProcOptLogService.saveRpaProcOptLog(optLog);
                }
            }

        }
        return ResultStatus.SUCCESS;
    }


	/**
	 * Developer-driven status change: submit (EDIT to PRE_RELEASE), withdraw (PRE_RELEASE to EDIT)
	 * or delete (only from EDIT). Each branch checks the stored status and throws its own
	 * ResultStatus on a mismatch. A requested owner is applied to the loaded row first, but only
	 * the submit and withdraw branches save it; any other workStatus does nothing.
	 */
	@Override
	public void devUpProcStatus(ProcessesVo processesVo,UserDetailsVo userVo){
		List<ProcessesVers> allVers;
		ProcessesVers vers;
		QueryWrapper<ProcessesVers> verWrapper;
		String version;
		int verCount;
		String fileName;
		File ipkg;
		File delIpkg;
		File ipkgDir;
		Timestamp now =  DateUtils.getTimestamp();
		Long procId = processesVo.getId();
		String  procCode = processesVo.getProcCode();
		String  workStatus = processesVo.getWorkStatus();
		Processes proc = this.getById(procId);
		if(null == proc){
			throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
		}

		if(null!= processesVo.getOwberUserId()){
			proc.setOwberUserId(processesVo.getOwberUserId());
			proc.setOwberUser(processesVo.getOwberUser());

			// The org code and org name follow the owner's user record, looked up by owner user
			// name.
			User userOne=userMapper.getByUserName(processesVo.getOwberUser());
			if(null!=userOne){
				proc.setOrgCode(userOne.getOrgCode());
				//查询组织机构的 层次名称
				QueryWrapper<OrgDef> query = new QueryWrapper<>();
				query.eq("ORG_CODE", userOne.getOrgCode());
				query.last("Limit 1");
				OrgDef orgDef = orgDefMapper.selectOne(query);
				if (null!=orgDef){
					proc.setCurOrgName(orgDef.getCurName());
				}
			}

		}
		if(ProcessesStatus.PRE_RELEASE.getCode().equals(workStatus)){
			if(!ProcessesStatus.EDIT.getCode().equals(proc.getWorkStatus())){
				throw new ISearchException(ResultStatus.EDIT_TO_PRE_RELEASE);
			}
			proc.setWorkStatus(ProcessesStatus.PRE_RELEASE.getCode());
			proc.setStatusCtime(now);
			proc.setModifyTime(now);
			//查看是否有版本已经预发布或发布
			verWrapper = new QueryWrapper<ProcessesVers>();
			verWrapper.eq("PROC_CODE",procCode);
			verWrapper.and(wrapper -> wrapper.eq("WORK_STATUS",ProcessesStatus.PRE_RELEASE.getCode()).or().eq("WORK_STATUS",ProcessesStatus.RELEASE.getCode()));
			// verCount counts versions already pre-release or released. Only when there are none
			// does the highest version move to PRE_RELEASE; otherwise no version changes, and the
			// alert and log name no version.
			verCount = Math.toIntExact(processesVersMapper.selectCount(verWrapper));
			verWrapper = new QueryWrapper<ProcessesVers>();
			verWrapper.eq("PROC_CODE",procCode);
			allVers = processesVersMapper.selectList(verWrapper);
			vers = null;
			//查找最大版本
			if (0 == verCount && !allVers.isEmpty()) {
				// 使用比较器进行版本号排序
				Collections.sort(allVers, new ProcVerComparator());
				// 取最大版本号
				vers = allVers.get(0);
				vers.setWorkStatus(ProcessesStatus.PRE_RELEASE.getCode());
				vers.setStatusCtime(now);
				vers.setModifyTime(now);
				processesVersMapper.updateById(vers);
			}
			processMapper.updateById(proc);
			// Owner fields are copied to every version when the process has an owner name.
			if (StringUtils.isNotEmpty(proc.getOwberUser())){
				UpdateWrapper<ProcessesVers> updateWrapperVers = new UpdateWrapper<>();
				updateWrapperVers.set("OWBER_USER_ID",proc.getOwberUserId());
				updateWrapperVers.set("OWBER_USER", proc.getOwberUser());
				updateWrapperVers.eq("PROC_CODE", proc.getProcCode());
				processesVersMapper.update(null, updateWrapperVers);
			}
			Alerts alerts = new Alerts();
			if (null == vers) {
				alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg()+proc.getProcName() + ResultStatus.PROC_MODERATED.getMsg());
			}else {
				alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg()+proc.getProcName() + ResultStatus.PROC_VERSION.getMsg() + vers.getProcVer()
						+ ResultStatus.PROC_MODERATED.getMsg());
			}
			alerts.setAlertLevel("info");
			alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey()+I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey()));
			alerts.setAlertStatus("unsent");
			// The alert goes to the owner id on the process, which is null if no owner was ever
			// set.
			alerts.setAlertUserid(proc.getOwberUserId());
			alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());
			alerts.setAlertTime(now);
			alerts.setCreateTime(now);
			alerts.setModifyTime(now);
			alerts.setSendApply(false);
			alerts.setSendDeveloper(false);
			alerts.setSendManager(false);
			alerts.setSendOwner(true);
			alerts.setAlertEmailDesc(ResultStatus.PROC_OWNER.getMsg() + proc.getOwberUser() + "。"
					+ alerts.getAlertDesc());
			alertQueueProducer.pushAlerts(alerts);

			RpaProcOptLog optLog = new RpaProcOptLog();
			optLog.setOptUserId(userVo.getId());//操作人
			optLog.setOptUserName(userVo.getUserAlias() == null ? userVo.getUserName() : userVo.getUserAlias());
			if (StringUtils.isNotBlank(userVo.getOrgCode())) {
				//查询组织机构的 层次名称
				QueryWrapper<OrgDef> query = new QueryWrapper<>();
				query.eq("ORG_CODE", userVo.getOrgCode());
				query.last("Limit 1");
				OrgDef org = orgDefMapper.selectOne(query);
				if (org != null) {
					optLog.setOptOrgCode(userVo.getOrgCode());
					optLog.setOptOrgName(org.getCurName());
				}
			}
			optLog.setTargetType(TargetType.PROC.getCode());
			optLog.setProcName(proc.getProcName());
			optLog.setProcCode(proc.getProcCode());
			// version stays empty when no version was promoted, so the description is the name
			// plus "_" plus the transition text.
			version = "";
			if (vers != null) {
				optLog.setProcVer(vers.getProcVer());
				version = vers.getProcVer();
			}
			optLog.setOwberUser(proc.getOwberUser());
			optLog.setOptType(LogOptType.RELEASE.getCode());
			optLog.setOwberUserId(proc.getOwberUserId());
			optLog.setDeveloperUser(proc.getDeveloperUser());
			optLog.setOrgCode(proc.getOrgCode());

			optLog.setOptDesc(proc.getProcName() +"_"+version + pRpaProcOptLogService.getOptDesc(
					ProcessesStatus.EDIT, ProcessesStatus.PRE_RELEASE));
			pRpaProcOptLogService.saveRpaProcOptLog(optLog);

		}else if (ProcessesStatus.EDIT.getCode().equals(workStatus)){
			if(!ProcessesStatus.PRE_RELEASE.getCode().equals(proc.getWorkStatus())){
				throw new ISearchException(ResultStatus.PRE_RELEASE_TO_EDIT);
			}
			proc.setWorkStatus(ProcessesStatus.EDIT.getCode());
			proc.setStatusCtime(now);
			proc.setModifyTime(now);
			processMapper.updateById(proc);
			// Withdrawal sets every version of the code to EDIT, whatever its status, and deletes
			// all grants of the code.
			UpdateWrapper<ProcessesVers> upWrapper = new UpdateWrapper<>();
			upWrapper.eq("PROC_CODE",procCode);
			upWrapper.set("WORK_STATUS",ProcessesStatus.EDIT.getCode());
			upWrapper.set("STATUS_CTIME",now);
			upWrapper.set("modify_time",now);
			processesVersMapper.update(null, upWrapper);
			QueryWrapper<ProcUserMap> queryWrapper =new QueryWrapper<>();
			queryWrapper.eq("PROC_CODE",procCode);
			procUserMapMapper.delete(queryWrapper);
			RpaProcOptLog optLog = new RpaProcOptLog();
			optLog.setOptUserId(userVo.getId());//操作人
			optLog.setOptUserName(userVo.getUserAlias() == null ? userVo.getUserName() : userVo.getUserAlias());
			if (StringUtils.isNotBlank(userVo.getOrgCode())) {
				//查询组织机构的 层次名称
				QueryWrapper<OrgDef> query = new QueryWrapper<>();
				query.eq("ORG_CODE", userVo.getOrgCode());
				query.last("Limit 1");
				OrgDef org = orgDefMapper.selectOne(query);
				if (org != null) {
					optLog.setOptOrgCode(userVo.getOrgCode());
					optLog.setOptOrgName(org.getCurName());
				}
			}
			optLog.setProcVer(proc.getProcVer());
			optLog.setTargetType(TargetType.PROC.getCode());
			optLog.setProcName(proc.getProcName());
			optLog.setProcCode(proc.getProcCode());
			optLog.setOwberUser(proc.getOwberUser());
			// Withdrawal is logged as DEVBACK with the process's procVer.
			optLog.setOptType(LogOptType.DEVBACK.getCode());
			optLog.setOwberUserId(proc.getOwberUserId());
			optLog.setDeveloperUser(proc.getDeveloperUser());
			optLog.setOrgCode(proc.getOrgCode());
			optLog.setOptDesc( proc.getProcName() + pRpaProcOptLogService.getOptDesc(
					ProcessesStatus.PRE_RELEASE, ProcessesStatus.EDIT));
			pRpaProcOptLogService.saveRpaProcOptLog(optLog);
		}else if(ProcessesStatus.DELETED.getCode().equals(workStatus)){
			if(!ProcessesStatus.EDIT.getCode().equals(proc.getWorkStatus())){
				//需要预发布返回修改才能操作删除
				throw new ISearchException(ResultStatus.EDIT_TO_DELETE);
			}
			// Deletion handles pending jobs first. If any job is already in the robot pending
			// cache, the whole deletion stops with TASK_ALREAY_ADD_QUEUE; otherwise every pending
			// job is cancelled.
			QueryWrapper<RpaJob> queryWrapperJob=new QueryWrapper<>();
			queryWrapperJob.eq("PROC_CODE", proc.getProcCode());
			queryWrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
			List<RpaJob> jobList=rpaJobMapper.selectList(queryWrapperJob);
			if (jobList != null && jobList.size() > 0) {
				Boolean flag = false;
				for (RpaJob job : jobList) {
					boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
					if (isExist){
						flag = true;
						break;
					}
				}
				if(flag){
					throw new ISearchException(ResultStatus.TASK_ALREAY_ADD_QUEUE);
				}
				for (RpaJob job : jobList) {
					JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(job.getId(), job.getJobNo(),
							RpaJobStatus.CANCELLED.getCode(), now);
					builder.endTime(now);
					jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
				}
			}
			//删除操作日志
			rpaProcOptLogMapper.deleteByCodeAndVer(proc.getProcCode(), null);
			
			//物理移动包并删除版本信息
			verWrapper = new QueryWrapper<ProcessesVers>();
			// The code's operation logs are already deleted at this point. Each version's package
			// moves into <ipkgPath>delete/, overwriting, and its folder under <ipkgPath>dirs/ is
			// removed; file errors are logged and the row work goes on. Version and process rows
			// are copied into the *Del tables before they are deleted.
			verWrapper.eq("PROC_CODE",procCode);
			allVers = processesVersMapper.selectList(verWrapper);
			for (ProcessesVers procVer : allVers) {
				fileName = procVer.getProcFile();
				ipkg = new File(fileConfig.getIpkgPath()+fileName);
				delIpkg = new File(fileConfig.getIpkgPath()+"delete"+File.separator+fileName);
				ipkgDir = new File(fileConfig.getIpkgPath()+"dirs"+File.separator+fileName.substring(0,fileName.lastIndexOf(".")));
				try{
					FileUtil.move(ipkg, delIpkg, true);
					//删除dirs目录下的文件夹
					FileUtil.del(ipkgDir);
				}catch(IORuntimeException e){
					log.warn(e);
				}
				ProcessesVersDel verDel = ProcessesVersDel.buildFromVer(procVer);
				processesVersDelMapper.insert(verDel);//记录历史版本移动信息
				processesVersMapper.deleteById(procVer.getId());
			}
			ProcessesDel procDel = ProcessesDel.buildFromVer(proc);
			processesDelMapper.insert(procDel);//记录流程移动信息
			processMapper.deleteById(proc.getId());
			
		}
	}



	/**
	 * Builds the confirmation text shown before a process leaves release. It fills the
	 * COMMON_PROC_RETURN message with the counts of released versions, of schedules, and of
	 * pending jobs not yet in the robot pending cache.
	 */
	@Override
	public String processReturnPrompt(String procCode) {
		QueryWrapper<ProcessesVers> queryWrapperVer = new QueryWrapper<ProcessesVers>();
		queryWrapperVer.eq("PROC_CODE", procCode);
		queryWrapperVer.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
		int verCount = Math.toIntExact(processesVersMapper.selectCount(queryWrapperVer));

		QueryWrapper<RpaProcessSchedule> queryWrapper = new QueryWrapper<RpaProcessSchedule>();
		queryWrapper.eq("PROC_CODE", procCode);
		int scheduleCount = Math.toIntExact(processScheduleMapper.selectCount(queryWrapper));

		QueryWrapper<RpaJob> jobQueryWrapper = new QueryWrapper<RpaJob>();
		jobQueryWrapper.eq("PROC_CODE", procCode);
		jobQueryWrapper.eq("STATUS", RpaJobStatus.PENDING.getCode());
		List<RpaJob> jobList = rpaJobMapper.selectList(jobQueryWrapper);
		int jobCount = 0;
		for (RpaJob job : jobList) {
			boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
			if(isExist){
				continue;
			}
			jobCount ++;
		}
		return SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey()+I18nKeyEnums.COMMON_PROC_RETURN.getKey(),verCount,scheduleCount,jobCount);
		
	}


    /**
     * 流程发布下架
     *
     * @param procCode
     * @param reasonDesc
     * @param processOne
     * @param userVo
     */
    @Override
    public void returnProcesses(String procCode, String reasonDesc, Processes processOne, UserDetailsVo userVo) {
        // 下架 状态
        processOne.setWorkStatus(ProcessesStatus.EDIT.getCode());
        // Takes a released process back to edit. The process and every version that is not DELETED
        // or EDIT go to EDIT, and schedules and favourites of the code are removed. Pending jobs
        // outside the robot cache are cancelled, the developer and applicants are alerted, and a
        // BACK log is saved. Grants are deleted last, because the applicants to alert are read
        // from them.
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
        processOne.setStatusCtime(now);
        processOne.setModifyTime(now);
        processMapper.updateById(processOne);
        //流程版本信息
        QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("PROC_CODE", procCode);
        //排除已删除的
        queryWrapper.ne("WORK_STATUS", ProcessesStatus.DELETED.getCode());
		//排除编辑中的
		queryWrapper.ne("WORK_STATUS", ProcessesStatus.EDIT.getCode());
        List<ProcessesVers> procVerList = processesVersMapper.selectList(queryWrapper);

        // 其余版本全部进入编辑中状态
        List<String> verList = new ArrayList<String>();
        // verList keeps the names of the versions moved to edit, for the log below.
        for (ProcessesVers vers : procVerList) {
            verList.add(vers.getProcVer());
            vers.setId(vers.getId());
            vers.setWorkStatus(ProcessesStatus.EDIT.getCode());
            vers.setStatusCtime(now);
            vers.setModifyTime(now);
            processesVersMapper.updateById(vers);
        }
        //调度计划与日历
        QueryWrapper<RpaProcessSchedule> queryWrapperSchedule = new QueryWrapper<RpaProcessSchedule>();
        queryWrapperSchedule.eq("PROC_CODE", procCode);
        List<RpaProcessSchedule> schedules = processScheduleMapper.selectList(queryWrapperSchedule);
        for (RpaProcessSchedule rpa : schedules) {
        	QueryWrapper<SchCalScript> querySchedule = new QueryWrapper<SchCalScript>();
			querySchedule.eq("SCH_ID",rpa.getId());
			schCalScriptMapper.delete(querySchedule);
            scheduleXxljobApi.delXxljobInfo(rpa.getJobInfoId());
            processScheduleMapper.deleteById(rpa.getId());
        }
		//删除申请区域中的流程
		if(StringUtils.isNotBlank(procCode)){
			// Favourites in the apply area (TRpaProcApplyCol) are deleted for the code; a blank
			// code skips this.
			rpaProcApplyColMapper.delete((Wrapper) new QueryWrapper()
					.eq("PROC_CODE",procCode));
		}
        //设置pending job 状态
        QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<RpaJob>();
        queryWrapperJob.eq("PROC_CODE", procCode);
        queryWrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
        List<RpaJob> rpaJobList = rpaJobMapper.selectList(queryWrapperJob);
        for (RpaJob job : rpaJobList
                ) {
            boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
            if (isExist) {
                continue;
            }
            JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(job.getId(), job.getJobNo(), RpaJobStatus.CANCELLED.getCode(), now);
            builder.endTime(now);
            jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
        }

         /* 提醒 开发者 */
        User userDev = userMapper.getByUserName(processOne.getDeveloperUser());
        // The developer alert and the BACK log both depend on finding the developer user.
        if (null != userDev) {
            Alerts alerts = new Alerts();
            alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + processOne.getProcName() + ResultStatus.PROC_RETURNED.getMsg());
            alerts.setAlertLevel("warn");
            alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey()+I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey(), new Object[0]));
            alerts.setAlertStatus("unsent");
            alerts.setAlertUserid(userDev.getId());
            alerts.setAlertTime(now);
            alerts.setCreateTime(now);
            alerts.setModifyTime(now);
            alerts.setSendApply(false);
            alerts.setSendDeveloper(true);
            alerts.setSendManager(false);
            alerts.setSendOwner(false);
            alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());
            alerts.setAlertEmailDesc(ResultStatus.PROC_DEVELOPER.getMsg() + processOne.getDeveloperUser() + "。" + alerts.getAlertDesc());
            alertQueueProducer.pushAlerts(alerts);

            // 开发者 下架 保存日志 （携带版本信息）
            RpaProcOptLog optLog = new RpaProcOptLog();
            optLog.setOptUserId(userVo.getId());
            optLog.setOptUserName(userVo.getUserAlias() == null ? userVo.getUserName() : userVo.getUserAlias());
            if (StringUtils.isNotBlank(userVo.getOrgCode())) {
                QueryWrapper<OrgDef> query = new QueryWrapper<OrgDef>();
                query.eq("ORG_CODE", userVo.getOrgCode());
                query.last("Limit 1");
                OrgDef org = orgDefMapper.selectOne(query);
                if (org != null) {
                    optLog.setOptOrgCode(userVo.getOrgCode());
                    optLog.setOptOrgName(org.getCurName());
                }
            }
            optLog.setProcName(processOne.getProcName());
            optLog.setProcCode(processOne.getProcCode());
            optLog.setTargetType(TargetType.PROC.getCode());
            optLog.setOptType(LogOptType.BACK.getCode());
            optLog.setOwberUserId(processOne.getOwberUserId());
            optLog.setOwberUser(processOne.getOwberUser());
            optLog.setDeveloperUser(processOne.getDeveloperUser());
            optLog.setOrgCode(processOne.getOrgCode());
            optLog.setReasonDesc(reasonDesc);
            optLog.setOptDesc(processOne.getProcName() + pRpaProcOptLogService.getOptDesc(ProcessesStatus.RELEASE, ProcessesStatus.EDIT));
            // One version logs its name; several log "-" followed by one VER-level log per
            // version.
            if (!verList.isEmpty() && verList.size() == 1) {
                optLog.setProcVer(verList.get(0));
            }
            if (verList.size() > 1) {
                optLog.setProcVer("-");
            }
            pRpaProcOptLogService.saveRpaProcOptLog(optLog);
            if (verList.size() > 1) {
                for (int i = 0; i < verList.size(); i++) {
                    // Each extra save starts without an id and carries the next version name.
                    optLog.setId(null);
                    optLog.setProcVer(verList.get(i));
                    optLog.setTargetType(TargetType.VER.getCode());
                    pRpaProcOptLogService.saveRpaProcOptLog(optLog);
                }
            }
        }
        //申请者
        Map<Long, String> applyUserMap = new HashMap<Long, String>();
        QueryWrapper<ProcUserMap> mapWrapper = new QueryWrapper<>();
        mapWrapper.eq("PROC_CODE", procCode);
        List<ProcUserMap> applyMap = procUserMapMapper.selectList(mapWrapper);

        // Applicants come from the grant rows. A user id maps to that user, and an org code maps
        // to every user whose ORG_CODE begins with it (likeRight), so longer codes starting with
        // it match too. The map is keyed by user id, so each user gets one alert even when several
        // grants cover them.
        for (ProcUserMap oneMap : applyMap) {
            Long oneApplyId = oneMap.getUserId();
            String orgCode = oneMap.getOrgCode();
            if (null != oneApplyId) {
                User user = userMapper.selectById(oneApplyId);
                if (user != null) {
                    applyUserMap.put(user.getId(), user.getUserName());
                }
            } else if (StringUtils.isNotBlank(orgCode)) {
                QueryWrapper<User> userWrapper = new QueryWrapper<User>();
                userWrapper.likeRight("ORG_CODE", orgCode);
                List<User> applyUserList = userMapper.selectList(userWrapper);
                if (applyUserList != null) {
                    for (User user : applyUserList) {
                        if (user != null) {
                            applyUserMap.put(user.getId(), user.getUserName());
                        }
                    }
                }
            }
        }

        /* 提醒 申请者 */
        for (Map.Entry<Long, String> applyEntry : applyUserMap.entrySet()) {
            // Applicant alerts are warn level and flagged sendApply; the grant rows are deleted
            // after this loop.
            Alerts alerts = new Alerts();
            alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + processOne.getProcName() + ResultStatus.PROC_RETURNED.getMsg());
            alerts.setAlertLevel("warn");
            alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey()+I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey(), new Object[0]));
            alerts.setAlertStatus("unsent");
            alerts.setAlertUserid(applyEntry.getKey());
            alerts.setAlertTime(now);
            alerts.setCreateTime(now);
            alerts.setModifyTime(now);
            alerts.setSendApply(true);
            alerts.setSendDeveloper(false);
            alerts.setSendManager(false);
            alerts.setSendOwner(false);
            alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());
            alerts.setAlertEmailDesc(ResultStatus.PROC_APPLY.getMsg() + applyEntry.getValue() + "。" + alerts.getAlertDesc());
            alertQueueProducer.pushAlerts(alerts);
        }

        //删除 申请流程对应用户信息
        procUserMapMapper.delete(mapWrapper);
    }

    /**
     * 发布流程文件
     *
     * @param procFile
     * @param procDesc
     * @param user
     * @throws Exception
     */
    @Override
    public Long inSertProccess(MultipartFile procFile, String procDesc, UserDetailsVo user) throws Exception {

        // 校验
        String fileName = procFile.getOriginalFilename();
        // Stores an uploaded .ipkg as a new version in EDIT, creates the process in EDIT when the
        // code is new, then unzips the package; returns the process id. The extension check is
        // case-sensitive, so "a.IPKG" is rejected with PROC_FILE_IPKG.
        if (!fileName.substring(fileName.lastIndexOf(".") + 1).equals("ipkg")) {
            throw new ISearchException(ResultStatus.PROC_FILE_IPKG);
        }

        //生成文件名称
        String procFileName = "P" + ISearchUtils.uuid() + ".ipkg";

        // The stored name is "P" + uuid + ".ipkg", independent of the uploaded name; a separator
        // is added to the ipkg path when missing.
        String ipkgPath = fileConfig.getIpkgPath();
        if (!ipkgPath.endsWith("/")) {
            ipkgPath += "/";
        }
        //文件路径
        String procFiles = ipkgPath + procFileName;

        // The upload goes to a temp file first, and moveFile then puts it at its final path.
        File file = File.createTempFile("P" + ISearchUtils.uuid() + "", fileName.substring(fileName.lastIndexOf(".")));

        //文件上传
        procFile.transferTo(file);
        FileUtils.moveFile(file, new File(procFiles));

        Long fileSize = new File(procFiles).length();

        //读取文件 流程code和流程version
        String proCodeAndVer = readProjectCodeAndVer(procFiles);
        // readProjectCodeAndVer already throws on bad packages, so this blank check is a second
        // guard.
        if (StringUtils.isBlank(proCodeAndVer)) {
            throw new ISearchException(ResultStatus.PROC_FILE_IPKG_VERS);
        }
        // split drops trailing empty fields: "A|1.0|||" gives two elements. The change reason is
        // therefore read only when a fifth field exists, as in "A|1.0||d|c".
        String[] splits = proCodeAndVer.split("\\|");
        String procCode = splits[0];
        String proVersion = splits[1];
        String proChange = null;
        if (splits.length >= 5) {
            proChange = splits[4];
        }

        //判断版本是否存在
        QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("PROC_CODE", procCode);
        queryWrapper.eq("PROC_VER", proVersion);
        List<ProcessesVers> verList = processesVersMapper.selectList(queryWrapper);
        Processes pro = new Processes();
        // If this code and version already exist, the just-stored file is deleted and the call
        // fails with PROC_IN_VERS.
        if (!verList.isEmpty()) {
            new File(procFiles).delete();
            throw new ISearchException(ResultStatus.PROC_IN_VERS);
        }

        /**
         * 开发者信息
         */
        String developerUser = null;
        // A developer name is recorded only when the uploader holds the developer identity.
        boolean isDeveloper = user.hasIden(Menu.DEVELOPERS);
        if (isDeveloper) {
            developerUser = user.getUserName();
        }
        /**
         * 事业部
         */
        if (!"admin".equals(user.getUserName())) {
            // Users other than "admin" stamp their own org; for a new process the org is set again
            // below from the same user.
            pro.setOrgCode(user.getOrgCode());
            pro.setCurOrgName(user.getOrgName());
        }
        Timestamp now = DateUtils.getTimestamp();
        pro.setProcCode(procCode);
        pro.setDeveloperUser(developerUser);
        pro.setProcDesc(procDesc);
        pro.setProcFile(procFileName);
        pro.setPublishTime(now);
        pro.setStatusCtime(now);
        pro.setCreateTime(now);
        pro.setModifyTime(now);

        //判断流程是否为新增、
        QueryWrapper<Processes> queryWrapperPro = new QueryWrapper<>();
        queryWrapperPro.eq("PROC_CODE", procCode);
        queryWrapperPro.last("Limit 1");
        Processes processes = processMapper.selectOne(queryWrapperPro);
        // An existing process keeps its name and developer, and its row is updated by id with the
        // other fields set above.
        if (null != processes) {//已存在，沿用原流程名称与开发者
            pro.setProcName(processes.getProcName());
            pro.setId(processes.getId());
            pro.setDeveloperUser(processes.getDeveloperUser());
            developerUser = processes.getDeveloperUser();
            processMapper.updateById(pro);
        } else {
            // A new process is named after its code and starts in EDIT.
            pro.setProcName(procCode); //流程名称
            pro.setWorkStatus(ProcessesStatus.EDIT.getCode());   //状态改为编辑中
            pro.setOrgCode(user.getOrgCode());
            QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
            queryOrgDef.eq("ORG_CODE", user.getOrgCode());
            queryOrgDef.last("Limit 1");
            OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
            if (null != orgDef) {
                pro.setCurOrgName(orgDef.getCurName());
            }
            processMapper.insert(pro);

        }

        //保存流程文件信息
        ProcessesVers ver = new ProcessesVers();
        ver.setProcCode(procCode);
        ver.setProcFile(procFileName);
        ver.setProcVer(proVersion); //发布版本
        ver.setDeveloperUser(developerUser);
        ver.setWorkStatus(ProcessesStatus.EDIT.getCode());   //状态改为编辑中
        ver.setIsActivity(false);
        ver.setPublishTime(now);
        ver.setStatusCtime(now);
        ver.setCreateTime(now);
        ver.setFileSize(file.length());
        ver.setProChange(proChange);
        ver.setProcName(pro.getProcName());
        ver.setOrgCode(pro.getOrgCode());
        ver.setCurOrgName(pro.getCurOrgName());
        ver.setOwberUserId(pro.getOwberUserId());
        ver.setOwberUser(pro.getOwberUser());
        // The size measured at the final path is what the version keeps; the earlier setFileSize
        // read the temp file after it had been moved.
        ver.setFileSize(fileSize);
        processesVersMapper.insert(ver);

        QueryWrapper<ProcessesVers> queryWrapperNewVers = new QueryWrapper<>();
        queryWrapperNewVers.eq("PROC_CODE", pro.getProcCode());
        List<ProcessesVers> newVersList = processesVersMapper.selectList(queryWrapperNewVers);

        //设置流程最新版本
        if (!newVersList.isEmpty()) {
            Collections.sort(newVersList, new ProcVerComparator());
            // The process's procVer follows the highest version of the code, including the one
            // just inserted.
            pro.setProcVer(newVersList.get(0).getProcVer());
            processMapper.updateById(pro);
        }
        //把ipkg文件解压
        String ipkgDirPath = fileConfig.getIpkgDirPath();
        // The unzip folder is the stored name up to its first dot: "Pabc.ipkg" unzips into
        // <ipkgDirPath>Pabc.
        unzipFile(procFiles, ipkgDirPath + procFileName.split("\\.")[0]);
        return pro.getId();
    }


    /**
     * Copies a process's fields into a ProcessesDel row as its archive; id and procVer are not
     * copied.
     */
    @Override
    public void insertProce(Processes processes) {
        ProcessesDel proceDel = new ProcessesDel();
        proceDel.setProcCode(processes.getProcCode());
        proceDel.setProcName(processes.getProcName());
        proceDel.setProcFile(processes.getProcFile());
        proceDel.setDeveloperUser(processes.getDeveloperUser());
        proceDel.setOwberUserId(processes.getOwberUserId());
        proceDel.setOwberUser(processes.getOwberUser());
        proceDel.setOrgCode(processes.getOrgCode());
        proceDel.setPublishTime(processes.getPublishTime());
        proceDel.setProcDesc(processes.getProcDesc());
        proceDel.setPendingTimeout(processes.getPendingTimeout());
        proceDel.setRunningTimeout(processes.getRunningTimeout());
        proceDel.setHandDoMin(processes.getHandDoMin());
        proceDel.setAutoStopTime(processes.getAutoStopTime());
        proceDel.setFailTryTimes(processes.getFailTryTimes());
        proceDel.setProcIcon(processes.getProcIcon());
        proceDel.setKeyWords(processes.getKeyWords());
        proceDel.setWorkStatus(processes.getWorkStatus());
        proceDel.setStatusCtime(processes.getStatusCtime());
        proceDel.setCreateTime(processes.getCreateTime());
        proceDel.setModifyTime(processes.getModifyTime());
        processesDelMapper.insert(proceDel);
    }

    /**
     * Pages processes for scheduling and sets each row's procVer to its highest released version,
     * leaving the stored value when no version is released.
     */
    @Override
    public PageResult<Processes> schProcList(ProcessesVo processesVo) {
        PageHelper.startPage(processesVo.getPage(), processesVo.getSize());
        List<Processes> list = this.baseMapper.schProcList(processesVo);

        if(list!=null&&!list.isEmpty()){
            for(Processes proc:list){
                QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("PROC_CODE", proc.getProcCode());
                queryWrapper.eq("WORK_STATUS", "release");
                List<ProcessesVers> versList = processesVersService.list(queryWrapper);
                if (CollectionUtils.isNotEmpty(versList)){
                    Collections.sort(versList, new ProcVerComparator());
                    proc.setProcVer(versList.get(0).getProcVer());
                }
                proc.setProcIcon(fileConfig.getImgUrl() + proc.getProcIcon());
            }
        }

        PageInfo<Processes> pageInfo = new PageInfo<Processes>(list);
        return new PageResult<>(list, pageInfo.getTotal());
    }

    /**
     * Passes the process code and list type straight to the mapper's getProUsersOrUserDepts.
     */
    @Override
    public List<Map<String, Object>> getProUsersOrUserDepts(String procCode, String type) {
        return processMapper.getProUsersOrUserDepts(procCode, type);
    }

    /**
     * Builds, but does not save, a PENDING manual-run RpaJob for a process version with the given
     * parameter JSON; a missing process or version throws. The job targets the DEPTALL robot
     * range, gets a random UUID job number and the current millisecond time as its order, and
     * copies timeouts, org, owner, studio version and client series from the process.
     */
    @Override
    public RpaJob saveParam(ProcessesVo processes, String jsonString, UserDetailsVo user) {
        String procCode = processes.getProcCode();
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());

        // 应用范围
        List<Map<String, Object>> applyUser = processMapper.getOrgCodeUserName(procCode);

        // 获取job中 proc_code proc_name proc_ver proc_file  owber_user  description key_words job_date work_status
        QueryWrapper<Processes> queryWrapper = new QueryWrapper<Processes>();
        queryWrapper.eq("proc_code", procCode);
        queryWrapper.last("Limit 1");
        Processes proc = processMapper.selectOne(queryWrapper);
        if (proc == null) {
            throw new ISearchException(ResultStatus.PROC_PROCESS_EMPTY);
        }

        QueryWrapper<ProcessesVers> queryWrapperVer = new QueryWrapper<ProcessesVers>();
        queryWrapperVer.eq("proc_code", procCode).eq("proc_ver", processes.getProcVer());
        queryWrapperVer.last("Limit 1");
        ProcessesVers procVer = processesVersMapper.selectOne(queryWrapperVer);
        if (procVer == null) {
            throw new ISearchException(ResultStatus.PROC_PROCESS_VERSION_EMPTY);
        }

        RpaJob job = new RpaJob();
        // Apply users and their description come from the first row of getOrgCodeUserName;
        // String.valueOf turns a missing value into "null".
        if (!applyUser.isEmpty()) {
            job.setApplyUsers(String.valueOf(applyUser.get(0).get("applyUser")));
            job.setApplyUsersDesc(String.valueOf(applyUser.get(0).get("applyDesc")));
        }

        String workStatusDesc = getWorkStatusDesc(procVer.getWorkStatus());
        job.setParameter(jsonString);
        job.setExecRobotsNo(RobotRange.DEPTALL.getCode());
        job.setExecRobotsNames(RobotRange.DEPTALL.getCode());
        job.setExecRobotsAlias(RobotRange.DEPTALL.getCode());
        job.setJobNo(UUID.randomUUID().toString());
        job.setJobOrder(System.currentTimeMillis());
        job.setProcCode(procCode);
        job.setProcFile(procVer.getProcFile());
        // failTryTimes is set twice; the later value, 0, is what the job carries.
        job.setFailTryTimes(10);
        job.setProcName(proc.getProcName());
        job.setProcVer(processes.getProcVer());
        job.setWorkStatus(procVer.getWorkStatus());
        job.setWorkStatusDesc(workStatusDesc);
        job.setIdentityDesc(user.getCurIdenMenu().getMenuName()); //标识类型取当前身份的中文描述
        job.setPublishTime(proc.getPublishTime());
        job.setOrgCode(proc.getOrgCode());
        job.setDeveloperUser(proc.getDeveloperUser());
        job.setJobTime(now);
        job.setProduceType("manual_run");
        if (StringUtils.isNotBlank(proc.getOrgCode())) {
            QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<OrgDef>();
            queryOrgDef.eq("org_code", proc.getOrgCode());
            queryOrgDef.last("Limit 1");
            OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
            job.setCurOrgName(orgDef.getCurName());
        } else {
            job.setCurOrgName("");
        }
        job.setStatus(RpaJobStatus.PENDING.getCode());
        job.setPendingTimeout(proc.getPendingTimeout());
        job.setRunningTimeout(proc.getRunningTimeout());
        job.setProcHandDoMin(0);
        job.setAutoStopTime(proc.getAutoStopTime());
        job.setFailTryTimes(0);
        job.setRunTimes(1);
        job.setPriority(0);
        job.setDescription(proc.getProcDesc());
        job.setCreateTime(now);
        job.setModifyTime(now);
        job.setOwberUser(proc.getOwberUser());
        job.setOwberUserId(proc.getOwberUserId());
        // jobType holds the requesting user's name, and scheduleTime is the moment the job was
        // built.
        job.setJobType(user.getUserName());
        job.setScheduleTime(now); // 定时调度生效时间
        job.setStudioVer(proc.getStudioVer());
        job.setClientSeries(proc.getClientSeries());
        return job;
    }

    /**
     * Moves uploaded files named by "file" or "cfile" inputs from the temp upload directory into a
     * dated folder under the formal directory, then empties the temp directory. The inputs are
     * wrapped as {"Inputs": ...} for parsing. Every space in the JSON text is removed first,
     * including spaces inside values.
     */
    @Override
    public void dealUploadFile(String jsonString) {
        //{"Inputs":xxx}
        String stringParam = "{\"Inputs\":" + jsonString + "}";
        JSONObject jsonObject = JSONObject.parseObject(stringParam.replace(" ", ""));
        JSONArray arrays = jsonObject.getJSONArray("Inputs");
        for (int i = 0; i < arrays.size(); i++) {
            if ("file".equals(arrays.getJSONObject(i).get("Type"))
                    || "cfile".equals(arrays.getJSONObject(i).get("Type"))) {
                if (arrays.getJSONObject(i).get("Value") != null) {
                    String pathValue = arrays.getJSONObject(i).get("Value").toString();
                    if (!StringUtils.isEmpty(pathValue)) {
                        // Only values of the form "url:<path>" whose path contains the formal
                        // directory are handled. Example: Value "url:<formal>/x/b.txt" gives
                        // endPath "/x/b.txt", source <fileTemp>/x/b.txt and target
                        // <formal>/<yyyyMMdd>/b.txt.
                        if (pathValue.startsWith("url:")) {
                            pathValue = pathValue.substring(4);
                            if (pathValue.contains(fileConfig.getFileFormal())) {
                                String endPath = pathValue.substring(pathValue.indexOf(fileConfig.getFileFormal()) + fileConfig.getFileFormal().length());
                                File tmepFile = new File(fileConfig.getFileTemp() + File.separator + endPath);
                                File targetFile = new File(fileConfig.getFileFormal() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd") + File.separator + tmepFile.getName());
                                //临时文件存在则移动至正式目录
                                if (tmepFile.exists() && isWithinDir(new File(fileConfig.getFileTemp()), tmepFile)) {
                                    // The temp file must exist and lie under the temp directory;
                                    // the dated folder is created when missing.
                                    if (!targetFile.getParentFile().exists() || !targetFile.getParentFile().isDirectory()) {
                                        targetFile.getParentFile().mkdirs();
                                    }
                                    tmepFile.renameTo(targetFile);
                                }
                            }
                        }
                    }
                }
            }
        }

        //清除临时目录的文件
        File dirTemp = new File(fileConfig.getFileTemp());
        // The whole temp directory is cleared, not only the files this request moved: files are
        // deleted, and directories are emptied one level deep and then deleted.
        File[] files = dirTemp.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    File[] fileTmps = file.listFiles();
                    for (File fileTmp : fileTmps) {
                        fileTmp.delete();
                    }
                }
                file.delete();
            }
        }
    }

    /**
     * Builds the same job as saveParam, except that the version comes from the request and the
     * three robot fields hold "-<user name>-" instead of the DEPTALL range.
     */
    @Override
    public RpaJob saveMyJob(ProcessesVo processes, String jsonString, UserDetailsVo user) {
        String procCode = processes.getProcCode();
        String proVer = processes.getProcVer();
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());

        // 应用范围
        List<Map<String, Object>> applyUser = processMapper.getOrgCodeUserName(procCode);

        // 获取job中 proc_code proc_name proc_ver proc_file  owber_user  description key_words job_date work_status
        QueryWrapper<Processes> queryWrapper = new QueryWrapper<Processes>();
        queryWrapper.eq("proc_code", procCode);
        queryWrapper.last("Limit 1");
        Processes proc = processMapper.selectOne(queryWrapper);
        if (proc == null) {
            throw new ISearchException(ResultStatus.PROC_PROCESS_EMPTY);
        }

        QueryWrapper<ProcessesVers> queryWrapperVer = new QueryWrapper<ProcessesVers>();
        queryWrapperVer.eq("proc_code", procCode).eq("proc_ver", proVer);
        queryWrapperVer.last("Limit 1");
        ProcessesVers procVer = processesVersMapper.selectOne(queryWrapperVer);
        if (procVer == null) {
            throw new ISearchException(ResultStatus.PROC_PROCESS_VERSION_EMPTY);
        }

        RpaJob job = new RpaJob();
        if (!applyUser.isEmpty()) {
            job.setApplyUsers(String.valueOf(applyUser.get(0).get("applyUser")));
            job.setApplyUsersDesc(String.valueOf(applyUser.get(0).get("applyDesc")));
        }

        String workStatusDesc = getWorkStatusDesc(procVer.getWorkStatus());
        job.setParameter(jsonString);
        job.setExecRobotsNo("-" + user.getUserName() + "-");
        job.setExecRobotsNames("-" + user.getUserName() + "-");
        job.setExecRobotsAlias("-" + user.getUserName() + "-");
        job.setJobNo(UUID.randomUUID().toString());
        job.setJobOrder(System.currentTimeMillis());
        job.setProcCode(procCode);
        job.setProcFile(procVer.getProcFile());
        job.setWorkStatus(procVer.getWorkStatus());
        job.setWorkStatusDesc(workStatusDesc);
        job.setIdentityDesc(user.getCurIdenMenu().getMenuName()); //标识类型取当前身份的中文描述
        job.setFailTryTimes(10);
        job.setProcName(proc.getProcName());
        job.setProcVer(proVer);
        job.setPublishTime(proc.getPublishTime());
        job.setOrgCode(proc.getOrgCode());
        job.setDeveloperUser(proc.getDeveloperUser());
        job.setJobTime(now);
        job.setProduceType("manual_run");
        if (StringUtils.isNotBlank(proc.getOrgCode())) {
            QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<OrgDef>();
            queryOrgDef.eq("org_code", proc.getOrgCode());
            queryOrgDef.last("Limit 1");
            OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
            job.setCurOrgName(orgDef.getCurName());
        } else {
            job.setCurOrgName("");
        }
        job.setStatus(RpaJobStatus.PENDING.getCode());
        job.setPendingTimeout(proc.getPendingTimeout());
        job.setRunningTimeout(proc.getRunningTimeout());
        job.setProcHandDoMin(0);
        job.setAutoStopTime(proc.getAutoStopTime());
        job.setFailTryTimes(0);
        job.setRunTimes(1);
        job.setPriority(0);
        job.setDescription(proc.getProcDesc());
        job.setCreateTime(now);
        job.setModifyTime(now);
        job.setOwberUser(proc.getOwberUser());
        job.setOwberUserId(proc.getOwberUserId());
        job.setJobType(user.getUserName());
        job.setScheduleTime(now); // 定时调度生效时间
        job.setStudioVer(proc.getStudioVer());
        job.setClientSeries(proc.getClientSeries());
        return job;
    }

    /**
     * True only when file lies strictly under baseDir by canonical path; unlike isInsideDir,
     * baseDir itself does not count.
     */
    private static boolean isWithinDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps a status code to its ProcessesStatus name; an unknown code gives an empty string.
     */
    private String getWorkStatusDesc(String workStatus) {
        String statusDesc = "";
        if (workStatus.equals(ProcessesStatus.EDIT.getCode())) {
            statusDesc = ProcessesStatus.EDIT.getName();
        } else if (workStatus.equals(ProcessesStatus.PRE_RELEASE.getCode())) {
            statusDesc = ProcessesStatus.PRE_RELEASE.getName();
        } else if (workStatus.equals(ProcessesStatus.RELEASE.getCode())) {
            statusDesc = ProcessesStatus.RELEASE.getName();
        } else if (workStatus.equals(ProcessesStatus.DELETED.getCode())) {
            statusDesc = ProcessesStatus.DELETED.getName();
        }
        return statusDesc;
    }


	/**
	 * Fetches one page of execution log events for a time slice and groups them by offset from
	 * timeStart. Results are sorted by logTime, then order. jobNo, action and a Lucene filter
	 * narrow the search, and window events are excluded unless windows is 1. A search failure is
	 * logged and gives an empty map.
	 */
	@Override
	public Map<Object, Object> getLogList(LogSearchVo logSearchVo) {
		Date beginTime = DateUtils.parseDate(logSearchVo.getTimeStart());
		// A start time that does not parse returns an empty map without querying.
		if (beginTime == null) {
			return new HashMap<>();
		}
		List<Map<String, Object>> hits = null;

		try {
			// 根据时间 顺序查询
			Map<String, Elastic.Order> orders = new HashMap<String, Elastic.Order>();
			orders.put("logTime",Elastic.Order.asc);
			orders.put("order",Elastic.Order.asc);
			ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
					.index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey()).sorts(orders)
					.page(new ElasticQuery.ElasticPage(logSearchVo.getPage(), logSearchVo.getSize()));
			if (StringUtils.isNotBlank(logSearchVo.getJobNo())){
				builder.matchPhrase(Elastic.Query.must, "jobNo", logSearchVo.getJobNo());
			}
			if (StringUtils.isNotBlank(logSearchVo.getAction())) {
				builder.matchPhrase(Elastic.Query.must, "action", logSearchVo.getAction());
			}
			if (1 != logSearchVo.getWindows()) {
				builder.matchPhrase(Elastic.Query.mustnot, "action", "window");
			}
			if(StringUtils.isNotBlank(logSearchVo.getFilter())){
				builder.lucene(Elastic.Query.must, logSearchVo.getFilter());
			}
			Integer seconds = logSearchVo.getSeconds();
			if (null == seconds) {
				seconds = 0;
			}
			Date startTime = DateUtils.addSeconds(beginTime, seconds);
			// Bounds use the comma-millisecond format yyyy-MM-dd HH:mm:ss,SSS, the same one
			// logTime values are parsed with below.
			builder.from(Elastic.Query.must, "logTime", Elastic.Query.gte,
					DateUtils.formatDate(startTime, "yyyy-MM-dd HH:mm:ss,SSS"));
			Integer endSeconds = logSearchVo.getEndSeconds();
			Date endTime = null;
			// The slice ends before timeStart plus endSeconds, or two seconds after its start when
			// endSeconds is null. With seconds 3, a null endSeconds gives [start+3s, start+5s) and
			// endSeconds 10 gives [start+3s, start+10s).
			if (null == endSeconds) {
				endTime = DateUtils.addSeconds(startTime,2);
			} else {
				endTime = DateUtils.addSeconds(beginTime,endSeconds);
			}
			builder.to(Elastic.Query.must, "logTime", Elastic.Query.lt,
					DateUtils.formatDate(endTime, "yyyy-MM-dd HH:mm:ss,SSS"));

			ElasticResult esResult = elasticService.query(builder.build());
			hits = esResult.getHits();
		} catch (ElasticException e) {
			log.warn(e);
		}

		Map<Object, Object> item = new HashMap<>();

		if (CollectionUtils.isNotEmpty(hits)) {
			List<Map<String, Object>> valueList = new ArrayList<>();
			Long timeS = 0L;
			for(Map<String, Object> map: hits){
				String logTime = String.valueOf(map.get("logTime"));
				Date time = DateUtils.parseDate(logTime,"yyyy-MM-dd HH:mm:ss,SSS");
				// Keys are milliseconds from timeStart. Hits arrive sorted, so equal offsets are
				// consecutive and share one list: offsets 3000, 3000 and 3500 give {3000: [a, b],
				// 3500: [c]}.
				Long timeKey = time.getTime() - beginTime.getTime();
				if (!timeS.equals(timeKey)) {
					valueList = new ArrayList<Map<String, Object>>();
					timeS = timeKey;
				}
				Map<String, Object> value = new HashMap<>();
				value.put("logTime",DateUtils.formatDate(DateUtils.parseDate(logTime,"yyyy-MM-dd HH:mm:ss,SSS")));
				value.put("message",map.get("message"));
				value.put("action",map.get("action"));
				value.put("tagId",map.get("tagId"));
				value.put("msgType",map.get("msgType"));
				value.put("flow",map.get("flow"));
				valueList.add(value);
				// The current list is put again after every hit, so each key always points at the
				// list being filled.
				item.put(timeS, valueList);
			}
		}
		return item;
	}

	/**
	 * Returns the next batch of log events for replay, each carrying its position in ms from
	 * timeStart. Events that share the last hit's timestamp are held back unless this is the final
	 * page. endPosition tells the caller where to resume: the last hit's offset, or -1 when fewer
	 * than ES_SIZE hits came back. With no hits the map is empty.
	 */
	@Override
	public Map<String, Object> playLogList(LogSearchVo logSearchVo) {
		// 根据时间 顺序查询
		Map<String, Elastic.Order> orders = new HashMap<String, Elastic.Order>();
		orders.put("logTime",Elastic.Order.asc);
		orders.put("order",Elastic.Order.asc);
		int page = logSearchVo.getPage();
		Integer playLabel = logSearchVo.getPlayLabel();
		Long endPosition = logSearchVo.getEndPosition();
		Integer windows = logSearchVo.getWindows();
		String videoEndTime = logSearchVo.getVideoEndTime();
		Integer lastOne = logSearchVo.getLastOne();
		// The page size is fixed at ES_SIZE; only the page number comes from the request.
		int size = LogSearchVo.ES_SIZE;
		ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
				.index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey()).sorts(orders)
				.page(new ElasticQuery.ElasticPage(page, size));
		// 根据登录帐号条件查询
		if (StringUtils.isNotBlank(logSearchVo.getJobNo())) {
			builder.matchPhrase(Elastic.Query.must, "jobNo", logSearchVo.getJobNo());
		}
		// 1播放载屏 0 不播放载屏 2：仅载屏
		if(0 == windows) {
			// windows selects window events: 0 excludes them, 2 keeps only them, and 1 keeps
			// everything.
			builder.matchPhrase(Elastic.Query.mustnot, "action","window");
		}else if(2 == windows) {
			builder.matchPhrase(Elastic.Query.must, "action","window");
		}

		if(StringUtils.isNotBlank(logSearchVo.getFilter())){
			builder.lucene(Elastic.Query.must, logSearchVo.getFilter());
		}
		
		Date timeStart = DateUtils.parseDate(logSearchVo.getTimeStart());
		Date timeEnd = DateUtils.parseDate(logSearchVo.getTimeEnd());
		Date videoEnd = DateUtils.parseDate(videoEndTime);
		// flag is set when a video end time is given and differs from timeEnd. Hits for which
		// DateUtils.compareDate(videoEnd, hit time) is false are then marked playLabel 0.
		Boolean flag = videoEnd != null && videoEnd.compareTo(timeEnd) != 0;
		// Equal start and end times would give an empty range, so the end moves one second later.
		if(timeStart != null && timeStart.compareTo(timeEnd) == 0) {// 起止时间相同时结束时间延后一秒
			timeEnd = DateUtils.addSeconds(timeEnd, 1);
		}
		 
		// 开始时间
		if (endPosition!=null && endPosition > 0) {
			// A positive endPosition resumes at timeStart plus that many ms, inclusively, so
			// held-back events are read again. Integer.valueOf limits the offset to the int range,
			// about 24.8 days.
			builder.from(Elastic.Query.must, "logTime", Elastic.Query.gte,
					DateUtils.formatDate(DateUtils.addMilliseconds(timeStart,Integer.valueOf(endPosition.toString())),"yyyy-MM-dd HH:mm:ss,SSS"));
		}else {
			builder.from(Elastic.Query.must, "logTime", Elastic.Query.gte,
					DateUtils.formatDate(timeStart,"yyyy-MM-dd HH:mm:ss,SSS"));
		}
		//结束时间
		if(LogSearchVo.LAST_ONE_FALSE.equals(lastOne)) {
			// lastOne picks the upper bound: false ends before timeEnd and true two seconds past
			// it; any other value leaves the range open.
			builder.to(Elastic.Query.must, "logTime", Elastic.Query.lt,
					DateUtils.formatDate(timeEnd,"yyyy-MM-dd HH:mm:ss,SSS"));
		}else if(LogSearchVo.LAST_ONE_TRUE.equals(lastOne)) {
			builder.to(Elastic.Query.must, "logTime", Elastic.Query.lt,
					DateUtils.formatDate(DateUtils.addSeconds(timeEnd, 2),"yyyy-MM-dd HH:mm:ss,SSS"));
		}		
		
		ElasticResult esResult = elasticService.query(builder.build());
		List<Map<String, Object>> hits = esResult.getHits();
		long total = hits.size();
		Map<String,Object> item = null;
		Map<String,Object> resMap = new HashMap<String,Object>();
		List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();
		if(total > 0){
			List<Map<String, Object>> lastRes = new ArrayList<Map<String, Object>>();
			Map<String, Object> lastHit = hits.get(hits.size()-1);
			String lastLogTime = String.valueOf(lastHit.get("logTime"));
			Date lastTime = DateUtils.parseDate(lastLogTime,"yyyy-MM-dd HH:mm:ss,SSS");
			Long lastTimeKey = lastTime.getTime() - timeStart.getTime();
			for(Map<String, Object> map: hits){
				String logTime = String.valueOf(map.get("logTime"));
				Date time = DateUtils.parseDate(logTime,"yyyy-MM-dd HH:mm:ss,SSS");
				String lt = DateUtils.formatDate(time);
				Long timeKey = time.getTime() - timeStart.getTime();
				item = new HashMap<String,Object>();
				item.put("logTime", lt);
				item.put("message", map.get("message"));
				item.put("action", map.get("action"));
				item.put("tagId", map.get("tagId"));
				item.put("msgType", map.get("msgType"));
				item.put("flow", map.get("flow"));
				item.put("position", timeKey);
				item.put("playLabel", playLabel);
				if(flag && !DateUtils.compareDate(videoEnd, DateUtils.parseDate(lt))) {
					item.put("playLabel", 0);//播放结束
				}
				// 与最后一条同一时间点的记录暂存
				if(timeKey.equals(lastTimeKey)){
					// Example: a full page whose last two hits share offset 8000 returns all the
					// other hits and endPosition 8000. The next call starts at 8000 and gets those
					// two again, together with any later events at the same time.
					lastRes.add(item);
				}else{
					res.add(item);
				}
			}
			// total is the number of hits on this page. Fewer than ES_SIZE means the end was
			// reached, so held-back events are released and endPosition is -1.
			if(total < size){//查询的最后一条数据
				res.addAll(lastRes);
				resMap.put("logList", res);
				resMap.put("endPosition", -1);
			}else{
				resMap.put("logList", res);
				resMap.put("endPosition", lastTimeKey);
			}
		}
		return resMap;
	}

	/**
	 * Live-follow variant of playLogList with no upper time bound. With no hits, the list is empty
	 * and endPosition echoes the request. Otherwise events at the last timestamp are always held
	 * back, and endPosition is their offset. When endPosition has not advanced, the job's session
	 * end decides whether the held-back events are released with endPosition -1.
	 */
	@Override
	public Map<String, Object> monitorLogList(LogSearchVo logSearchVo) {
		// 根据时间 顺序查询
			Map<String, Elastic.Order> orders = new HashMap<String, Elastic.Order>();
			orders.put("logTime",Elastic.Order.asc);
			orders.put("order",Elastic.Order.asc);
			int page = logSearchVo.getPage();
			Integer playLabel = logSearchVo.getPlayLabel();
			Long endPosition = logSearchVo.getEndPosition();
			String jobNo = logSearchVo.getJobNo();
			Integer windows = logSearchVo.getWindows();
			int size = LogSearchVo.ES_SIZE;
			ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
					.index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey()).sorts(orders)
					.page(new ElasticQuery.ElasticPage(page, size));
			// 根据登录帐号条件查询
			if (StringUtils.isNotBlank(jobNo)) {
				builder.matchPhrase(Elastic.Query.must, "jobNo",jobNo);
			}
			// 1播放载屏 0 不播放载屏 2：仅载屏
			if(0 == windows) {
				builder.matchPhrase(Elastic.Query.mustnot, "action","window");
			}else if(2 == windows) {
				builder.matchPhrase(Elastic.Query.must, "action","window");
			}

			if(StringUtils.isNotBlank(logSearchVo.getFilter())){
				builder.lucene(Elastic.Query.must, logSearchVo.getFilter());
			}
			
			Date timeStart = DateUtils.parseDate(logSearchVo.getTimeStart());
			//起始时间
			if (endPosition!=null && endPosition > 0) {
				builder.from(Elastic.Query.must, "logTime", Elastic.Query.gte,
						DateUtils.formatDate(DateUtils.addMilliseconds(timeStart,Integer.valueOf(endPosition.toString())),"yyyy-MM-dd HH:mm:ss,SSS"));
			}else {
				builder.from(Elastic.Query.must, "logTime", Elastic.Query.gte,
						DateUtils.formatDate(timeStart,"yyyy-MM-dd HH:mm:ss,SSS"));
			}
			ElasticResult esResult = elasticService.query(builder.build());
			List<Map<String, Object>> hits = esResult.getHits();
			long total = hits.size();
			Map<String,Object> item = null;
			Map<String,Object> resMap = new HashMap<String,Object>();
			List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> lastRes = new ArrayList<Map<String, Object>>();
			
			// total counts at most ES_SIZE hits from this page.
			if(total <= 0){
				resMap.put("logList", res);
				resMap.put("endPosition", endPosition);
			}else if(total > 0){
				
				Map<String, Object> lastHit = hits.get(hits.size()-1);
				String lastLogTime = String.valueOf(lastHit.get("logTime"));
				Date lastTime = DateUtils.parseDate(lastLogTime,"yyyy-MM-dd HH:mm:ss,SSS");
				Long lastTimeKey = lastTime.getTime() - timeStart.getTime();
				
				for(Map<String, Object> map: hits){
					String logTime = String.valueOf(map.get("logTime"));
					Date time = DateUtils.parseDate(logTime,"yyyy-MM-dd HH:mm:ss,SSS");
					Long timeKey = time.getTime() - timeStart.getTime();
					item = new HashMap<String,Object>();
					item.put("logTime", DateUtils.formatDate(DateUtils.parseDate(logTime,"yyyy-MM-dd HH:mm:ss,SSS")));
					item.put("message", map.get("message"));
					item.put("action", map.get("action"));
					item.put("tagId", map.get("tagId"));
					item.put("msgType", map.get("msgType"));
					item.put("flow", map.get("flow"));
					item.put("position", timeKey);
					item.put("playLabel", playLabel);
					if(timeKey.equals(lastTimeKey)) {
						lastRes.add(item);
					}else {
						res.add(item);
					}
				}
				resMap.put("logList", res);
				resMap.put("endPosition", lastTimeKey);
			}
			// endPositionRes equal to the request's endPosition means no progress since the last
			// call: either no hits, or hits only at the resume timestamp.
			Long endPositionRes = (Long) resMap.get("endPosition");
			//判断是否播放结束
			if(endPositionRes != null && endPositionRes.equals(endPosition)) {
				// The first session for the job number is used; its end time, when set, is checked
				// against the resume moment through DateUtils.compareDate.
				List<CdaSession> sessions = cdaSessionMapper.findSession(jobNo);
				if(CollectionUtils.isNotEmpty(sessions)) {
					CdaSession cdaSession = sessions.get(0);
					String endTime = cdaSession.getTimeEnd();
					if(StringUtils.isNotBlank(endTime)) {
						Date end = DateUtils.parseDate(endTime);
						//判断上一个查询是不是查询到最后一条
						if(DateUtils.compareDate(DateUtils.addMilliseconds(timeStart, Integer.valueOf(endPosition.toString())), end)) {
							// Only now are the held-back events returned, so events at the last
							// timestamp are delivered once the session has ended.
							res.addAll(lastRes);
							resMap.put("logList", res);
							resMap.put("endPosition", -1);
						}
					}
				}
			}
			return resMap;
	}
	
	/**
	 * Variant of getLogList keyed by session_no. The slice end is clamped to the request's
	 * timeEnd, there is no Lucene filter, sorting is by logTime only, and logTime is returned as
	 * stored. A second page(1, 5000) call is chained after the request's paging.
	 */
	@Override
	public Map<Object,Object> get9LogList(LogSearchVo logSearchVo) {
		Date beginTime = DateUtils.parseDate(logSearchVo.getTimeStart());
		if (beginTime == null) {
			return new HashMap<>();
		}
		List<Map<String, Object>> hits = null;

		try {
			// 根据时间 顺序查询
			Map<String, Elastic.Order> orders = new HashMap<String, Elastic.Order>();
			orders.put("logTime",Elastic.Order.asc);
			ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
					.index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey()).sorts(orders)
					.page(new ElasticQuery.ElasticPage(logSearchVo.getPage(), logSearchVo.getSize())).
					page(new ElasticQuery.ElasticPage(1, 5000));
			if (StringUtils.isNotBlank(logSearchVo.getSessionNo())){
				builder.matchPhrase(Elastic.Query.must, "session_no", logSearchVo.getSessionNo());
			}
			if (StringUtils.isNotBlank(logSearchVo.getAction())) {
				builder.matchPhrase(Elastic.Query.must, "action", logSearchVo.getAction());
			}
			if (1 != logSearchVo.getWindows()) {
				builder.matchPhrase(Elastic.Query.mustnot, "action", "window");
			}

			Integer seconds = logSearchVo.getSeconds();
			if (null == seconds) {
				seconds = 0;
			}
			Date startTime = DateUtils.addSeconds(beginTime, seconds);
			builder.from(Elastic.Query.must, "logTime", Elastic.Query.gte,
					DateUtils.formatDate(startTime, "yyyy-MM-dd HH:mm:ss,SSS"));
			Integer endSeconds = logSearchVo.getEndSeconds();
			Date endTime;
			if (null == endSeconds) {
				endTime = DateUtils.addSeconds(startTime,2);
			} else {
			    endTime = DateUtils.addSeconds(beginTime,endSeconds);
            }
			// 结束时间不超过请求的结束时间
			long gap = endTime.getTime() - DateUtils.parseDate(logSearchVo.getTimeEnd()).getTime();
			// Example: start 10:00:00, endSeconds 120 and timeEnd 10:01:00 give an end of
			// 10:02:00, clamped to 10:01:00.
			if (gap > 0) {
                endTime = DateUtils.parseDate(logSearchVo.getTimeEnd());
            }
			builder.to(Elastic.Query.must, "logTime", Elastic.Query.lt,
					DateUtils.formatDate(endTime, "yyyy-MM-dd HH:mm:ss,SSS"));
			ElasticResult esResult = elasticService.query(builder.build());
			hits = esResult.getHits();
		} catch (ElasticException e) {
			log.warn(e);
		}

		Map<Object, Object> item = new HashMap<>();

		if (CollectionUtils.isNotEmpty(hits)) {
			List<Map<String, Object>> valueList = new ArrayList<>();
			Long timeS = 0L;
			for(Map<String, Object> map: hits){
				String logTime = String.valueOf(map.get("logTime"));
                Date time = DateUtils.parseDate(logTime,"yyyy-MM-dd HH:mm:ss,SSS");
                // logTime may lack milliseconds, so the pattern without them is tried when the
                // first parse gives nothing.
                if (ObjectUtils.isEmpty(time)) {
                    time = DateUtils.parseDate(logTime,"yyyy-MM-dd HH:mm:ss");
                }
				Long timeKey = time.getTime() - beginTime.getTime();
				if (!timeS.equals(timeKey)) {
					valueList = new ArrayList<Map<String, Object>>();
					timeS = timeKey;
				}

				Map<String, Object> value = new HashMap<>();
				value.put("logTime", logTime);
				value.put("message",map.get("message"));
				value.put("action", map.get("action"));
				value.put("tagId",map.get("tagId"));
				value.put("msgType",map.get("msgType"));
				value.put("flow",map.get("flow"));
				valueList.add(value);
				item.put(timeS, valueList);
			}
		}
		return item;
	}


    /**
     * 任务执行节点类型
     * @param jobNo
     */
    @Override
    public List<Map<String,Object>> getLogType(String jobNo){
        // Lists the distinct action values logged for a job. A terms aggregation over action, up
        // to 50 buckets, runs with hits turned off, and each bucket becomes {name: keyAsString,
        // value: key}. If the search fails, resultList is still null and null is returned.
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
            // Buckets are copied through a JSON round trip so they can be read as a list of maps.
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
        // Maps each widget log event in the slice to its tag: the key is milliseconds from
        // timeStart and the value is the tagId. Slice bounds follow the same rules as getLogList.
        // Two events at the same offset keep only the later one's tag, because put overwrites.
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
            // Only events whose action is "widget" count.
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

    /**
     * Returns raw hits for export, one page sorted by logTime, with each filter applied only when
     * given. On search failure null is returned.
     */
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
                // The end bound is inclusive: the time is formatted to the second and ",999"
                // appended, so the whole final second is included. An end of 10:00:05 becomes
                // 10:00:05,999.
                builder.to(Query.must,"logTime",Query.lte, DateUtils.formatDate(DateUtils.parseDate(logSearchVo.getTimeEnd()),"yyyy-MM-dd HH:mm:ss" )+",999");
            }
            ElasticResult esResult= elasticService.query(builder.build());
            hits = esResult.getHits();

        }catch (ElasticException e){
            log.warn(e);
        }
        return hits;
    }


    /**
     * Moves the process's package into <ipkgPath>delete/, overwriting, and removes its unzip
     * folder <ipkgDirPath><name without extension>. A null process or an empty file name does
     * nothing, and file errors are logged.
     */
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
    	// Deletes processes by id, together with their grants, schedules (with scripts and xxl-job
    	// entries), versions and pending jobs, after archiving process and version rows into the
    	// *Del tables; rule links are cleared at the end. A missing id throws
    	// EXT_PROCESS_NOT_FIND, an unchecked exception, so the transaction rolls back database
    	// deletions already made for earlier ids.
    	List<String> proCodes = new ArrayList<String>();
        for(int i=0;i<ids.length;i++){
            Processes processes = processMapper.selectById(ids[i]);
            if(null == processes){
                throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
            }
            String procCode = processes.getProcCode();
            // A null code is treated as "" for grants, jobs and rule cleanup, while schedules and
            // versions are matched with the process's own code.
            if(procCode==null){
            	procCode = "";
            }
            // The client series parsed from the studio version is needed to take pending jobs off
            // the job queue.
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
                    // Pending jobs are taken off the job queue with the series and the job's
                    // operating system and then deleted, rather than cancelled through the status
                    // cache.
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
    	// For each code, every rule linked through RuleUsers has ruleRedisUtils.remove called with
    	// the rule's fromProcessCode, and the links are then deleted. Exceptions are logged and
    	// not rethrown, so a failure here does not stop delProcess.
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

    /**
     * Passes the user name to the mapper's delProcDeveloperUser.
     */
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
        // Lists processes a scene agent can debug. The agent must exist with agent_no equal to
        // robotsNo and type "scenes"; otherwise an empty page comes back. Processes must belong to
        // an org returned by queryParentOrg for the agent's org, and match the agent's client
        // series and operating system. Paging uses MyBatis-Plus selectPage, not PageHelper.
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
        // orderByAsc and orderByDesc place the text into ORDER BY as a column name, so only names
        // matching a mapped column of Processes are used; anything else falls back to the default
        // sort field. Any sort type other than "asc" sorts descending.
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

    /**
     * Matches case-insensitively against the table's key column and every mapped field column from
     * MyBatis-Plus TableInfo; with no table info, nothing matches.
     */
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
    	// Reads the statis JSON of the first version row with this code and version; no such row
    	// throws EXT_PROCESS_NOT_FIND.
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
    	// Copies flows, totalFlowsCount and totalNodesCount from the statis JSON into map. A blank
    	// statis puts all three keys with null values, so callers always find the keys.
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
