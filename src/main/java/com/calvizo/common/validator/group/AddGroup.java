package com.calvizo.common.validator.group;

/**
 * Validation group of creations.
 */
public interface AddGroup {
}
