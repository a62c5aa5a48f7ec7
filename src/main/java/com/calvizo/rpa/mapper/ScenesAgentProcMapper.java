/*
 * Spring repository giving ScenesAgentProc the generic MyBatis-Plus BaseMapper CRUD operations and
 * nothing more.
 */
package com.calvizo.rpa.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.rpa.model.ScenesAgentProc;

import org.springframework.stereotype.Repository;

@Repository
public interface ScenesAgentProcMapper extends BaseMapper<ScenesAgentProc> {
}
