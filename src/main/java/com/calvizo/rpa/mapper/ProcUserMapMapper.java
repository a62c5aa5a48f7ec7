/*
 * Maintains ProcUserMap links between processes and users on top of BaseMapper CRUD. It can read
 * processes through those links, save a link from a parameter map, list user ids for a process
 * code, and remove rows by a list of user ids.
 */
package com.calvizo.rpa.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.vo.ProcessesVo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProcUserMapMapper extends BaseMapper<ProcUserMap> {
    List<Processes> getProcUserMap(ProcessesVo processesVo);

    void saveProcUserMap(Map<String, Object> paramMap);

    List<Long> selectUserIdInProcUserMap(String procCode);

    void removeByUserIds(@Param("idList") List<Long> idList);

}
