package com.calvizo.rpa.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.model.RpaProcOptLog;

import java.util.List;

/**
 *  RPA流程操作日志服务类
 */
public interface RpaProcOptLogService extends IService<RpaProcOptLog> {

    /**
     * Declared alongside the inherited IService save methods; they are distinct methods and either
     * can be called.
     */
    void saveRpaProcOptLog(RpaProcOptLog rpaProcOptLog);

    /**
     * 生成操作描述
     *
     * @param fromStatus
     * @param toStatus
     * @return
     */
    String getOptDesc(ProcessesStatus fromStatus, ProcessesStatus toStatus);

    /**
     * 查询流程日志列表
     *
     * @param code
     * @param version
     * @param procCode
     * @return
     */
    List<RpaProcOptLog> getProOptLogList(String code, String version, String procCode);
}
