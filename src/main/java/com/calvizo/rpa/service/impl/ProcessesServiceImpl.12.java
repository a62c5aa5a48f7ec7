package com.calvizo.rpa.service.impl;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticException;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.util.DateUtils;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.vo.LogSearchVo;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.session.mapper.CdaSessionMapper;
import com.calvizo.rpa.session.model.CdaSession;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProcessesServiceImpl extends ServiceImpl<ProcessesMapper, Processes> implements ProcessesService {

	protected final Log log = LogFactory.get(getClass());

	@Autowired
	private ElasticService elasticService;

	@Autowired
	private CdaSessionMapper cdaSessionMapper;

	@Override
	public Map<Object, Object> getLogList(LogSearchVo logSearchVo) {
		Date beginTime = DateUtils.parseDate(logSearchVo.getTimeStart());
		if (beginTime == null) {
			return new HashMap<>();
		}
		List<Map<String, Object>> hits = null;

		try {
			// 根据时间 顺序查询
			Map<String, Elastic.Order> orders = new HashMap<String, Elastic.Order>();
			orders.put("logTime",Elastic.Order.asc);
			orders.put("order",Elastic.Order.asc);
			ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
					.index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey()).sorts(orders)
					.page(new ElasticQuery.ElasticPage(logSearchVo.getPage(), logSearchVo.getSize()));
			if (StringUtils.isNotBlank(logSearchVo.getJobNo())){
				builder.matchPhrase(Elastic.Query.must, "jobNo", logSearchVo.getJobNo());
			}
			if (StringUtils.isNotBlank(logSearchVo.getAction())) {
				builder.matchPhrase(Elastic.Query.must, "action", logSearchVo.getAction());
			}
			if (1 != logSearchVo.getWindows()) {
				builder.matchPhrase(Elastic.Query.mustnot, "action", "window");
			}
			if(StringUtils.isNotBlank(logSearchVo.getFilter())){
				builder.lucene(Elastic.Query.must, logSearchVo.getFilter());
			}
			Integer seconds = logSearchVo.getSeconds();
			if (null == seconds) {
				seconds = 0;
			}
			Date startTime = DateUtils.addSeconds(beginTime, seconds);
			builder.from(Elastic.Query.must, "logTime", Elastic.Query.gte,
					DateUtils.formatDate(startTime, "yyyy-MM-dd HH:mm:ss,SSS"));
			Integer endSeconds = logSearchVo.getEndSeconds();
			Date endTime = null;
			if (null == endSeconds) {
				endTime = DateUtils.addSeconds(startTime,2);
			} else {
				endTime = DateUtils.addSeconds(beginTime,endSeconds);
			}
			builder.to(Elastic.Query.must, "logTime", Elastic.Query.lt,
					DateUtils.formatDate(endTime, "yyyy-MM-dd HH:mm:ss,SSS"));

			ElasticResult esResult = elasticService.query(builder.build());
			hits = esResult.getHits();
		} catch (ElasticException e) {
			log.warn(e);
		}

		Map<Object, Object> item = new HashMap<>();

		if (CollectionUtils.isNotEmpty(hits)) {
			List<Map<String, Object>> valueList = new ArrayList<>();
			Long timeS = 0L;
			for(Map<String, Object> map: hits){
				String logTime = String.valueOf(map.get("logTime"));
				Date time = DateUtils.parseDate(logTime,"yyyy-MM-dd HH:mm:ss,SSS");
				Long timeKey = time.getTime() - beginTime.getTime();
				if (!timeS.equals(timeKey)) {
					valueList = new ArrayList<Map<String, Object>>();
					timeS = timeKey;
				}
				Map<String, Object> value = new HashMap<>();
				value.put("logTime",DateUtils.formatDate(DateUtils.parseDate(logTime,"yyyy-MM-dd HH:mm:ss,SSS")));
				value.put("message",map.get("message"));
				value.put("action",map.get("action"));
				value.put("tagId",map.get("tagId"));
				value.put("msgType",map.get("msgType"));
				value.put("flow",map.get("flow"));
				valueList.add(value);
				item.put(timeS, valueList);
			}
		}
		return item;
	}

	@Override
	public Map<String, Object> playLogList(LogSearchVo logSearchVo) {
		// 根据时间 顺序查询
		Map<String, Elastic.Order> orders = new HashMap<String, Elastic.Order>();
		orders.put("logTime",Elastic.Order.asc);
		orders.put("order",Elastic.Order.asc);
		int page = logSearchVo.getPage();
		Integer playLabel = logSearchVo.getPlayLabel();
		Long endPosition = logSearchVo.getEndPosition();
		Integer windows = logSearchVo.getWindows();
		String videoEndTime = logSearchVo.getVideoEndTime();
		Integer lastOne = logSearchVo.getLastOne();
		int size = LogSearchVo.ES_SIZE;
		ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
				.index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey()).sorts(orders)
				.page(new ElasticQuery.ElasticPage(page, size));
		// 根据登录帐号条件查询
		if (StringUtils.isNotBlank(logSearchVo.getJobNo())) {
			builder.matchPhrase(Elastic.Query.must, "jobNo", logSearchVo.getJobNo());
		}
		// 1播放载屏 0 不播放载屏 2：仅载屏
		if(0 == windows) {
			builder.matchPhrase(Elastic.Query.mustnot, "action","window");
		}else if(2 == windows) {
			builder.matchPhrase(Elastic.Query.must, "action","window");
		}

		if(StringUtils.isNotBlank(logSearchVo.getFilter())){
			builder.lucene(Elastic.Query.must, logSearchVo.getFilter());
		}
		
		Date timeStart = DateUtils.parseDate(logSearchVo.getTimeStart());
		Date timeEnd = DateUtils.parseDate(logSearchVo.getTimeEnd());
		Date videoEnd = DateUtils.parseDate(videoEndTime);
		Boolean flag = videoEnd != null && videoEnd.compareTo(timeEnd) != 0;
		if(timeStart != null && timeStart.compareTo(timeEnd) == 0) {// 起止时间相同时结束时间延后一秒
			timeEnd = DateUtils.addSeconds(timeEnd, 1);
		}
		 
		// 开始时间
		if (endPosition!=null && endPosition > 0) {
			builder.from(Elastic.Query.must, "logTime", Elastic.Query.gte,
					DateUtils.formatDate(DateUtils.addMilliseconds(timeStart,Integer.valueOf(endPosition.toString())),"yyyy-MM-dd HH:mm:ss,SSS"));
		}else {
			builder.from(Elastic.Query.must, "logTime", Elastic.Query.gte,
					DateUtils.formatDate(timeStart,"yyyy-MM-dd HH:mm:ss,SSS"));
		}
		//结束时间
		if(LogSearchVo.LAST_ONE_FALSE.equals(lastOne)) {
			builder.to(Elastic.Query.must, "logTime", Elastic.Query.lt,
					DateUtils.formatDate(timeEnd,"yyyy-MM-dd HH:mm:ss,SSS"));
		}else if(LogSearchVo.LAST_ONE_TRUE.equals(lastOne)) {
			builder.to(Elastic.Query.must, "logTime", Elastic.Query.lt,
					DateUtils.formatDate(DateUtils.addSeconds(timeEnd, 2),"yyyy-MM-dd HH:mm:ss,SSS"));
		}		
		
		ElasticResult esResult = elasticService.query(builder.build());
		List<Map<String, Object>> hits = esResult.getHits();
		long total = hits.size();
		Map<String,Object> item = null;
		Map<String,Object> resMap = new HashMap<String,Object>();
		List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();
		if(total > 0){
			List<Map<String, Object>> lastRes = new ArrayList<Map<String, Object>>();
			Map<String, Object> lastHit = hits.get(hits.size()-1);
			String lastLogTime = String.valueOf(lastHit.get("logTime"));
			Date lastTime = DateUtils.parseDate(lastLogTime,"yyyy-MM-dd HH:mm:ss,SSS");
			Long lastTimeKey = lastTime.getTime() - timeStart.getTime();
			for(Map<String, Object> map: hits){
				String logTime = String.valueOf(map.get("logTime"));
				Date time = DateUtils.parseDate(logTime,"yyyy-MM-dd HH:mm:ss,SSS");
				String lt = DateUtils.formatDate(time);
				Long timeKey = time.getTime() - timeStart.getTime();
				item = new HashMap<String,Object>();
				item.put("logTime", lt);
				item.put("message", map.get("message"));
				item.put("action", map.get("action"));
				item.put("tagId", map.get("tagId"));
				item.put("msgType", map.get("msgType"));
				item.put("flow", map.get("flow"));
				item.put("position", timeKey);
				item.put("playLabel", playLabel);
				if(flag && !DateUtils.compareDate(videoEnd, DateUtils.parseDate(lt))) {
					item.put("playLabel", 0);//播放结束
				}
				// 与最后一条同一时间点的记录暂存
				if(timeKey.equals(lastTimeKey)){
					lastRes.add(item);
				}else{
					res.add(item);
				}
			}
			if(total < size){//查询的最后一条数据
				res.addAll(lastRes);
				resMap.put("logList", res);
				resMap.put("endPosition", -1);
			}else{
				resMap.put("logList", res);
				resMap.put("endPosition", lastTimeKey);
			}
		}
		return resMap;
	}

	@Override
	public Map<String, Object> monitorLogList(LogSearchVo logSearchVo) {
		// 根据时间 顺序查询
			Map<String, Elastic.Order> orders = new HashMap<String, Elastic.Order>();
			orders.put("logTime",Elastic.Order.asc);
			orders.put("order",Elastic.Order.asc);
			int page = logSearchVo.getPage();
			Integer playLabel = logSearchVo.getPlayLabel();
			Long endPosition = logSearchVo.getEndPosition();
			String jobNo = logSearchVo.getJobNo();
			Integer windows = logSearchVo.getWindows();
			int size = LogSearchVo.ES_SIZE;
			ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
					.index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey()).sorts(orders)
					.page(new ElasticQuery.ElasticPage(page, size));
			// 根据登录帐号条件查询
			if (StringUtils.isNotBlank(jobNo)) {
				builder.matchPhrase(Elastic.Query.must, "jobNo",jobNo);
			}
			// 1播放载屏 0 不播放载屏 2：仅载屏
			if(0 == windows) {
				builder.matchPhrase(Elastic.Query.mustnot, "action","window");
			}else if(2 == windows) {
				builder.matchPhrase(Elastic.Query.must, "action","window");
			}

			if(StringUtils.isNotBlank(logSearchVo.getFilter())){
				builder.lucene(Elastic.Query.must, logSearchVo.getFilter());
			}
			
			Date timeStart = DateUtils.parseDate(logSearchVo.getTimeStart());
			//起始时间
			if (endPosition!=null && endPosition > 0) {
				builder.from(Elastic.Query.must, "logTime", Elastic.Query.gte,
						DateUtils.formatDate(DateUtils.addMilliseconds(timeStart,Integer.valueOf(endPosition.toString())),"yyyy-MM-dd HH:mm:ss,SSS"));
			}else {
				builder.from(Elastic.Query.must, "logTime", Elastic.Query.gte,
						DateUtils.formatDate(timeStart,"yyyy-MM-dd HH:mm:ss,SSS"));
			}
			ElasticResult esResult = elasticService.query(builder.build());
			List<Map<String, Object>> hits = esResult.getHits();
			long total = hits.size();
			Map<String,Object> item = null;
			Map<String,Object> resMap = new HashMap<String,Object>();
			List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> lastRes = new ArrayList<Map<String, Object>>();
			
			if(total <= 0){
				resMap.put("logList", res);
				resMap.put("endPosition", endPosition);
			}else if(total > 0){
				
				Map<String, Object> lastHit = hits.get(hits.size()-1);
				String lastLogTime = String.valueOf(lastHit.get("logTime"));
				Date lastTime = DateUtils.parseDate(lastLogTime,"yyyy-MM-dd HH:mm:ss,SSS");
				Long lastTimeKey = lastTime.getTime() - timeStart.getTime();
				
				for(Map<String, Object> map: hits){
					String logTime = String.valueOf(map.get("logTime"));
					Date time = DateUtils.parseDate(logTime,"yyyy-MM-dd HH:mm:ss,SSS");
					Long timeKey = time.getTime() - timeStart.getTime();
					item = new HashMap<String,Object>();
					item.put("logTime", DateUtils.formatDate(DateUtils.parseDate(logTime,"yyyy-MM-dd HH:mm:ss,SSS")));
					item.put("message", map.get("message"));
					item.put("action", map.get("action"));
					item.put("tagId", map.get("tagId"));
					item.put("msgType", map.get("msgType"));
					item.put("flow", map.get("flow"));
					item.put("position", timeKey);
					item.put("playLabel", playLabel);
					if(timeKey.equals(lastTimeKey)) {
						lastRes.add(item);
					}else {
						res.add(item);
					}
				}
				resMap.put("logList", res);
				resMap.put("endPosition", lastTimeKey);
			}
			Long endPositionRes = (Long) resMap.get("endPosition");
			//判断是否播放结束
			if(endPositionRes != null && endPositionRes.equals(endPosition)) {
				List<CdaSession> sessions = cdaSessionMapper.findSession(jobNo);
				if(CollectionUtils.isNotEmpty(sessions)) {
					CdaSession cdaSession = sessions.get(0);
					String endTime = cdaSession.getTimeEnd();
					if(StringUtils.isNotBlank(endTime)) {
						Date end = DateUtils.parseDate(endTime);
						//判断上一个查询是不是查询到最后一条
						if(DateUtils.compareDate(DateUtils.addMilliseconds(timeStart, Integer.valueOf(endPosition.toString())), end)) {
							res.addAll(lastRes);
							resMap.put("logList", res);
							resMap.put("endPosition", -1);
						}
					}
				}
			}
			return resMap;
	}
	
	@Override
	public Map<Object,Object> get9LogList(LogSearchVo logSearchVo) {
		Date beginTime = DateUtils.parseDate(logSearchVo.getTimeStart());
		if (beginTime == null) {
			return new HashMap<>();
		}
		List<Map<String, Object>> hits = null;

		try {
			// 根据时间 顺序查询
			Map<String, Elastic.Order> orders = new HashMap<String, Elastic.Order>();
			orders.put("logTime",Elastic.Order.asc);
			ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
					.index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey()).sorts(orders)
					.page(new ElasticQuery.ElasticPage(logSearchVo.getPage(), logSearchVo.getSize())).
					page(new ElasticQuery.ElasticPage(1, 5000));
			if (StringUtils.isNotBlank(logSearchVo.getSessionNo())){
				builder.matchPhrase(Elastic.Query.must, "session_no", logSearchVo.getSessionNo());
			}
			if (StringUtils.isNotBlank(logSearchVo.getAction())) {
				builder.matchPhrase(Elastic.Query.must, "action", logSearchVo.getAction());
			}
			if (1 != logSearchVo.getWindows()) {
				builder.matchPhrase(Elastic.Query.mustnot, "action", "window");
			}

			Integer seconds = logSearchVo.getSeconds();
			if (null == seconds) {
				seconds = 0;
			}
			Date startTime = DateUtils.addSeconds(beginTime, seconds);
			builder.from(Elastic.Query.must, "logTime", Elastic.Query.gte,
					DateUtils.formatDate(startTime, "yyyy-MM-dd HH:mm:ss,SSS"));
			Integer endSeconds = logSearchVo.getEndSeconds();
			Date endTime;
			if (null == endSeconds) {
				endTime = DateUtils.addSeconds(startTime,2);
			} else {
			    endTime = DateUtils.addSeconds(beginTime,endSeconds);
            }
			// 结束时间不超过请求的结束时间
			long gap = endTime.getTime() - DateUtils.parseDate(logSearchVo.getTimeEnd()).getTime();
			if (gap > 0) {
                endTime = DateUtils.parseDate(logSearchVo.getTimeEnd());
            }
			builder.to(Elastic.Query.must, "logTime", Elastic.Query.lt,
					DateUtils.formatDate(endTime, "yyyy-MM-dd HH:mm:ss,SSS"));
			ElasticResult esResult = elasticService.query(builder.build());
			hits = esResult.getHits();
		} catch (ElasticException e) {
			log.warn(e);
		}

		Map<Object, Object> item = new HashMap<>();

		if (CollectionUtils.isNotEmpty(hits)) {
			List<Map<String, Object>> valueList = new ArrayList<>();
			Long timeS = 0L;
			for(Map<String, Object> map: hits){
				String logTime = String.valueOf(map.get("logTime"));
                Date time = DateUtils.parseDate(logTime,"yyyy-MM-dd HH:mm:ss,SSS");
                if (ObjectUtils.isEmpty(time)) {
                    time = DateUtils.parseDate(logTime,"yyyy-MM-dd HH:mm:ss");
                }
				Long timeKey = time.getTime() - beginTime.getTime();
				if (!timeS.equals(timeKey)) {
					valueList = new ArrayList<Map<String, Object>>();
					timeS = timeKey;
				}

				Map<String, Object> value = new HashMap<>();
				value.put("logTime", logTime);
				value.put("message",map.get("message"));
				value.put("action", map.get("action"));
				value.put("tagId",map.get("tagId"));
				value.put("msgType",map.get("msgType"));
				value.put("flow",map.get("flow"));
				valueList.add(value);
				item.put(timeS, valueList);
			}
		}
		return item;
	}

}
