/*
 * Spring repository giving TRpaNoRobot the generic MyBatis-Plus BaseMapper CRUD operations, with
 * nothing added.
 */
package com.calvizo.rpa.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.rpa.model.TRpaNoRobot;

import org.springframework.stereotype.Repository;

@Repository
public interface RpaNoRobotMapper extends BaseMapper<TRpaNoRobot> {
}
