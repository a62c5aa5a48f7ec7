/*
 * The defaults are page 1 and 10 rows; the setters store any value unchanged, including zero or
 * negative ones.
 */
package com.calvizo.common.base.query;

import java.io.Serializable;

/**
 * Paging parameters of a query (page from 1).
 */
public class PageQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int page = 1;

    protected int size = 10;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
