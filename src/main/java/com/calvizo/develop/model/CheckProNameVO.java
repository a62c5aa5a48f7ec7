/*
 * Request to check whether a process name is taken; proCode, when set on an edit, names the
 * process being edited.
 */
package com.calvizo.develop.model;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 校验流程名是否重复的参数
 */
@Data
public class CheckProNameVO {

    @ApiModelProperty(value = "流程编码（修改时为本流程）")
    private String proCode;

    @ApiModelProperty(value = "流程名")
    private String proName;
}
