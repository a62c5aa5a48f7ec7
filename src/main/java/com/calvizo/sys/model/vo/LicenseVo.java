/*
 * Paging query for licenses; a non-blank licSn becomes a LIKE filter on LIC_SN, alongside the
 * inherited paging fields.
 */
package com.calvizo.sys.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 许可查询条件
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LicenseVo extends ISearchEntityVo {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("许可编号")
    private String licSn;
}
