package com.calvizo.common.base.model;

/**
 * Base of the open API's entities: the same id, creation and modification time as the program's other entities.
 */
public abstract class OapiEntity extends ISearchEntity {

    /**
     * Adds no fields; the column mapping is ISearchEntity's.
     */
    private static final long serialVersionUID = 1L;
}
