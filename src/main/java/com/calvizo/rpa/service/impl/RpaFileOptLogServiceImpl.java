/*
 * Records one file operation (who did it, from which organisation and agent, for which process,
 * with its type and description) as a new log row stamped with the current time. addOneFileOptLog
 * catches any failure itself, so a failed insert does not reach its caller as an exception.
 */
package com.calvizo.rpa.service.impl;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.util.DateUtils;
import com.calvizo.rpa.mapper.RpaFileOptLogMapper;
import com.calvizo.rpa.model.RpaFileOptLog;
import com.calvizo.rpa.service.RpaFileOptLogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class RpaFileOptLogServiceImpl extends ISearchServiceImpl<RpaFileOptLogMapper, RpaFileOptLog> implements RpaFileOptLogService {
    Log log = LogFactory.get(getClass());
    @Autowired
    private RpaFileOptLogMapper rpaFileOptLogMapper;

    @Override
    public void addOneFileOptLog(Long fileId, Long optUserId, String optUserName, String optOrgName, String optOrgCode, String agentAlias, String procName, String optType, String optDesc) {
        try {
            RpaFileOptLog rpaFileOptLog = new RpaFileOptLog();
            rpaFileOptLog.setFileId(fileId);
            rpaFileOptLog.setOptUserId(optUserId);
            rpaFileOptLog.setOptUserName(optUserName);
            rpaFileOptLog.setOptOrgName(optOrgName);
            rpaFileOptLog.setOptOrgCode(optOrgCode);
            rpaFileOptLog.setAgentAlias(agentAlias);
            rpaFileOptLog.setProcName(procName);
            rpaFileOptLog.setOptType(optType);
            rpaFileOptLog.setOptDesc(optDesc);
            // Create and modify times come from two separate calls, so a new row starts with them
            // equal or a moment apart.
            rpaFileOptLog.setCreateTime(DateUtils.getTimestamp());
            rpaFileOptLog.setModifyTime(DateUtils.getTimestamp());
            rpaFileOptLogMapper.insert(rpaFileOptLog);
        } catch (Exception e) {
            // Any exception, including a failed insert, is only logged at warn level and not
            // rethrown; the caller gets no signal that the row was not written.
            log.warn(e);
        }

    }
}
