/*
 * Search mapper for SystemServer rows that adds getPageData, which lists servers matching the
 * fields set on a SystemServerVo filter.
 */
package com.calvizo.sys.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sys.model.SystemServer;
import com.calvizo.sys.model.vo.SystemServerVo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * <p>
 * 服务端配置服务表 Mapper 接口
 * </p>
 *
 */
@Repository
public interface SystemServerMapper extends ISearchMapper<SystemServer> {

    List<SystemServer> getPageData(SystemServerVo systemServerVo);
}
