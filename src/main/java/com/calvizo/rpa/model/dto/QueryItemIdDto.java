/*
 * Carries one data item id, held as a string because it is an Elasticsearch document id.
 */
package com.calvizo.rpa.model.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

/**
 * 数据项（Elasticsearch 文档）的 id
 */
@Getter
@Setter
public class QueryItemIdDto {

    @ApiModelProperty("数据项id")
    private String id;
}
