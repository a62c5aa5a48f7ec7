/*
 * Maps one row of table t_robot_exec_summary through MyBatis-Plus, holding a robot's statistics
 * for one execution date: tenant and department details, durations in seconds and execution counts
 * by outcome. Lombok @Data generates the getters, setters, equals, hashCode and toString. The last
 * two fields are marked exist = false, so MyBatis-Plus leaves them out of SQL and they live only
 * in memory.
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
 * 机器人执行流水统计对象
 */
@Data
@TableName("t_robot_exec_summary")
public class RobotExecSummary implements Serializable {

    /**
     * Deserialization fails when sender and receiver hold different values of this ID, so it stays
     * 1L.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * AUTO leaves the key to the database's auto-increment, so id should stay null before insert;
     * MyBatis-Plus writes the generated key back into this field afterwards.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 租户ID
     */
    private String tenantId;

    /**
     * 机器人编号
     */
    private String agentNo;

    /**
     * 机器人名称
     */
    private String agentAlias;

    /**
     * 机器人类型
     */
    private String agentType;

    /**
     * 机器人所属部门编码
     */
    private String orgCode;

    /**
     * 机器人所属部门
     */
    private String orgName;

    /**
     * 机器人所属部门全路径名称
     */
    private String fullOrgName;
    
    /**
     * 执行日期
     */
    private String execDate;

    /**
     * 机器人运行状态
     */
    private String runStatus;

    /**
     * 在线时长(秒)
     */
    private Long onlineTime;

    /**
     * 运行时长(秒)
     */
    private Long runTimeSec;

    /**
     * 成功执行笔数
     */
    private Long execSuccess;

    /**
     * 失败执行笔数
     */
    private Long execFailed;

    /**
     * 离线时长(秒)
     */
    private Long offlineTime;

    /**
     * 空闲时长(秒)
     */
    private Long freeTime;

    /**
     * 停止笔数
     */
    private Long execStopped;

    /**
     * 用尽笔数
     */
    private Long execRunout;

    /**
     * 冻结笔数
     */
    private Long execPendout;

    /**
     * 任务数
     */
    private Long taskCount;

    /**
     * 创建日期
     */
    private Date createTime;

    /**
     * 更新日期
     */
    private Date modifyTime;

    /**
     * 运行时长数值(非表字段)
     */
    @TableField(exist = false)
    private BigDecimal runTimeSecValue;

    /**
     * 运行时长(中文描述)
     */
    @TableField(exist = false)
    private String runTimeSecValueDesc;
}
