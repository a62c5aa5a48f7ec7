/*
 * Data access for the t_rpa_share_file table: a paged search that returns rows as column maps,
 * filtered by an OapiFileListVo, plus deletion of one row by id.
 */
package com.calvizo.oapi.oapitwo.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.oapi.oapione.model.vo.OapiFileListVo;
import com.calvizo.oapi.oapitwo.model.OapiSharefileV2;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;

/**
 * 共享文件表 Mapper 接口
 */
public interface OapiSharefileV2Mapper extends ISearchMapper<OapiSharefileV2> {
	/**
	 * The filter object reaches the mapping statement under the name query.
	 */
	List<Map<String, Object>> getPageData(@Param("query") OapiFileListVo query);

	@Delete(value = "DELETE FROM t_rpa_share_file WHERE id = #{id}")
	void deleteSharefile(Long id, String remark);
}
