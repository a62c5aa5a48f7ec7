/*
 * MyBatis-Plus mapper for OapiProcesses; besides inherited BaseMapper CRUD, it declares one list
 * query that takes OapiProcVo criteria and returns entities.
 */
package com.calvizo.oapi.oapione.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.oapi.oapione.model.OapiProcesses;
import com.calvizo.oapi.oapione.model.vo.OapiProcVo;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface OapiProcessesMapper extends BaseMapper<OapiProcesses> {

    List<OapiProcesses> getPageData(OapiProcVo params);

}
