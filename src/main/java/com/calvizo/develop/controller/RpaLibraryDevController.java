/*
 * Developer endpoints for the caller's own components. The list endpoint pages the token user's
 * components, attaches to each the entries read from its library file, and rewrites the file path
 * as a URL. The delete endpoint takes comma-separated ids and matches each against the caller's
 * user id. It removes the stored file, then the row, and collects ids it could not find. The
 * operation-log description it records depends on how many ids were sent.
 */
package com.calvizo.develop.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.rpa.model.RpaLibrary;
import com.calvizo.rpa.model.vo.QueryIdsVo;
import com.calvizo.rpa.model.vo.RpaIlibVo;
import com.calvizo.rpa.model.vo.RpaLibraryVo;
import com.calvizo.rpa.service.RpaLibraryService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 功能描述：开发者管理中心组件管理逻辑
 */

@RestController
@RequestMapping("/${apiprefix-develop}/library")
public class RpaLibraryDevController extends PageController {

	@Autowired
	private RpaLibraryService rpaLibraryService;

	@PostMapping
	@ApiOperation(value = "开发者自定义组件列表", notes = "开发者自定义组件列表")
	public ResultVo<PageResult<?>> getQueueList(@RequestHeader("accesstoken") String accessToken,
			@RequestBody RpaLibraryVo rpaLibraryVo) {
		log.info("开发者自定义组件列表分页数据：{}", rpaLibraryVo);
		// 获取用户信息
		UserDetailsVo tokenUser = findUserInToken(accessToken);
		if (null == tokenUser) {
			return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
		}
		// Org parameters are switched off and the token user's id is set on the query instead.
		rpaLibraryVo.setHasOrgParams(false);
		rpaLibraryVo.setUserId(tokenUser.getId());
		PageResult<RpaLibrary> result = rpaLibraryService.pageQuery(tokenUser, rpaLibraryVo);
		List<RpaLibrary> list = result.getItems();
		for (RpaLibrary rpaLibrary : list) {
			// This reads the stored relative path, so it must run before the next line replaces
			// libFile with a URL.
			List<RpaIlibVo> rpaIlibList = rpaLibraryService.getRpaIlib(rpaLibrary.getLibFile());
			rpaLibrary.setRpaIlibVoList(rpaIlibList);
			// The response exposes iLibUrl plus the relative path, for example a base URL followed
			// by "a/b.zip".
			rpaLibrary.setLibFile(fileConfig.getiLibUrl() + rpaLibrary.getLibFile());
		}	
		return ResultVo.ok(result);

	}

	@PostMapping("/del")
	@ApiOperation(value = "删除组件", notes = "删除组件")
	@OperateLog(module = OperateLog.Module.DEVELOPER_COMPONENT, type = OperateLog.Type.DELETE)
	public ResultVo<?> deleteLibrary(@RequestHeader("accesstoken") String accessToken,
			@RequestBody QueryIdsVo queryIdsVo) {
		// split never returns null, and an empty ids string yields one empty element, so that case
		// reaches the loop and is reported as not found.
		String[] ids = queryIdsVo.getIds().split(",");
		if (null == ids || ids.length == 0) {
			return ResultVo.error(ResultStatus.NULL_PARAM);
		}
		// 获取用户信息
		UserDetailsVo tokenUser = findUserInToken(accessToken);
		if (null == tokenUser) {
			return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
		}

		String name = null;
		int num = 0;
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < ids.length; i++) {
			QueryWrapper<RpaLibrary> queryWrapper = new QueryWrapper<RpaLibrary>();
			// Matching on both USER_ID and ID means another user's component is treated as missing
			// and listed in the error. "Limit 1" is appended as raw SQL.
			queryWrapper.eq("USER_ID", tokenUser.getId());
			queryWrapper.eq("ID", ids[i]);
			queryWrapper.last("Limit 1");
			RpaLibrary rpaLibrary = rpaLibraryService.getOne(queryWrapper);
			if (null != rpaLibrary) {
				String path = rpaLibrary.getLibFile();
				String ipkgPath = fileConfig.getIlibPath();
				String procFiles = ipkgPath + path;
				File file = new File(procFiles);
				name = rpaLibrary.getLibName();
				// The file is removed before the row, and the result of delete is not checked.
				if (file.exists()) {
					file.delete();
				}
				// remove reuses the same wrapper, including the user, id and last clause.
				rpaLibraryService.remove(queryWrapper);
			} else {
				list.add(ids[i]);
			}
			// num counts every requested id, found or not. Ids "3,7" give num 2 and the batch
			// description even if neither row existed.
			num++;
		}
		if(num>1) {
			this.addDesc(OperateLog.Desc.BATCH_DELETE_LIB.getDesc(),num);
		}else {
		    // With a single id, name is that component's name, or null if it was not found.
		    this.addDesc(OperateLog.Desc.DELETE_LIB.getDesc(),name);
		}
		if (!(list.isEmpty())) {
			// A list of [5, 9] prints as "[5, 9]", and the substring strips the brackets to give
			// "5, 9". Components already deleted in this call stay deleted even though an error is
			// returned.
			return ResultVo.error("id:" + list.toString().substring(1, list.toString().length() - 1)
					+ SpringUtils.getMessage("log.desc.inCurrentUserDoesNotExist"));
		}
		return ResultVo.ok();

	}

}
