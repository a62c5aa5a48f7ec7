/*
 * Declares the studio service over RpaStudio records, adding to the IService CRUD. It provides
 * paged listing, unbinding and deletion by studio id, and import or release of a process package
 * from an uploaded multipart file.
 */
package com.calvizo.rpa.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.rpa.model.RpaStudio;
import com.calvizo.rpa.model.vo.RpaStudioVo;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 *  RPA工作室服务类
 * </p>
 *
 */
public interface RpaStudioService extends IService<RpaStudio> {

    PageResult<RpaStudio> getPageData(RpaStudioVo rpaStudioVo);

    void unbundStudio(Long studioId);

    void deleteStudio(Long studioId);
    /**
     * @Description 流程文件导入_单个流程组件包导入
     **/
    long stuProcImport(MultipartFile file, UserDetailsVo userDetailsVo, Long apply);

    Long toRleaseProc(UserDetailsVo loginUser, MultipartFile file) throws Exception;
}
