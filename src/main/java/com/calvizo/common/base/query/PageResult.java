package com.calvizo.common.base.query;

import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a query: its items and the total count.
 */
@Data
public class PageResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so a result built without arguments serialises as [] rather than
     * null.
     */
    private List<T> items = new ArrayList<>();

    private long total;

    public PageResult() {
    }

    public PageResult(List<T> items, long total) {
        this.items = items;
        this.total = total;
    }
}
