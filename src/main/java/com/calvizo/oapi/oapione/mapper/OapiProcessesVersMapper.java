/*
 * MyBatis-Plus mapper for process versions; its one list query takes an OapiProcessesVers entity
 * itself as the filter.
 */
package com.calvizo.oapi.oapione.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.oapi.oapione.model.OapiProcessesVers;

import java.util.List;

public interface OapiProcessesVersMapper extends BaseMapper<OapiProcessesVers> {

	List<OapiProcessesVers> getPageData(OapiProcessesVers vers);

}
