package com.calvizo.rpa.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.rpa.model.RpaLibrary;
import com.calvizo.rpa.model.vo.RpaIlibVo;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 公共函数库 服务类
 * </p>
 */
public interface RpaLibraryService extends ISearchService<RpaLibrary> {

    /**
     * 创建附件
     * @param multipartFile
     * @param userDetailsVo
     * @return
     */
    RpaLibrary uploadIllb(MultipartFile multipartFile, UserDetailsVo userDetailsVo);

    /**
     * 修改库下载
     * @param userDetailsVo
     * @param libCode
     * @param version
     * @param type
     * @param procFlag
     */
    void confirm(UserDetailsVo userDetailsVo, String libCode, String version, String type, String procFlag);

    /**
     * 查询解析的数据
     * @param code
     * @return
     */
    List<RpaIlibVo> getRpaIlib(String code);
}
