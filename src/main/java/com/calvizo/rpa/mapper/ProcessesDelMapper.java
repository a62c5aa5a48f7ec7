/*
 * Spring repository over a MyBatis-Plus BaseMapper for ProcessesDel; it adds no methods.
 */
package com.calvizo.rpa.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.rpa.model.ProcessesDel;

import org.springframework.stereotype.Repository;

@Repository
public interface ProcessesDelMapper extends BaseMapper<ProcessesDel> {
}
