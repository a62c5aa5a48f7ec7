/*
 * Paged lookup of queues, labelled spaces in the API docs, by id or name; page and size default to
 * 1 and 10.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "空间查询条件")
public class OapiQueueVo {

    @ApiModelProperty("当前页")
    private Integer page = 1;

    @ApiModelProperty("每页数量")
    private Integer size = 10;

    @ApiModelProperty("空间id")
    private Long queueId;

    @ApiModelProperty("空间名")
    private String queueName;
}
