/*
 * Pairs a job number, held as a string, with the status to set for that job.
 */
package com.calvizo.rpa.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 修改任务状态的参数
 */
@Data
public class JobStatusVo {

    @ApiModelProperty(value = "任务编号")
    private String jobNo;

    @ApiModelProperty(value = "任务状态")
    private String status;
}
