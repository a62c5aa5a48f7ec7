/*
 * Builds the file configuration from two sources. The allowed file types come from the system
 * configuration entry keyed "fileType". The size limit comes from FileSizeConfig.
 */
package com.calvizo.api.apione.service.impl;

import com.calvizo.api.apione.model.vo.FileConfigVo;
import com.calvizo.api.apione.service.ApiFileConfigService;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.config.FileSizeConfig;
import com.calvizo.sys.sysconfig.mapper.SysConfigMapper;
import com.calvizo.sys.sysconfig.model.SysConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ApiFileConfigServiceImpl extends ISearchServiceImpl<SysConfigMapper, SysConfig> implements ApiFileConfigService {

    @Autowired
    private FileSizeConfig fileSizeConfig;

    @Override
    public FileConfigVo queryAllConfig() {
        FileConfigVo fileConfigVo = new FileConfigVo();
        SysConfig fileTypeConfig = sysConfigQuery("fileType");
        // When no "fileType" entry exists, the file type is left unset on the returned object
        // rather than failing.
        if (null != fileTypeConfig) {
            fileConfigVo.setFileType(fileTypeConfig.getValStr());
        }
        // A null max size in FileSizeConfig falls back to "100MB", so the size field is always
        // filled.
        fileConfigVo.setFileSize(fileSizeConfig.getMaxFileSize() == null ? "100MB" : fileSizeConfig.getMaxFileSize());
        return fileConfigVo;
    }
}
