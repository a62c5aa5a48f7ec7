/*
 * Declares MyBatis statements over the share-file table and the job, agent and process tables it
 * refers to, on top of the generic search mapper bound to ShareFileV2. The update selects one row
 * by ID, stamps it with the database's current time, and takes the older ShareFile model.
 */
package com.calvizo.api.apitwo.mapper;

import com.calvizo.api.apione.model.ShareFile;
import com.calvizo.api.apitwo.model.ShareFileV2;
import com.calvizo.common.base.mapper.ISearchMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Both selects return raw column maps. The job lookup's left join keeps the job row, with null
 * agent columns, unless CURR_ROBOT_NO equals exactly '-' + AGENT_NO + '-', for example '-A01-' for
 * agent A01.
 */
public interface ShareFileV2Mapper extends ISearchMapper<ShareFileV2> {
    /**
     * 更新删除状态
     *
     * @param shareFile
     * @return
     */
    @Update("UPDATE t_rpa_share_file SET LAST_OPER_TYPE = #{lastOperType}, LAST_OPER_TIME = now(),FILE_ALL_PATH = #{fileAllPath} WHERE ID = #{id}")
    int deleteSharefile(ShareFile shareFile);


    /**
     * 根据任务编号反查执行信息
     *
     * @param jobNo
     * @return
     */
    @Select("SELECT job.JOB_NO,job.SCH_NAME,job.PROC_CODE,job.PROC_NAME,job.OWBER_USER_ID,job.OWBER_USER,job.APPLY_USERS,agent.AGENT_NO,agent.AGENT_ALIAS " +
            "FROM ( SELECT * FROM t_rpa_job WHERE JOB_NO = #{jobNo} ) AS job " +
            "LEFT JOIN t_cda_agent agent ON job.CURR_ROBOT_NO = concat( '-', agent.AGENT_NO, '-' )")
    List<Map<String, Object>> selectExecuteInfoWithJobNo(String jobNo);

    /**
     * 根据流程编号查询流程编号及流程名称
     */
    @Select("SELECT PROC_CODE,PROC_NAME from t_rpa_process where PROC_CODE = #{procCode}")
    List<Map<String, Object>> selectExecuteInfoWithProCode(String procCode);

}
