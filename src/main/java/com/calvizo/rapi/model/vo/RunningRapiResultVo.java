/*
 * Job fields that identify the job to stop; snake_case names stay as written in JSON, and
 * file_size is a Long that stays null when unset.
 */
package com.calvizo.rapi.model.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 机器人运行中心跳返回：停止任务（proc_stop）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RunningRapiResultVo extends BaseRapiResultVo {

    private String job_id;

    private String job_no;

    private String proc_code;

    private String proc_name;

    private String proc_ver;

    private String proc_path;

    private Long file_size;
}
