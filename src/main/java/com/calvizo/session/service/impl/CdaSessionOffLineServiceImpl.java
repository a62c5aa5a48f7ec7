/*
 * Turns an uploaded offline recording into a session record. dealSessionOffline checks that the
 * request names a session and file, that the upload directory lies under the configured HTTP root,
 * and that the sinit, fbs, fbi and fbk files are all present; if any check fails it marks the
 * offline row failed. It then reads the .sinit metadata either as one JSON object or, for client
 * version 9.0, line by line, where trigger lines become trigger rows and other lines fill the
 * session. The session is looked up or created by session number and saved, and a SessionThread is
 * started when its job id is 0. findEndDateTime derives the end time and duration from the .fbs
 * file's modification time when the metadata lacks them.
 */
package com.calvizo.session.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.MapObjectParseUtil;
import com.calvizo.config.ServerConfig;
import com.calvizo.rapi.utils.ApiParamsConstant;
import com.calvizo.rapi.utils.FbsFileFilter;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.session.mapper.CdaSessionMapper;
import com.calvizo.rpa.session.mapper.CdaSessionTriggerMapper;
import com.calvizo.rpa.session.model.CdaSession;
import com.calvizo.rpa.session.model.CdaSessionTrigger;
import com.calvizo.rpa.session.recorder.core.SessionThread;
import com.calvizo.session.mapper.CdaSessionOffLineMapper;
import com.calvizo.session.model.CdaSessionOffLine;
import com.calvizo.session.service.CdaSessionOffLineService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class CdaSessionOffLineServiceImpl extends ISearchServiceImpl<CdaSessionOffLineMapper, CdaSessionOffLine>
		implements CdaSessionOffLineService{

	@Autowired
	private CdaSessionMapper cdaSessionMapper;

	@Autowired
	private CdaSessionOffLineMapper cdaSessionOffLineMapper;

	/**
	 * Supplies the upload root (getHttpPath) that file paths are resolved against and the server
	 * IP stamped on new sessions.
	 */
	@Autowired
	private ServerConfig serverConfig;

	@Autowired
	private RpaJobService rpaJobService;

	/**
	 * Used by both trigger paths: the synthesised trigger in saveSession and the raw trigger
	 * messages in syncExtTriggerDb.
	 */
	@Autowired
	private CdaSessionTriggerMapper cdaSessionTriggerMapper;

	@Override
	public void dealSessionOffline(CdaSessionOffLine sessionOffline) {
		String sessionNo = sessionOffline.getSessionNo();
		String sessionFile = sessionOffline.getSessionFile();
		BigDecimal sessionFileSize = sessionOffline.getSessionFileSize();

		// The failure status is set first so that every early return below persists it; it is
		// replaced by "paraseok" only once parsing has finished.
		sessionOffline.setStatus("parasefailed");

		if (StringUtils.isBlank(sessionNo) || StringUtils.isBlank(sessionFile) || sessionFileSize == null) {
			cdaSessionOffLineMapper.updateById(sessionOffline);
			return;
		}

		// Fetched before any file checks, but only written back after all checks pass, so a
		// rejected upload leaves the session table untouched.
		CdaSession cdaSession = newSession(sessionNo);

		// Keeps only the directory part of sessionFile, so sessionFile must contain a '/'. For
		// example, a root of "/data" and a sessionFile of "/rec/7/abc.fbs" give "/data/rec/7".
		String filePath = serverConfig.getHttpPath() + sessionFile.substring(0, sessionFile.lastIndexOf("/"));
		File dir = new File(filePath);
		if (!dir.exists()) {
			cdaSessionOffLineMapper.updateById(sessionOffline);
			return;
		}
		String httpPath = serverConfig.getHttpPath();
		// Canonical-path containment: the directory must sit under the HTTP root, and the .fbs and
		// .sinit names built from sessionNo must sit inside that directory. A sessionNo such as
		// "../x" resolves outside and is rejected. When httpPath is empty, only the two inner
		// checks apply.
		if ((StringUtils.isNotEmpty(httpPath) && !isWithin(new File(httpPath), dir))
				|| !isWithin(dir, new File(filePath, sessionNo + ".fbs"))
				|| !isWithin(dir, new File(filePath, sessionNo + ".sinit"))) {
			log.warn("Session file path is outside the upload directory, sessionNo = {}", sessionNo);
			cdaSessionOffLineMapper.updateById(sessionOffline);
			return;
		}

		List<String> requestedFiles = new ArrayList<>();
		requestedFiles.add("sinit");
		requestedFiles.add("fbs");
		requestedFiles.add("fbi");
		requestedFiles.add("fbk");
		// A null directory filter means subdirectories are not searched. Only files accepted by
		// FbsFileFilter for this sessionNo count as uploaded.
		Collection<File> files = FileUtils.listFiles(dir, new FbsFileFilter(sessionNo), null);
		List<String> uploadedFiles = new ArrayList<>();
		for (File file : files) {
			// Collects each file's extension, so "abc.fbk" contributes "fbk".
			uploadedFiles.add(StringUtils.substringAfterLast(file.getName(), "."));
		}

		// After this, requestedFiles holds only the missing extensions. For example, uploaded
		// [sinit, fbs, fbi] leaves [fbk], and the upload is rejected.
		requestedFiles.removeAll(uploadedFiles);

		if (!requestedFiles.isEmpty()) {
			log.warn("Robot confirm some file, but not found in server, sessionNo = {}, lackfiles = {}", sessionNo,
					StringUtils.join(requestedFiles, ","));
			cdaSessionOffLineMapper.updateById(sessionOffline);
			return;
		}
		Map<String, Object> sinit = null;
		String fbsPath = filePath + File.separator + sessionNo + ".fbs";
		// Version 9.0 clients write .sinit as one JSON object per line; other clients write a
		// single JSON object. On the 9.0 path sinit stays null, so the job number passed to
		// SessionThread below is null.
		if ("9.0".equals(sessionOffline.getClientVersion())) {
			setOldSession(cdaSession, fbsPath, filePath + File.separator + sessionNo + ".sinit");
		} else {
			try {
				sinit = JSON.parseObject(FileUtils.readFileToString(new File(filePath+File.separator + sessionNo + ".sinit"), "UTF-8"));
			} catch (IOException e) {
				// On this path the "parasefailed" status is not written, because the exception
				// leaves before any updateById.
				throw new ISearchException(ResultStatus.FILE_NOT_FOUND);
			}
			setSession(cdaSession, sinit, fbsPath);
			// setSession does not set a status itself, so EJECTED is applied here; setOldSession's
			// saveSession sets it internally.
			cdaSession.setStatus("EJECTED");
		}

		sessionOffline.setStatus("paraseok");
		cdaSessionOffLineMapper.updateById(sessionOffline);

		// A session with no id came from newSession's fallback and is inserted. A session found by
		// session number is updated in place.
		if (null == cdaSession.getId()) {
			cdaSessionMapper.insert(cdaSession);
		} else {
			cdaSessionMapper.updateById(cdaSession);
		}
		
		// A job id of 0 means no job was resolved: newSession's default, or no matching JOB_NO and
		// no JOB_ID in the metadata. The thread receives the session id read after the insert or
		// update above.
		if(cdaSession.getJobId().equals(0L)) {
			//新增录像 需要解析脚本
			SessionThread runThread = new SessionThread(MapUtils.getString(sinit, ApiParamsConstant.JOB_NO.getParamKey()), cdaSession.getId());
			runThread.start();
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparison. The separator suffix
	 * stops "/data/up" from matching "/data/upload2". Any IOException counts as "not within".
	 */
	private static boolean isWithin(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the first stored session with this number. If none exists, it returns an unsaved
	 * placeholder with job id 0, zeroed sizes and dimensions, and status "LACKFILE", which callers
	 * then fill and insert.
	 */
	private CdaSession newSession(String sessionNo) {
		QueryWrapper<CdaSession> queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("session_no", sessionNo);
		queryWrapper.last("LIMIT 1");
		CdaSession session = cdaSessionMapper.selectOne(queryWrapper);
		if (session == null) {
			session = new CdaSession();
			session.setJobId(0L);
			session.setCdaIp(serverConfig.getServerIp());
			session.setSessionNo(sessionNo);
			session.setUserName(null);
			session.setUserDomain(null);
			session.setAgentNo(null);
			session.setAgentName(null);
			session.setAgentIp(null);
			session.setAgentPort(0);
			session.setAgentOs(null);
			session.setSessionFile(null);
			session.setSessionFileSize(0d);
			session.setClientTimeStart(null);
			session.setClientTimeEnd(null);
			session.setTimeStart(null);
			session.setTimeEnd(null);
			session.setDuration(0l);
			session.setFrmWidth(0);
			session.setFrmHeight(0);
			session.setBitsPerPixel(0);
			session.setStatus("LACKFILE");
		}
		return session;
	}

	/**
	 * Copies the single-object .sinit metadata onto the session. An explicit JOB_ID key wins over
	 * the id of the first job whose JOB_NO matches; with neither, the job id is 0.
	 */
	private void setSession(CdaSession session, Map<String, Object> sinit, String fbsPath) {
		/**
		 * 获取任务ID
		 */
		Long jobId =0L;
		QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<>();
		queryWrapperJob.eq("JOB_NO", MapUtils.getString(sinit, ApiParamsConstant.JOB_NO.getParamKey()));
		List<RpaJob> jobs = rpaJobService.list(queryWrapperJob);
		if(!jobs.isEmpty()) {
			jobId = jobs.get(0).getId();
		}
		if(sinit.containsKey(ApiParamsConstant.JOB_ID.getParamKey())) {
			session.setJobId(MapObjectParseUtil.findMapLongZreo(sinit, ApiParamsConstant.JOB_ID.getParamKey()));
		}else {
			session.setJobId(jobId);
		}
		session.setUserName(MapUtils.getString(sinit, ApiParamsConstant.USER_NAME.getParamKey()));
		session.setUserDomain(MapUtils.getString(sinit, ApiParamsConstant.USER_DOMAIN.getParamKey()));
		session.setAgentNo(MapUtils.getString(sinit, ApiParamsConstant.AGENT_NO.getParamKey()));
		session.setAgentIp(MapUtils.getString(sinit, ApiParamsConstant.AGENT_IP.getParamKey()));
		session.setAgentName(MapUtils.getString(sinit, ApiParamsConstant.AGENT_NAME.getParamKey()));
		session.setAgentPort(MapUtils.getInteger(sinit, ApiParamsConstant.AGENT_PORT.getParamKey(), 0));
		session.setAgentOs(MapUtils.getString(sinit, ApiParamsConstant.AGENT_OS.getParamKey()));
		// Stores the server-side .fbs path, not the client-supplied sessionFile. File.length() is
		// 0 if the file is absent.
		session.setSessionFile(fbsPath);
		session.setSessionFileSize((double) new File(fbsPath).length());
		session.setClientTimeStart(MapUtils.getString(sinit, ApiParamsConstant.CLIENT_TIME_START.getParamKey()));
		session.setClientTimeEnd(MapUtils.getString(sinit, ApiParamsConstant.CLIENT_TIME_END.getParamKey()));
		// Server start and end times are copied from the client times; no server clock is used.
		session.setTimeStart(MapUtils.getString(sinit, ApiParamsConstant.CLIENT_TIME_START.getParamKey()));
		session.setTimeEnd(MapUtils.getString(sinit, ApiParamsConstant.CLIENT_TIME_END.getParamKey()));
		session.setCreateTime(DateUtils.getTimestamp());
		session.setModifyTime(DateUtils.getTimestamp());
		// Duration is end minus start in milliseconds. For example, 10:00:00 to 10:05:00 gives
		// 300000. If either time is blank, duration is 0.
		if (StringUtils.isNotBlank(session.getTimeStart()) && StringUtils.isNotBlank(session.getTimeEnd())) {
			Date start = DateUtils.parseDate(session.getTimeStart());
			Date end = DateUtils.parseDate(session.getTimeEnd());
			session.setDuration(end.getTime() - start.getTime());
		} else {
			session.setDuration(0L);
		}
		session.setFrmWidth(MapUtils.getIntValue(sinit, ApiParamsConstant.FRAMEBUFFER_WIDTH.getParamKey(), 0));
		session.setFrmHeight(MapUtils.getIntValue(sinit, ApiParamsConstant.FRAMEBUFFER_HEIGHT.getParamKey(), 0));
		session.setBitsPerPixel(MapUtils.getIntValue(sinit, ApiParamsConstant.BITS_PER_PIXEL.getParamKey(), 0));
	}

	/**
	 * Reads the 9.0 line format. Lines with data_type "trigger" are stored as trigger rows, and
	 * every other line is applied to the session, so the last such line wins. Any exception ends
	 * reading silently, leaving whatever was applied so far.
	 */
	void setOldSession(CdaSession session, String fbsPath, String sinitPath) {
		InputStreamReader isread = null;
		BufferedReader br = null;
		try {
			/***
			 * 以行为单位读取sinit 内容
			 */
			isread = new InputStreamReader(new FileInputStream(sinitPath), "utf8");
			br = new BufferedReader(isread);
			String s = null;
			Map<String, Object> map = null;
			while ((s = br.readLine()) != null) {
				map = JSON.parseObject(s);
				if (null != map) {
					String dataType = MapUtils.getString(map, "data_type");
					if ("trigger".equals(dataType)) {
						// 保存解析存库
						saveExtTrigger(s);
					} else {
						// 保存录像
						saveSession(session, map, fbsPath);
					}

				}
			}
		} catch (Exception e) {
		} finally {
			// Both readers are closed independently, so a failure closing one still attempts the
			// other.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					log.warn("流关闭失败");
				}
			}
			if (isread != null) {
				try {
					isread.close();
				} catch (IOException e) {
					log.warn("流关闭失败");
				}
			}

		}

	}

	/**
	 * 保存录像
	 * 
	 * @param cdaSession
	 * @param map
	 * @param fbsFile
	 */
	private void saveSession(CdaSession cdaSession, Map<String, Object> map, String fbsFile) {
		// 获取解析的参数
		String agentNo = MapUtils.getString(map, "agent_no");
		String userName = MapUtils.getString(map, "user_name");/** 用户名 */
		String userDomain = MapUtils.getString(map, "user_domain");
		String serverIp = MapUtils.getString(map, "agent_ip");
		String serverName = MapUtils.getString(map, "agent_name");
		String serverOs = MapUtils.getString(map, "agent_os");
		String timeStart = MapUtils.getString(map, "client_time_start");/** 开始时间 */
		String timeEnd = MapUtils.getString(map, "client_time_stop");/** 结束时间 */
		// The line's "pk" value serves as both trigger keys and as the job id embedded in the
		// trigger params below.
		String jobId = MapUtils.getString(map, "pk");/** job id */
		// 封装会话表事件数据
		CdaSessionTrigger sessionTrigger = new CdaSessionTrigger();
		QueryWrapper<CdaSessionTrigger> queryWrapper = new QueryWrapper<CdaSessionTrigger>();
		queryWrapper.eq("TRIGGER_PK", jobId);
		queryWrapper.eq("SESSION_NO", cdaSession.getSessionNo());
		// Reuses an existing trigger for this pk and session, so re-parsing the same upload
		// updates that trigger rather than adding another.
		List<CdaSessionTrigger> triggers = cdaSessionTriggerMapper.selectList(queryWrapper);
        if(CollectionUtils.isNotEmpty(triggers)) {
        	sessionTrigger = triggers.get(0);
        }
		Integer sduration = (Integer) map.get("duration");/** 持续时间 */
		sduration = (sduration == null) ? 0 : sduration;
		// Default is 30000 ms, used when the line has no duration and no start time. A nonzero
		// duration is used as-is. Otherwise start and end give end minus start. With only a start
		// time, the .fbs file's last-modified time fixes the end: for example, a start of 10:00:00
		// and a file modified at 10:02:00 give 120000.
		long duration =30 * 1000;
		if (sduration != 0) {
			duration = sduration;
		} else if (sduration == 0 && timeStart != null && timeEnd != null) {
			log.debug("录像duration=" + sduration + " ，通过录像开始时间【" + timeStart + "】，结束时间【" + timeEnd + "】计算");
			duration = DateUtils.parseDate(timeEnd).getTime() - DateUtils.parseDate(timeStart).getTime();
		} else if (sduration == 0 && timeEnd == null && timeStart != null) {
			log.debug("录像duration=" + sduration + ",结束时间为空 ，通过录像开始时间【" + timeStart + "】与文件" + fbsFile + " 计算");
			Map<String, String> tmap = findEndDateTime(timeStart, fbsFile, null);
			timeEnd = tmap.get("END_TIME");
			if (tmap.get("DURATION") != null) {
				duration = Long.parseLong(tmap.get("DURATION"));
			}

		} else {
			log.info("计算录像duration 错误");
		}

		sessionTrigger.setSessionNo(cdaSession.getSessionNo());
		sessionTrigger.setOffsetTimeB(0l);
		sessionTrigger.setOffsetTimeE(duration);
		sessionTrigger.setTriggerPk(jobId);
		sessionTrigger.setTriggerIpk(jobId);
		sessionTrigger.setTriggerTimeB(timeStart);
		// Trigger end time is start plus duration, computed from timeStart; the milliseconds are
		// narrowed to int for addMilliseconds.
		sessionTrigger.setTriggerTimeE(DateUtils.formatDate(DateUtils.addMilliseconds(DateUtils.parseDate(timeStart), (int) duration)));
		// Synthesises a start message in the same field layout that saveExtTrigger reads (a,
		// data_type, ipk, pk, s_no, s_offset_time), with offset 0.
		sessionTrigger.setParamsB(
				"{\"a\":\"start\",\"data_type\":\"trigger\",\"ipk\":" + jobId + ",\"job_id\":" + jobId + ",\"pk\":" +
						jobId + ",\"s_no\":" + cdaSession.getSessionNo() + ",\"s_offset_time\":0}");

		if (null == sessionTrigger.getId()) {
			cdaSessionTriggerMapper.insert(sessionTrigger);
		} else {
			cdaSessionTriggerMapper.updateById(sessionTrigger);
		}

		// A missing key becomes the string "null", which makes parseInt throw. setOldSession's
		// catch then stops reading, after the trigger above has already been saved.
		int frmWidth = Integer.parseInt(String.valueOf(map.get("framebuffer-width")));/** 宽 */
		int frmHeight = Integer.parseInt(String.valueOf(map.get("framebuffer-height")));/** 高 */
		int bitsPerPixel = Integer.parseInt(String.valueOf(map.get("bits-per-pixel")));/** 比率 */

		// 封装会话表
		cdaSession.setAgentNo(agentNo);
		cdaSession.setAgentIp(serverIp);
		cdaSession.setUserName(userName);
		cdaSession.setUserDomain(userDomain);
		cdaSession.setTimeStart(timeStart);
		cdaSession.setTimeEnd(timeEnd);
		cdaSession.setClientTimeStart(timeStart);
		cdaSession.setClientTimeEnd(timeEnd);
		cdaSession.setDuration(duration);
		cdaSession.setFrmHeight(frmHeight);
		cdaSession.setFrmWidth(frmWidth);
		cdaSession.setBitsPerPixel(bitsPerPixel);
		cdaSession.setStatus("EJECTED");
		// Marks the session as not yet indexed, so re-parsing resets this flag.
		cdaSession.setIsIndexed(0);
		cdaSession.setSessionFile(fbsFile);
		cdaSession.setSessionFileSize((double) new File(fbsFile).length());
		cdaSession.setAgentOs(serverOs);
		cdaSession.setAgentName(serverName);

	}

	/***
	 * 保存外部触发消息
	 */
	void saveExtTrigger(String json) {
		long bt = System.currentTimeMillis();

		Map<String, Object> map = null;
		try {
			json = (json == null) ? "" : json;
			// Doubles every backslash before parsing, so a value such as C:\a survives JSON
			// parsing as literal text instead of being read as an escape.
			json = json.replaceAll("\\\\", "\\\\\\\\");
			map = JSON.parseObject(json);
			String action = MapUtils.getString(map, "a");
			String pk = MapUtils.getString(map, "pk");
			String ipk = MapUtils.getString(map, "ipk");
			String sno = MapUtils.getString(map, "s_no");
			String otime = MapUtils.getString(map, "s_offset_time");
			// 无效的消息,不保存
			if (action.equals("") || sno.equals("")) {
				log.warn("外部触发消息中动作为空或sno为空、退出保存");
				return;
			}
			if (pk.equals("") && ipk.equals("")) {
				log.warn("外部惟一主键、内部惟一主键都为空、退出保存");
				return;
			}
			// 外部主键为空时使用内部主键
			if (pk.equals("")) {
				pk = ipk;
			}
			// 开始偏移量为空时取默认值
			if (action.equals("start") && otime.equals("")) {
				log.warn("外部触发开始消息,开始偏移量为空，默认 0 ");
				otime = "0";
			}
			// 结束偏移量为空时取默认值
			if (action.equals("stop") && otime.equals("")) {
				log.warn("外部触发结束消息,结束偏移量为空，默认 3600000 ");
				// A stop message without an offset defaults to 3600000 ms; a start message
				// defaults to 0.
				otime = "3600000";
			}
			// 保存业务
			this.syncExtTriggerDb(action, sno, pk, ipk, Long.parseLong(otime), json);

		} catch (Exception e) {
			log.warn("", e);
		}
		long et = System.currentTimeMillis();
		log.debug("保存、更新外部触发接口耗时 " + (et - bt) + " ms");
	}

	/***
	 * 同步会话事件数据
	 */
	private void syncExtTriggerDb(String action, String sno, String pk, String ipk, long offsettime, String params) {

		try {
			if (action.equals("start")) {
				// 开始消息，插入一条记录
				CdaSessionTrigger sessionTrigger = new CdaSessionTrigger();
				sessionTrigger.setTriggerPk(pk);
				sessionTrigger.setTriggerIpk(ipk);
				sessionTrigger.setSessionNo(sno);
				sessionTrigger.setOffsetTimeB(offsettime);
				sessionTrigger.setParamsB(params);
				sessionTrigger.setTriggerTimeB(DateUtils.full());
				cdaSessionTriggerMapper.insert(sessionTrigger);
				
			} else if (action.equals("stop")) {
				// 结束消息，按主键更新记录
				UpdateWrapper<CdaSessionTrigger> updateWrapper = new UpdateWrapper<>();
				updateWrapper.eq("TRIGGER_PK", pk);
				updateWrapper.set("OFFSET_TIME_E", offsettime);
				updateWrapper.set("PARAMS_E", params);
				updateWrapper.set("TRIGGER_TIME_E", DateUtils.full());
				// A null entity means only the columns named in set(...) are updated.
				cdaSessionTriggerMapper.update(null, updateWrapper);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Returns a map with END_TIME and DURATION, plus CLIENT_TIME_START and CLIENT_TIME_END. A
	 * blank timeStart, or no positive offset together with a blank sessionFile, gives an empty
	 * map; a missing file leaves out END_TIME and DURATION. A positive first timeOffset is used as
	 * the duration; otherwise the duration is the file's last-modified time minus timeStart.
	 * Errors are logged and the partial map is returned.
	 */
	public Map<String, String> findEndDateTime(String timeStart,
			String sessionFile, String clientTimeStart,
			long... timeOffset) {
		Map<String, String> map = new HashMap<>();
		try {
			if (StringUtils.isBlank(timeStart)) {
				return map;
			}
			if (timeOffset != null && timeOffset.length > 0 && timeOffset[0] > 0) {
				String endTime = DateUtils.getDistanceTime(timeStart, timeOffset[0]);
				map.put("END_TIME", endTime);
				map.put("DURATION", String.valueOf(timeOffset[0]));
			} else {
				if (StringUtils.isBlank(sessionFile)) {
					return map;
				}
				File file = new File(sessionFile);
				if (file.exists()) {
					// 文件最后修改时间
					long lastModify = file.lastModified();
					long createTime = DateUtils.parseDate(timeStart).getTime();
					long duration = lastModify - createTime;
					String endTime = DateUtils.getDistanceTime(timeStart, duration);
					map.put("END_TIME", endTime);
					map.put("DURATION", String.valueOf(duration));
				}
			}
			String clientTimeEnd = null;
			if (StringUtils.isBlank(clientTimeStart)) {
				// Without a separate client start, the client times mirror timeStart and END_TIME.
				clientTimeStart = timeStart;
				clientTimeEnd = map.get("END_TIME");
			} else {
				// If DURATION is absent or unparsable, the client end is derived from an offset of
				// 1 ms.
				long duration = 1;
				try {
					duration = Long.parseLong(map.get("DURATION"));
				} catch (Exception e) {
				}
				clientTimeEnd = DateUtils.getDistanceTime(clientTimeStart, duration);
			}
			map.put("CLIENT_TIME_START", clientTimeStart);
			map.put("CLIENT_TIME_END", clientTimeEnd);

		} catch (Exception e) {
			log.warn("", e);
		}

		return map;

	}

}
