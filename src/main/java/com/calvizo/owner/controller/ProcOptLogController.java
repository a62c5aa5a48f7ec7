/*
 * Returns process operation log entries filtered by target type, process code and version, all
 * passed straight to RpaProcOptLogService. Any exception is logged and answered with a generic
 * error result.
 */
package com.calvizo.owner.controller;

import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.rpa.model.RpaProcOptLog;
import com.calvizo.rpa.service.RpaProcOptLogService;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
*
* <P>描述：流程日志 Controller</P>
*
*/
@RestController
@RequestMapping("/${apiprefix-owner}/proclog")
public class ProcOptLogController	 extends PageController {
/**
 * 注入流程日志服务层
 */
	@Autowired
	private RpaProcOptLogService rpaProcOptLogService;
	
	/**
	 * 功能：获取流程操作日志列表
	 * <P>参数：</P>
	 * <P>返回值：List<RpaProcOptLog></p>
	 */
	@ResponseBody
	@PostMapping("list")
	@ApiOperation(value="流程操作日志列表",notes="流程操作日志列表")
	public ResultVo<?> proOptLogList(
			String targetType,
			String procCode,
			String procVer){
		// The three filters are bound from request parameters without checks, so absent ones reach
		// the service as null.
		try {
			//获取日志列表数据集
			List<RpaProcOptLog> result = rpaProcOptLogService.getProOptLogList(
					targetType,procCode,procVer);
			//返回成功信息
			return ResultVo.ok(result);
		} catch (Exception e) {
			// Only the log records the cause; the caller receives a bare error result.
			log.warn(e);
			return ResultVo.error();
		}
	}
	
}
