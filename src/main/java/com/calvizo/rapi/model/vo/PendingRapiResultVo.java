/*
 * Adds run details to the job fields inherited from RunningRapiResultVo; the field names,
 * underscores included, become the JSON keys robots read.
 */
package com.calvizo.rapi.model.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 机器人空闲心跳返回：下发任务（proc_run），任务字段同 RunningRapiResultVo
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PendingRapiResultVo extends RunningRapiResultVo {

    private String proc_plan_time;

    private String proc_start_time;

    private String parameter;

    private Long proc_pending_time;

    private Integer proc_hand_duration_min;

    private String proChange;

    private String publish;

    private Boolean mallJob;
}
