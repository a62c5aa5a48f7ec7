/*
 * MyBatis-Plus mapper for OapiProcessesDel that declares nothing beyond the CRUD operations
 * inherited from BaseMapper.
 */
package com.calvizo.oapi.oapione.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.oapi.oapione.model.OapiProcessesDel;

import org.springframework.stereotype.Repository;

@Repository
public interface OapiProcessesDelMapper extends BaseMapper<OapiProcessesDel> {

}
