package com.calvizo.rpa.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.rpa.model.CdaLog;

/**
 * <p>
 * 机器人日志 服务类
 * </p>
 */
public interface CdaLogService extends IService<CdaLog> {
}
