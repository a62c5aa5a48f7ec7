/*
 * MyBatis-Plus mapper for t_cda_session rows: the recorder inserts and updates them through the
 * inherited generic methods, and the four declared queries select or count sessions by job or by
 * state.
 */
package com.calvizo.rpa.session.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rpa.session.model.CdaSession;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CdaSessionMapper extends ISearchMapper<CdaSession> {

    /** 已结束、有录屏文件且未生成缩略图的会话 */
    List<CdaSession> querySessionList();

    /** 任务（JOB_NO）的会话，最新的在前 */
    List<CdaSession> findSession(@Param("jobNo") String jobNo);

    /** 任务的会话数 */
    Long cdaSessionCount(@Param("jobId") Long jobId);

    /** 任务录制中（R）的会话数 */
    Long cdaMonitorCount(@Param("jobId") Long jobId);
}
