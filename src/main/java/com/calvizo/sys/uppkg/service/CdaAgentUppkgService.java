/*
 * Service contract for upgrade packages: paged listing, uploading a file under a new name, saving
 * the package record, deleting by file name or by id, and delGarbage, which takes an ArrayList of
 * Strings. Upload, save and both single deletes declare IOException; delGarbage does not.
 */
package com.calvizo.sys.uppkg.service;

import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.sys.uppkg.model.CdaAgentUppkg;
import com.calvizo.sys.uppkg.model.vo.UppkgUploadResult;
import com.calvizo.sys.uppkg.model.vo.UppkgVO;

import java.io.IOException;
import java.util.ArrayList;

import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 升级包管理 服务类
 * </p>
 *
 */
public interface CdaAgentUppkgService extends ISearchService<CdaAgentUppkg> {

    PageResult<CdaAgentUppkg> pageList(UppkgVO uppkg);

    UppkgUploadResult uploadUppkgFile(MultipartFile file,String newName) throws IOException;

    void saveUppkg(CdaAgentUppkg ur) throws IOException;

    void delFile(String newFileName) throws IOException;

    void delById(Long id) throws IOException;

    void delGarbage(ArrayList<String> fileList);
}
