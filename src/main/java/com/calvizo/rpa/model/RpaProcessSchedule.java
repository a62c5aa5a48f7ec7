/*
 * Maps one row of t_rpa_process_schedule on top of the quartz Schedule base class, which supplies
 * the fields ProcessScheduleServiceImpl reads here: cron expression, schedule mode, end time and
 * next execution time. Fields marked exist=false are not columns, so MyBatis-Plus leaves them out
 * of inserts, updates and selects, and the service fills them only for display. SCRIPT_WORK_DAY
 * and SCRIPT_WEEKEND are the script values that make the service store calendar execution days.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.quartz.model.Schedule;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.Map;

/**
 * 流程调度表
 */
@Getter
@Setter
@TableName("t_rpa_process_schedule")
@ApiModel(value = "流程调度表")
public class RpaProcessSchedule extends Schedule {

    private static final long serialVersionUID = -6475240939430674363L;

    /** 状态：启用 */
    public static final Integer Enable = 0;
    /** 日历：仅工作日执行 */
    public static final Integer SCRIPT_WORK_DAY = 2;
    /** 日历：仅周末执行 */
    public static final Integer SCRIPT_WEEKEND = 3;

    @ApiModelProperty(value = "部门名称")
    private String curOrgName;
    @ApiModelProperty(value = "所有者id")
    private Long owberUserId;
    @ApiModelProperty(value = "所有者名")
    private String owberUser;
    /**
     * Required, and at most 64 characters, as checked by checkRunModeProcessSchedule.
     */
    private String schName;
    private String procCode;
    private String procVer;
    /**
     * When set, it must lie between 0 and 2 inclusive. When present, each timeout and count below
     * must be zero or more.
     */
    private Integer priority;
    private String orgCode;
    /**
     * A comma-separated list whose entries may be wrapped in dashes, for example "-A01-,-A02-". A
     * blank value, or the ALL or DEPTALL code, skips the robot check.
     */
    private String execRobotsNo;
    private String execRobotsNames;
    private String execRobotsAlias;
    private String schParam;
    /** 运行模式：time 定时 */
    private String runMode;
    private Integer pendingTimeout;
    private Integer runningTimeout;
    private Integer handDoMin;
    private Integer autoStopTime;
    private Integer failTryTimes;
    /** 每次调度生成的作业数 */
    private Integer schJobNums;
    /** 日历规则：1 不限、2 工作日、3 周末 */
    private Integer script;
    /**
     * versionJudge counts schedules by matching this column against a user name.
     */
    private String developerUser;
    /** xxl-job 任务id */
    private Integer jobInfoId;
    /**
     * Copied into CAL_ID of every calendar day row that setScheduleTime writes.
     */
    private Long calendarId;
    private Integer compliant;
    @ApiModelProperty(value = "终端系列标识")
    private String clientSeries;
    @ApiModelProperty(value = "系统环境:0:Windows、1:Linux")
    private Integer operatingSystem;
    @ApiModelProperty(value = "设计器版本")
    private String studioVer;
    @ApiModelProperty(value = "启用时补发停用期间错过的执行")
    private Boolean startReissue;

    @TableField(exist = false)
    @ApiModelProperty(value = "流程所有者名称")
    private String schOwnerName;
    @TableField(exist = false)
    @ApiModelProperty(value = "负责人，新增调度者")
    private String author;
    @TableField(exist = false)
    private String procName;
    @TableField(exist = false)
    @ApiModelProperty(value = "部门名称（导出）")
    private String curName;
    @TableField(exist = false)
    private String priorityMap;
    @TableField(exist = false)
    private String statusMap;
    @TableField(exist = false)
    @ApiModelProperty(value = "调度的授权用户和部门")
    private Map<String, Object> users;
    @TableField(exist = false)
    @ApiModelProperty(value = "修改时是否取消等待中的作业")
    private Boolean whetherCancel = false;
}
