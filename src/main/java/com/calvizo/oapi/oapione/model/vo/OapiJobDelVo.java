/*
 * Body that deletes one job by id; required only marks the API docs and nothing here validates it.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "删除任务入参")
public class OapiJobDelVo {

    @ApiModelProperty(value = "任务id", required = true)
    private Long id;
}
