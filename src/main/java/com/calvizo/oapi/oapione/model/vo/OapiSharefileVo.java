/*
 * Paged search of shared files by user id and file name, defaulting to page 1 with 10 rows.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "共享文件查询条件")
public class OapiSharefileVo {

    @ApiModelProperty("当前页")
    private Integer page = 1;

    @ApiModelProperty("每页数量")
    private Integer size = 10;

    @ApiModelProperty("用户id")
    private Long userId;

    @ApiModelProperty("文件名")
    private String fileName;
}
