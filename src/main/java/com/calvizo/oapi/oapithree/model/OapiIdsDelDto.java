/*
 * Carries several ids in one comma-separated string, e.g. "3,7,12" for three records.
 */
package com.calvizo.oapi.oapithree.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "按id集合操作")
public class OapiIdsDelDto {

    @ApiModelProperty("id集合，逗号分隔")
    private String ids;
}
