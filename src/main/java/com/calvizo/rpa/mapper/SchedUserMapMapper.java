package com.calvizo.rpa.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.rpa.model.SchedUserMap;

import org.springframework.stereotype.Repository;

/**
 * 类名: SchedUserMapMapper </br>
 * 描述: 调度计划关联信息 </br>
 */
@Repository
public interface SchedUserMapMapper extends BaseMapper<SchedUserMap> {
}
