package com.calvizo.common.validator.group;

/**
 * Validation group of updates.
 */
public interface UpdateGroup {
}
