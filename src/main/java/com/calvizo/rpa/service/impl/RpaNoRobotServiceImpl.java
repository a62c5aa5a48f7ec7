/*
 * Transactional Spring service for TRpaNoRobot records that adds no code, leaving all operations
 * to the MyBatis-Plus ServiceImpl base over RpaNoRobotMapper.
 */
package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.rpa.mapper.RpaNoRobotMapper;
import com.calvizo.rpa.model.TRpaNoRobot;
import com.calvizo.rpa.service.RpaNoRabotService;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RpaNoRobotServiceImpl extends ServiceImpl<RpaNoRobotMapper,TRpaNoRobot> implements RpaNoRabotService {
}
