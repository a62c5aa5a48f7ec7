/*
 * Exposes the RpaTag service as a transactional Spring bean that adds nothing to the generic
 * operations inherited from ISearchServiceImpl over RpaTagMapper.
 */
package com.calvizo.rpa.service.impl;

import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.rpa.mapper.RpaTagMapper;
import com.calvizo.rpa.model.RpaTag;
import com.calvizo.rpa.service.RpaTagService;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class RpaTagServiceImpl extends ISearchServiceImpl<RpaTagMapper, RpaTag> implements RpaTagService {
}
