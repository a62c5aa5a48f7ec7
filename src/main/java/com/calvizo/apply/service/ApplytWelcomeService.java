/*
 * Defines the welcome-page service contract: run statistics, adding, checking and removing
 * favourites, robot availability, paged recent jobs, job status reads and updates, and the most
 * recently used shared file.
 */
package com.calvizo.apply.service;

import com.calvizo.apply.model.TRpaProcApplyCol;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.TRpaShareFile;
import com.calvizo.rpa.model.vo.RpaJobVo;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ApplytWelcomeService {
    //快捷运行流程统计
    List<Map<String, Object>> getQuickRunData(String begDate, String endDate, UserDetailsVo userInfo, String orgCode);
    //添加收藏
    ResultStatus saveTRpaProcApplyCol(TRpaProcApplyCol tRpaProcApplyCol);

    //取消收藏
    void delTRpaProcApplyCol(String procCode, long userId, long identId);

    boolean isCollection(String procCode, long userId, long identId);

    //我的机器人和机器人工厂，是否有可用机器人
    Map<String, Object> getRobotInfo(UserDetailsVo userDetailsVo);

    PageResult<RpaJob> recentOperationRecord(RpaJobVo jobVo);

    /**
     * Returns a wildcard ResultVo, so callers cannot rely on the payload type.
     */
    ResultVo<?> updateJobStatus(String flag, String procCode);

    Map<String, Object> getJobStatus(String procCode, UserDetailsVo userDetailsVo);

    /**
     * Overload of the three-argument removal that takes a set of ids in place of an identity id.
     */
    void delTRpaProcApplyCol(Set<Long> idSet, String procCode, long userId);

    TRpaShareFile recentlyUsed(Map<String, Object> map);
}
