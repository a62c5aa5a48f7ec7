/*
 * MyBatis-Plus mapper for organization definitions, adding a list query whose filter object comes
 * from the sauth module.
 */
package com.calvizo.oapi.oapione.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.oapi.oapione.model.OapiOrgDef;
import com.calvizo.sauth.model.vo.OrgDefVo;

import java.util.List;

/**
 *  Mapper 接口
 * 
 */
public interface OapiOrgDefMapper extends BaseMapper<OapiOrgDef> {

	List<OapiOrgDef> oApiOrgList(OrgDefVo orgDefVo);

}
