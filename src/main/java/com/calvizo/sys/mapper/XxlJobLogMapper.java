package com.calvizo.sys.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.sys.model.XxlJobLog;

/**
 * <p>
 *  Mapper 接口
 * </p>
 *
 */
public interface XxlJobLogMapper extends BaseMapper<XxlJobLog> {

}
