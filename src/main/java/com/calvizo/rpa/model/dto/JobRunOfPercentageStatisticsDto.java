/*
 * Holds the running, pending and stopping job counts, each starting at 0 when unset.
 */
package com.calvizo.rpa.model.dto;

import lombok.Data;

/**
 * @description: 流程运行百分比返回实体
 */
@Data
public class JobRunOfPercentageStatisticsDto {
    private long running = 0L;
    private long pending = 0L;
    private long stopping = 0L;

}
