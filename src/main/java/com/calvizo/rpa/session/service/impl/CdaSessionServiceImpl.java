package com.calvizo.rpa.session.service.impl;

import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.rpa.session.mapper.CdaSessionMapper;
import com.calvizo.rpa.session.model.CdaSession;
import com.calvizo.rpa.session.service.CdaSessionService;

import org.springframework.stereotype.Service;

/** Bean name "cdaSessionServiceImpl" is looked up by SessionPlayActionFactory. */
@Service
public class CdaSessionServiceImpl extends ISearchServiceImpl<CdaSessionMapper, CdaSession> implements CdaSessionService {

}
