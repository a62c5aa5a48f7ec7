/*
 * Sets one schedule's state, with 1 stopping the schedule and 0 enabling it.
 */
package com.calvizo.oapi.oapithree.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "修改调度状态")
public class OapiScheduleDto {

    @ApiModelProperty("调度id")
    private Long id;

    @ApiModelProperty("调度状态 1停止 0启用")
    private Integer status;
}
