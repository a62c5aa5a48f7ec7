package com.calvizo.rpa.service.impl;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.apply.mapper.ApplyWelcomeMapper;
import com.calvizo.apply.service.ApplytWelcomeService;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.mapper.ProcUserMapMapper;
import com.calvizo.rpa.mapper.ProcessScheduleMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.rpa.utils.ProcVerComparator;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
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
	private ProcessScheduleMapper processScheduleMapper;

	@Resource
	private ProcUserMapMapper procUserMapMapper;
	
	@Autowired
	private FileConfig fileConfig;

	@Autowired
	private ProcessesVersService processesVersService;

	@Autowired
	private ApplytWelcomeService applytWelcomeService;

	@Resource
	private ApplyWelcomeMapper applyWelcomeMapper;


	/**
	 * 校验studio版本
	 *
	 * @param nowStudioVer
	 * @param dbProcess
	 * @return String
	 **/
	@Override
	public String checkStudioSeries(String nowStudioVer,Processes dbProcess){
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

	@Override
	public Object params(String procCode,String procVer,Boolean oapiUse) throws Exception {
		QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("PROC_CODE",procCode);
		queryWrapper.eq("PROC_VER",procVer);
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
                publishTime = DateUtils.addDays(publishTime,3);//多加三天则过有效期了
                if(DateUtils.dateAfter(publishTime,now)){
                    proc.put("isNew",true);
                }
            }
            QueryWrapper<ProcessesVers> queryWrapperVers=new QueryWrapper<>();
            queryWrapperVers.eq("PROC_CODE",proc.get("procCode"));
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

}
