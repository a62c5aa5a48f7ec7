package com.calvizo.sys.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sys.model.HookAlertsSendLog;

import org.springframework.stereotype.Repository;

/**
 * <p>
 *  Mapper 接口
 * </p>
 *
 */
@Repository
public interface HookAlertsSendLogMapper extends ISearchMapper<HookAlertsSendLog> {
}
