/*
 * Wraps a single Long id for operations that act on one record.
 */
package com.calvizo.rpa.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 按 id 操作的参数
 */
@Data
public class QueryIdVo {

    @ApiModelProperty(value = "id")
    private Long id;
}
