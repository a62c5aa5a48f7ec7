package com.calvizo.common.util.excel;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * One sheet to export: name (sheet name), topName (the heading row), titles (column heads) and rows.
 */
@Data
public class ExcelData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String topName;

    private List<String> titles;

    /**
     * Each inner list is one data row, its values in the column order of titles.
     */
    private List<List<Object>> rows;
}
