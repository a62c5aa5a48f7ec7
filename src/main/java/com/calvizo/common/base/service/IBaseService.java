package com.calvizo.common.base.service;

/**
 * Base of the services that are not tied to one entity.
 */
public interface IBaseService {
}
