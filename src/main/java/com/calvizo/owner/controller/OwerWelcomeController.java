/*
 * Serves the owner-centre home page: a per-user process overview, a quick-run grid of processes
 * and the most recent job runs. Each handler first resolves the caller from the accesstoken header
 * through findUserInToken, inherited from PageController, then delegates to OwnerWelcomeService.
 * The quick-run and run-record handlers share verifyDate, and because they pass blank dates the
 * query window is always the last seven days up to today. Quick-run rows are then enriched with an
 * icon URL from FileConfig, a collection flag from ApplytWelcomeService and the first released
 * version from ProcessesVersService.
 */
package com.calvizo.owner.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.apply.service.ApplytWelcomeService;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.BizException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.owner.service.OwnerWelcomeService;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.vo.RpaJobVo;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.ApiOperation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <P>描述：业主中心 - 首页 控制器 </P>
 */
@RestController
@RequestMapping("/${apiprefix-owner}/welcome")
public class OwerWelcomeController extends PageController {
	

	/**
	 * 注入服务层
	 */
	@Autowired
	private OwnerWelcomeService ownerWelcomeService;
	
	/**
	 * 文件配置
	 */
	@Autowired
	protected FileConfig fileConfig;
	/**
	 * Looks up released versions of a process when a quick-run row has no newVer yet.
	 */
	@Autowired
	private ProcessesVersService processesVersService;
	/**
	 * Supplies the per-user, per-identity-menu collection flag for quick-run rows.
	 */
	@Autowired
	private ApplytWelcomeService applytWelcomeService;
	/** 
	 * <P>功能： 分类流程概览 </P>
	 * <P>参数：</P>
	 * <P>返回值：ResultVo</p>
	 */
	@GetMapping("/process/overview")
	@ApiOperation(value="获取流程概览",notes="获取流程概览")
	public ResultVo<?> getProcessOverview(@RequestHeader("accesstoken") String accesstoken) {
		UserDetailsVo userVo = this.findUserInToken(accesstoken);
		return ResultVo.ok(ownerWelcomeService.getProcessOverview(userVo));
	}
	
	/**
	 * The service rows are changed in place and returned in the order the service gave them.
	 */
	@GetMapping("/quickrun")
	@ApiOperation(value="获取九宫格数据",notes="获取九宫格数据")
	public ResultVo<?> quickRun(@RequestHeader("accesstoken") String accessToken,String type) {
		UserDetailsVo tokenUser =findUserInToken(accessToken);
		// Blank arguments select the default window, so any date the client might want is ignored
		// here.
		String[] date = verifyDate("","");			
		List<Map<String,Object>> list = ownerWelcomeService.getQuickRunData(
				date[0],date[1],
				tokenUser,type);
		for(Map<String,Object>map:list){
			// The row's icon value is prefixed with the configured image URL base before it is
			// returned.
			map.put("procIcon", fileConfig.getImgUrl()+map.get("procIcon"));
			String procCode = (String)map.get("procCode");
			// For the "release" grid type the start time is blanked, whatever the service
			// returned.
			if("release".equals(type)) {
				map.put("startTime", "");
			}
			// A row that already carries newVer gets isCollection -1 and no lookups. Any other row
			// costs two extra queries, one for the collection flag and one for the released
			// versions.
			if(map.get("newVer")!=null) {
				map.put("isCollection", -1);				
			}else {
				map.put("isCollection", applytWelcomeService.isCollection(
						procCode, tokenUser.getId(),tokenUser.getCurIdenMenu().getId()));	
				// 取已发布版本中排序第一的版本号
				QueryWrapper<ProcessesVers> proceWrapper = new QueryWrapper<>();
				proceWrapper.eq("PROC_CODE", procCode);
				proceWrapper.eq("WORK_STATUS", "release");
				List<ProcessesVers> procVersList = processesVersService.list(proceWrapper);
				if(!procVersList.isEmpty()) {
					// ProcVerComparator decides the order, and the element it puts first becomes
					// newVer. If the process has no released version, newVer stays unset.
					Collections.sort(procVersList, new ProcVerComparator());
					ProcessesVers newVer = procVersList.get(0);
					map.put("newVer",newVer.getProcVer());
				}
			}
		}
		return ResultVo.ok(list);
	}
	
