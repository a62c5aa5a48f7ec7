package com.calvizo.rpa.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.vo.LogSearchVo;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.rpa.model.vo.ScenesAgentProcVo;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.springframework.stereotype.Repository;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 流程 服务类
 * </p>
 */
@Repository
public interface ProcessesService extends IService<Processes> {

    /**
     * 版本修改查询
     *
     * @param procCode
     * @return
     */
    String readProjectCodeAndVer(String procCode);

    /**
     * 分页查询
     *
     * @param processesVo
     * @return
     */
    PageResult<Processes> pageQuery(ProcessesVo processesVo);

    /**
     * insertSelective
     *
     * @param processes
     * @return
     */
    int saveReturnId(Processes processes);

    /**
     * 根据组织编码查询 代理列表
     *
     * @param filter
     * @return
     */
    List<Map<String, Object>> getAgentList(String filter);

    /**
     * 流程配置审核
     *
     * @param processes
     * @param processesVos
     * @return
     */
    ResultVo<?> configProcesses(Processes processes, List<ProcUserMap> processesVos);

    /**
     * 根据处理编号查询处理的默认调度
     *
     * @param procCode
     * @return
     */
    RpaProcessSchedule getSchedulesById(Long procCode);

    /**
     * 查询流程详情
     *
     * @param procId
     * @return
     */
    Processes getProcessesById(Long procId);

    /**
     * 解压Zip文件
     *
     * @param zipFile z文件
     * @param type    的操作类型添加|发布
     * @param proPath2
     * @param ifproof
     * @return
     * @throws Exception
     */
    Object unipkg(ZipFile zipFile, int type, String proPath2, Integer ifproof) throws Exception;

    /** The package file under the package folder; an IOException when the path leaves that folder. */
    File resolveIpkgFile(String source) throws IOException;

    /**
     * 获取流程略缩图
     *
     * @param procCode
     * @param version
     * @param sqlSession
     */
    void getProcImg(String procCode, String version, OutputStream sqlSession);

    /**
     * 画布显示
     *
     * @param procCode
     * @param version
     * @param sqlSession
     */
    void getProPreImg(String procCode, String version, OutputStream sqlSession);

    /**
     * 根据流程编号查询流程信息
     *
     * @param procCode
     * @return
     */
    Processes queryByCode(String procCode);

    /**
     * 读取流程日志,入参路径和类型
     *
     * @param suffixLogPath
     * @param type
     * @return
     */
    JSONArray getProLog(File suffixLogPath, int type);

    /**
     * 解压IPKG
     *
     * @param sourceIPKG
     * @return
     */
    Map<String, Object> readIpkgFile(File sourceIPKG);

    /**
     * 流水线页面顶部展示
     *
     * @param Id
     * @return
     */
    Map<String, Integer> geProsessesOverview(long Id);

    /**
     * 查询流水线流程分页
     *
     * @param processesVo
     * @return
     */
    PageResult<Processes> devProcList(ProcessesVo processesVo);

    /**
     * 流程大厅列表
     *
     * @param processesVo
     * @param userDetailsVo
     * @return
     */
    PageResult<Processes> processesList(ProcessesVo processesVo, UserDetailsVo userDetailsVo);

    /**
     * 查询所有流程名称和处理编号
     *
     * @param Id
     * @return
     */
    List<Map<String, Object>> getWaitProcessVers(long Id);

    /**
     * 机器人总览
     *
     * @param userId
     * @param procCode
     * @param userName
     * @return
     */
    Map<String, Integer> geRunOverview(long userId, String procCode, String userName);

    /**
     * 保存流程
     *
     * @param processes
     * @param procUserMaps
     * @param userDetailsVo
     */
    void saveProcesses(Processes processes, List<ProcUserMap> procUserMaps, UserDetailsVo userDetailsVo);

    /**
     * 流程审核
     *
     * @param userDetailsVo
     * @param procCode
     * @param version
     * @param commitSign
     * @param procUserMaps
     * @return
     */
    ResultStatus procAudit(UserDetailsVo userDetailsVo, String procCode, String version, String commitSign, List<ProcUserMap> procUserMaps);


    /**
     * 查询流程参数
     *
     * @param procCode
     * @param version
     * @param debugMode
     * @return
     * @throws Exception
     */
    Object params(String procCode, String version, Boolean debugMode) throws Exception;

    /**
     * 流程分页
     *
     * @param processesVo
     * @return
     */
    PageResult<Map<String, Object>> getOwberProcList(ProcessesVo processesVo);

