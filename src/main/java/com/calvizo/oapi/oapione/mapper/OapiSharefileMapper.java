package com.calvizo.oapi.oapione.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.oapi.oapione.model.OapiSharefile;
import com.calvizo.oapi.oapione.model.vo.OapiPage;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * 技能附件
 * 
 */
public interface OapiSharefileMapper extends ISearchMapper<OapiSharefile> {

	/**
	 * 获取文档列表
	 * @param params
	 * @param userNameList
	 * @return
	 */
	List<Map<String, Object>> getPageData(OapiPage params,@Param("userNameList") List<String> userNameList);

	/**
	 * 文档详情
	 * @param id
	 * @return
	 */
	Map<String, Object>  getSharefile(String id);

	/**
	 * 强制删除文件
	 * @param id
	 * @param operator
	 */
	void deleteSharefile(Long id, String operator);

	

}