	/**
	 * <P>功能：最近运行记录</p>
	 * <P>参数：rpaJobVo</p>
	 * <P>返回值：包含分页结果（PageResult<RpaJob>）的ResultVo</p>
	 */
	@PostMapping("/commList")
	@ApiOperation(value="最近运行记录",notes="最近运行记录")
	public ResultVo<?> recentOperationRecordList(
			@RequestHeader("accesstoken") String accesstoken,@RequestBody RpaJobVo rpaJobVo) {
		//打印到日记
		log.info("最近运行记录列表数据：{}",rpaJobVo);
		// Any exception, whether from token lookup or from the query, is logged and turned into a
		// generic error result.
		try {
			// 根据token获取用户信息，得到用户id，用户名称，登录用户编码
			UserDetailsVo userVo = this.findUserInToken(accesstoken);
			Long loginUserId = userVo.getId();
			String loginUserName = userVo.getUserName();
			String loginOrgCode = userVo.getOrgCode();
			//把用户信息赋值到前端传过来的rpaJobVo条件对象里面
			rpaJobVo.setUserId(loginUserId);
			rpaJobVo.setUserName(loginUserName);
			rpaJobVo.setLogOrgCode(loginOrgCode);
			// Time bounds sent by the client are overwritten with the seven-day window.
			String[] date = verifyDate("","");
			rpaJobVo.setTimeStart(date[0]);
			rpaJobVo.setTimeEnd(date[1]);
			//调用分页列表数据查询分页类
			PageResult<RpaJob> result = ownerWelcomeService.recentOperationRecord(rpaJobVo);
			//返回分页类
			return ResultVo.ok(result);
		} catch (Exception e) {
			//打印到日记
			log.warn(e);
			return ResultVo.error();
		}
	}
	
	/**
	 * <P>功能：最近一次运行记录</p>
	 * <P>参数：rpaJobVo</p>
	 * <P>返回值：包含最近一条运行记录（RpaJob，无记录时为null）的ResultVo</p>
	 */
	@GetMapping("/lasttime")
	@ApiOperation(value="最近一次运行记录",notes="最近一次运行记录")
	public ResultVo<?> lastTime(
			@RequestHeader("accesstoken") String accesstoken,RpaJobVo rpaJobVo) {
		//打印到日记
		log.info("最近运行记录列表数据：{}",rpaJobVo);
		try {
			// 根据token获取用户信息，得到用户id，用户名称，登录用户编码
			UserDetailsVo userVo = this.findUserInToken(accesstoken);
			Long loginUserId = userVo.getId();
			String loginUserName = userVo.getUserName();
			String loginOrgCode = userVo.getOrgCode();
			//把用户信息赋值到前端传过来的rpaJobVo条件对象里面
			rpaJobVo.setUserId(loginUserId);
			rpaJobVo.setUserName(loginUserName);
			rpaJobVo.setLogOrgCode(loginOrgCode);
			// Asks for page 0 with one row, so only the first record in the service's sort order
			// is kept. An empty page yields a null payload rather than an error.
			rpaJobVo.setSize(1);
			rpaJobVo.setPage(0);
			rpaJobVo.setStatus("suceess");
			String[] date = verifyDate("","");
			rpaJobVo.setTimeStart(date[0]);
			rpaJobVo.setTimeEnd(date[1]);
			//调用分页列表数据查询分页类
			PageResult<RpaJob> result = ownerWelcomeService.recentOperationRecord(rpaJobVo);
			//返回第一条记录
			return ResultVo.ok(result.getItems().isEmpty()?null:result.getItems().get(0));
		} catch (Exception e) {
			//打印到日记
			log.warn(e);
			return ResultVo.error();
		}
	}
	
	/**
	 * Builds the query range as "begin 00:00:00" and "end 23:59:59". When both inputs are blank,
	 * begin becomes today minus 7 days and end becomes today, in the yyyy-MM-dd pattern. For
	 * example, today D gives D-7 00:00:00 to D 23:59:59, eight calendar days counting both ends.
	 */
	private String[] verifyDate(String begDate,String endDate){
		String[] date = new String[2];
		if(StringUtils.isBlank(begDate)&& StringUtils.isBlank(endDate)){
			String now = DateUtils.date();
			begDate=DateUtils.formatDate(
					DateUtils.addDays(
							DateUtils.parseDate(now, "yyyy-MM-dd"), -7), "yyyy-MM-dd");
			endDate=now;
		}
		// If only one bound is present the range is incomplete, so BizException with
		// DASH_BOARD_DATE is thrown.
		if(StringUtils.isBlank(begDate)||StringUtils.isBlank(endDate)){
			throw new BizException(ResultStatus.DASH_BOARD_DATE);
		} 
		date[0] = begDate+" 00:00:00";
		date[1] = endDate+" 23:59:59";
		return date;
	}
}
