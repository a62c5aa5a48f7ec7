package com.calvizo.rpa.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.rpa.model.KibanaUrl;

/**
 * MyBatis-Plus BaseMapper for KibanaUrl entities; it adds nothing beyond the inherited CRUD.
 */
public interface KibanaUrlMapper extends BaseMapper<KibanaUrl> {
}
