/*
 * Request body for deleting a queue (space), which carries both a numeric id and a name. Swagger
 * marks both fields as required in the generated API description. Each field has a plain getter
 * and setter.
 */
package com.calvizo.oapi.oapithree.model;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

public class OapiQueueDelDto {

    @ApiModelProperty(value = "空间id(空间id和空间名不同时为空)", required = true)
    @NotBlank(message = "空间id(空间id和空间名不同时为空)")
    private Long queueId;

    @ApiModelProperty(value = "空间名(空间id和空间名不同时为空)", required = true)
    @NotBlank(message = "空间名(空间id和空间名不同时为空)")
    private String queueName;

    public Long getQueueId() {
        return queueId;
    }

    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }
}
