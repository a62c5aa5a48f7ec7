/*
 * MyBatis-Plus mapper for process records: generic CRUD from BaseMapper plus one list query
 * filtered by an OapiProcVo.
 */
package com.calvizo.oapi.oapithree.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.oapi.oapione.model.OapiProcesses;
import com.calvizo.oapi.oapione.model.vo.OapiProcVo;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface OapiProcessesThreeMapper extends BaseMapper<OapiProcesses> {
    List<OapiProcesses> getPageData(OapiProcVo oapiProcVo);
}
