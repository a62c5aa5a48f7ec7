/*
 * MyBatis-Plus mapping of the xxl_job_log scheduler log table: an auto-increment id, the job group
 * and id, the handler name, and the trigger and handle times with their result codes.
 */
package com.calvizo.sys.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * xxl-job 调度日志表
 */
@Getter
@Setter
@TableName("xxl_job_log")
public class XxlJobLog {

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private Integer jobGroup;

    private Integer jobId;

    private String executorHandler;

    private Date triggerTime;

    private Integer triggerCode;

    private Date handleTime;

    private Integer handleCode;
}
