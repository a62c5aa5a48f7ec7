/*
 * Carries two raw strings, ids and condition, as request parameters. Lombok generates the
 * accessors.
 */
package com.calvizo.rpa.model.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CdaAgentDelDto {

    @ApiModelProperty("ids")
    private String ids;

    @ApiModelProperty("condition")
    private String condition;
}
