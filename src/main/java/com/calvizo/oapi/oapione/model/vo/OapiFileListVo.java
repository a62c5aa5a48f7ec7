/*
 * Adds paging to the owner filters; the initializers give page 1 and size 10 when the request
 * omits them.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "文件列表查询条件")
public class OapiFileListVo extends OapiFileOwnerVo {

    @ApiModelProperty("当前页")
    private Integer page = 1;

    @ApiModelProperty("每页数量")
    private Integer size = 10;
}
