/*
 * RpaQueue mapper with only the inherited ISearchMapper operations and no Spring annotation.
 */
package com.calvizo.rpa.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rpa.model.RpaQueue;

public interface RpaQueueMapper extends ISearchMapper<RpaQueue> {

}
