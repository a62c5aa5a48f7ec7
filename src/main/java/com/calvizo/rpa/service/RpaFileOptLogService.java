/*
 * Declares the MyBatis-Plus service for RpaFileOptLog, with one helper that records a file
 * operation from separate field values.
 */
package com.calvizo.rpa.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.rpa.model.RpaFileOptLog;

public interface RpaFileOptLogService extends IService<RpaFileOptLog> {

    void addOneFileOptLog(Long id, Long isearch, String optType, String optDesc, String orgCode, String procCode, String version, String replyData, String remark);
}
