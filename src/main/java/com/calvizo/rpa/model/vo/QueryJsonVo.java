/*
 * Holds two kinds of request: the process list query, where type selects all, recent or collected
 * processes, and a batch cancel of job shares, which uses the comma-separated ids and userIds.
 */
package com.calvizo.rpa.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 流程文件左侧列表查询条件；批量取消作业共享的参数
 */
@Data
public class QueryJsonVo {

    @ApiModelProperty(value = "allProc 全部流程 / nearProc 近期运行流程 / collection 收藏流程")
    private String type;

    @ApiModelProperty(value = "流程名称查询条件")
    private String condition;

    /**
     * With no values given, paging defaults to page 1 with 10 rows.
     */
    private int page = 1;

    private int size = 10;

    private String procName;

    private Long userId;

    private String orgCode;

    /** 分页偏移，-1 表示不分页 */
    private int offset;

    private String startTime;

    private String endTime;

    private Long idenId;

    private String userName;

    @ApiModelProperty(value = "作业ID，逗号分隔")
    private String ids;

    @ApiModelProperty(value = "用户ID，逗号分隔")
    private String userIds;
}
