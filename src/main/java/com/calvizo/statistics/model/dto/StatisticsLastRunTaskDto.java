package com.calvizo.statistics.model.dto;

import com.calvizo.rpa.model.dto.JobRunDto;
import com.calvizo.rpa.model.dto.JobRunOfPercentageStatisticsDto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

/**
 * 控制台监控：未结束的任务（各状态数量与列表）
 */
@Data
public class StatisticsLastRunTaskDto {

    @ApiModelProperty("运行中、等待中、停止中的任务数")
    private JobRunOfPercentageStatisticsDto percentage;

    /**
     * Unfinished jobs, listed next to the per-state counts in percentage.
     */
    @ApiModelProperty("最近的未结束任务")
    private List<JobRunDto> jobs;
}
