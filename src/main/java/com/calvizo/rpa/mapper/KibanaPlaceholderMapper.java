package com.calvizo.rpa.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.rpa.model.KibanaPlaceholder;

/**
 * MyBatis-Plus BaseMapper for KibanaPlaceholder entities; it adds nothing beyond the inherited
 * CRUD.
 */
public interface KibanaPlaceholderMapper extends BaseMapper<KibanaPlaceholder> {
}
