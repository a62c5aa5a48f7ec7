/*
 * Declares the search service for LicenseUser, with no added methods.
 */
package com.calvizo.rpa.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.rpa.model.LicenseUser;

public interface LicenseUserService extends ISearchService<LicenseUser> {
}
