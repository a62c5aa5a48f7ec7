/*
 * Declares the MyBatis-Plus service for ProcUserMap rows, adding a lookup that returns Processes
 * for a ProcessesVo filter.
 */
package com.calvizo.rpa.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.vo.ProcessesVo;

import java.util.List;

public interface ProcUserMapService extends IService<ProcUserMap> {
    /**
     * 查询所属流程或属下用户的部门的所有流程
     *
     * @param processesVo
     * @return
     */
    List<Processes> getProcUserMap(ProcessesVo processesVo);

    /**
     * Removes mapping rows for a whole list of user ids in one call.
     */
    void removeByUserIds(List<Long> uIds);
}
