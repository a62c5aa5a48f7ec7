package com.calvizo.common.base.model.vo;

import lombok.Data;

import java.io.Serializable;

/**
 * Base of the console's query objects: paging, time range, sorting, free condition and export type.
 */
@Data
public class ISearchEntityVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * Pages count from 1; with no paging sent, a query returns the first 10 rows.
     */
    protected int page = 1;

    protected int size = 10;

    private String timeStart;

    private String timeEnd;

    private String sortField;

    private String sortType;

    private String condition;

    /**
     * Only TRUE adds the org scope in pageQuery; null counts as false.
     */
    private Boolean hasOrgParams = false;

    private String exportType;

    /**
     * Used by doSort when sortField is blank or is not a plain list of column names.
     */
    public String defaultSortField() {
        return "ID";
    }

    public String defaultSortType() {
        return "desc";
    }
}
