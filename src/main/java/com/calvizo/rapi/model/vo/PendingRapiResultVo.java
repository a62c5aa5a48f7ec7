package com.calvizo.rapi.model.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 机器人空闲心跳返回：下发任务（proc_run）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PendingRapiResultVo extends BaseRapiResultVo {

    private String job_id;

    private String job_no;

    private String proc_code;

    private String proc_name;

    private String proc_ver;

    private String proc_path;

    private String proc_plan_time;

    private String proc_start_time;

    private String parameter;

    private Long proc_pending_time;

    private Integer proc_hand_duration_min;

    private String proChange;

    private Long file_size;

    private String publish;

    private Boolean mallJob;
}
