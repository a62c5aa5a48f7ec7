package com.calvizo.rpa.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.SchedUserMap;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.List;

/**
 * <p>
 * 定时任务与用户映射关系 服务类
 * </p>
 *
 */
public interface SchedUserMapService extends IService<SchedUserMap> {

    /**
     * 保存调度用户映射关系
     */
    void saveMap(RpaProcessSchedule schedule, List<SchedUserMap> defUserList, UserDetailsVo loginUser);


}
