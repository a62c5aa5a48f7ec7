/*
 * Maps one row of t_job_exec_summary through MyBatis-Plus: per tenant, process, schedule,
 * organization and execution date, it holds run time, backlog time and counts of run outcomes. The
 * counters are plain Long fields, so they may be null. execFailedRate has no column, so reads
 * never fill it; any value comes from code that sets it after loading.
 */
package com.calvizo.statistics.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Lombok generates accessors, equals, hashCode and toString over every field, including the
 * unmapped execFailedRate.
 */
@Data
@TableName("t_job_exec_summary")
public class JobExecSummary implements Serializable{
    private static final long serialVersionUID = 1L;

    /**
     * AUTO leaves the key to the database's auto-increment, so id is null before an insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 租户ID
     */
    private String tenantId;

    /**
     * 流程编码
     */
    private String procCode;

    /**
     * 调度计划ID
     */
    private String scheduleId;

    /**
     * 作业调度名称
     */
    private String schName;

    /**
     * 流程系统名称
     */
    private String procName;

    /**
     * 机构编码
     */
    private String orgCode;

    /**
     * 机构名称
     */
    private String orgName;

    /**
     * 全路径机构名称
     */
    private String fullOrgName;

    /**
     * 执行日期
     */
    private String execDate;

    /**
     * 运行时间：秒
     */
    private Long runTimeSec;

    /**
     * 积压时间
     */
    private Long pendingTime;

    /**
     * 时间偏离次数
     */
    private Long waitTimes;

    /**
     * 运行成功次数
     */
    private Long execSuccess;

    /**
     * 超长运行次数
     */
    private Long execRunout;

    /**
     * 运行失败次数
     */
    private Long execFailed;

    /**
     * 运行中止次数
     */
    private Long execStopped;

    /**
     * 积压溢出次数
     */
    private Long execPendout;

    /**
     * 任务次数
     */
    private Long taskCount;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 修改时间
     */
    private Date modifyTime;

    /**
     * 执行失败率，不映射到数据库列
     */
    @TableField(exist = false)
    private BigDecimal execFailedRate;
}
