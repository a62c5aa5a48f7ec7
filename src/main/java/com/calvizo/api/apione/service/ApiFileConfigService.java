/*
 * Service contract that gathers file settings, type and size, into a FileConfigVo, over searchable
 * SysConfig records.
 */
package com.calvizo.api.apione.service;

import com.calvizo.api.apione.model.vo.FileConfigVo;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.sys.sysconfig.model.SysConfig;

/**
 * @Description 文件配置接口
 **/
public interface ApiFileConfigService extends ISearchService<SysConfig> {


    FileConfigVo queryAllConfig();
}
