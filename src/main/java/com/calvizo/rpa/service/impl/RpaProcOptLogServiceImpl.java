/*
 * Writes and reads process operation log entries. saveRpaProcOptLog fills the org display name and
 * both timestamps before inserting. getOptDesc builds a localized status-change text from two
 * statuses, and getProOptLogList hands a filtered query to the mapper.
 */
package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.mapper.RpaProcOptLogMapper;
import com.calvizo.rpa.model.RpaProcOptLog;
import com.calvizo.rpa.service.RpaProcOptLogService;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.service.OrgDefService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程保存业务记录
 **/
@Service
@Transactional
public class RpaProcOptLogServiceImpl extends ServiceImpl<RpaProcOptLogMapper, RpaProcOptLog> implements RpaProcOptLogService {

    @Autowired
    private OrgDefService orgDefService;

    /**
     * Same mapper type as the inherited baseMapper; the insert uses baseMapper and the list query
     * uses this field.
     */
    @Autowired
    private RpaProcOptLogMapper paProcOptLogMapper;

    @Override
    public void saveRpaProcOptLog(RpaProcOptLog log) {
        // The org is matched by ORG_CODE, taking the first row; with no match curOrgName keeps
        // whatever the caller set.
        QueryWrapper<OrgDef> query= new QueryWrapper<>();
        query.eq("ORG_CODE",log.getOrgCode());
        query.last("Limit 1");
        OrgDef org= orgDefService.getOne(query);
        if (org!=null){
            log.setCurOrgName(org.getCurName());
        }
        // The two timestamps come from separate calls, so they can differ slightly.
        log.setCreateTime(DateUtils.getTimestamp());
        log.setModifyTime(DateUtils.getTimestamp());
        baseMapper.insert(log);
    }

    @Override
    public String getOptDesc(ProcessesStatus oldStatus, ProcessesStatus newStatus) {
        // The message vo.status.statusChange gets the old status name as its first argument and
        // the new one as its second; a null status fails with NullPointerException.
        return SpringUtils.getMessage("vo.status.statusChange",new Object[]{oldStatus.getName(),newStatus.getName()});
    }

    @Override
    public List<RpaProcOptLog> getProOptLogList(String targetType, String procCode, String procVer) {
        // Filtering by target type, process code and version is done entirely by the mapper query.
        return paProcOptLogMapper.getProOptLogList(targetType,procCode,procVer);
    }
}
