package com.calvizo.common.base.query;

/**
 * Marker of query parameter types, hidden from the API documentation.
 */
public interface ISearchParam {
}
