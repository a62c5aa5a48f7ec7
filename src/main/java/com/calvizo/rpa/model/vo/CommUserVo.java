/*
 * Pairs a shared file id with the id and user name of the user who becomes its owner.
 */
package com.calvizo.rpa.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 修改共享文件所属人的参数
 */
@Data
public class CommUserVo {

    @ApiModelProperty(value = "文件id")
    private Long id;

    @ApiModelProperty(value = "所属人id")
    private Long userId;

    @ApiModelProperty(value = "所属人用户名")
    private String userName;
}
