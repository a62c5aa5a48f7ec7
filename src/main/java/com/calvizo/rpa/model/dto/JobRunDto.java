/*
 * Carries one scheduled job run for JSON output: its process and instance names, its developer and
 * owner users, its scheduled, robot start and actual start times, and its status.
 */
package com.calvizo.rpa.model.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.sql.Timestamp;

@Data
public class JobRunDto {

    //流程名
    private String schName;

    //流程实例名称
    private String procName;

    //研发用户
    private String developerUser;

    //责任人用户
    private String owberUser;
    //定时时间
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp jobTime;

    //流程启动时间
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp robotStartTime;

    //实际启动时间
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp startTime;

    //状态
    private String status;
}
