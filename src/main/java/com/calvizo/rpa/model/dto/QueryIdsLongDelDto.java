/*
 * Carries Long ids for a delete. The array starts empty rather than null, and empty means all.
 */
package com.calvizo.rpa.model.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class QueryIdsLongDelDto {

    @ApiModelProperty("ids，为空时表示全部")
    private Long[] ids = new Long[0];
}
