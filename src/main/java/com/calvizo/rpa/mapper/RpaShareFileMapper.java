/*
 * Spring repository for TRpaShareFile rows and for process listings returned as column-to-value
 * maps. File statements are keyed by the full path string fileAllPath, in places together with a
 * user id or organization code. Process listings come in two forms: the *Page variants take a
 * whole QueryJsonVo whose properties the statements read by name, while the others take separate
 * @Param values that scope results by user id, user name, organization code or time window.
 */
package com.calvizo.rpa.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rpa.model.TRpaShareFile;
import com.calvizo.rpa.model.vo.FilesListVo;
import com.calvizo.rpa.model.vo.QueryJsonVo;
import com.calvizo.rpa.model.vo.RpaShareFileVo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RpaShareFileMapper extends ISearchMapper<TRpaShareFile> {
    /**
     * 获取分页数组  (分页查询也使用的)
     *
     * @param pageVo
     * @return
     */
    public List<TRpaShareFile> getPageData(RpaShareFileVo pageVo);

    /**
     * 根据ID获取rpa的file记录
     * @return
     */
	List<TRpaShareFile> getRpaFile(@Param("id") Long id);

	void updateFileOrgCode(@Param("fileAllPath") String fileAllPath,@Param("orgCode") String orgCode);

	void deleteFileSql(@Param("fileAllPath") String fileAllPath);
	
	/**
	 * Returns a primitive int, so callers always get a number for the path and user, never a null.
	 */
	int getFileCount(@Param("fileAllPath") String fileAllPath,@Param("userId") Long userId);

	/**
	 * The current path binds as fileAllPath and the replacement as newFileAllPath; swapped
	 * arguments would still compile.
	 */
	void updateFileAllPath(@Param("fileAllPath") String fileAllPath,@Param("newFileAllPath") String newFileAllPath);

	/**
	 * Takes the whole RpaShareFileVo, as getPageData does, so its properties reach the statement
	 * under their own names.
	 */
	List<TRpaShareFile> getFileList(RpaShareFileVo pageVo);
	/**
	 * 获取个人文件
	 * @param pageVo
	 * @return
	 */
	List<TRpaShareFile> getPersonalFiles(FilesListVo pageVo);
	/**
	 * 获取（流程）共享文件
	 * @param pageVo
	 * @return
	 */
	List<TRpaShareFile> getProcessFiles(FilesListVo pageVo);
	/**
	 * 获取近期使用文件
	 * @param pageVo
	 * @return
	 */
	List<TRpaShareFile> getRecentlyFiles(FilesListVo pageVo);
	
	//查询所有
	List<Map<String, Object>> getCollectionProcPage(QueryJsonVo queryJson);
	/**
	 * Each *Page method here has a counterpart below without the suffix that takes separate
	 * arguments instead of a QueryJsonVo.
	 */
	List<Map<String, Object>> getManagerAllProcPage(QueryJsonVo queryJson);
	List<Map<String, Object>> getManagerNearRunProcPage(QueryJsonVo queryJson);
	List<Map<String, Object>> getDevelopAllProcPage(QueryJsonVo queryJson);
	List<Map<String, Object>> getDevelopNearRunProcPage(QueryJsonVo queryJson);
	List<Map<String, Object>> getOwnerAllProcPage(QueryJsonVo queryJson);
	List<Map<String, Object>> getOwnerNearRunProcPage(QueryJsonVo queryJson);
	List<Map<String, Object>> getApplyAllProcPage(QueryJsonVo queryJson);
	List<Map<String, Object>> getApplyNearRunProcPage(QueryJsonVo queryJson);
	
	//查询自己或者管理的

    List<Map<String, Object>> getCollectionProc(@Param("userId") Long userId, @Param("idenId") Long identityId, @Param("procName") String procName);
   
    List<Map<String, Object>> getManagerAllProc(@Param("userId") Long userId, @Param("orgCode") String orgCode, @Param("procName") String procName);
    
    /**
     * startTime and endTime are strings passed through unchanged, so their format must suit the
     * statement.
     */
    List<Map<String, Object>> getManagerNearRunProc(@Param("procName") String procName, @Param("startTime") String startTime, @Param("endTime") String endTime, @Param("orgCode") String orgCode, @Param("userName") String userName);
    
    /**
     * Develop and owner listings are scoped by userName alone, whereas manager and apply listings
     * also take an organization code.
     */
    List<Map<String, Object>> getDevelopAllProc(@Param("procName") String procName, @Param("userName") String userName);

    List<Map<String, Object>> getDevelopNearRunProc(@Param("procName") String procName, @Param("startTime") String startTime, @Param("endTime") String endTime, @Param("userName") String userName);

    List<Map<String, Object>> getOwnerAllProc(@Param("procName") String procName, @Param("userName") String userName);

    List<Map<String, Object>> getOwnerNearRunProc(@Param("procName") String procName, @Param("startTime") String startTime, @Param("endTime") String endTime, @Param("userName") String userName);

    List<Map<String, Object>> getApplyAllProc(@Param("procName") String procName, @Param("userId") Long userId, @Param("orgCode") String orgCode);

    List<Map<String, Object>> getApplyNearRunProc(@Param("procName") String procName, @Param("startTime") String startTime, @Param("endTime") String endTime, @Param("userId") Long userId, @Param("orgCode") String orgCode);

    /**
     * The identity id binds as idenId, the same name getCollectionProc gives its identityId
     * argument.
     */
    int getIsShare(@Param("userId") Long userId, @Param("procCode") String procCode, @Param("idenId") Long idenId);
}
