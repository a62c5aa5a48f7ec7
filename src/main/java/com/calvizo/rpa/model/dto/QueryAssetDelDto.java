/*
 * Carries the single variable id that a delete request targets.
 */
package com.calvizo.rpa.model.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class QueryAssetDelDto {

    @ApiModelProperty("变量ID")
    private Long assetId;
}
