/*
 * Declares the MyBatis queries behind the welcome page. Each method binds its arguments to a
 * mapped SQL statement by the @Param names and returns raw column maps, a count, or entity
 * objects.
 */
package com.calvizo.apply.mapper;

import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.TRpaShareFile;
import com.calvizo.rpa.model.vo.RpaJobVo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ApplyWelcomeMapper {

	List<Map<String, Object>> getCollectionData(@Param("userId") long userId,@Param("identId") long identId);

	List<Map<String, Object>> getRunData(@Param("begDate") String begDate, @Param("endDate") String endDate, @Param("userId") long userId, @Param("userName") String userName,
                                         @Param("orgCode") String orgCode);

    List<Map<String, Object>> getReleaseData(@Param("userId") long userId,@Param("orgCode") String orgCode);

	int getProcUseCount(@Param("userId") long userId, @Param("orgCode") String orgCode);
	/**
	 * 最近操作记录
	 */
	List<RpaJob> recentOperationRecord(RpaJobVo jobVo);

	/**
	 * Takes an untyped map, so its keys must match the names the mapped statement reads. The
	 * single-object return means the statement must yield at most one row, or MyBatis throws.
	 */
	TRpaShareFile recentlyUsed(Map<String, Object> params);
}
