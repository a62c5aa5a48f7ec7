/*
 * Pages one rule's forward history; primitive page and size default to 1 and 10.
 */
package com.calvizo.owner.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 规则的文件流转历史查询条件
 */
@Data
public class FileForwardHistoryVo {

    private int page = 1;

    private int size = 10;

    @ApiModelProperty(value = "规则ID")
    private Long ruleId;
}
