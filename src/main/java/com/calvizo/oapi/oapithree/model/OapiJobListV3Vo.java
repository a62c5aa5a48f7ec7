/*
 * Pages the jobs of the process with this id, from page 1 with 10 rows unless given; id is not
 * marked required here.
 */
package com.calvizo.oapi.oapithree.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "流程的任务列表查询条件")
public class OapiJobListV3Vo {

    @ApiModelProperty("流程id")
    private Long id;

    @ApiModelProperty("当前页")
    private Integer page = 1;

    @ApiModelProperty("每页数量")
    private Integer size = 10;
}