    /**
     * 保存流程类型和流程编号
     *
     * @param mapList
     */
    void saveMappingRelationship(List<Map<String, Object>> mapList);

    /**
     * 首页
     *
     * @param processesVo
     * @return
     */
    ResultVo<?> getStatisticalData(ProcessesVo processesVo);

    /**
     * 解压文件
     *
     * @param unzipPath
     * @param path
     */
    void unzipFile(String unzipPath, String path);

    /**
     * 流水线上的流程下转
     *
     * @param processesVo
     * @param userDetailsVo
     */
    void devUpProcStatus(ProcessesVo processesVo, UserDetailsVo userDetailsVo);

    /**
     * 返回流程编辑模块提示
     *
     * @param procCode
     * @return
     */
    String processReturnPrompt(String procCode);

    /**
     * 返回流程编辑
     *
     * @param procCode
     * @param procPrompt
     * @param processes
     * @param userDetailsVo
     */
    void returnProcesses(String procCode, String procPrompt, Processes processes, UserDetailsVo userDetailsVo);

    /**
     * 上传流程
     *
     * @param file
     * @param orgCode
     * @param userDetailsVo
     * @return
     */
    Long inSertProccess(MultipartFile file, String orgCode, UserDetailsVo userDetailsVo) throws Exception;

    /**
     * 上传流程 出现相同处理编号插入新流程
     *
     * @param processes
     */
    void insertProce(Processes processes);

    /**
     * 流程选择分页模糊查询
     */
    PageResult<Processes> schProcList(ProcessesVo processesVo);

    /**
     * 查询所属流程或属下用户的部门
     *
     * @param code
     * @param name
     * @return
     */
    List<Map<String, Object>> getProUsersOrUserDepts(String code, String name);

    /**
     * 保存参数
     *
     * @param processesVo
     * @param procCode
     * @param userDetailsVo
     * @return
     */
    RpaJob saveParam(ProcessesVo processesVo, String procCode, UserDetailsVo userDetailsVo);

    /**
     * 删除流程
     *
     * @param dealUploadFile
     */
    void dealUploadFile(String dealUploadFile);

    /**
     * 保存我的任务
     *
     * @param processesVo
     * @param coeCode
     * @param userDetailsVo
     * @return
     */
    RpaJob saveMyJob(ProcessesVo processesVo, String coeCode, UserDetailsVo userDetailsVo);

    /**
     * 查询用户处理日志列表
     *
     * @param logSearchVo
     */
    Map<Object, Object> getLogList(LogSearchVo logSearchVo);

    /**
     * 日志回放
     *
     * @param logSearchVo
     */
    Map<String, Object> playLogList(LogSearchVo logSearchVo);

    /**
     * 监控日志
     *
     * @param logSearchVo
     */
    Map<String, Object> monitorLogList(LogSearchVo logSearchVo);

    /**
     * 带9的日志查询
     *
     * @param logSearchVo
     */
    Map<Object, Object> get9LogList(LogSearchVo logSearchVo);

    /**
     * 删除流程时 删除附件
     *
     * @param procV
     */
    void delFileProc(Processes procV);

    /**
     * 日志下载
     *
     * @param logSearchVo
     * @return
     */
    List<Map<String, Object>> exportLog(LogSearchVo logSearchVo);

    /**
     * 补充描述
     *
     * @param procCode
     * @return
     */
    List<Map<String, Object>> getLogType(String procCode);

    /**
     * 查询流程节点时间/超时处理节点
     *
     * @param logSearchVo
     * @return
     */
    JSONObject getProNodeShowTime(LogSearchVo logSearchVo);

    /**
     * 运营总览折线图
     *
     * @param orgCode
     * @return
     */
    ResultVo<?> operationTrendChart(String orgCode);

    /**
     * (删除)流程
     *
     * @param ids
     */
    void delProcess(Long[] ids);

    /**
     * 根据流程名称删除流程信息
     *
     * @param procname
     */
    void delProcDeveloperUser(String procname);

    /**
     * 移交用户
     *
     * @param procCode
     * @param processes
     * @return
     */
    String checkStudioSeries(String procCode, Processes processes);

    /**
     * 流程列表
     *
     * @param sceneVo
     * @return
     */
    PageResult<Processes> sceneProcList(ScenesAgentProcVo sceneVo);

    /**
     * 统计
     *
     * @param userName
     * @param code
     * @return
     */
    Map<String, Object> statistical(String userName, String code);

    /**
     * 封装总次数 流程执行次数 异常次数
     *
     * @param params
     * @param code
     */
    void getStatis(Map<String, Object> params, String code);
}
