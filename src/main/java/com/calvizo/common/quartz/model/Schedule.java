/*
 * Carries the schedule fields shared by its subclasses, with Lombok generating accessors and
 * MyBatis-Plus mapping the fields to columns. startTime is excluded from mapping. The cron-related
 * fields hold an expression and its description alongside the mode, command and time they
 * describe.
 */
package com.calvizo.common.quartz.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.sql.Timestamp;

/**
 * 调度的公共字段（t_rpa_process_schedule）
 */
@Getter
@Setter
public abstract class Schedule extends ISearchEntity {

    private static final long serialVersionUID = 1L;

    /** 状态：停用 */
    public static final Integer STATUS_UNDO = 1;

    /**
     * Stored as text, so it must be converted before it can serve as CronExpressionFactory's
     * Integer mode.
     */
    @ApiModelProperty(value = "调度模式：0：定时 1：每分钟 2：每小时 3：每天 4：每周 5：每月 6：自定义")
    protected String scheduleMode;

    @ApiModelProperty(value = "调度命令")
    protected String scheduleCommand;

    @ApiModelProperty(value = "调度时间")
    protected String scheduleTime;

    @ApiModelProperty(value = "调度开始时间")
    @TableField(exist = false)
    protected Timestamp startTime;

    @ApiModelProperty(value = "调度结束时间")
    protected Timestamp endTime;

    @ApiModelProperty(value = "调度cron表达式")
    protected String scheduleExpre;

    @ApiModelProperty(value = "调度表达式中文描述")
    protected String scheduleExpreDesc;

    @ApiModelProperty(value = "下次执行时间")
    protected Timestamp nextExeTime;

    @ApiModelProperty(value = "任务类型：1异步任务 2同步任务")
    protected Integer jobType;

    @ApiModelProperty(value = "状态：0启用、1停用")
    protected Integer status;

    @ApiModelProperty(value = "任务执行类路径")
    protected String jobClassPath;

    @ApiModelProperty(value = "是否集群")
    protected Boolean cloudJob;
}
