/*
 * Implements SysConfigService by sending every method to the same-named method of
 * ISearchServiceImpl. Declaring them here ties those inherited operations to the SysConfigService
 * contract and runs each call in the class-level Spring transaction. None of the methods adds
 * logic, so the behaviour of each call is that of the base class.
 */
package com.calvizo.sys.sysconfig.service.impl;

import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.sys.sysconfig.mapper.SysConfigMapper;
import com.calvizo.sys.sysconfig.model.SysConfig;
import com.calvizo.sys.sysconfig.model.vo.SysConfigVo;
import com.calvizo.sys.sysconfig.service.SysConfigService;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SysConfigServiceImpl extends ISearchServiceImpl<SysConfigMapper, SysConfig> implements SysConfigService {

    @Override
    public SysConfig sysConfigQuery(String confKey) {
        // The super prefix is required here, because without it the call would dispatch back to
        // this override and recurse until the stack overflows.
        return super.sysConfigQuery(confKey);
    }

    @Override
    public List<SysConfig> sysConfigModelList(String confModel) {
        return super.sysConfigModelList(confModel);
    }

    @Override
    public void sysConfigUpdate(SysConfigVo sysConfigVo) {
        // The update runs in this class's transaction, so under Spring's default rules a runtime
        // exception from the base method rolls it back.
        super.sysConfigUpdate(sysConfigVo);
    }

    @Override
    public Boolean sysConfigValBoolean(String confKey) {
        return super.sysConfigValBoolean(confKey);
    }

    @Override
    public Integer sysConfigValInt(String confKey) {
        return super.sysConfigValInt(confKey);
    }
}
