package com.calvizo.rpa.service.impl;

import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.rpa.mapper.ProcessesVersDelMapper;
import com.calvizo.rpa.model.ProcessesVersDel;
import com.calvizo.rpa.service.ProcessesVersDelService;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 业务实现类：流程的版本删除表
 * </p>
 *
 */
@Service
@Transactional
public class ProcessesVersDelServiceImpl extends ISearchServiceImpl<ProcessesVersDelMapper, ProcessesVersDel> implements ProcessesVersDelService {
}
