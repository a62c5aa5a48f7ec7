package com.calvizo.statistics.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * 某一时刻运行中的机器人数与等待中的任务数
 */
@Getter
@Setter
@TableName("t_robot_peak_value")
public class RobotPeakValue extends ISearchEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The tenant the sample belongs to. The counts are Long, so an absent count stays null rather
     * than 0.
     */
    private String tenantId;

    /** 统计时刻 yyyy-MM-dd HH:mm */
    private String execDate;

    /** 运行中的机器人数 */
    private Long robotValue;

    /** 等待中的任务数 */
    private Long taskValue;
}
