/*
 * One run-log entry, tied to a job by jobNo and to a process node by flow and tagId; @Data gives
 * equals over every field, so identical entries compare equal.
 */
package com.calvizo.oapi.oapione.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 机器人运行日志（Elasticsearch 运行日志索引的一条）
 */
@Data
@ApiModel(value = "机器人运行日志")
public class RobotRunLog {

    @ApiModelProperty("任务编号")
    private String jobNo;
    @ApiModelProperty("日志时间")
    private String logTime;
    @ApiModelProperty("顺序")
    private Long order;
    @ApiModelProperty("日志内容")
    private String message;
    @ApiModelProperty("动作")
    private String action;
    @ApiModelProperty("消息类型")
    private String msgType;
    @ApiModelProperty("流程节点")
    private String flow;
    @ApiModelProperty("节点ID")
    private String tagId;
}
