/*
 * Carries job statistics: running and pending counts, total runs, and total run time with a text
 * description.
 */
package com.calvizo.rpa.model.dto;

import lombok.Data;

/**
 * The fields are boxed Long, so unset values stay null rather than 0.
 */
@Data
public class JobStatisticsDto {
    //运行中
    private Long running;

    //待运行
    private Long pending;

    //运行任务总数
    private Long runTotal;

    //累计运行时长
    private Long runTimeTotal;

    //累计运行时长-描述
    private String runTimeTotalDesc;
}
