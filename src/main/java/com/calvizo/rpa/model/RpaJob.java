/*
 * MyBatis-Plus entity for one job row: table columns first, then fields marked exist = false that
 * are computed for display. Jackson writes its Timestamp fields as yyyy-MM-dd HH:mm:ss in GMT+8.
 * JobQueueProducer.addJob copies the routing fields into a JobQueueBean: execRobotsNo, orgCode,
 * priority, jobOrder, compliant, operatingSystem and the process identity. The stopping hash
 * stores whole RpaJob objects, so the class must stay storable by the Redis serializer in use.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.sql.Timestamp;

/**
 * RPA作业（t_rpa_job；开放接口的 OapiRpaJob、机器人接口的 JobRealRedoVo 映射同一张表）
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("作业信息")
@TableName("t_rpa_job")
public class RpaJob extends ISearchEntity {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "任务调度ID")
    private Long scheduleId;
    @ApiModelProperty(value = "调度名称")
    private String schName;
    @ApiModelProperty(value = "任务编号")
    private String jobNo;
    /**
     * addJob falls back to the current millisecond time when this is null. Within one priority,
     * lower values are taken from the queue first.
     */
    @ApiModelProperty(value = "任务顺序，当前毫秒值")
    private Long jobOrder;
    @ApiModelProperty(value = "任务类型：plan计划,用户名")
    private String jobType;
    @ApiModelProperty(value = "当前执行机器人")
    private String currRobotNo;
    @ApiModelProperty(value = "当前执行机器人名称")
    private String currRobotName;
    /**
     * Read by canRun: blank or -all- allows any robot, and -deptall- allows robots in the job's
     * org subtree. Any other value is a comma-separated list of -agentNo- or -userName- items.
     */
    @ApiModelProperty(value = "候选机器人信息")
    private String execRobotsNo;
    @ApiModelProperty(value = "候选机器人名称（逗号分隔多个）")
    private String execRobotsNames;
    @ApiModelProperty(value = "候选机器人别名（逗号分隔多个）")
    private String execRobotsAlias;
    @ApiModelProperty(value = "流程编号")
    private String procCode;
    @ApiModelProperty(value = "流程名称")
    private String procName;
    @ApiModelProperty(value = "流程文件")
    private String procFile;
    @ApiModelProperty(value = "流程版本")
    private String procVer;
    @ApiModelProperty(value = "流程当前状态:edit编辑中;pre_release待发布;release已发布;deleted已删除")
    private String workStatus;
    @ApiModelProperty(value = "流程运行状态描述")
    private String workStatusDesc;
    @ApiModelProperty(value = "运行者当前身份描述")
    private String identityDesc;
    /**
     * The pattern and GMT+8 zone apply only to JSON conversion; the stored Timestamp value is
     * unchanged.
     */
    @ApiModelProperty(value = "版本发布时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp publishTime;
    /**
     * Serves as the prefix for -deptall- matching: a robot whose org code starts with it may run
     * the job. Null lets any robot that has an org code run it.
     */
    @ApiModelProperty(value = "任务部门编号")
    private String orgCode;
    @ApiModelProperty(value = "当前部门名称")
    private String curOrgName;
    @ApiModelProperty(value = "所有者用户id")
    private Long owberUserId;
    @ApiModelProperty(value = "所有者用户名")
    private String owberUser;
    @ApiModelProperty(value = "开发者用户名")
    private String developerUser;
    @ApiModelProperty(value = "计划时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp scheduleTime;
    @ApiModelProperty(value = "任务产生时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp jobTime;
    @ApiModelProperty(value = "开始运行时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp startTime;
    @ApiModelProperty(value = "结束运行时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp endTime;
    @ApiModelProperty(value = "状态：running:正在运行pending:待执行success:运行成功failed:已经失败stopping:准备停止stopped:已停止pendout:等待超时")
    private String status;
    @ApiModelProperty(value = "等待超时时间，单位秒")
    private Integer pendingTimeout;
    @ApiModelProperty(value = "运行超时时间，单位秒")
    private Integer runningTimeout;
    /**
     * addJob copies this unchanged into the queued bean.
     */
    @ApiModelProperty(value = "人工执行耗时（分钟）")
    private Integer procHandDoMin;
    @ApiModelProperty(value = "自动停止时长，分钟0~100800不进行自动停止")
    private Integer autoStopTime;
    @ApiModelProperty(value = "失败尝试次数")
    private Integer failTryTimes;
    @ApiModelProperty(value = "运行次数")
    private Integer runTimes;
    @ApiModelProperty(value = "调度参数，json表达式")
    private String parameter;
    /**
     * popJob sorts ascending, so -1 runs before 0, 0 before 1, and 1 before 2. A null priority is
     * queued as 0.
     */
    @ApiModelProperty(value = "优先级：0 紧急、1普通、2低级 -1立即执行")
    private Integer priority;
    @ApiModelProperty(value = "描述")
    private String description;
    @ApiModelProperty(value = "使用者信息-部门编号-,-用户名-")
    private String applyUsers;
    @ApiModelProperty(value = "使用者名称描述")
    private String applyUsersDesc;
    @ApiModelProperty(value = "异常名称")
    private String exceptionName;
    @ApiModelProperty(value = "异常内容")
    private String exceptionContent;
    @ApiModelProperty(value = "等待时长")
    private Long pendingTime;
    @ApiModelProperty(value = "运行时长秒")
    private Long runTimeSec;
    @ApiModelProperty(value = "机器人开始时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp robotStartTime;
    @ApiModelProperty(value = "机器人结束时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp robotEndTime;
    @ApiModelProperty(value = "产生方式")
    private String produceType;
    @ApiModelProperty(value = "调度类型 manager 管理者 unManager 非管理者")
    private String schType;
    @ApiModelProperty(value = "等待次数")
    private Integer waitTimes;
    @ApiModelProperty(value = "队列中无任务缓存的等待次数")
    private Integer waitNocacheTimes;
    @ApiModelProperty(value = "等待时段")
    private String waitTimeInterval;
    @ApiModelProperty(value = "关联共享文件数")
    private Long fileRelationCount;
    @ApiModelProperty(value = "设计器版本")
    private String studioVer;
    @ApiModelProperty(value = "终端系列标识")
    private String clientSeries;
    @ApiModelProperty(value = "执行机器人的终端系列")
    private String currClientSeries;
    /**
     * popJob compares this with CompliantConfig.COMPLIANT_MODE. In that mode, only jobs carrying
     * it may run on a robot of a higher series.
     */
    @ApiModelProperty(value = "是否兼容模式,0:兼容,1:严格")
    private Integer compliant;
    /**
     * Forms the last segment of the queue key, with null read as 0, so a robot must report the
     * same value to find the job.
     */
    @ApiModelProperty(value = "系统环境:0:Windows、1:Linux")
    private Integer operatingSystem;
    @ApiModelProperty(value = "最近一次状态变更的操作方（client 为客户端）")
    private String operType;

    /**
     * The fields below are not columns; MyBatis-Plus skips them on insert, update and select
     * mapping.
     */
    @ApiModelProperty(value = "流程ID")
    @TableField(exist = false)
    private Long procId;
    @ApiModelProperty(value = "流程描述")
    @TableField(exist = false)
    private String procDesc;
    @ApiModelProperty(value = "icon")
    @TableField(exist = false)
    private String procIcon;
    @ApiModelProperty(value = "运行时长")
    @TableField(exist = false)
    private String runtime;
    @ApiModelProperty(value = "等待时长")
    @TableField(exist = false)
    private String pendingTimeDesc;
    @ApiModelProperty(value = "日志条数")
    @TableField(exist = false)
    private Long logTotal;
    @ApiModelProperty(value = "运行者类型返回值")
    @TableField(exist = false)
    private String typeDesc;
    @ApiModelProperty(value = "运行者用户名")
    @TableField(exist = false)
    private String typeUser;
    @ApiModelProperty(value = "运行结果")
    @TableField(exist = false)
    private String statusMap;
    @ApiModelProperty(value = "计算开始时间（前天，昨天）")
    @TableField(exist = false)
    private String parseBeginDate;
    @ApiModelProperty(value = "计算结束时间（前天，昨天）")
    @TableField(exist = false)
    private String parseEndDate;
    @ApiModelProperty(value = "计算计划时间（前天，昨天）")
    @TableField(exist = false)
    private String parsePlanDate;
    @ApiModelProperty(value = "分享人")
    @TableField(exist = false)
    private String curName;
    @ApiModelProperty(value = "分享")
    @TableField(exist = false)
    private Integer share;
    @ApiModelProperty(value = "分享状态")
    @TableField(exist = false)
    private String shareStatus;
    @ApiModelProperty(value = "分享时间")
    @TableField(exist = false)
    private String shareTime;
    @ApiModelProperty(value = "是否录像")
    @TableField(exist = false)
    private Boolean whetherVideo;
    @ApiModelProperty(value = "是否实时监控")
    @TableField(exist = false)
    private Boolean realTimeMonitor;
    @ApiModelProperty(value = "是否可重做")
    @TableField(exist = false)
    private Boolean showRedo;
    @ApiModelProperty(value = "兼容模式下是否提示失败")
    @TableField(exist = false)
    private Boolean compliantFailTips;
    @ApiModelProperty(value = "文件名称路径返回")
    @TableField(exist = false)
    private Object fileDesc;
    /**
     * Not a column, yet addJob copies it into the queued bean, so it must be set on the in-memory
     * job before queuing if it is to travel with the job.
     */
    @ApiModelProperty(value = "云商城作业")
    @TableField(exist = false)
    private Boolean mallJob;
}
