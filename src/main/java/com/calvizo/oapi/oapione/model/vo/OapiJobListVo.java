/*
 * Selects a process by id and pages its jobs, starting at page 1 of 10 rows by default; @ToString
 * prints all three fields.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@ApiModel(description = "流程的任务列表查询条件")
public class OapiJobListVo {

    @ApiModelProperty(value = "流程id", required = true)
    private Long id;

    @ApiModelProperty("当前页")
    private Integer page = 1;

    @ApiModelProperty("每页数量")
    private Integer size = 10;
}
