package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.rpa.mapper.KibanaPlaceholderMapper;
import com.calvizo.rpa.model.KibanaPlaceholder;
import com.calvizo.rpa.service.KibanaPlaceholderService;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Kibana链接占位符 服务实现类
 * 
 */
@Service
@Transactional
public class KibanaPlaceholderServiceImpl extends ServiceImpl<KibanaPlaceholderMapper, KibanaPlaceholder>
		implements KibanaPlaceholderService {

}
