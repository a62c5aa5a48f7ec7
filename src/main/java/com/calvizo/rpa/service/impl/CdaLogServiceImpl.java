package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.rpa.mapper.CdaLogMapper;
import com.calvizo.rpa.model.CdaLog;
import com.calvizo.rpa.service.CdaLogService;

import org.springframework.stereotype.Service;

/**
 * <p>
 *  服务实现类
 * </p>
 *
 */
@Service
public class CdaLogServiceImpl extends ServiceImpl<CdaLogMapper, CdaLog> implements CdaLogService {

}
