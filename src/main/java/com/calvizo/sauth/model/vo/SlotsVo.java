package com.calvizo.sauth.model.vo;

import lombok.Data;

import java.io.Serializable;

/**
 * 部门树节点图标（ad/sys/third）
 */
@Data
public class SlotsVo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Icon of a department tree node, chosen by the department source.
     */
    private String icon;
}
