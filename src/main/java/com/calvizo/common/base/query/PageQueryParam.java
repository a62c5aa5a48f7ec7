package com.calvizo.common.base.query;

import lombok.Data;

import java.io.Serializable;

/**
 * Paging parameters of a query.
 */
@Data
public class PageQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer page = 1;

    private Integer size = 10;
}
