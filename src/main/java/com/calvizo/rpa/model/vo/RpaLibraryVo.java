/*
 * Filter for component library queries and exports. On top of ISearchEntityVo it adds a
 * name-or-number text, an operating system code, an export type where "1" limits the export to the
 * user's own libraries, and that user's id.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class RpaLibraryVo extends ISearchEntityVo {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "组件库名称或编号")
    private String libName;

    @ApiModelProperty(value = "操作系统")
    private Integer operatingSystem;

    @ApiModelProperty(value = "导出类型（1：只导出本人的组件库）")
    private String type;

    @ApiModelProperty(value = "用户id")
    private Long userId;
}
