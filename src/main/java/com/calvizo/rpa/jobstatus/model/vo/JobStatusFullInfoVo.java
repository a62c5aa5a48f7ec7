/*
 * Holds one job status change as pushed onto the JobStatusCache lists. It is Serializable so it
 * can be stored in Redis, and its id also picks the queue.
 */
package com.calvizo.rpa.jobstatus.model.vo;

import java.io.Serializable;
import java.sql.Timestamp;

import lombok.Data;

/**
 * 任务状态变更的完整信息（放入状态缓存队列）
 */
@Data
public class JobStatusFullInfoVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Chooses the queue as id modulo threadNum, with null read as 0.
     */
    private Long id;
    private String jobNo;
    private String status;
    private Timestamp modifyTime;
    private String operType;
    private String currRobotNo;
    private String currRobotName;
    private Long pendingTime;
    private Timestamp startTime;
    private Timestamp endTime;
    private Integer runTimes;
    private Long runTimeSec;
    private String description;
    private String exceptionName;
    private String exceptionContent;
    private Timestamp robotStartTime;
    private Timestamp robotEndTime;
}
