/*
 * Request body whose ids field holds a single Long, not a list.
 */
package com.calvizo.rpa.model.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LongIdsDelDto {

    @ApiModelProperty("ids")
    private Long ids;
}
