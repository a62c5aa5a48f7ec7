package com.calvizo.rpa.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.apply.mapper.TRpaProcApplyColMapper;
import com.calvizo.apply.model.TRpaProcApplyCol;
import com.calvizo.apply.service.ApplytWelcomeService;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.config.ApplicationConfig;
import com.calvizo.config.FileConfig;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.mapper.ProcUserMapMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.mapper.RpaNoRobotMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.TRpaNoRobot;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Resource;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProcessesServiceImpl extends ServiceImpl<ProcessesMapper, Processes> implements ProcessesService {

    protected final Log log = LogFactory.get(getClass());

    @Resource
    private ProcessesMapper processMapper;

    @Resource
    private ProcessesVersMapper processesVersMapper;

    @Resource
    private ProcUserMapMapper procUserMapMapper;

    @Autowired
    private FileConfig fileConfig;

    @Autowired
    private RpaJobMapper rpaJobMapper;

    @Autowired
    private RpaJobService rpaJobService;

    @Autowired
    private RpaNoRobotMapper noRobotMapper;

    @Autowired
    private TRpaProcApplyColMapper rpaProcApplyColMapper;

    @Autowired
    private ApplytWelcomeService applytWelcomeService;

    @Autowired
    private ApplicationConfig applicationConfig;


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
                queryWrapperCol.eq("USER_ID",processesVo.getUserId());
                List<TRpaProcApplyCol> cols = rpaProcApplyColMapper.selectList(queryWrapperCol);
                for(TRpaProcApplyCol col : cols){
                    procColList.add(col.getProcCode());
                }
                //筛选出用户具备的流程数据和收藏中的流程数据相同的数据
                procUserList.retainAll(procColList);
                //根据是是否收藏筛选列表
                Iterator<Processes> iterator = processesList.iterator();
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
        return DateUtils.dateAfter(DateUtils.parseDate(logDate), date);
    }

    /**
     * @param line 待判断字符
     */
    public static boolean reg(String line) {
        String reg = "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}";
        Pattern pattern = Pattern.compile(reg);
        Matcher m = pattern.matcher(line);
        return m.find() && m.start() < 10;
    }

    /**
     * @param line 待处理数据
     **/
    public static Object[] getRegDate(String line) {
        String reg = "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}";
        Pattern pattern = Pattern.compile(reg);
        Matcher m = pattern.matcher(line);
        m.find();
        int lineLength = line.length();
        int end = m.end() == lineLength ? line.length() : m.end() + 1;

        Object[] value = {m.group(0), end};
        return value;
    }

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
                    if ("Project.json".equals(entry.getName())) {
                        StringBuilder out = new StringBuilder();
                        readFromInputStream(is, out);
                        if (StringUtils.isNotBlank(out.toString())) {
                            JSONObject json = JSON.parseObject(out.toString());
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
                    isBreak = true;
                }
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
                    FileUtil.touch(outItemFile);
                    copy(zipFileObj, zipEntry, outItemFile);
                }
            }
        } catch (IOException e) {
            throw new ISearchException(ResultStatus.IPKG_UNZIP_ERROR, e);
        } catch (ISearchException e) {
            throw new ISearchException(ResultStatus.IPKG_UNZIP_ERROR, e);
        } finally {
            if (zipFileObj != null) {
                IoUtil.close(zipFileObj);
            }
        }
    }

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

        pm.remove("workStatus"); //所有版本数
        map.put("allProcessVerCount", processMapper.getProcessVerCount(pm));
        return map;
    }

    @Override
    public List<Map<String, Object>> getWaitProcessVers(long userId) {
        List<Map<String, Object>> list = processMapper.getWaitProcessVers(userId);
        for (Map<String, Object> map : list) {
            map.put("procIcon", fileConfig.getImgUrl() + map.get("procIcon"));
        }
        return list;
    }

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
}
