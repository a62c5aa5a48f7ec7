/*
 * Mapper for license records on the shared search mapper; it adds one parameterless query that
 * returns license detail view rows.
 */
package com.calvizo.oapi.oapione.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.oapi.oapione.model.OapiLicense;
import com.calvizo.oapi.oapione.model.vo.LicenseDetailsVo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * 许可证管理
 * 
 */
@Repository
public interface OapiLicenseMapper extends ISearchMapper<OapiLicense> {

	List<LicenseDetailsVo> getPageData();

}
