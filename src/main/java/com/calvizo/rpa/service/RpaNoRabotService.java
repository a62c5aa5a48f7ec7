/*
 * Declares the MyBatis-Plus IService for TRpaNoRobot entities, with no added methods.
 */
package com.calvizo.rpa.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.rpa.model.TRpaNoRobot;

public interface RpaNoRabotService extends IService<TRpaNoRobot> {
}
