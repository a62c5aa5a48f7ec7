/*
 * Pairs a shared file id with the new description to store for that file.
 */
package com.calvizo.rpa.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 修改共享文件描述的参数
 */
@Data
public class CommDescVo {

    @ApiModelProperty(value = "文件id")
    private Long id;

    @ApiModelProperty(value = "文件描述")
    private String fileDesc;
}
