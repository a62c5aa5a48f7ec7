package com.calvizo.rpa.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.vo.RpaProcessScheduleVo;
import com.calvizo.rpa.model.vo.SchedUserMapVo;
import com.calvizo.rpa.model.vo.UserShareVo;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 流程调度 服务类
 * </p>
 */
public interface ProcessScheduleService extends IService<RpaProcessSchedule> {

    /**
     * 根据流程编码查询消息
     *
     * @param procV
     * @return
     */
    PageResult<RpaProcessSchedule> processScheduleList(RpaProcessScheduleVo procV);

    /**
     * 根据脚本id查询消息
     *
     * @param processNo
     * @param procCode
     * @return
     */
    List<String> script(Long processNo, Long procCode);

    /**
     * 保存计划
     *
     * @param rpaProcessSchedule
     * @return
     */
    boolean saveRpaProcessSchedule(RpaProcessSchedule rpaProcessSchedule);

    /**
     * 删除计划
     *
     * @param id
     * @return
     */
    boolean delRpaProcessSchedule(long id);

    /**
     * 修改计划
     *
     * @param rpaProcessSchedule
     * @return
     */
    boolean editRpaProcessSchedule(RpaProcessSchedule rpaProcessSchedule);

    /**
     * 获取计划列表
     *
     * @param procV
     * @return
     */
    PageResult<RpaProcessSchedule> scheduleList(RpaProcessScheduleVo procV);

    /**
     * 获取调度列表的所有人以及所有部门
     *
     * @param procV
     * @return
     */
    PageResult<RpaProcessSchedule> processScheduleOwnerList(RpaProcessScheduleVo procV);

    /**
     * 获取全部用户
     *
     * @return
     */
    PageResult<User> ownerByUser(UserDetailsVo userDetailsVo, UserDetailsVo ownerVo);

    /**
     * 根据组织机构查询流程宽表
     *
     * @param orgCode
     * @param processesName
     * @return
     */
    List<RpaProcessSchedule> scheduleprocCodeList(String orgCode, String processesName);

    /**
     * Void, so the caller gets no count or flag back; the whole share is described by the
     * UserShareVo.
     */
    void saveUserShare(UserShareVo userShareVo);

    /**
     * 根据调度id回显流程分享的用户
     *
     * @param schedId
     * @return
     */
    List<Map<String, Object>> echoUserShare(Long schedId);

    /**
     * 移交用户
     *
     * @param schedule
     * @param orgCode
     * @return
     */
    List<SchedUserMapVo> queryOwnerByUser(UserDetailsVo schedule, String orgCode);

    /**
     * Returns one Date for the schedule; nums is a primitive int, so it cannot be null.
     */
    Date getNextExeTime(RpaProcessSchedule schedule, int nums);

    /**
     * Void, so any outcome reaches the caller only through the schedule or next list passed in, an
     * exception, or stored state. current is the reference time for the check.
     */
    void nextTimesSatisfy(RpaProcessSchedule schedule, List<String> next, Date current);

    /**
     * 获取所属订阅调度数量
     *
     * @param ownOrgCode 登录账号所选组织机构
     * @param proccode  流程编码
     * @return
     */
    Long getProcessWithScheduleNums(String ownOrgCode, String proccode);

    /**
     * 根据传过来流程编码查询调度信息
     *
     * @param procVo
     * @return
     */
    RpaProcessSchedule getSchOwnerOrgCodeUserName(RpaProcessScheduleVo procVo);

    /**
     * 判断选中调度，是否有正在运行中的流程
     *
     * @param pSchedule
     * @param oName
     * @return
     */
    Boolean checkRunModeProcessSchedule(RpaProcessSchedule pSchedule, String oName);

    /**
     * 根据流程编码查询流程信息，判断版本
     *
     * @param userName
     * @param procCode
     * @return
     */
    Boolean versionJudge(String userName, String procCode);

    /**
     * @param sceneCode
     * @param userName
     * @param procCode
     * @return
     */
    Boolean SceneJudge(String sceneCode, String userName, String procCode);

    /**
     * 如果注销改组织下的机器人开启运行，直接返回失败
     *
     * @param userName
     * @param procCode
     * @param sceneCode
     * @param orgCode
     * @param runMode
     * @return
     */
    Integer robotJudges(String userName, String procCode, String sceneCode, String orgCode, Integer runMode);

    /**
     * Void, so a failed check can only surface as an exception or a side effect; both arguments
     * are boxed Integers and may be null.
     */
    void judge(Integer code, Integer flag);

    /**
     * Returns a ResultVo rather than the boolean used by save, edit and delete, so the caller must
     * inspect the returned value for the outcome.
     */
    ResultVo<?> setScheduleTime(RpaProcessSchedule rpaSchedule, List<String> schedTime, String remark);
}
