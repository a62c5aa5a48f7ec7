/*
 * Query for one queue's items, taking paging from OapiPage and filtering by priority, status, a
 * time range and free text.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "队列项查询条件")
public class OapiQueueItemQueryVo extends OapiPage {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "队列名", required = true)
    private String queueName;
    @ApiModelProperty("优先级 high/normal/low")
    private String priority;
    @ApiModelProperty("状态")
    private String status;
    /**
     * Text in Lucene query syntax, so reserved characters such as colons or quotes must be escaped
     * to be matched literally.
     */
    @ApiModelProperty("过滤条件（Lucene 语法）")
    private String filter;
    @ApiModelProperty("开始时间")
    private String from;
    @ApiModelProperty("结束时间")
    private String to;
}
