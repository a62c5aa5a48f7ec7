/*
 * Serves both paged lookup and edits of designers: id picks one designer and studioAlias is its
 * alias; paging defaults to 1 and 10.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "设计器查询、修改条件")
public class OapiStudioVo {

    @ApiModelProperty("当前页")
    private Integer page = 1;

    @ApiModelProperty("每页数量")
    private Integer size = 10;

    @ApiModelProperty("设计器id")
    private Long id;

    @ApiModelProperty("设计器别名")
    private String studioAlias;
}
