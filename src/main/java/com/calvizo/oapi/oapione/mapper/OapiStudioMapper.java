/*
 * Mapper for studio records on the shared search mapper; its one list query takes OapiStudioVo
 * criteria but returns OapiRobot rows, not OapiStudio.
 */
package com.calvizo.oapi.oapione.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.oapi.oapione.model.OapiRobot;
import com.calvizo.oapi.oapione.model.OapiStudio;
import com.calvizo.oapi.oapione.model.vo.OapiStudioVo;

import java.util.List;

/**
 * 设计器
 * 
 */
public interface OapiStudioMapper  extends ISearchMapper<OapiStudio> {
	
	 List<OapiRobot> getPageData(OapiStudioVo params);
}
