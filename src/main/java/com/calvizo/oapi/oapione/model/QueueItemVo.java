/*
 * Request body for adding one queue item; deadline and keys arrive as raw strings in the formats
 * their descriptions give.
 */
package com.calvizo.oapi.oapione.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import javax.validation.constraints.NotBlank;

/**
 * 新增队列项
 */
@Getter
@Setter
@ApiModel(description = "新增队列项")
public class QueueItemVo {

    @NotBlank
    @ApiModelProperty(value = "队列名", required = true)
    private String queueName;

    @NotBlank
    @ApiModelProperty(value = "优先级 high/normal/low", required = true)
    private String priority;

    @ApiModelProperty("截止时间 yyyy-MM-dd HH:mm:ss")
    private String deadline;

    @ApiModelProperty("队列项内容，JSON 数组 [{\"key\":\"..\",\"value\":\"..\"}]")
    private String keys;
}
