package com.calvizo.rpa.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.rpa.model.SchCalLog;

/**
 * <p>
 *  服务类
 * </p>
 *
 */
public interface SchCalLogService extends IService<SchCalLog> {

}
