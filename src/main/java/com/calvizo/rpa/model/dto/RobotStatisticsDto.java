/*
 * Counts robots in total and by busy, free, offline and unbound state, each defaulting to 0.
 */
package com.calvizo.rpa.model.dto;

import lombok.Data;

/**
 * @description:机器人统计实体
 */
@Data
public class RobotStatisticsDto {
    private long count = 0L;
    private long busy = 0L;
    private long free = 0L;
    private long offline = 0L;
    private long unbound = 0L;
}
