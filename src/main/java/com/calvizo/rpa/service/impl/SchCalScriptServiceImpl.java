package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.rpa.mapper.SchCalScriptMapper;
import com.calvizo.rpa.model.SchCalScript;
import com.calvizo.rpa.service.SchCalScriptService;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 调度基础库 服务实现类
 * </p>
 *
 */
@Service
@Transactional
public class SchCalScriptServiceImpl extends ServiceImpl<SchCalScriptMapper, SchCalScript> implements SchCalScriptService {

}
