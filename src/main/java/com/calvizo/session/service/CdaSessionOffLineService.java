/*
 * Service contract for offline recording records, adding one operation that processes an uploaded
 * recording.
 */
package com.calvizo.session.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.session.model.CdaSessionOffLine;

public interface CdaSessionOffLineService extends ISearchService<CdaSessionOffLine>{

	void dealSessionOffline(CdaSessionOffLine sessionOffline);

}
