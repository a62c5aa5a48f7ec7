/*
 * Wraps the single job id used as a query parameter.
 */
package com.calvizo.rpa.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 按任务 id 查询的参数
 */
@Data
public class JobIdVo {

    @ApiModelProperty(value = "任务id")
    private Long jobId;
}
