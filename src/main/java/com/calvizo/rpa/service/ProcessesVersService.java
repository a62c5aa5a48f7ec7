package com.calvizo.rpa.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.vo.ProcessesVersVo;
import com.calvizo.rpa.model.vo.ReturnVersVo;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.List;

/**
 * Version service over ProcessesVers on MyBatis-Plus IService. Paged queries take a
 * ProcessesVersVo and return PageResult. dealStatus, returnVer, modifyStatus, verDelete and
 * verModify return void, so any failure there can only surface as an exception. procVersStatus
 * reports through an int and getLastVersion through a String.
 */
public interface ProcessesVersService extends IService<ProcessesVers> {

    /**
     * 查询被调度版本
     * @param version
     * @return
     */
    PageResult<ProcessesVers> getPageData(ProcessesVersVo version);

    /**
     * Takes a primitive long id and boolean state, so neither can be null; the meaning of the int
     * result is not fixed by the signature.
     */
    int updateState(long procId, boolean state);

    /**
     * 流程版本分页查询
     * @param version
     * @return
     */
    PageResult<ProcessesVers> getVerList(ProcessesVersVo version);

    /**
     * 流程版本查询 （分页）
     * @param version
     * @return
     */
    PageResult<ProcessesVers> procVerList(ProcessesVersVo version);
    /**
     * 流程版本提交审核
     * @param userDetailsVo
     * @param processesVers
     */
    void dealStatus(UserDetailsVo userDetailsVo, ProcessesVers processesVers);

    /**
     * 查询版本是否可以被审核
     * @param code
     * @return
     */
    int procVersStatus(String code);

    /**
     * 流程版本审核
     * @param processesVo
     * @param userDetailsVo
     * @param code
     * @param commitSign
     * @param processesVers
     * @return
     */
    ResultStatus procVerAudit(String processesVo, UserDetailsVo userDetailsVo, String code, String commitSign, List<ProcUserMap> processesVers);

    /**
     * 获取版本管理的流程修改提示
     * @param returnVersVo
     * @return
     */
    String procVerPrompt(ReturnVersVo returnVersVo);

    /**
     * 返回流程修改（版本）
     * @param userDetailsVo
     * @param returnVersVo
     * @param processesVers
     * @param prversPrompt
     */
    void returnVer(UserDetailsVo userDetailsVo, ReturnVersVo returnVersVo, ProcessesVers processesVers, Processes prversPrompt);

    /**
     * 删除流程版本附件
     * @param procV
     */
    void delFileVers(ProcessesVers procV);

    /**
     * 生产网禁止修改
     * @param version
     */
    void modifyStatus(ProcessesVers version);

    /**
     * 根据流程的版本信息流程处理
     * @param version
     */
    void verDelete(String version);

    /**
     * 生产及生产准入网禁止修改
     * @param version
     * @param processesVers
     */
    void verModify(ProcessesVers version, ProcessesVersVo processesVers);

    /**
     * 查询打开流程在调试区的提示
     * @param version
     * @return
     */
    String verPrompt(ProcessesVers version);

    /**
     * 判断多个流程（流水）的状态
     * @param code
     * @return
     */
    List<String> queryProVerStatus(String code);

    /**
     * 查询最大的版本
     * @param version
     * @return
     */
    String getLastVersion(String version);

    /**
     * 根据用户信息判断流程信息
     * @param username
     */
    void delProcVerDeveloperUser(String username);

}
