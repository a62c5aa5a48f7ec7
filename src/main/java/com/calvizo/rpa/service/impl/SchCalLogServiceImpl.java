package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.rpa.mapper.SchCalLogMapper;
import com.calvizo.rpa.model.SchCalLog;
import com.calvizo.rpa.service.SchCalLogService;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 调度基础库执行日志 服务实现类
 * </p>
 *
 */
@Service
@Transactional
public class SchCalLogServiceImpl extends ServiceImpl<SchCalLogMapper, SchCalLog> implements SchCalLogService {

}
