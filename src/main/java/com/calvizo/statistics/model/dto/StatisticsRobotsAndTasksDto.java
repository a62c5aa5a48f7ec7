package com.calvizo.statistics.model.dto;

import com.calvizo.rpa.model.dto.JobStatisticsDto;
import com.calvizo.rpa.model.dto.RobotStatisticsDto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 控制台监控：机器人状态占比与任务数、运行总时长
 */
@Data
public class StatisticsRobotsAndTasksDto {

    /**
     * Robot counts by state, sent together with the task figures in one monitoring response.
     */
    @ApiModelProperty("机器人（总数、忙碌、空闲、离线、未绑定）")
    private RobotStatisticsDto robots;

    @ApiModelProperty("任务（运行中、等待中、总数、运行总时长）")
    private JobStatisticsDto tasks;
}
