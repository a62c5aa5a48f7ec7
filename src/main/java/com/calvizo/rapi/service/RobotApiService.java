package com.calvizo.rapi.service;

import com.calvizo.common.base.service.IBaseService;
import com.calvizo.rapi.model.vo.BaseRapiResultVo;
import com.calvizo.rapi.model.vo.JobRealRedoVo;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaLibrary;
import com.calvizo.rpa.model.vo.HandSaveJobVo;
import com.calvizo.rpa.model.vo.OrgVo;
import com.calvizo.rpa.model.vo.RapiRobotVo;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * rapi服务类
 * </p>
 *
 */
public interface RobotApiService extends IBaseService {


    /**
     * 查询库函数
     * @return
     */
    public List<RpaLibrary> getRpaLibList(String orgNo,String agentType, String agentTy, Integer syncCode);

    /**
     * 获取授权点数信息
     * @param robotNo 机器人编号
     * @return
     */
    public List<Map<String, Object>> getLicenseMessage(String robotNo, UserDetailsVo user);

    /**
     * 查询流程列表接口
     * @param robot 机器人对象
     * @param orgNo 机构编号
     * @return 流程内容
     */
    public List<Map<String,Object>> procList(CdaAgent robot, RapiRobotVo orgNo);


    /**
     * Variant of procList that takes the request parameters as a raw map instead of a RapiRobotVo,
     * and returns rows in the same map form.
     */
    public List<Map<String, Object>> procListOld(CdaAgent agent, Map<String,Object> param);

    /**
     * 机器人网络信息上报
     * @param data 网络信息json字符串
     * @return 返回结果
     */
    public String robotsUpInfo(String data);


    /**
     * 更新提交接口
     * @param updateData 更新数据信息
     * @param robotNo 指定机器人
     * @return 更新清单
     */
    public String upCommit(String updateData, String robotNo);

    /**
     * 立即运行
     * @param user 操作人
     * @param robot 机器人
     * @param procCode 流程编号
     * @param isStartUp 任务级别（1：红色运行 2：黄色运行 3：绿色运行）
     * @return 任务编号
     */
    public Map<String,Object> run(UserDetailsVo user, CdaAgent robot, String procCode,String isStartUp);

    /**
     * 条件作业立即保存
     * @param handSaveJobVo：作业参数
     * @param res：机器人信息
     */
    public RpaJob saveJob(HandSaveJobVo handSaveJobVo, CdaAgent res);

    /**
     * Has no return value, so the caller gets no result back from this call; only an exception
     * signals failure.
     */
    void robotIdentity(String info, CdaAgent agent, Map<String,Object> param);

    /**
     * 根据机器人编号查询CdaAgent
     * @param robotNo 机器人编号
     * @param robotType 机器人类型1 Robot, 2 助手
     * @return 返回实体
     */
    CdaAgent queryByNo(String robotNo, String robotType);

    /**
     * 机构下拉列表
     * @param orgId 行政组织ID
     * @return 机构下拉列表
     */
    public List<OrgVo> orgDefList(String  orgId);

    /**
     * rpai/robots/heart rapi接口
     * @param cdaAgent 机器人对象
     * @param param 机器人页面信息
     * @return 业务处理结果
     */
    public BaseRapiResultVo robotsOrAssistantHeart(CdaAgent cdaAgent, Map<String, Object> param);

    /**
     * Callers must catch or rethrow IOException, and the result is typed as Object, so callers
     * cast it themselves.
     */
    public Object runParams(String robotNo, String procCode) throws IOException;

    /**
     * Nothing is returned and no checked exception is declared, so this call does not report
     * whether the unzip succeeded.
     */
    public void unzipFile(String plancode, String path);


    public void realRedo(JobRealRedoVo jobRealRedoVo);

    /**
     * Takes the same arguments and returns the same result type as robotsOrAssistantHeart.
     */
    BaseRapiResultVo robotsHeart(CdaAgent cdaAgent, Map<String, Object> param);
}
