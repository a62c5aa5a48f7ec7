/*
 * Adds batch deletion of RpaQueue records by a list of ids to ISearchService, returning a boolean
 * result.
 */
package com.calvizo.rpa.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.rpa.model.RpaQueue;

import java.util.List;

public interface RpaQueueService extends ISearchService<RpaQueue> {

    boolean deleteQueue(List<Long> queueIds);

}
