package com.calvizo.common.base.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * Base of the program's mappers.
 */
public interface ISearchMapper<T> extends BaseMapper<T> {
}
