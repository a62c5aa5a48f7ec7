/*
 * Declares MyBatis queries on shared files, jobs, agents and processes, with the SQL held in
 * annotations. The delete keeps the row: it writes the caller's lastOperType and fileAllPath plus
 * the current time for the given id. The job lookup left-joins the agent whose number, wrapped in
 * dashes, equals CURR_ROBOT_NO (agent A01 matches -A01-), so a job with no matching agent still
 * comes back with null agent columns.
 */
package com.calvizo.api.apione.mapper;

import com.calvizo.api.apione.model.ShareFile;
import com.calvizo.common.base.mapper.ISearchMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 共享文件mapper
 */

public interface ShareFileMapper extends ISearchMapper<ShareFile> {

	/**
	 * 删除共享文件信息（逻辑删除）
	 *
	 * @param shareFile
	 * @return
	 */
	@Update("UPDATE t_rpa_share_file SET LAST_OPER_TYPE = #{lastOperType}, LAST_OPER_TIME = now(),"
			+ "FILE_ALL_PATH = #{fileAllPath} WHERE ID = #{id}")
	public int deleteSharefile(ShareFile shareFile);

    /**
     * 根据jobNo 查询机器人、
     * @param jobNo
     * @return
     */
    @Select("SELECT job.JOB_NO,job.SCH_NAME,job.PROC_CODE,job.PROC_NAME,job.OWBER_USER_ID,job.OWBER_USER,job.APPLY_USERS,agent.AGENT_NO,agent.AGENT_ALIAS FROM ( SELECT * FROM t_rpa_job WHERE JOB_NO = #{jobNo} ) AS job LEFT JOIN t_cda_agent agent ON job.CURR_ROBOT_NO = concat( '-', agent.AGENT_NO, '-' )")
    public List<Map<String, Object>> selectExecuteInfoWithJobNo(String jobNo);

	/**
	 * Each matching process comes back as a map keyed by column name, and an unknown code gives an
	 * empty list.
	 */
	@Select("SELECT PROC_CODE,PROC_NAME from t_rpa_process where PROC_CODE = #{procCode}")
	public List<Map<String, Object>> selectExecuteInfoWithProCode(String proCode);
}
