/*
 * Service contract for recording-session rows, adding nothing to the generic search service.
 */
package com.calvizo.rpa.session.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.rpa.session.model.CdaSession;

public interface CdaSessionService extends ISearchService<CdaSession> {

}
