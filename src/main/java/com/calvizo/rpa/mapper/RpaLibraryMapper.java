/*
 * Spring repository for RpaLibrary rows. It inherits the ISearchMapper operations and adds one
 * list lookup whose four arguments are bound to the mapped statement by their @Param names.
 */
package com.calvizo.rpa.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rpa.model.RpaLibrary;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/**
 * 类名: RpaLibraryMapper </br>
 * 描述: rpa_library 数据库操作 </br>
 */

@Repository
public interface RpaLibraryMapper extends ISearchMapper<RpaLibrary> {

	List<RpaLibrary> getRpaLibList(@Param("libCode") String libCode, @Param("libVer") String libVer,
			@Param("clientSeries") String clientSeries, @Param("operatingSystem") Integer operatingSystem);

}
