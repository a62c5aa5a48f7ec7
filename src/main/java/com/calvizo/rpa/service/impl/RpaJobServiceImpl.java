/*
 * Serves RPA job records. It builds filtered, sorted pages of jobs through the MyBatis-Plus search
 * base class, then fills each row with display fields. Those fields come from user, process,
 * process-version, share-file, session and session-trigger tables and from the Elasticsearch log
 * index. It also handles several write paths: a redo inserts a pending copy of an old job, and new
 * jobs are inserted before being handed to the job queue producer. It builds monitoring or
 * playback payloads from a job's recorded sessions, and manages share links (token, expiry,
 * password, open and closed state). Paging uses three styles: the MyBatis-Plus Page,
 * PageHelper.startPage, and a row offset computed by hand and written into the query VO.
 */
package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.model.vo.ISearchEntityVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticException;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.enums.ShareFileLastOperType;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.PasswordUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.AbilityConfig;
import com.calvizo.config.FileConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.mapper.RpaJobShareMapper;
import com.calvizo.rpa.mapper.RpaShareFileMapper;
import com.calvizo.rpa.message.JobQueueProducer;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaJobShare;
import com.calvizo.rpa.model.TRpaShareFile;
import com.calvizo.rpa.model.vo.JobDetailsVo;
import com.calvizo.rpa.model.vo.JobIdVo;
import com.calvizo.rpa.model.vo.RpaJobShareVo;
import com.calvizo.rpa.model.vo.RpaJobVo;
import com.calvizo.rpa.model.vo.RpaShareFileVo;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.session.mapper.CdaSessionMapper;
import com.calvizo.rpa.session.mapper.CdaSessionTriggerMapper;
import com.calvizo.rpa.session.model.CdaSession;
import com.calvizo.rpa.session.model.CdaSessionTrigger;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RpaJobServiceImpl extends ISearchServiceImpl<RpaJobMapper, RpaJob> implements RpaJobService {
	
	/**
	 * Job table mapper, used both for generic MyBatis-Plus CRUD and for the custom map-shaped
	 * queries (job detail maps, session records, report lists, frequency and top-process
	 * statistics).
	 */
	@Resource
	private RpaJobMapper rpaJobMapper;
	@Resource
	private OrgDefMapper orgDefMapper;
	/**
	 * Receives each job only after its row has been inserted, together with the process change
	 * text and the client series string.
	 */
	@Autowired
	private JobQueueProducer jobQueueProducer;
	/**
	 * Runs the Elasticsearch queries behind log totals and the first and last log timestamps;
	 * every query here targets the tenant key of UEBA_LOG_INDEX.
	 */
	@Autowired
	private ElasticService elasticService;
	@Autowired
	private UserMapper userMapper;
	/**
	 * Supplies the URL prefixes joined onto process icon names, the default icon and share file
	 * paths.
	 */
	@Autowired
	private FileConfig fileConfig;
	
	@Autowired
	private ProcessesMapper processesMapper;
	/**
	 * Share rows are looked up by the job_id and user_id pair when flagging or editing shares, and
	 * by SHARE_TOKEN when an outside link is validated.
	 */
	@Autowired
	private RpaJobShareMapper rpaJobShareMapper;
	/**
	 * Gives session counts for enterprise-series jobs (any session, or monitored sessions) and
	 * running-session counts for RPA9 jobs.
	 */
	@Autowired
	private CdaSessionMapper cdaSessionMapper;
	/**
	 * Share files of a job, matched on JOB_NO; rows whose LAST_OPER_TYPE marks a delete are
	 * filtered out by the callers.
	 */
	@Autowired
	private RpaShareFileMapper rpaShareFileMapper;
	@Autowired
	private ProcessesVersMapper processesVersMapper;
	/**
	 * Links RPA9 jobs to session numbers: a trigger's triggerPk holds the job id, and its
	 * sessionNo keys both the session table and the session_no log field.
	 */
	@Autowired
	private CdaSessionTriggerMapper cdaSessionTriggerMapper;

	/**
	 * Narrows the columns the base search loads to this list. Any RpaJob field not named here
	 * stays null on rows read through it, so a display rule that needs another column must add it
	 * to the list.
	 */
	@Override
	protected void initSelect(QueryWrapper<RpaJob> queryWrapper) {
		// Null guard: with no wrapper there is nothing to narrow.
		if (null == queryWrapper) return;
		queryWrapper.select("id", "JOB_NO", "PROC_CODE", "PROC_NAME", "PROC_VER", "OWBER_USER_ID",
				"JOB_TYPE", "CURR_ROBOT_NO", "CURR_ROBOT_NAME", "EXEC_ROBOTS_NAMES", "EXEC_ROBOTS_NO",
				"EXEC_ROBOTS_ALIAS", "SCH_TYPE", "SCH_NAME", "STATUS", "SCHEDULE_TIME", "JOB_TIME",
				"START_TIME", "END_TIME", "PENDING_TIME", "CUR_ORG_NAME", "DEVELOPER_USER", "OWBER_USER",
				"PRODUCE_TYPE", "EXCEPTION_NAME", "EXCEPTION_CONTENT", "CLIENT_SERIES", "JOB_PROC",
				"curr_client_series");
	}

	/**
	 * Turns the filled fields of an RpaJobVo into WHERE clauses; each blank or null field adds
	 * nothing. entityVo must be an RpaJobVo or the cast throws, and tokenUser must be non-null
	 * whenever jobType is "0" or "1".
	 */
	@Override
	protected void initQueryParams(QueryWrapper<RpaJob> queryWrapper, UserDetailsVo tokenUser, ISearchEntityVo entityVo) {
		if (null == entityVo) return;
		RpaJobVo rpaJobVo = (RpaJobVo) entityVo;
		// The free-text condition and procName both do a LIKE on proc_name; when both are set they
		// are ANDed, so a row must contain both strings.
		if (StringUtils.isNotBlank(rpaJobVo.getCondition())) {
			queryWrapper.like("proc_name", rpaJobVo.getCondition());
		}
		// 流程名称
		if (StringUtils.isNotBlank(rpaJobVo.getProcName())) {
			queryWrapper.like("proc_name", rpaJobVo.getProcName());
		}
		// 流程编号
		if (StringUtils.isNotBlank(rpaJobVo.getProcCode())) {
			queryWrapper.eq("proc_code", rpaJobVo.getProcCode());
		}
		// 流程版本
		if (StringUtils.isNotBlank(rpaJobVo.getProcVer())) {
			queryWrapper.like("proc_ver", rpaJobVo.getProcVer());
		}
		// 排程任务名称
		if (StringUtils.isNotBlank(rpaJobVo.getSchName())) {
			queryWrapper.like("sch_name", rpaJobVo.getSchName());
		}
		// 当前机器人编号
		if (StringUtils.isNotBlank(rpaJobVo.getCurrRobotNo())) {
			queryWrapper.like("CURR_ROBOT_NO", rpaJobVo.getCurrRobotNo());
		}
		// 任务来源
		if ("0".equals(rpaJobVo.getJobType())) {
			queryWrapper.eq("JOB_TYPE", tokenUser.getUserName());
		}
		if ("plan".equals(rpaJobVo.getJobType())) {
			queryWrapper.eq("JOB_TYPE", rpaJobVo.getJobType());
		}
		// "1" means every other job. The isNull branch is needed because SQL NOT IN never matches
		// a NULL column, so jobs without a JOB_TYPE would otherwise drop out. Wrapping the OR in
		// and(...) keeps it in its own parentheses, so it cannot loosen the clauses added before
		// it.
		if ("1".equals(rpaJobVo.getJobType())) {
			queryWrapper.and(wrapper -> wrapper.notIn("JOB_TYPE", tokenUser.getUserName(), "plan").or().isNull("JOB_TYPE"));
		}
		// 任务所属机构
		if (StringUtils.isNotBlank(rpaJobVo.getOrgCode())) {
			// Prefix match on the org code, so a filter of "01" also returns jobs with org code
			// "0105".
			queryWrapper.likeRight("ORG_CODE", rpaJobVo.getOrgCode());
		}
		// 任务状态
		if (StringUtils.isNotBlank(rpaJobVo.getStatus())) {
			queryWrapper.eq("STATUS", rpaJobVo.getStatus());
		}
		//处理请求参数进入查询条件中
		if (StringUtils.isNotBlank(rpaJobVo.getTimeStart()) && StringUtils.isNotBlank(rpaJobVo.getTimeEnd())){
			String[] date = DateUtils.verifyDate(rpaJobVo.getTimeStart(), rpaJobVo.getTimeEnd());
			rpaJobVo.setTimeStart(date[0]);
			rpaJobVo.setTimeEnd(date[1]);
		}
		// 任务产生时间左
		if (StringUtils.isNotBlank(rpaJobVo.getTimeStart())) {
			queryWrapper.ge("JOB_TIME", rpaJobVo.getTimeStart());
		}
		// 任务产生时间右
		if (StringUtils.isNotBlank(rpaJobVo.getTimeEnd())) {
			queryWrapper.le("JOB_TIME", rpaJobVo.getTimeEnd());
		}
		// Only the value "0" restricts to jobs with an exception name; any other exceptionNum
		// leaves the result unfiltered.
		if (StringUtils.isNotBlank(rpaJobVo.getExceptionNum()) && "0".equals(rpaJobVo.getExceptionNum())) {
			queryWrapper.isNotNull("EXCEPTION_NAME");
		}
		// 排程id
		if (null != rpaJobVo.getScheduleId()) {
			queryWrapper.eq("SCHEDULE_ID", rpaJobVo.getScheduleId());
		}

		// 是否附件不为空
		if (rpaJobVo.getFileRelation() != null) {
			if (rpaJobVo.getFileRelation().equals(0L)) {
				queryWrapper.and(wrapper -> wrapper = wrapper.eq("FILE_RELATION_COUNT", 0).or().isNull("FILE_RELATION_COUNT"));
			} else {
				queryWrapper.gt("FILE_RELATION_COUNT", 0).isNotNull("FILE_RELATION_COUNT");
			}
		}

	}

	/**
	 * Fills display fields on each row of a result page; every row costs several database and
	 * Elasticsearch round trips. It reads tokenUser for the share flag, so tokenUser must be
	 * non-null whenever the list is not empty.
	 */
	@Override
	protected void initExtInfos(List<RpaJob> dataList, UserDetailsVo tokenUser) {
		if (null == dataList || dataList.isEmpty()) return;
		for (RpaJob rpaJob : dataList) {
			// Runtime text from the start and end times; DateUtils.countTimeDiff decides what
			// happens when either one is missing.
			rpaJob.setRuntime(DateUtils.countTimeDiff(rpaJob.getStartTime(), rpaJob.getEndTime()));
			// Every row first gets the log count matched on jobNo. For RPA9 rows that count is
			// replaced by the session_no count of the job's first trigger, but only when a trigger
			// exists; otherwise the jobNo count stays.
			rpaJob.setLogTotal(queryJobLogNum(rpaJob.getJobNo()));
			if(ClientVerUtils.isEnterpriseRpa(rpaJob.getClientSeries())) {
				rpaJob.setLogTotal(queryJobLogNum(rpaJob.getJobNo()));
			}else if("RPA9".equals(rpaJob.getClientSeries())) {
				// A trigger's triggerPk is the job id; LIMIT 1 takes one trigger even if several
				// exist.
				CdaSessionTrigger cdaSessionTrigger = cdaSessionTriggerMapper.selectOne(new LambdaQueryWrapper<CdaSessionTrigger>().eq(CdaSessionTrigger::getTriggerPk, rpaJob.getId()).last("Limit 1"));
				if(ObjectUtils.isNotEmpty(cdaSessionTrigger)) {
					rpaJob.setLogTotal(queryJob9LogNum(cdaSessionTrigger.getSessionNo()));
				}
			}

			// For "plan", typeDesc is the localized message under HEAD_VO_STATUS plus "plan". Any
			// other value is treated as a user name and shown as that user's alias, falling back
			// to the raw value when no user has that name.
			String jobType = rpaJob.getJobType();
			if(StringUtils.isNotEmpty(jobType)) {
				if("plan".equals(jobType)) {
					rpaJob.setTypeDesc(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + jobType));
				}else {
					QueryWrapper<User> queryUser = new QueryWrapper<>();
					queryUser.eq("user_name", jobType);
					queryUser.last("LIMIT 1");
					User user = userMapper.selectOne(queryUser);
					if(user!=null) {
						rpaJob.setTypeDesc(user.getUserAlias());
						rpaJob.setTypeUser(user.getUserName());
					}else {
						rpaJob.setTypeDesc(jobType);
					}
				}
			}else {
				rpaJob.setTypeDesc(null);
			}
			
			// The redo button shows for plan jobs and for every produceType other than manual_run.
			// A manual run is hidden only when its current robot number equals the launcher
			// wrapped in dashes; for example, jobType "u01" hides it when CURR_ROBOT_NO is
			// "-u01-". This check must run on the raw produceType, before it is replaced by the
			// localized text further down.
			String produceType = rpaJob.getProduceType();
			if("plan".equals(jobType) || !"manual_run".equals(produceType)) {
				rpaJob.setShowRedo(true);
			}else {
				String robot = "-" + jobType + "-";
				rpaJob.setShowRedo(!robot.equals(rpaJob.getCurrRobotNo()));
			}
			
			//处理排程任务展示类型
			String execRobotsNames = rpaJob.getExecRobotsNames();
			// The two RobotRange codes replace the executor alias with a fixed message; any other
			// executor value keeps the alias read from the row.
			if(RobotRange.ALL.getCode().equals(execRobotsNames)) {
				rpaJob.setExecRobotsAlias(ResultStatus.DYNAMIC_ALLOCATION.getMsg());
			}
			if(RobotRange.DEPTALL.getCode().equals(execRobotsNames)) {
				rpaJob.setExecRobotsAlias(ResultStatus.DEP_ROBOT.getMsg());
			}
			
			//是否已经被分享过
			QueryWrapper<RpaJobShare> wrapperJob = new QueryWrapper<>();
			wrapperJob.eq("job_id",rpaJob.getId());
			wrapperJob.eq("user_id",tokenUser.getId());
			Long count = rpaJobShareMapper.selectCount(wrapperJob);
			if(count>0) {
				rpaJob.setShare(1);
			}else {
				rpaJob.setShare(0);
			}
			//是否有视频
			isWhetherVideo(rpaJob);
			
			//是否允许实时监控
			if(RpaJobStatus.RUNNING.getCode().equals(rpaJob.getStatus()) || RpaJobStatus.STOPPING .getCode().equals(rpaJob.getStatus())) {
				Long monitorCount=0l;
				if(ClientVerUtils.isEnterpriseRpa(rpaJob.getClientSeries())) {
					monitorCount = cdaSessionMapper.cdaMonitorCount(rpaJob.getId());
				}else if("RPA9".equals(rpaJob.getClientSeries())) {
					List<CdaSessionTrigger> cdaSessionTriggers = cdaSessionTriggerMapper.selectList(new LambdaQueryWrapper<CdaSessionTrigger>().eq(CdaSessionTrigger::getTriggerPk, rpaJob.getId()));
					if(CollectionUtils.isNotEmpty(cdaSessionTriggers)) {
						monitorCount = cdaSessionMapper.selectCount(new LambdaQueryWrapper<CdaSession>().eq(CdaSession::getSessionNo, cdaSessionTriggers.get(0).getSessionNo()).eq(CdaSession::getStatus, "R"));
					}
				}
				rpaJob.setRealTimeMonitor(monitorCount>0);
			}else {
				rpaJob.setRealTimeMonitor(false);
			}
			
			// fileDesc changes type with the number of live share files. With more than one, it is
			// a comma-joined String of names ("a.txt,b.txt"). With exactly one, it is a Map
			// holding fileName and filePath (share URL plus the stored path), left empty if either
			// value is empty. With none, it is null.
			Map<String, Object> map = new HashMap<>();
			QueryWrapper<TRpaShareFile> queryFileCount = new QueryWrapper<>();
			queryFileCount.eq("JOB_NO", rpaJob.getJobNo());
			queryFileCount.notIn("LAST_OPER_TYPE", ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(), ShareFileLastOperType.THIRD_DEL.getValue());
			List<TRpaShareFile> shareFileList = rpaShareFileMapper.selectList(queryFileCount);
			int fileCount =  shareFileList.size();
			StringBuffer sb = new StringBuffer();
			if (fileCount>1) {
				for (TRpaShareFile shareFile : shareFileList) {
					String fileName = shareFile.getFileName();
					if (StringUtils.isNotEmpty(fileName)) {
						sb.append(fileName+",");
					}
				}
                // Dropping the last character removes the trailing comma that each appended name
                // carries.
                rpaJob.setFileDesc(sb.substring(0, sb.length() - 1));
			}else if (!shareFileList.isEmpty()){
				for (TRpaShareFile shareFile : shareFileList) {
					String fileName = shareFile.getFileName();
					String fileAllPath = shareFile.getFileAllPath();
					if (StringUtils.isNotEmpty(fileName) && StringUtils.isNotEmpty(fileAllPath)) {
						map.put("fileName", fileName);
						map.put("filePath", fileConfig.getShareFileUrl() + fileAllPath);
					}
				}
                rpaJob.setFileDesc(map);
			}else {
                rpaJob.setFileDesc(null);
			}

			// Only the two known produce types are replaced with their localized label; any other
			// value is shown unchanged.
			if (StringUtils.isNotBlank(rpaJob.getProduceType()) && (rpaJob.getProduceType().equals("manual_run") || rpaJob.getProduceType().equals("task_scheduling"))) {
                rpaJob.setProduceType(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + rpaJob.getProduceType()));
			}
            // Formatted begin, end and plan dates, and the pending duration rendered from seconds.
            rpaJob.setParseBeginDate( DateUtils.getDayTime(rpaJob.getStartTime()));
            rpaJob.setParseEndDate(DateUtils.getDayTime(rpaJob.getEndTime()));
            rpaJob.setParsePlanDate(DateUtils.getDayTime(rpaJob.getScheduleTime()));
            rpaJob.setPendingTimeDesc(DateUtils.secondFormateTime(rpaJob.getPendingTime()));



			//流程定义
			QueryWrapper<Processes> wrapperProc = new QueryWrapper<>();
            wrapperProc.eq("PROC_CODE", rpaJob.getProcCode());
            wrapperProc.last("LIMIT 1");
			Processes procList = processesMapper.selectOne(wrapperProc);
			if (procList!=null){
                QueryWrapper<ProcessesVers> wrapper = new QueryWrapper<>();
                wrapper.eq("PROC_CODE", rpaJob.getProcCode()).eq("PROC_VER", rpaJob.getProcVer());
                wrapper.last("LIMIT 1");
                ProcessesVers ver = processesVersMapper.selectOne(wrapper);
                if (ver != null) {
                    rpaJob.setProcDesc(ver.getProcDesc());
                }
                rpaJob.setProcIcon(fileConfig.getImgUrl() + procList.getProcIcon());
			}else {
                rpaJob.setProcIcon(fileConfig.getImgUrlDefault() + "default_proc_inc.png");
			}
		}
	}

	/**
	 * 根据任务编号查询日志数量
	 * @param jobNo
	 * @return
	 */
	private Long queryJobLogNum(String jobNo) {
		// Only the hit total is needed, so a page of one document keeps the response small. An
		// ElasticException is logged at debug and the method returns 0, so a search outage shows
		// zero logs instead of failing the whole page.
		try {
			ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
					.index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey())
					.page(new ElasticQuery.ElasticPage(1, 1));
			builder.matchPhrase(Elastic.Query.must, "jobNo", jobNo);
			ElasticResult elasticResult = elasticService.query(builder.build());
			return elasticResult.getTotal();
		} catch (ElasticException e) {
			log.debug(e);
		}
		return 0l;
	}
	
	/**
	 * Same count as queryJobLogNum, but keyed on the session_no field that RPA9 logs carry in
	 * place of jobNo.
	 */
	private Long queryJob9LogNum (String sessionNo) {
		try {
			ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
					.index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey())
					.page(new ElasticQuery.ElasticPage(1, 1));
			builder.matchPhrase(Elastic.Query.must, "session_no", sessionNo);
			ElasticResult elasticResult = elasticService.query(builder.build());
			return elasticResult.getTotal();
		}catch (ElasticException e) {
			log.debug(e);
		}
		return 0l;
	}

	@Override
	public List<RpaJob> getTaskBysScheduleId(Map<String, Object> map) {
		return rpaJobMapper.getTaskBysScheduleId(map);
	}

	/**
	 * An id with no job row is ignored silently, because realRedo returns on null.
	 */
	@Override
	public void redoJob(Long id, UserDetailsVo tokenUser) {
		RpaJob rpaJob = rpaJobMapper.selectById(id);
		realRedo(rpaJob, tokenUser);
	}

	/**
	 * Builds a fresh pending job from an old one, inserts it and queues it. The old row is never
	 * changed. The process must still exist and its studio version must map to a supported series;
	 * both checks throw before anything is written.
	 */
	private void realRedo(RpaJob rpaJob, UserDetailsVo tokenUser) {
		if (null == rpaJob) return;
		QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
		procWrapper.eq("PROC_CODE", rpaJob.getProcCode());
		procWrapper.last("LIMIT 1");
		Processes oneProc = processesMapper.selectOne(procWrapper);
		if (null == oneProc) throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
		// Series comes from the process's current studio version, not from the old job; a blank
		// result aborts with PROC_SERIES_SUPPORT_ERR.
		String series = AbilityConfig.parseSeriesWithSupport(oneProc.getStudioVer());
		if (StringUtils.isBlank(series)) throw new ISearchException(ResultStatus.PROC_SERIES_SUPPORT_ERR);

		RpaJob rpaRedoJob = new RpaJob();
		rpaRedoJob.setWorkStatus(rpaJob.getWorkStatus());
		rpaRedoJob.setWorkStatusDesc(rpaJob.getWorkStatusDesc());
		rpaRedoJob.setScheduleId(rpaJob.getScheduleId());
		rpaRedoJob.setSchName(rpaJob.getSchName());
		rpaRedoJob.setSchType(rpaJob.getSchType());
		// A new random UUID jobNo keeps the copy apart from the original in logs and share files.
		// jobOrder is the current epoch milliseconds.
		rpaRedoJob.setJobNo(UUID.randomUUID().toString());
		rpaRedoJob.setJobOrder(System.currentTimeMillis());
		// The launcher becomes JOB_TYPE, which drives the "0" and "1" source filters and the
		// showRedo check. With a user present, getCurIdenMenu() must be non-null. Without a user,
		// the launcher is recorded as "admin".
		if (tokenUser != null) {
			rpaRedoJob.setJobType(tokenUser.getUserName());
			rpaRedoJob.setIdentityDesc(tokenUser.getCurIdenMenu().getMenuName());
		} else {
			rpaRedoJob.setJobType("admin");
		}
		
		// A redo always counts as a manual run, and the current robot fields start empty, while
		// the allowed executor set is copied over.
		rpaRedoJob.setProduceType("manual_run");
		rpaRedoJob.setCurrRobotNo(null);
		rpaRedoJob.setCurrRobotName(null);
		rpaRedoJob.setExecRobotsNo(rpaJob.getExecRobotsNo());
		rpaRedoJob.setExecRobotsNames(rpaJob.getExecRobotsNames());
		rpaRedoJob.setExecRobotsAlias(rpaJob.getExecRobotsAlias());
		rpaRedoJob.setProcCode(rpaJob.getProcCode());
		rpaRedoJob.setProcName(rpaJob.getProcName());
		rpaRedoJob.setProcFile(rpaJob.getProcFile());
		rpaRedoJob.setProcVer(rpaJob.getProcVer());
		rpaRedoJob.setPublishTime(rpaJob.getPublishTime());
		rpaRedoJob.setOrgCode(rpaJob.getOrgCode());
		
		// The org name is read fresh from OrgDef. When an org code is set but no row matches,
		// curOrgName is simply left unset.
		if (StringUtils.isNotBlank(rpaJob.getOrgCode())) {
			QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
			queryOrgDef.eq("org_code", rpaJob.getOrgCode());
			queryOrgDef.last("LIMIT 1");
			OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
			if (orgDef != null) {
				rpaRedoJob.setCurOrgName(orgDef.getCurName());
			}
		} else {
			rpaRedoJob.setCurOrgName(null);
		}
		
		rpaRedoJob.setOwberUserId(rpaJob.getOwberUserId());
		rpaRedoJob.setOwberUser(rpaJob.getOwberUser());
		rpaRedoJob.setDeveloperUser(rpaJob.getDeveloperUser());
		// Both the schedule time and the job time are set to now. Status is PENDING, and the retry
		// and run counters restart at 0 failures and 1 run with priority 0. Start, end and
		// exception fields are cleared so the copy carries no result of the old run.
		rpaRedoJob.setScheduleTime(DateUtils.getTimestamp());
		rpaRedoJob.setJobTime(DateUtils.getTimestamp());
		rpaRedoJob.setStatus(RpaJobStatus.PENDING.getCode());
		rpaRedoJob.setPendingTimeout(rpaJob.getPendingTimeout());
		rpaRedoJob.setRunningTimeout(rpaJob.getRunningTimeout());
		rpaRedoJob.setProcHandDoMin(rpaJob.getProcHandDoMin());
		rpaRedoJob.setAutoStopTime(rpaJob.getAutoStopTime());
		rpaRedoJob.setFailTryTimes(0);
		rpaRedoJob.setRunTimes(1);
		rpaRedoJob.setParameter(rpaJob.getParameter());
		rpaRedoJob.setPriority(0);
		rpaRedoJob.setDescription(null);
		rpaRedoJob.setApplyUsers(rpaJob.getApplyUsers());
		rpaRedoJob.setApplyUsersDesc(rpaJob.getApplyUsersDesc());
		rpaRedoJob.setStartTime(null);
		rpaRedoJob.setEndTime(null);
		rpaRedoJob.setExceptionName(null);
		rpaRedoJob.setExceptionContent(null);
		rpaRedoJob.setCreateTime(Timestamp.valueOf(DateUtils.full()));
		rpaRedoJob.setModifyTime(Timestamp.valueOf(DateUtils.full()));
		
		// Studio version and client series follow the process definition as it is now, so a redo
		// of an old job runs under the process's current series.
		rpaRedoJob.setStudioVer(oneProc.getStudioVer());
		rpaRedoJob.setClientSeries(oneProc.getClientSeries());
		
		rpaRedoJob.setCompliant(rpaJob.getCompliant());
		rpaRedoJob.setOperatingSystem(rpaJob.getOperatingSystem());
		
		// proChange is optional: a lookup failure is logged as a warning and the job is queued
		// with null.
		String proChange = null;
		try {
			QueryWrapper<ProcessesVers> verWrapper = new QueryWrapper<>();
			verWrapper.eq("PROC_CODE", rpaJob.getProcCode());
			verWrapper.eq("PROC_VER", rpaJob.getProcVer());
			verWrapper.last("LIMIT 1");
			ProcessesVers processesVers = processesVersMapper.selectOne(verWrapper);
			if (null != processesVers) {
				proChange = processesVers.getProChange();
			}
		} catch (Exception e) {
			log.warn(e);
		}
		
		// The row is inserted before it is queued. If addJob throws an unchecked exception, the
		// class-level transaction rolls the insert back.
		rpaJobMapper.insert(rpaRedoJob);
		jobQueueProducer.addJob(rpaRedoJob, proChange, series);
	}
	
	/**
	 * Builds the detail payload for one job: the job map plus either a live "monitoring" model or
	 * a "play" model with recorded sessions and gap segments. An unknown id returns SUCCESS with
	 * an empty map. When there are neither running nor ejected sessions, the result holds only the
	 * job.
	 */
	@Override
	public ResultVo<?> records(Long id) {
		//任务详情
		Map<String,Object> param = new HashMap<>();
        param.put("id", id);
		Map<String, Object> findJob = rpaJobMapper.getRpaJobMap(param);
		if (findJob == null) {
			return new ResultVo<>(ResultStatus.SUCCESS,new HashMap<>());
		}
		String status = MapUtils.getString(findJob, "status");
		String procCode = MapUtils.getString(findJob, "procCode");
		
		QueryWrapper<Processes> wrapperProc = new QueryWrapper<>();
        wrapperProc.eq("PROC_CODE", procCode);
        wrapperProc.last("LIMIT 1");
		Processes processes = processesMapper.selectOne(wrapperProc);
        if (processes!=null){
        	findJob.put("procIcon",fileConfig.getImgUrl()+processes.getProcIcon());
        }else {
        	findJob.put("procIcon",fileConfig.getImgUrlDefault()+"default_proc_inc.png");
        }
		
		//过程中的监控状态
        param.put("status","R");
		List<Map<String, Object>> monitorSessions = rpaJobMapper.getRecordsMap(param);
		
		// enStatus keeps the raw status code, while status is overwritten with the localized text
		// from getStatic.
		findJob.put("enStatus", status);
		findJob.put("status", getStatic(status));
		
		String jobNo = MapUtils.getString(findJob, "jobNo");
		QueryWrapper<TRpaShareFile> queryWrapper = new QueryWrapper<>();
		// This count excludes the literal "webDel" and "robDel" operation types. The file list
		// itself comes from getFileList below.
		queryWrapper.ne("LAST_OPER_TYPE", "webDel");
		queryWrapper.ne("LAST_OPER_TYPE", "robDel");
		queryWrapper.eq("JOB_NO",jobNo);
		Long fileCount = rpaShareFileMapper.selectCount(queryWrapper);
		findJob.put("fileCount",fileCount);
		if (fileCount>0) {
			RpaShareFileVo query = new RpaShareFileVo();
			query.setJobNo(jobNo);
			// fileNames is rewritten on each pass, so after the loop it holds every name joined by
			// commas (three files a, b, c give "a,b,c"). filePath is added only when exactly one
			// file exists.
			List<TRpaShareFile> fileList = rpaShareFileMapper.getFileList(query);
			String fileNames = "";
			for (int i=0;i<fileList.size();i++) {
				fileNames += fileList.get(i).getFileName();
				if (i < fileList.size() - 1) {
					fileNames += ",";
				}
				findJob.put("fileNames",fileNames);
			}
			if (fileList.size() == 1) {
				findJob.put("filePath",fileConfig.getShareFileUrl() + fileList.get(0).getFileAllPath());
			}
		}
		
		Map<String, Object> result = new HashMap<>();
		
		//日志总数
		getLogTime(jobNo,findJob);
		
		List<Map<String, Object>> newSessions = new ArrayList<>();
		// Only the first running session is used. Its position is the session file's last-modified
		// time minus the session start, in milliseconds; for example, a start at 10:00:00 and a
		// file modified at 10:02:30 give 150000. File.lastModified returns 0 when the file does
		// not exist, which makes the position negative.
		if(monitorSessions!=null && !CollectionUtils.isEmpty(monitorSessions)) {
			//监控
			Map<String, Object> session = monitorSessions.get(0);
			String file = String.valueOf(session.get("sessionFile"));
			Long modified = new File(file).lastModified();
			String start = String.valueOf(session.get("timeStart"));
			Long startMilli = DateUtils.dateToTimeStamp(start);
			long millisecond = modified - startMilli;
			session.put("position",millisecond);
			newSessions.add(session);
			result.put("model","monitoring");
			result.put("job",findJob);
			result.put("sessions", newSessions);
		}else {
			//回放
			param.put("status","EJECTED");
			List<Map<String, Object>> vedioSessions = rpaJobMapper.getRecordsMap(param);
			if(vedioSessions!=null && !CollectionUtils.isEmpty(vedioSessions)) {
				String startTimeS = MapUtils.getString(findJob, "logStartTime");
				String endTimeS = MapUtils.getString(findJob, "logEndTime");
				for (int i=0;i<vedioSessions.size();i++) {
					Map<String, Object> session = vedioSessions.get(i);
					String sessionStartS = MapUtils.getString(session, "timeStart");
					String sessionEndS = MapUtils.getString(session, "timeEnd");
					
					Date sessionStart = DateUtils.parseDate(sessionStartS);
					Date sessionEnd = DateUtils.parseDate(sessionEndS);
					Date startTime = DateUtils.parseDate(startTimeS);
					Date endTime = DateUtils.parseDate(endTimeS);
					// When either log bound is missing or fails to parse, sessions pass through as
					// they are and no gaps are made.
					if(startTime==null || endTime==null) {
						newSessions.add(session);
					}else {
						if(startTime.before(sessionStart)) {
							Map<String, Object> newSesseion = new HashMap<>();
							newSesseion.put("timeStart", DateUtils.formatDate(startTime));
							newSesseion.put("timeEnd", sessionStartS);
							newSessions.add(newSesseion);
						}
						// The next pass re-parses startTimeS, so the next leading gap starts at
						// this session's end rather than at the first log time.
						startTimeS = sessionEndS;
						newSessions.add(session);
						// A trailing gap is added only after the last session, and only when that
						// session ends before the last log time.
						if(i >= vedioSessions.size()-1) {
							if(sessionEnd.before(endTime)) {
								Map<String, Object> newSesseion = new HashMap<>();
								newSesseion.put("timeStart", sessionEndS);
								newSesseion.put("timeEnd", DateUtils.formatDate(endTime));
								newSessions.add(newSesseion);
							}
						}
					}
				}
				result.put("model","play");
				result.put("job",findJob);
				result.put("sessions", newSessions);
			}
		}
		
		//任务所有者别名
		String owberName = MapUtils.getString(findJob, "owberName");
		// 任务来源
		String jobType = MapUtils.getString(findJob, "jobType");
		if (StringUtils.isNotBlank(owberName)) {
			QueryWrapper<User> queryUser = new QueryWrapper<>();
			queryUser.eq("user_name", owberName);
			queryUser.last("LIMIT 1");
			User user = userMapper.selectOne(queryUser);
			if (user != null && StringUtils.isNotBlank(user.getUserAlias())) {
				findJob.put("owberNameAlias", user.getUserAlias());
			}
		}
		//任务来源别名
		if (StringUtils.isNotBlank(jobType) && !"plan".equals(jobType)) {
			QueryWrapper<User> queryUser = new QueryWrapper<>();
			queryUser.eq("user_name", jobType);
			queryUser.last("LIMIT 1");
			User user = userMapper.selectOne(queryUser);
			if (user != null && StringUtils.isNotBlank(user.getUserAlias())) {
				findJob.put("runUserAlisa", user.getUserAlias());
			}
		}else {
			findJob.put("runUserAlisa", "plan");
		}
		
		// Puts the job in again so it is present even when neither the monitoring nor the playback
		// branch ran.
		result.put("job",findJob);
		return new ResultVo<>(ResultStatus.SUCCESS,result);
	}
	
	/**
	 * RPA9 form of records. It takes sessions from getRecordsMap9, takes log bounds from
	 * get9LogTIme keyed by job id instead of jobNo, and reads session times from triggerTimeB and
	 * triggerTimeE. The gap-building rules match records, and for an unknown id it returns SUCCESS
	 * with an empty map.
	 */
	@Override
	public ResultVo<?> records9(Long id) {
		//任务详情
		Map<String,Object> param = new HashMap<>();
        param.put("id", id);
		Map<String, Object> findjob = rpaJobMapper.getRpaJobMap(param);
		if (findjob == null) {
			return new ResultVo<>(ResultStatus.SUCCESS,new HashMap<>());
		}
		String status = MapUtils.getString(findjob, "status");
		String procCode = MapUtils.getString(findjob, "procCode");
		
		QueryWrapper<Processes> wrapperProc = new QueryWrapper<>();
        wrapperProc.eq("PROC_CODE", procCode);
        wrapperProc.last("LIMIT 1");
		Processes processes = processesMapper.selectOne(wrapperProc);
        if (processes!=null){
        	findjob.put("procIcon",fileConfig.getImgUrl()+processes.getProcIcon());
        }else {
        	findjob.put("procIcon",fileConfig.getImgUrlDefault()+"default_proc_inc.png");
        }
		
		//R-过程中的监控状态
		
        param.put("status","R");
		List<Map<String, Object>> monitorSessions = rpaJobMapper.getRecordsMap9(param);
		
		findjob.put("enStatus", status);
		findjob.put("status", getStatic(status));
		
		String jobNo = MapUtils.getString(findjob, "jobNo");
		QueryWrapper<TRpaShareFile> queryWrapper = new QueryWrapper<>();
		queryWrapper.ne("LAST_OPER_TYPE", "webDel");
		queryWrapper.ne("LAST_OPER_TYPE", "robDel");
		queryWrapper.eq("JOB_NO",jobNo);
		Long fileCount = rpaShareFileMapper.selectCount(queryWrapper);
		findjob.put("fileCount",fileCount);
		if (fileCount>0) {
			RpaShareFileVo query = new RpaShareFileVo();
			query.setJobNo(jobNo);
			List<TRpaShareFile> fileList = rpaShareFileMapper.getFileList(query);
			String fileNames = "";
			for (int i=0;i<fileList.size();i++) {
				fileNames += fileList.get(i).getFileName();
				if (i < fileList.size() - 1) {
					fileNames += ",";
				}
				findjob.put("fileNames",fileNames);
			}
			if (fileList.size() == 1) {
				findjob.put("filePath",fileConfig.getShareFileUrl() + fileList.get(0).getFileAllPath());
			}
		}
		
		Map<String, Object> result = new HashMap<>();
		
		//日志总数
		get9LogTIme(id,findjob);
		
		List<Map<String, Object>> newSessions = new ArrayList<>();
		if(monitorSessions!=null && !CollectionUtils.isEmpty(monitorSessions)) {
			//监控
			Map<String, Object> session = monitorSessions.get(0);
			String file = String.valueOf(session.get("sessionFile"));
			Long modified = new File(file).lastModified();
			String start = String.valueOf(session.get("timeStart"));
			Long startMilli = DateUtils.dateToTimeStamp(start);
			long millisecond = modified - startMilli;
			session.put("position",millisecond);
			newSessions.add(session);
			result.put("model","monitoring");
			result.put("job",findjob);
			result.put("sessions", newSessions);
		}else {
			//回放
			param.put("status","EJECTED");
			List<Map<String, Object>> vedioSessions = rpaJobMapper.getRecordsMap9(param);
			if(vedioSessions!=null && !CollectionUtils.isEmpty(vedioSessions)) {
				String startTimeS = MapUtils.getString(findjob, "logStartTime");
				String endTimeS = MapUtils.getString(findjob, "logEndTime");
				
				for (int i=0;i<vedioSessions.size();i++) {
					Map<String, Object> session = vedioSessions.get(i);
					String sessionStartS = MapUtils.getString(session, "triggerTimeB");
					String sessionEndS = MapUtils.getString(session, "triggerTimeE");
					
					Date sessionStart = DateUtils.parseDate(sessionStartS);
					Date sessionEnd;
					// Without a recorded end, the end is the start plus the smaller of offsetTimeE
					// and duration, in milliseconds. For example, a start of 10:00:00, an offset
					// of 90000 and a duration of 60000 give 60000, so the end is 10:01:00. Both
					// values must be numeric strings or parseLong throws.
					if(StringUtils.isNotEmpty(sessionEndS)) {
						sessionEnd = DateUtils.parseDate(sessionEndS);
					}else {
						String offsetTimeE = MapUtils.getString(session, "offsetTimeE");
						String duration = MapUtils.getString(session, "duration");
						//判断当前结束时间在视频时长外，时间不需要偏移量时间而是视频时长
						long trueoffsetTimeE = 
								Long.parseLong(offsetTimeE)>Long.parseLong(duration)
								 ?  Long.parseLong(duration) : Long.parseLong(offsetTimeE);
						
						// Formatting and re-parsing at second precision drops any milliseconds, so
						// sessionEndS and sessionEnd agree.
						sessionEndS = DateUtils.timeStampToDate(sessionStart.getTime()+trueoffsetTimeE,"yyyy-MM-dd HH:mm:ss");
						sessionEnd = DateUtils.parseDate(DateUtils.timeStampToDate(sessionStart.getTime()+trueoffsetTimeE,"yyyy-MM-dd HH:mm:ss"));
					}
					Date startTime = DateUtils.parseDate(startTimeS);
					Date endTime = DateUtils.parseDate(endTimeS);
					
					if(startTime==null || endTime==null) {
						// Writes the computed bounds back under timeStart and timeEnd, so the
						// client reads the same keys as in records.
						session.put("timeStart",sessionStartS);
						session.put("timeEnd",sessionEndS);
						newSessions.add(session);
					}else {
						if(startTime.before(sessionStart)) {
							Map<String, Object> newSesseion = new HashMap<>();
							newSesseion.put("timeStart", DateUtils.formatDate(startTime));
							newSesseion.put("timeEnd", sessionStartS);
							newSessions.add(newSesseion);
						}
						startTimeS = sessionEndS;
						session.put("timeStart", sessionStartS);
						session.put("timeEnd",sessionEndS);
						newSessions.add(session);
						if(i >= vedioSessions.size()-1) {
							if(sessionEnd.before(endTime)) {
								Map<String, Object> newSesseion = new HashMap<>();
								newSesseion.put("timeStart", sessionEndS);
								newSesseion.put("timeEnd", DateUtils.formatDate(endTime));
								newSessions.add(newSesseion);
							}
						}
					}
				}
				result.put("model","play");
				result.put("job",findjob);
				result.put("sessions", newSessions);
			}
		}
		
		//任务所有者别名
		String owberName = MapUtils.getString(findjob, "owberName");
		// 任务来源
		String jobType = MapUtils.getString(findjob, "jobType");
		if (StringUtils.isNotBlank(owberName)) {
			QueryWrapper<User> queryUser = new QueryWrapper<>();
			queryUser.eq("user_name", owberName);
			queryUser.last("LIMIT 1");
			User user = userMapper.selectOne(queryUser);
			if (user != null && StringUtils.isNotBlank(user.getUserAlias())) {
				findjob.put("owberNameAlias", user.getUserAlias());
			}
		}
		//任务来源别名
		if (StringUtils.isNotBlank(jobType) && !"plan".equals(jobType)) {
			QueryWrapper<User> queryUser = new QueryWrapper<>();
			queryUser.eq("user_name", jobType);
			queryUser.last("LIMIT 1");
			User user = userMapper.selectOne(queryUser);
			if (user != null && StringUtils.isNotBlank(user.getUserAlias())) {
				findjob.put("runUserAlisa", user.getUserAlias());
			}
		}else {
			findjob.put("runUserAlisa", "plan");
		}
		
		result.put("job",findjob);
		return new ResultVo<>(ResultStatus.SUCCESS,result);
	}
	
	/**
	 * 	 实时监控
	 * @param id
	 * @return
	 */
	@Override
	public ResultVo<?> monitor(Long id) {
		Map<String,Object> param = new HashMap<>();
        param.put("id", id);
		//统计信息
        Map<String, Object> findjob = rpaJobMapper.getRpaJobMap(param);
		if (findjob == null) {
			return new ResultVo<>(ResultStatus.SUCCESS,new HashMap<>());
		}
		List<Map<String, Object>> sessions = rpaJobMapper.getMonitorMap(param);
		if (sessions != null && !sessions.isEmpty()) {
			for (Map<String, Object> map : sessions) {
				String file = String.valueOf(map.get("sessionFile"));
				Long modified = new File(file).lastModified();
				String start = String.valueOf(map.get("timeStart"));
				Long startMilli = DateUtils.dateToTimeStamp(start);
				long millisecond = modified - startMilli;
				map.put("position",millisecond);
			}
			findjob.put("enStatus", findjob.get("status"));
			findjob.put("status", getStatic(MapUtils.getString(findjob, "status")));
			Map<String, Object> result = new HashMap<>();
			result.put("job",findjob);
			result.put("sessions", sessions);
			return new ResultVo<>(ResultStatus.SUCCESS,result);
		}
		return new ResultVo<>(ResultStatus.SUCCESS,new HashMap<>());
	}
	
	/**
	 * 返回状态描述
	 */
	private String getStatic(String status) {
		if(StringUtils.isNotBlank(status)) {
			if (status.equals(RpaJobStatus.SUCCESS.getCode())) {
				return SpringUtils.getMessage("vo.status.job_succ");
			} else if (status.equals(RpaJobStatus.FAILED.getCode())) {
				return SpringUtils.getMessage("vo.status.job_failed");
			} else if (status.equals(RpaJobStatus.PEND_OUTTIME.getCode())) {
				return SpringUtils.getMessage("vo.status.job_timeout");
			} else if (status.equals(RpaJobStatus.STOPPED.getCode())) {
				return SpringUtils.getMessage("vo.status.job_stopped");
			} else if (status.equals(RpaJobStatus.RUNNING.getCode())) {
				return SpringUtils.getMessage("vo.status.job_running");
			} else if (status.equals(RpaJobStatus.STOPPING.getCode())) {
				return SpringUtils.getMessage("vo.status.job_stopping");
			}
		}
		return "";
	}
	
	@Override
	public String getCdaLogPathByJobNo(String jobNo) {
		return rpaJobMapper.getCdaLogPathByJobNo(jobNo);
	}

	@Override
	public List<RpaJob> selectJobList(String agentNo, String clientSeries) {
		return rpaJobMapper.selectJobList(agentNo, clientSeries);
	}
	
	@Override
	public List<RpaJob> jobProcCodeList(String procCode, String procVer) {
		return rpaJobMapper.jobProcCodeList(procCode, procVer);
	}

	@Override
	public List<RpaJob> selectJobStatus(String procCode) {
		return null;
	}
	/**
	 * 打开报告任务列表
	 * @param jobVo
	 * @return
	 */
	@Override
	public PageResult<RpaJob> openRecordJobList(RpaJobVo jobVo) {
		int page =  (jobVo.getPage() - 1) * jobVo.getSize();
        jobVo.setPage(page);
		// The date bounds go through verifyDate only when both are present, as in initQueryParams.
		if (StringUtils.isNotBlank(jobVo.getTimeStart()) && StringUtils.isNotBlank(jobVo.getTimeEnd())) {
			String[] date = DateUtils.verifyDate(jobVo.getTimeStart(), jobVo.getTimeEnd());
			jobVo.setTimeStart(date[0]);
			jobVo.setTimeEnd(date[1]);
		}
		List<RpaJob> jobList = rpaJobMapper.openRecordJobList(jobVo);
		for(RpaJob job:jobList) {
			job.setRuntime(DateUtils.countTimeDiff(job.getStartTime(), job.getEndTime()));
			job.setParseBeginDate(DateUtils.getDayTime(job.getStartTime()));
            job.setParseEndDate(DateUtils.getDayTime(job.getEndTime()));
            job.setParsePlanDate(DateUtils.getDayTime(job.getScheduleTime()));
            job.setPendingTimeDesc(DateUtils.secondFormateTime(job.getPendingTime()));

            if (job.getScheduleTime() != null) {
                job.setParsePlanDate(DateUtils.getDayTime(job.getScheduleTime()));
            }

			//流程定义
			QueryWrapper<Processes> wrapperProcesses = new QueryWrapper<>();
            wrapperProcesses.eq("PROC_CODE", job.getProcCode());
            wrapperProcesses.last("LIMIT 1");
			Processes procList = processesMapper.selectOne(wrapperProcesses);
			if (procList!=null){
                QueryWrapper<ProcessesVers> wrapper = new QueryWrapper<>();
                wrapper.eq("PROC_CODE", job.getProcCode()).eq("PROC_VER", job.getProcVer());
                wrapper.last("LIMIT 1");
                ProcessesVers ver = processesVersMapper.selectOne(wrapper);
                if (ver != null) {
                    job.setProcDesc(ver.getProcDesc());
                }
                job.setProcIcon(fileConfig.getImgUrl() + procList.getProcIcon());
			}else {
				job.setProcIcon(fileConfig.getImgUrlDefault() + "default_proc_inc.png");
			}
			
			Map<String, Object> map = new HashMap<>();
			QueryWrapper<TRpaShareFile> wrapperFileList = new QueryWrapper<>();
			wrapperFileList.eq("JOB_NO",job.getJobNo());
			wrapperFileList.notIn("LAST_OPER_TYPE", ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(), ShareFileLastOperType.THIRD_DEL.getValue());
			List<TRpaShareFile> shareFileList = rpaShareFileMapper.selectList(wrapperFileList);
			int fileCount =  shareFileList.size();
			StringBuffer sb = new StringBuffer();
			if (fileCount>1) {
				for (TRpaShareFile shareFile : shareFileList) {
					String fileName = shareFile.getFileName();
					if (StringUtils.isNotEmpty(fileName)) {
						sb.append(fileName);
                        sb.append(",");
					}
				}
				// If no file has a name, fileDesc becomes null rather than an empty string.
				if (StringUtils.isNotEmpty(sb)) {
					job.setFileDesc(sb.substring(0, sb.length() - 1));
				} else {
					job.setFileDesc(null);
				}
			}else if (fileCount == 1) {
				for (TRpaShareFile shareFile : shareFileList) {
					String fileName = shareFile.getFileName();
					String fileAllPath = shareFile.getFileAllPath();
					if (StringUtils.isNotEmpty(fileName) && StringUtils.isNotEmpty(fileAllPath)) {
						map.put("fileName", fileName);
						map.put("filePath", fileConfig.getShareFileUrl() + fileAllPath);
					}
				}
				job.setFileDesc(map);
			}else {
				job.setFileDesc(null);
			}

			
			//日志数量
			job.setLogTotal(queryJobLogNum(job.getJobNo()));
			// The log count follows the same rules as initExtInfos: the jobNo count first,
			// replaced by the trigger's session count for RPA9 when a trigger exists.
			if(ClientVerUtils.isEnterpriseRpa(job.getClientSeries())) {
				job.setLogTotal(queryJobLogNum(job.getJobNo()));
			}else if("RPA9".equals(job.getClientSeries())) {
				CdaSessionTrigger cdaSessionTrigger = cdaSessionTriggerMapper.selectOne(new LambdaQueryWrapper<CdaSessionTrigger>().eq(CdaSessionTrigger::getTriggerPk, job.getId()).last("Limit 1"));
				if(ObjectUtils.isNotEmpty(cdaSessionTrigger)) {
					job.setLogTotal(queryJob9LogNum(cdaSessionTrigger.getSessionNo()));
				}
			}
			
			String jobType = job.getJobType();
			if(StringUtils.isNotEmpty(jobType)) {
				if("plan".equals(jobType)) {
					job.setTypeDesc(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + jobType));
				}else {
					QueryWrapper<User> queryUser = new QueryWrapper<>();
					queryUser.eq("user_name", jobType);
					queryUser.last("LIMIT 1");
					User user = userMapper.selectOne(queryUser);
					if(user!=null) {
						job.setTypeDesc(user.getUserAlias());
						job.setTypeUser(user.getUserName());
					}else {
						job.setTypeDesc(jobType);
					}
				}
			}else {
				job.setTypeDesc(null);
			}
			//是否已经被分享过
			QueryWrapper<RpaJobShare> wrapperJob = new QueryWrapper<>();
			wrapperJob.eq("job_id",job.getId());
			// The share flag here uses the user id carried on the VO, not a token user.
			wrapperJob.eq("user_id",jobVo.getUserId());
			Long count = rpaJobShareMapper.selectCount(wrapperJob);
			if(count>0) {
				job.setShare(1);
			}else {
				job.setShare(0);
			}
			//是否有视频
			isWhetherVideo(job);
			// Live monitoring uses the same counting rules as initExtInfos.
			if (RpaJobStatus.RUNNING.getCode().equals(job.getStatus()) || RpaJobStatus.STOPPING.getCode().equals(job.getStatus())) {
				Long monitorCount=0l;
				if(ClientVerUtils.isEnterpriseRpa(job.getClientSeries())) {
					monitorCount = cdaSessionMapper.cdaMonitorCount(job.getId());
				}else if("RPA9".equals(job.getClientSeries())) {
					List<CdaSessionTrigger> cdaSessionTriggers = cdaSessionTriggerMapper.selectList(new LambdaQueryWrapper<CdaSessionTrigger>().eq(CdaSessionTrigger::getTriggerPk, job.getId()));
					if(CollectionUtils.isNotEmpty(cdaSessionTriggers)) {
						monitorCount = cdaSessionMapper.selectCount(new LambdaQueryWrapper<CdaSession>().eq(CdaSession::getSessionNo, cdaSessionTriggers.get(0).getSessionNo()).eq(CdaSession::getStatus, "R"));
					}
				}
				if (monitorCount > 0) {
					job.setRealTimeMonitor(true);
				} else {
					job.setRealTimeMonitor(false);
				}

            } else {
                job.setRealTimeMonitor(false);
            }

			// The compliance tip shows only for failed jobs whose recorded client series and
			// current client series are both set and differ, for example series A on the job and B
			// in curr_client_series.
			if (RpaJobStatus.FAILED.getCode().equals(job.getStatus())
					&& StringUtils.isNotBlank(job.getClientSeries())
					&& StringUtils.isNotBlank(job.getCurrClientSeries())
					&& !job.getClientSeries().equals(job.getCurrClientSeries())) {
				job.setCompliantFailTips(true);
			}else {
				job.setCompliantFailTips(false);
			}
		}
		// The total comes from a separate count query with the same VO, offset included.
		Integer count = rpaJobMapper.openRecordJobListCount(jobVo);
		return new PageResult<>(jobList, count);
	}
	
	/**
	 * A running job never shows video. In any other status, including stopping, video is shown
	 * when session rows exist: enterprise jobs count sessions by job id, and RPA9 jobs count
	 * triggers. Any other series stays at 0, giving false.
	 */
	private void isWhetherVideo(RpaJob job) {
		if(!RpaJobStatus.RUNNING.getCode().equals(job.getStatus())) {
			Long cdaCount=0l;
			if(ClientVerUtils.isEnterpriseRpa(job.getClientSeries())) {
				cdaCount = cdaSessionMapper.cdaSessionCount(job.getId());
			}else if("RPA9".equals(job.getClientSeries())) {
				cdaCount = cdaSessionTriggerMapper.selectCount(new LambdaQueryWrapper<CdaSessionTrigger>().eq(CdaSessionTrigger::getTriggerPk, job.getId()));
			}
			if (cdaCount > 0) {
				job.setWhetherVideo(true);
			} else {
				job.setWhetherVideo(false);
			}
		}else{
			job.setWhetherVideo(false);
		}
	}
	
	/**
	 * Uses the same offset conversion and query as openRecordJobList but fills only runtime and
	 * type description, and skips verifyDate. The total is always 0, so callers cannot page on it.
	 */
	@Override
	public PageResult<RpaJob> openRecordJobLists(RpaJobVo jobVo) {
		int page =  (jobVo.getPage() - 1) * jobVo.getSize();
        jobVo.setPage(page);
		List<RpaJob> jobList = rpaJobMapper.openRecordJobList(jobVo);
		for(RpaJob job:jobList) {
			//设置运行时间
			job.setRuntime(DateUtils.countTimeDiff(job.getStartTime(), job.getEndTime()));
			String jobType = job.getJobType();
			if(StringUtils.isNotEmpty(jobType)) {
				if("plan".equals(jobType)) {
					job.setTypeDesc(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + jobType));
				}else {
					QueryWrapper<User> queryUser = new QueryWrapper<>();
					queryUser.eq("user_name", jobType);
					queryUser.last("limit 1");
					User user = userMapper.selectOne(queryUser);
					if(user!=null) {
						job.setTypeDesc(user.getUserAlias());
						job.setTypeUser(user.getUserName());
					}else {
						job.setTypeDesc(jobType);
					}
				}
			}else {
				job.setTypeDesc(null);
			}
		}
		return new PageResult<>(jobList, 0l);
	}
	
	/**
	 * Builds a JobDetailsVo for one job id, without a log count; an unknown id returns an empty
	 * VO. Owner and developer fields are set only when a user with a non-blank alias is found.
	 */
	@Override
	public JobDetailsVo recordJobList(JobIdVo jobIdVo) {
		JobDetailsVo jobDetailsVo = new JobDetailsVo();
		
		RpaJob job = rpaJobMapper.selectById(jobIdVo.getJobId());
		if (job!=null) {
			jobDetailsVo.setId(job.getId());
			if(StringUtils.isNotBlank(job.getProduceType()) && (job.getProduceType().equals("manual_run") || job.getProduceType().equals("task_scheduling"))) {
				jobDetailsVo.setProduceType(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + job.getProduceType()));
			}
			jobDetailsVo.setCurOrgName(job.getCurOrgName());
			jobDetailsVo.setJobNo(job.getJobNo());
			if (StringUtils.isNotBlank(job.getOwberUser())) {
				QueryWrapper<User> queryUser = new QueryWrapper<>();
				queryUser.eq("user_name", job.getOwberUser());
				User user = userMapper.selectOne(queryUser);
				if (user != null && StringUtils.isNotBlank(user.getUserAlias())) {
					jobDetailsVo.setOwberUser(user.getUserAlias());
				}
			}
			if (StringUtils.isNotBlank(job.getDeveloperUser())) {
				QueryWrapper<User> queryUser = new QueryWrapper<>();
				queryUser.eq("user_name", job.getDeveloperUser());
				User user = userMapper.selectOne(queryUser);
				if (user != null && StringUtils.isNotBlank(user.getUserAlias())) {
					jobDetailsVo.setDeveloperUser(user.getUserAlias());
				}
			}
			
			//处理排程任务展示类型
			String execRobotsNames = job.getExecRobotsNames();
			if(RobotRange.ALL.getCode().equals(execRobotsNames)) {
				jobDetailsVo.setExecRobotsAlias(ResultStatus.DYNAMIC_ALLOCATION.getMsg());
			}
			if(RobotRange.DEPTALL.getCode().equals(execRobotsNames)) {
				jobDetailsVo.setExecRobotsAlias(ResultStatus.DEP_ROBOT.getMsg());
			}
			
			jobDetailsVo.setParseBeginDate( DateUtils.getDayTime(job.getStartTime()));
            jobDetailsVo.setParseEndDate(DateUtils.getDayTime(job.getEndTime()));
            jobDetailsVo.setParsePlanDate(DateUtils.getDayTime(job.getScheduleTime()));
            jobDetailsVo.setPendingTimeDesc(DateUtils.secondFormateTime(job.getPendingTime()));
			
			//流程定义
			 QueryWrapper<Processes> wrapperProc = new QueryWrapper<>();
            // Unlike the LIMIT 1 lookups elsewhere, these selectOne calls have no limit, so more
            // than one matching process or version row makes MyBatis raise an error.
            wrapperProc.eq("PROC_CODE", job.getProcCode());
            Processes procList = processesMapper.selectOne(wrapperProc);
			if (procList!=null){
                QueryWrapper<ProcessesVers> wrapper = new QueryWrapper<>();
                wrapper.eq("PROC_CODE", job.getProcCode()).eq("PROC_VER", job.getProcVer());
                ProcessesVers ver = processesVersMapper.selectOne(wrapper);
                if (ver != null) {
                    jobDetailsVo.setProcVer(ver.getProcVer());
                    jobDetailsVo.setProcDesc(ver.getProcDesc());
                }
                jobDetailsVo.setProcIcon(fileConfig.getImgUrl() + procList.getProcIcon());
			}else {
				jobDetailsVo.setProcIcon(fileConfig.getImgUrlDefault() + "default_proc_inc.png");
			}
			// fileDesc follows the same String, Map or null rule as in initExtInfos.
			Map<String, Object> map = new HashMap<>();
			QueryWrapper<TRpaShareFile> queryFileCount = new QueryWrapper<>();
			queryFileCount.eq("JOB_NO", job.getJobNo());
			queryFileCount.notIn("LAST_OPER_TYPE", ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(), ShareFileLastOperType.THIRD_DEL.getValue());
			List<TRpaShareFile> shareFileList = rpaShareFileMapper.selectList(queryFileCount);
			int fileCount =  shareFileList.size();
			StringBuffer sb = new StringBuffer();
			if (fileCount>1) {
				for (TRpaShareFile shareFile : shareFileList) {
					String fileName = shareFile.getFileName();
					if (StringUtils.isNotEmpty(fileName)) {
						sb.append(fileName+",");
					}
				}
				jobDetailsVo.setFileDesc(sb.substring(0, sb.length() - 1));
			}else if (!shareFileList.isEmpty()){
				for (TRpaShareFile shareFile : shareFileList) {
					String fileName = shareFile.getFileName();
					String fileAllPath = shareFile.getFileAllPath();
					if (StringUtils.isNotEmpty(fileName) && StringUtils.isNotEmpty(fileAllPath)) {
						map.put("fileName", fileName);
						map.put("filePath", fileConfig.getShareFileUrl() + fileAllPath);
					}
				}
				jobDetailsVo.setFileDesc(map);
			}else {
				jobDetailsVo.setFileDesc(null);;
			}
		}
		return jobDetailsVo;
	}
	
	/**
	 * PageHelper.startPage pages only the next query run on this thread, so it must stay directly
	 * before rpaJobMapper.jobList. The total is then read from the returned list through PageInfo.
	 */
	@Override
	public PageResult<RpaJob> jobList(RpaJobVo jobVo) {
		PageHelper.startPage(jobVo.getPage(), jobVo.getSize());
		List<RpaJob> jobList = rpaJobMapper.jobList(jobVo);
		for(RpaJob job:jobList) {
			//设置运行时间
			job.setRuntime(DateUtils.countTimeDiff(job.getStartTime(), job.getEndTime()));
			String jobType = job.getJobType();
			if(StringUtils.isNotEmpty(jobType)) {
				if("plan".equals(jobType)) {
					job.setTypeDesc(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + jobType));
				}else {
					QueryWrapper<User> queryUser = new QueryWrapper<>();
					queryUser.eq("user_name", jobType);
					User user = userMapper.selectOne(queryUser);
					if(user!=null) {
						job.setTypeDesc(user.getUserAlias());
						job.setTypeUser(user.getUserName());
					}else {
						job.setTypeDesc(jobType);
					}
				}
			}else {
				job.setTypeDesc(null);
			}
		}
		PageInfo<RpaJob> pageInfo = new PageInfo<>(jobList);
		return new PageResult<>(jobList,pageInfo.getTotal());
	}
	
	/**
	 * Prepares the share dialog for one job: its information, the log total and a share
	 * configuration. The job with the given id must exist, since its fields are read without a
	 * null check.
	 */
	@Override
	public Map<String, Object> shareJobList(RpaJobVo rpaJobVo) {
		Map<String, Object> map = new HashMap<>();
		QueryWrapper<Processes> queryProc = new QueryWrapper<>();
		queryProc.eq("proc_code",rpaJobVo.getProcCode());
		Processes processes = processesMapper.selectOne(queryProc);
		String icon = fileConfig.getImgUrlDefault() + "default_proc_inc.png";
		if (processes != null && StringUtils.isNotBlank(processes.getProcIcon())) {
			icon = fileConfig.getImgUrl() + processes.getProcIcon();
		}

		QueryWrapper<RpaJob> queryJob = new QueryWrapper<>();
		queryJob.eq("id", rpaJobVo.getId());
		RpaJob jobList = rpaJobMapper.selectOne(queryJob);
		
		// The runtime is set only when both times exist. An interval of 0 shows "0" followed by
		// the SECOND message; any other value goes through secondFormateTime.
		if (jobList.getStartTime()!=null && jobList.getEndTime()!=null) {
			long date = DateUtils.getIntervals(jobList.getEndTime(), jobList.getStartTime());
			if (date == 0) {
				jobList.setRuntime(0+ResultStatus.SECOND.getMsg());
			} else {
				jobList.setRuntime(DateUtils.secondFormateTime(date));
			}
		}
		// Only the hit total of this sorted page-of-20 query is used; an ElasticException leaves
		// the total at 0.
		long total = 0L;
		try {
			ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
					.index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey()).sort("@timestamp", Elastic.Order.asc)
					.page(new ElasticQuery.ElasticPage(1, 20));
			builder.matchPhrase(Elastic.Query.must, "jobNo", jobList.getJobNo());
			ElasticResult elasticResult = elasticService.query(builder.build());
			total = elasticResult.getTotal();
		} catch (ElasticException e) {
			log.warn(e);
		}
		jobList.setLogTotal(total);
		jobList.setProcIcon(icon);
		map.put("information", jobList);
		
		// An existing share row for this job and user is returned as it is. Otherwise a draft is
		// built but not saved: a 32-character token (a UUID with its four hyphens removed), the
		// user's name, and status "close".
		QueryWrapper<RpaJobShare> queryShare = new QueryWrapper<>();
		queryShare.eq("job_id", rpaJobVo.getId());
		queryShare.eq("user_id" ,rpaJobVo.getUserId());
		RpaJobShare share = rpaJobShareMapper.selectOne(queryShare);
		if (share!=null) {
			map.put("toConfigure", share);
		}else {
			RpaJobShare jobShare = new RpaJobShare();
			jobShare.setJobId(rpaJobVo.getId());
			jobShare.setUserId(rpaJobVo.getUserId());
			jobShare.setCurName(rpaJobVo.getUserName());
			jobShare.setShareToken(UUID.randomUUID().toString().replaceAll("-", ""));
			jobShare.setStatus("close");
			jobShare.setCreateTime(Timestamp.valueOf(DateUtils.full()));
			map.put("toConfigure", jobShare);
		}
		
		return map;
	}
	
	/**
	 * A non-empty expiry must be later than now or JOB_LESS_NOW is thrown. It is stored through
	 * Timestamp.valueOf, so it must be in yyyy-mm-dd hh:mm:ss[.f] form. An empty expiry clears the
	 * column and the method returns null.
	 */
	@Override
	public String shareValidity(RpaJobShareVo jobShareVo) {
		String expiryTime = jobShareVo.getExpiryTime();
		if (StringUtils.isNotEmpty(expiryTime)){
			if (DateUtils.dateAfter(expiryTime, DateUtils.full())) {
				RpaJobShare shareVo = new RpaJobShare();
				shareVo.setId(jobShareVo.getId());
				shareVo.setExpiryTime(Timestamp.valueOf(expiryTime));
				shareVo.setModifyTime(Timestamp.valueOf(DateUtils.full()));
				rpaJobShareMapper.updateById(shareVo);
				return expiryTime;
			}else{
				throw new ISearchException(ResultStatus.JOB_LESS_NOW);
			}
		}else {
			// MyBatis-Plus updateById by default leaves null fields out of the SET clause, so
			// clearing EXPIRY_TIME needs this explicit set(..., null).
			UpdateWrapper<RpaJobShare> updateWrapper = new UpdateWrapper<>();
			updateWrapper.eq("ID", jobShareVo.getId());
			updateWrapper.set("EXPIRY_TIME", null);
			updateWrapper.set("MODIFY_TIME", Timestamp.valueOf(DateUtils.full()));
			rpaJobShareMapper.update(null, updateWrapper);
		}
		return null;
	}

	/**
	 * Exactly four ASCII letters or digits; because of the ^ and $ anchors, lookingAt behaves like
	 * a full match. "a1B2" passes, while "abc" and "abcde" fail.
	 */
	private static Pattern PATTERN = Pattern.compile("^[a-zA-Z0-9]{4}$");
	
	/**
	 * The type "random" stores a generated password and returns it. Otherwise a non-empty password
	 * must match PATTERN. A mismatch returns the format error text instead of throwing and saves
	 * nothing, while a valid one is stored and null is returned.
	 */
	@Override
	public String shareCipher(RpaJobShareVo jobShareVo) {
		String pwd = jobShareVo.getPasswd();
		if ("random".equals(jobShareVo.getType())) {
			String passWold = PasswordUtils.passwdRandom();
			RpaJobShare shareVo = new RpaJobShare();
			shareVo.setId(jobShareVo.getId());
			shareVo.setPasswd(passWold);
			shareVo.setModifyTime(Timestamp.valueOf(DateUtils.full()));
			rpaJobShareMapper.updateById(shareVo);
			return passWold;
		}else {
			if (StringUtils.isNotEmpty(pwd)) {
				Matcher matcher = PATTERN.matcher(pwd);
				boolean flag = matcher.lookingAt();
				if (!flag) {
					return ResultStatus.PASSWORD_FORMAT_IS_WRONG.getMsg();
                }
                RpaJobShare shareVo = new RpaJobShare();
                shareVo.setId(jobShareVo.getId());
                shareVo.setPasswd(pwd);
                shareVo.setModifyTime(Timestamp.valueOf(DateUtils.full()));
                rpaJobShareMapper.updateById(shareVo);
            } else {
                // An empty password is stored as "" rather than null, since updateById skips null
                // fields. tokenValidity treats a blank password as no password.
                RpaJobShare shareVo = new RpaJobShare();
                shareVo.setId(jobShareVo.getId());
                shareVo.setPasswd("");
                shareVo.setModifyTime(Timestamp.valueOf(DateUtils.full()));
                rpaJobShareMapper.updateById(shareVo);
			}
		}
		return null;
	}
	
	/**
	 * Lists shared job records through PageHelper; startPage must directly precede the mapper
	 * call. On each row, owberUser and developerUser are overwritten with the users' aliases when
	 * they exist. Each row also gets a log total, type and produce labels, the share flag for the
	 * VO's user, and the video flag.
	 */
	@Override
	public PageResult<RpaJob> shareRecordsList(RpaJobVo jobVo) {
		PageHelper.startPage(jobVo.getPage(), jobVo.getSize());
		List<RpaJob> jobList = rpaJobMapper.shareRecordsList(jobVo);
		for(RpaJob job:jobList) {
			if (job.getStartTime()!=null && job.getEndTime()!=null) {
				long date = DateUtils.getIntervals(job.getEndTime(), job.getStartTime());
				if (date == 0) {
					job.setRuntime(0+ResultStatus.SECOND.getMsg());
				} else {
					job.setRuntime(DateUtils.secondFormateTime(date));
				}
			}
			if (StringUtils.isNotBlank(job.getOwberUser())) {
				QueryWrapper<User> queryUser = new QueryWrapper<>();
				queryUser.eq("user_name", job.getOwberUser());
				User user = userMapper.selectOne(queryUser);
				if (user != null && StringUtils.isNotBlank(user.getUserAlias())) {
					job.setOwberUser(user.getUserAlias());
				}
			}
			if (StringUtils.isNotBlank(job.getDeveloperUser())) {
				QueryWrapper<User> queryUser = new QueryWrapper<>();
				queryUser.eq("user_name", job.getDeveloperUser());
				User user = userMapper.selectOne(queryUser);
				if (user != null && StringUtils.isNotBlank(user.getUserAlias())) {
					job.setDeveloperUser(user.getUserAlias());
				}
			}
			
			long total = 0L;
			try {
				ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
						.index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey()).sort("@timestamp", Elastic.Order.asc)
						.page(new ElasticQuery.ElasticPage(1, 20));
				builder.matchPhrase(Elastic.Query.must, "jobNo", job.getJobNo());
				ElasticResult elasticResult = elasticService.query(builder.build());
				total = elasticResult.getTotal();
			} catch (ElasticException e) {
				log.warn(e);
			}
			//日志总数
			job.setLogTotal(total);
			String jobType = job.getJobType();
			if(StringUtils.isNotEmpty(jobType)) {
				if("plan".equals(jobType)) {
					job.setTypeDesc(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + jobType));
				}else {
					QueryWrapper<User> queryUser = new QueryWrapper<>();
					queryUser.eq("user_name", jobType);
					User user = userMapper.selectOne(queryUser);
					if(user!=null) {
						job.setTypeDesc(user.getUserAlias());
						job.setTypeUser(user.getUserName());
					}else {
						job.setTypeDesc(jobType);
					}
				}
			}else {
				job.setTypeDesc(null);
			}
			String produceType = job.getProduceType();
			if(StringUtils.isNotBlank(produceType) && (job.getProduceType().equals("manual_run") || job.getProduceType().equals("task_scheduling"))) {
				job.setProduceType(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + produceType));
			}
			QueryWrapper<RpaJobShare> wrapperJob = new QueryWrapper<>();
			wrapperJob.eq("job_id", job.getId());
			wrapperJob.eq("user_id", jobVo.getUserId());
			Long count = rpaJobShareMapper.selectCount(wrapperJob);
			if (count > 0) {
				job.setShare(1);
			} else {
				job.setShare(0);
			}
			//是否有视频
			isWhetherVideo(job);
		}
		PageInfo<RpaJob> pageInfo = new PageInfo<>(jobList);
		return new PageResult<>(jobList,pageInfo.getTotal());
	}
	
	/**
	 * Deletes shares by pairing the i-th job id with the i-th user id; "5,6" with "1,2" removes
	 * (5,1) and (6,2). Blank entries are dropped before pairing, so both lists must keep the same
	 * order and length. Fewer user ids than job ids throws IndexOutOfBoundsException, and a
	 * non-numeric id throws NumberFormatException.
	 */
	@Override
	public void cancelSharing(String userIds, String ids) {
		String [] jobId  = ids.split(",");
		String [] userId = userIds.split(",");
		List<Long> list = new ArrayList<>();
		List<Long> longs = new ArrayList<>();
		for (String idStr : jobId) {
			if (!StringUtils.isBlank(idStr)){
				list.add(Long.parseLong(idStr.trim()));
			}
		}
		for (String idSkr : userId) {
			if (!StringUtils.isBlank(idSkr)){
				longs.add(Long.parseLong(idSkr.trim()));
			}
		}
		for (int i = 0; i < list.size(); i++) {
			Long job = list.get(i);
			Long user = longs.get(i);
			QueryWrapper<RpaJobShare> wrapperJob = new QueryWrapper<>();
			wrapperJob.eq("job_id",job);
			wrapperJob.eq("user_id",user);
			rpaJobShareMapper.delete(wrapperJob);
		}
	}
	
	/**
	 * Marks each listed share "close"; updateById writes only the non-null fields, which here are
	 * the status and the modify time.
	 */
	@Override
	public void closeShare(String ids) {
		String [] shareIds  = ids.split(",");
		List<Long> list = new ArrayList<>();
		for (String idStr : shareIds) {
			if (!StringUtils.isBlank(idStr)){
				list.add(Long.parseLong(idStr.trim()));
			}
		}
		for (int i = 0; i < list.size(); i++) {
			Long shareId = list.get(i);
			RpaJobShare jobShare = new RpaJobShare();
			jobShare.setId(shareId);
			jobShare.setStatus("close");
			jobShare.setModifyTime(DateUtils.getTimestamp());
			rpaJobShareMapper.updateById(jobShare);
		}
	}
	
	/**
	 * Same as closeShare, but sets the status to "open", which tokenValidity and passwdValidity
	 * require.
	 */
	@Override
	public void openShare(String ids) {
		String [] shareIds  = ids.split(",");
		List<Long> list = new ArrayList<>();
		for (String idStr : shareIds) {
			if (!StringUtils.isBlank(idStr)){
				list.add(Long.parseLong(idStr.trim()));
			}
		}
		for (int i = 0; i < list.size(); i++) {
			Long shareId = list.get(i);
			RpaJobShare share = new RpaJobShare();
			share.setId(shareId);
			share.setStatus("open");
			share.setModifyTime(DateUtils.getTimestamp());
			rpaJobShareMapper.updateById(share);
		}
	}
	
	/**
	 * Pages pending jobs through PageHelper and adds only the video flag to each row.
	 */
	@Override
	public PageResult<RpaJob> pendingJobList(RpaJobVo jobVo) {
		PageHelper.startPage(jobVo.getPage(), jobVo.getSize());
		List<RpaJob> jobList = rpaJobMapper.pendingJobList(jobVo);
		for(RpaJob rpaJob:jobList) {
			//是否有视频
			isWhetherVideo(rpaJob);
		}
		PageInfo<RpaJob> pageInfo = new PageInfo<>(jobList);
		return new PageResult<>(jobList,pageInfo.getTotal());
	}
	
	/**
	 * The checks run in this order: blank token, unknown token, expired, not "open"; each throws
	 * its own error. A null expiry never expires. The jobId is returned only when the share has no
	 * password; a protected share returns just encrypt=true, and the id comes later from
	 * passwdValidity. The token must match a single row, because selectOne errors on duplicates.
	 */
	@Override
	public Map<String, Object> tokenValidity(RpaJobShareVo jobShareVo) {
		String token = jobShareVo.getShareToken();
		if (StringUtils.isBlank(token)) {
			throw new ISearchException(ResultStatus.NULL_PARAM);
		}
		QueryWrapper<RpaJobShare> queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("SHARE_TOKEN", token);
		RpaJobShare rpaJobShare = rpaJobShareMapper.selectOne(queryWrapper);
		if(null == rpaJobShare) {
			throw new ISearchException(ResultStatus.JOB_SHARE_TOKEN_NOT_EXIST);
		}
		Timestamp expiryTime = rpaJobShare.getExpiryTime();
		if(null!= expiryTime && expiryTime.before(new Date())) {
			throw new ISearchException(ResultStatus.JOB_SHARE_TOKEN_EXPIRED);
		}
		String status = rpaJobShare.getStatus();
		if(!"open".equals(status)) {
			throw new ISearchException(ResultStatus.JOB_SHARE_TOKEN_CLOSED);
		}
		Map<String,Object> returnMap = new HashMap<>();
		String passwd = rpaJobShare.getPasswd();
		if(StringUtils.isBlank(passwd)) {
			returnMap.put("jobId", rpaJobShare.getJobId());
			returnMap.put("encrypt", Boolean.FALSE);
		}else {
			returnMap.put("encrypt", Boolean.TRUE);
		}
		return returnMap;
	}

	/**
	 * Repeats the token checks of tokenValidity in the same order, then requires an exact,
	 * case-sensitive match with the stored password before the job id is released.
	 */
	@Override
	public Map<String, Object> passwdValidity(RpaJobShareVo jobShareVo) {
		String shareToken = jobShareVo.getShareToken();
		String passwd = jobShareVo.getPasswd();
		if (StringUtils.isBlank(shareToken) || StringUtils.isBlank(passwd)) {
			throw new ISearchException(ResultStatus.NULL_PARAM);
		}
		QueryWrapper<RpaJobShare> queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("SHARE_TOKEN", shareToken);
		RpaJobShare rpaJobShare = rpaJobShareMapper.selectOne(queryWrapper);
		if(null == rpaJobShare) {
			throw new ISearchException(ResultStatus.JOB_SHARE_TOKEN_NOT_EXIST);
		}
		Timestamp expiryTime = rpaJobShare.getExpiryTime();
		if(null != expiryTime && expiryTime.before(new Date())) {
			throw new ISearchException(ResultStatus.JOB_SHARE_TOKEN_EXPIRED);
		}
		String status = rpaJobShare.getStatus();
		if(!"open".equals(status)) {
			throw new ISearchException(ResultStatus.JOB_SHARE_TOKEN_CLOSED);
		}
		String sharePasswd = rpaJobShare.getPasswd();
		if(!passwd.equals(sharePasswd)) {
			throw new ISearchException(ResultStatus.JOB_SHARE_PASSWD_ERROR);
		}
		Map<String,Object> returnMap = new HashMap<>();
		returnMap.put("jobId", rpaJobShare.getJobId());
		return returnMap;
	}
	
	/**
	 * The window runs from 00:00:00 seven days back to now. The same parameter map, with jobType
	 * "plan" and the user id, feeds both statistics queries, and their lists are returned under
	 * "proc" and "apply".
	 */
	@Override
	public Map<String, Object> getProcessesRunTop(UserDetailsVo user) {
		Map<String,Object> returnMap = new HashMap<>();
		Map<String,Object> map = new HashMap<>();
		map.put("startTime", DateUtils.getDayDate(-7) + " 00:00:00");
		map.put("endTime", DateUtils.full());
		map.put("jobType", "plan");
		map.put("userId", user.getId());
		List<Map<String,Object>> procList = rpaJobMapper.geProcessesRunTopPro(map);
		List<Map<String,Object>> applyList = rpaJobMapper.geProcessesRunTopUser(map);
		returnMap.put("proc", procList);
		returnMap.put("apply", applyList);
		return returnMap;
	}

	/**
	 * Uses selectList rather than selectOne, so duplicate job numbers return the first row instead
	 * of raising an error; no match returns null.
	 */
	@Override
	public RpaJob findJobByNo(String jobNo) {
		QueryWrapper<RpaJob> queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("JOB_NO", jobNo);
		List<RpaJob> jobList = rpaJobMapper.selectList(queryWrapper);
		if (null != jobList && !jobList.isEmpty()) {
			return jobList.get(0);
		}
		return null;
	}

	/**
	 * compliant and operating system override the job's own values only when non-null. The row is
	 * inserted before it is handed to the queue producer, as in realRedo.
	 */
	@Override
	public void addJob(RpaJob job, String proChange, String series, Integer compaliant, Integer os) {
		if (compaliant != null) {
			job.setCompliant(compaliant);
		}
		if (os != null) {
			job.setOperatingSystem(os);
		}
		rpaJobMapper.insert(job);
		jobQueueProducer.addJob(job, proChange, series);
	}

	/**
	 * Pages jobs with one status through the MyBatis-Plus Page, with a 1-based page number.
	 * Ordering by id keeps the pages stable while the table changes, and only the listed columns
	 * are filled on the returned rows.
	 */
	@Override
	public List<RpaJob> pageFindStatusJobs(int page, Integer pageSize, String status) {
		QueryWrapper<RpaJob> statusQuery = new QueryWrapper<>();
		statusQuery.eq("STATUS", status);
		statusQuery.select("id", "JOB_TIME", "START_TIME", "create_time", "JOB_NO", "STATUS",
				"AUTO_STOP_TIME", "PENDING_TIMEOUT", "RUNNING_TIMEOUT", "WAIT_TIMES", "PROC_CODE",
				"PROC_VER", "OWBER_USER_ID", "OWBER_USER", "CURR_ROBOT_NO", "JOB_TYPE",
				"WAIT_NOCACHE_TIMES", "CLIENT_SERIES", "curr_client_series", "operating_system");
        statusQuery.orderByAsc("id");
        IPage<RpaJob> jobPage = new Page<>(page, pageSize);
		IPage<RpaJob> pageInfo = rpaJobMapper.selectPage(jobPage, statusQuery);
		return pageInfo.getRecords();
	}

	/**
	 * Same paging as pageFindStatusJobs, fixed to PENDING, and it loads only five columns; every
	 * other field on the returned rows is null.
	 */
	@Override
	public List<RpaJob> pageFindPendingJobs(int page, Integer pageSize) {
		QueryWrapper<RpaJob> statusQuery = new QueryWrapper<>();
		statusQuery.eq("STATUS", RpaJobStatus.PENDING.getCode());
		statusQuery.select("JOB_NO", "PROC_CODE", "PROC_VER", "EXEC_ROBOTS_NO", "CLIENT_SERIES");
        statusQuery.orderByAsc("id");
        IPage<RpaJob> jobPage = new Page<>(page, pageSize);
		IPage<RpaJob> pageInfo = rpaJobMapper.selectPage(jobPage, statusQuery);
		return pageInfo.getRecords();
	}

	/**
	 * Same as recordJobList, plus the log total. The total is first the jobNo count, then replaced
	 * by the trigger's session count for RPA9 when a trigger exists.
	 */
	@Override
	public JobDetailsVo getJobDetails(JobIdVo jobIdVo) {
		JobDetailsVo job = new JobDetailsVo();
		
		RpaJob rpaJob = rpaJobMapper.selectById(jobIdVo.getJobId());
		if (rpaJob!=null) {
			job.setId(rpaJob.getId());
			if(StringUtils.isNotBlank(rpaJob.getProduceType()) && (rpaJob.getProduceType().equals("manual_run") || rpaJob.getProduceType().equals("task_scheduling"))) {
				job.setProduceType(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + rpaJob.getProduceType()));
			}
			job.setCurOrgName(rpaJob.getCurOrgName());
			job.setJobNo(rpaJob.getJobNo());
			job.setLogTotal(queryJobLogNum(rpaJob.getJobNo()));
			//日志数量
			if(ClientVerUtils.isEnterpriseRpa(rpaJob.getClientSeries())) {
				job.setLogTotal(queryJobLogNum(rpaJob.getJobNo()));
			}else if("RPA9".equals(rpaJob.getClientSeries())) {
				CdaSessionTrigger cdaSessionTrigger = cdaSessionTriggerMapper.selectOne(new LambdaQueryWrapper<CdaSessionTrigger>().eq(CdaSessionTrigger::getTriggerPk, rpaJob.getId()).last("Limit 1"));
				if(ObjectUtils.isNotEmpty(cdaSessionTrigger)) {
					job.setLogTotal(queryJob9LogNum(cdaSessionTrigger.getSessionNo()));
				}
			}
			if (StringUtils.isNotBlank(rpaJob.getOwberUser())) {
				QueryWrapper<User> queryUser = new QueryWrapper<>();
				queryUser.eq("user_name", rpaJob.getOwberUser());
				User user = userMapper.selectOne(queryUser);
				if (user != null && StringUtils.isNotBlank(user.getUserAlias())) {
					job.setOwberUser(user.getUserAlias());
				}
			}
			if (StringUtils.isNotBlank(rpaJob.getDeveloperUser())) {
				QueryWrapper<User> queryUser = new QueryWrapper<>();
				queryUser.eq("user_name", rpaJob.getDeveloperUser());
				User user = userMapper.selectOne(queryUser);
				if (user != null && StringUtils.isNotBlank(user.getUserAlias())) {
					job.setDeveloperUser(user.getUserAlias());
				}
			}
			
			
			
			//处理排程任务展示类型
			String execRobotsNames = rpaJob.getExecRobotsNames();
			if(RobotRange.ALL.getCode().equals(execRobotsNames)) {
				job.setExecRobotsAlias(ResultStatus.DYNAMIC_ALLOCATION.getMsg());
			}
			if(RobotRange.DEPTALL.getCode().equals(execRobotsNames)) {
				job.setExecRobotsAlias(ResultStatus.DEP_ROBOT.getMsg());
			}
			
			job.setParseBeginDate( DateUtils.getDayTime(rpaJob.getStartTime()));
            job.setParseEndDate(DateUtils.getDayTime(rpaJob.getEndTime()));
            job.setParsePlanDate(DateUtils.getDayTime(rpaJob.getScheduleTime()));
            job.setPendingTimeDesc(DateUtils.secondFormateTime(rpaJob.getPendingTime()));

			//流程定义
			QueryWrapper<Processes> wrapperProc = new QueryWrapper<>();
			wrapperProc.eq("PROC_CODE", rpaJob.getProcCode());
			Processes procList = processesMapper.selectOne(wrapperProc);
			if (procList!=null){
                QueryWrapper<ProcessesVers> wrapper = new QueryWrapper<>();
                wrapper.eq("PROC_CODE", rpaJob.getProcCode()).eq("PROC_VER", rpaJob.getProcVer());
                ProcessesVers ver = processesVersMapper.selectOne(wrapper);
                if (ver != null) {
                    job.setProcVer(ver.getProcVer());
                    job.setProcDesc(ver.getProcDesc());
                }
                job.setProcIcon(fileConfig.getImgUrl() + procList.getProcIcon());
			}else {
				job.setProcIcon(fileConfig.getImgUrlDefault() + "default_proc_inc.png");
			}
			Map<String, Object> map = new HashMap<>();
			QueryWrapper<TRpaShareFile> queryFileCount = new QueryWrapper<>();
			queryFileCount.eq("JOB_NO", rpaJob.getJobNo());
			queryFileCount.notIn("LAST_OPER_TYPE", ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(), ShareFileLastOperType.THIRD_DEL.getValue());
			List<TRpaShareFile> shareFileList = rpaShareFileMapper.selectList(queryFileCount);
			int fileCount =  shareFileList.size();
			StringBuffer sb = new StringBuffer();
			if (fileCount>1) {
				for (TRpaShareFile shareFile : shareFileList) {
					String fileName = shareFile.getFileName();
					if (StringUtils.isNotEmpty(fileName)) {
						sb.append(fileName+",");
					}
				}
				job.setFileDesc(sb.substring(0, sb.length() - 1));
			}else if (!shareFileList.isEmpty()){
				for (TRpaShareFile shareFile : shareFileList) {
					String fileName = shareFile.getFileName();
					String fileAllPath = shareFile.getFileAllPath();
					if (StringUtils.isNotEmpty(fileName) && StringUtils.isNotEmpty(fileAllPath)) {
						map.put("fileName", fileName);
						map.put("filePath", fileConfig.getShareFileUrl() + fileAllPath);
					}
				}
				job.setFileDesc(map);
			}else {
				job.setFileDesc(null);;
			}
		}
		return job;
	}

	/**
	 * Main list query. The order matters: org scoping from the base class, then the filters, then
	 * the requested sort, and only then JOB_TIME and ID descending as tie-breakers after it.
	 * initExtInfos then decorates the page, and a second pass adds the plan date and the
	 * compliance tip, using the same rule as openRecordJobList.
	 */
	@Override
	public PageResult<RpaJob> pageQueryResult(UserDetailsVo tokenUser, RpaJobVo rpaJobVo) {
		QueryWrapper<RpaJob> queryWrapper = new QueryWrapper<>();
		initOrgCodeParams(queryWrapper, tokenUser, rpaJobVo);
		initQueryParams(queryWrapper, tokenUser, rpaJobVo);
		doSort(queryWrapper, rpaJobVo);
		queryWrapper.orderByDesc("JOB_TIME", "ID");
		Page<RpaJob> rpaJobPage = rpaJobMapper.selectPage(new Page<>(rpaJobVo.getPage(), rpaJobVo.getSize()), queryWrapper);
		List<RpaJob> rpaJobs = rpaJobPage.getRecords();
		initExtInfos(rpaJobs, tokenUser);

		for (RpaJob rpaJob : rpaJobs) {
			if (rpaJob.getScheduleTime() != null) {
				rpaJob.setParsePlanDate(DateUtils.getDayTime(rpaJob.getScheduleTime()));
			}
			if (RpaJobStatus.FAILED.getCode().equals(rpaJob.getStatus())
					&& StringUtils.isNotBlank(rpaJob.getClientSeries())
					&& StringUtils.isNotBlank(rpaJob.getCurrClientSeries())
					&& !rpaJob.getClientSeries().equals(rpaJob.getCurrClientSeries())) {
				rpaJob.setCompliantFailTips(true);
			} else {
				rpaJob.setCompliantFailTips(false);
			}
		}
		return new PageResult<>(rpaJobPage.getRecords(), rpaJobPage.getTotal());
	}

	@Override
	public Integer frequency(RpaJobVo rpaJobVo) {
		return rpaJobMapper.frequency(rpaJobVo);
	}
	
	/**
	 * The sort field goes into ORDER BY as a raw column name, so a blank value or one that fails
	 * SORT_FIELD_REGEX is replaced by the VO default. Only the exact string "asc" sorts ascending;
	 * anything else sorts descending. ID is always a tie-breaker.
	 */
	@Override
	protected void doSort(QueryWrapper<RpaJob> queryWrapper, ISearchEntityVo entityVo) {
		if (StringUtils.isBlank(entityVo.getSortField()) || !entityVo.getSortField().matches(SORT_FIELD_REGEX)) {
			entityVo.setSortField(entityVo.defaultSortField());
		}
		if (StringUtils.isBlank(entityVo.getSortType())) {
			entityVo.setSortType(entityVo.defaultSortType());
		}
		if ("asc".equals(entityVo.getSortType())) {
			queryWrapper.orderByAsc(entityVo.getSortField(), "ID");
		} else {
			queryWrapper.orderByDesc(entityVo.getSortField(), "ID");
		}
	}
	
	/**
	 * Writes logStartTime, logEndTime, windowCount and widgetCount for a jobNo. The first query,
	 * ascending with a page size of 1, gives the total and the earliest logTime. The same builder
	 * is then re-queried descending for the latest time, and again with an extra action=window
	 * match. For example, a total of 120 with 20 window logs gives widgetCount 100.
	 */
	private void getLogTime(String jobNo, Map<String, Object> findjob) {
		ElasticQuery.ElasticQueryBuilder builder = null;
		ElasticResult esResult = null;
		List<Map<String, Object>> hits = null;
		try {
			builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
					.index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey())
					.sort("logTime", Elastic.Order.asc)
					.page(new ElasticQuery.ElasticPage(1, 1));
			builder.matchPhrase(Elastic.Query.must, "jobNo", jobNo);
		    esResult = elasticService.query(builder.build());
		    hits = esResult.getHits();
		} catch (ElasticException e) {
			log.warn(e);
		}
		// Nothing is written when the first query failed or found no hits. Failures in the
		// follow-up queries are not caught here and reach the caller.
		if (esResult != null && (hits != null && hits.size() > 0)) {
			long totalCount = esResult.getTotal();
			Map<String, Object> hit = hits.get(0);
			String startDate = String.valueOf(hit.get("logTime"));
			builder.sort("logTime", Elastic.Order.desc);
			esResult = elasticService.query(builder.build());
			hits = esResult.getHits();
			hit = hits.get(0);
			String endDate =  String.valueOf(hit.get("logTime"));
			findjob.put("logStartTime", startDate);
			findjob.put("logEndTime", endDate);
			
			builder.matchPhrase(Elastic.Query.must, "action", "window");
			esResult = elasticService.query(builder.build());
			long windowCount = esResult.getTotal();
			findjob.put("windowCount", windowCount);
			findjob.put("widgetCount", totalCount-windowCount);
		}
	}
	
	/**
	 * Same as getLogTime, but the logs are matched on the job_id field with the job id as a
	 * string.
	 */
	private void get9LogTIme(Long jobId, Map<String, Object> findjob) {
		ElasticQuery.ElasticQueryBuilder builder = null;
		ElasticResult esResult = null;
		List<Map<String, Object>> hits = null;
		try {
			builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
					.index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey())
					.sort("logTime", Elastic.Order.asc)
					.page(new ElasticQuery.ElasticPage(1, 1));
			builder.matchPhrase(Elastic.Query.must, "job_id", jobId.toString());
		    esResult = elasticService.query(builder.build());
		    hits = esResult.getHits();
		} catch (ElasticException e) {
			log.warn(e);
		}
		if (esResult != null && hits!=null && hits.size() > 0) {
			long totalCount = esResult.getTotal();
			Map<String, Object> hit = hits.get(0);
			String startDate = String.valueOf(hit.get("logTime"));
			builder.sort("logTime", Elastic.Order.desc);
			esResult = elasticService.query(builder.build());
			hits = esResult.getHits();
			hit = hits.get(0);
			String endDate =  String.valueOf(hit.get("logTime"));
			findjob.put("logStartTime", startDate);
			findjob.put("logEndTime", endDate);
			
			builder.matchPhrase(Elastic.Query.must, "action", "window");
			esResult = elasticService.query(builder.build());
			long windowCount = esResult.getTotal();
			findjob.put("windowCount", windowCount);
			findjob.put("widgetCount", totalCount-windowCount);
		}
	}
	
	/**
	 * Status 1, 2 and 3 each throw their own job error, and any other value returns normally.
	 * status must be non-null, because switching on a null Integer throws NullPointerException.
	 */
	@Override
	public void judge(Integer status) {
	    switch (status) {
        case 1:
	        throw new ISearchException(ResultStatus.JOB_ROBOT_IS_NULL);
	    case 2:
	        throw new ISearchException(ResultStatus.JOB_PROC_ROBOT_NMATCH);
	    case 3:
	        throw new ISearchException(ResultStatus.JOB_SCENES_BE_CHANGED);
	    default:
	        break;
	    }
	}
}
