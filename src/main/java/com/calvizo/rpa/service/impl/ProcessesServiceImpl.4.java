package com.calvizo.rpa.service.impl;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.util.DateUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.config.ProcessParameterConfig;
import com.calvizo.rpa.enums.LogOptType;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.mapper.RpaProcOptLogMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaProcOptLog;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.utils.ProcVerComparator;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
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
    private ProcessParameterConfig processParameterConfig;

    @Resource
    private FileConfig fig;

    @Autowired
    private FileConfig fileConfig;

    @Autowired
    private ProcessesVersService processesVersService;

    @Autowired
    private RpaProcOptLogMapper rpaProcOptLogMapper;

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

    private File resolveIpkgFile(String source) throws IOException {
        String basePath = StringUtils.defaultString(fig.getIpkgPath());
        File file = new File(basePath + source);
        String base = new File(basePath.isEmpty() ? "." : basePath).getCanonicalPath();
        String target = file.getCanonicalPath();
        boolean dirBase = basePath.isEmpty() || basePath.endsWith("/") || basePath.endsWith(File.separator);
        String prefix = dirBase && !base.endsWith(File.separator) ? base + File.separator : base;
        if (!target.startsWith(prefix)) {
            throw new IOException("Invalid package path: " + source);
        }
        return file;
    }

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
                    if (begTime == null) {//只赋值一次

                        begTime = DateUtils.addSeconds(DateUtils.parseDate((String) getRegDate(line)[0]), seconds - 1);//加上偏移秒数再减一秒
                    }
                    if (endTime == null) {//只赋值一次

                        endTime = DateUtils.addMinutes(begTime, 10);
                    }

                    String[] jobLog = parsingLog(line);
                    //匹配除了3种情况，1、开始时间前 2、开始时间和结束日期中间 3、结束时间后
                    if (jobLog[0].equals("")) {//和前一条日期相同
                        if (count - 1 < 0) {//还没有带日期的日志，无法累加
                            continue;
                        }
                        JSONObject js = logs.getJSONObject(count - 1);//找上一条日期的数据，累加内容
                        js.put("content", js.get("content") + jobLog[1]);
                        continue;
                    }
                    if (compareDate(jobLog[0], endTime)) {//结束时间后不获取
                        break;
                    }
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

    @Override
    public PageResult<Processes> devProcList(ProcessesVo processesVo) {
        PageHelper.startPage(processesVo.getPage(), processesVo.getSize());
        List<Processes> list = processMapper.devProcList(processesVo);
        if (list != null && list.size() > 0) {
            for (Processes proc : list) {
                String procCode = proc.getProcCode();
                //--------编辑状态时查询最后一次操作类型
                if (ProcessesStatus.EDIT.getCode().equals(proc.getWorkStatus())) {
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

}
