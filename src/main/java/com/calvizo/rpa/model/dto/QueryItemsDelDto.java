/*
 * Carries the data item number that identifies the item to delete.
 */
package com.calvizo.rpa.model.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class QueryItemsDelDto {

    @ApiModelProperty("数据项编号")
    private String itemNo;
}
