/*
 * Declares access to system configuration entries: lookup by key, listing by model group, updating
 * a value from SysConfigVo, and reading a key's value as a Boolean or an Integer.
 */
package com.calvizo.sys.sysconfig.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.sys.sysconfig.model.SysConfig;
import com.calvizo.sys.sysconfig.model.vo.SysConfigVo;

import java.util.List;

public interface SysConfigService extends ISearchService<SysConfig> {

    SysConfig sysConfigQuery(String confKey);

    List<SysConfig> sysConfigModelList (String confModel);

    /**
     * 更新系统参数sysConfig的值
     */
    void sysConfigUpdate(SysConfigVo sysConfigVo);

    Boolean sysConfigValBoolean(String confKey);

    Integer sysConfigValInt(String confKey);
}
