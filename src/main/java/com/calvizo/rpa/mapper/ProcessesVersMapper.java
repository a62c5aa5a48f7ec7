/*
 * Version-level process queries over ProcessesVers, on top of BaseMapper CRUD. They list versions
 * by version or process filters, read and change work status per process code, and remove
 * developer links.
 */
package com.calvizo.rpa.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.common.mybatisInterceptor.Permissions;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.vo.ProcessesVersVo;
import com.calvizo.rpa.model.vo.ProcessesVo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProcessesVersMapper extends BaseMapper<ProcessesVers> {
    List<ProcessesVers> getPageData(ProcessesVersVo processesVersVo);

    List<ProcessesVers> studioProcList(ProcessesVo processesVo);

    List<ProcessesVers> getVerList(ProcessesVersVo processesVersVo);

    @Permissions(fieldName = "loginOrgCode")
    List<ProcessesVers> procVerList(ProcessesVersVo processesVersVo);

    /**
     * Takes the new and old work status plus a process code; all three are Strings, so swapping
     * the arguments compiles but changes the update.
     */
    void updateVerStatus(@Param("workStatus") String workStatus,@Param("oldWorkStatus") String oldWorkStatus,@Param("procCode") String procCode);

    int procVersStatus(@Param("procCode") String procCode);

    List<ProcessesVers> upProcVersId(@Param("procCode") String procCode);

    List<ProcessesVers> getVersByStatus(ProcessesVers one);

    ProcessesVers selectByCVRelease(Map<String, Object> paramMap);

    List<String> queryProVerStatus(@Param("procCode") String procCode);

    void delProcVerDeveloperUser(@Param("userName") String userName);
}
