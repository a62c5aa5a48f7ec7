package com.calvizo.common.export.dom;

import lombok.Data;

import java.io.Serializable;

/**
 * A column of an exported table: name, width (PDF: share of the table width; Excel without excelWidth:
 * POI units of 1/256 character), excelWidth (Excel: characters) and align (0 left, 1 centre, 2 right).
 */
@Data
public class TableTitle implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private Integer width;

    private Integer excelWidth;

    /**
     * A primitive, so an unset align is 0 (left).
     */
    private int align;
}
