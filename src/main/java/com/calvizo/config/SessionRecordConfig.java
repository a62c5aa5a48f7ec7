/*
 * On startup, closes out recording sessions that this host left running, one tenant at a time, and
 * prepares the recording and icon directories. The constructor creates the directories and then
 * calls tenantDealSession. That method reads each cached tenant from Redis, sets it in
 * TenantContextHolder around a call to dealSession, and clears the context afterwards. dealSession
 * lists the status-R sessions bound to this host's first Ethernet address and passes each one to
 * stop. stop derives the end time and duration through getEndTimeWithStartTime and saves the
 * session as EJECTED or OVERDUE.
 */
package com.calvizo.config;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.img.ImgUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.IPUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.rpa.session.model.CdaSession;
import com.calvizo.rpa.session.service.CdaSessionService;
import com.calvizo.tenant.model.TenantInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SessionRecordConfig {
    
	/**
	 * Field initializers run before the constructor body, so these beans are looked up from the
	 * Spring context when this class is created. They must already be available at that point.
	 */
	private CdaSessionService cdaSessionService = SpringUtils.getBean(CdaSessionService.class);
    protected final Log log = LogFactory.get(getClass());
    private RedisUtils redisUtils = SpringUtils.getBean(RedisUtils.class);
    

    public SessionRecordConfig() {
        // the directory of the live recordings (the recorder takes no recording without it)
        new File(SpringUtils.getBean(ServerConfig.class).getSocketFile()).mkdirs();
        // the built-in process icons (a process saved without an icon takes one): a blank one until the art is put there
        File icons = new File(SpringUtils.getBean(FileConfig.class).getIconPngPath());
        // mkdirs returns true only when it creates the directory now, so the one-pixel transparent
        // placeholder is written only on that first run. An icon directory that already exists is
        // left untouched.
        if (icons.mkdirs()) {
            ImgUtil.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new File(icons, "blank.png"));
        }
        // Cleanup runs inside the constructor, so it happens once, each time this bean is created.
        tenantDealSession();

    }

    public void tenantDealSession() {

        // Only the hash values are used, each cast to TenantInfo; the keys are ignored. A null or
        // empty hash means nothing is cleaned up.
        Map<String, Object> keys = redisUtils.hashGet(RedisKeyItems.TENANT.getKey());
        if (keys != null && !keys.isEmpty()) {

            for (Map.Entry<String, Object> entry : keys.entrySet()) {

                TenantInfo tenantInfo = (TenantInfo) entry.getValue();
                if (tenantInfo == null) {
                    continue;
                }

                try {
                    String tenantId = tenantInfo.getTenantId();
                    // The tenant is set per iteration and cleared in finally. A failure for one
                    // tenant therefore neither stops the loop nor leaves its id in the context for
                    // the next tenant.
                    TenantContextHolder.setTenantId(tenantId);
                    dealSession();
                } catch (Exception e) {
                	// dealSession rethrows its failures as ISearchException, which ends up here
                	// and is only logged.
                	log.warn(e, "租户信息初始化异常");
                } finally {
                    TenantContextHolder.clear();
                }
            }

        }

    }

    public void dealSession() {

        try {

        	String cdaIp = "";
			// Only the first entry's hostAddress is used. With no entries, cdaIp stays empty and
			// is still used as the filter value.
			List<Map<String, Object>> listIp = IPUtils.getEthIp();
			if(listIp != null && !CollectionUtils.isEmpty(listIp)) {
				cdaIp = listIp.get(0).get("hostAddress").toString();
			}
			
        	QueryWrapper<CdaSession> queryWrapper = new QueryWrapper<CdaSession>();
			// Selects sessions still in status R that were recorded on this host, matched through
			// CDA_IP.
			queryWrapper.eq("STATUS", "R");
			queryWrapper.eq("CDA_IP", cdaIp);
			List<CdaSession> sessionList = cdaSessionService.list(queryWrapper);
			if(CollectionUtil.isNotEmpty(sessionList)) {
				for(CdaSession cdaSession: sessionList) {
					stop(cdaSession);
				}
			}
			
        } catch (Exception e) {
        	// Any failure in stop or in the update is logged and rethrown, so the remaining
        	// sessions of this tenant are skipped.
        	log.warn(e, "异常录像处理");
        	throw new ISearchException("异常录像处理");
        }
    }
    
    private void stop(CdaSession session) throws Exception{
    	
    	// offset stays 0, so getEndTimeWithStartTime takes the branch that uses the recording
    	// file's last-modified time.
    	long offset = 0L;
    	String timeStart = "";
		if(null != session.getTimeStart()) {
			timeStart = session.getTimeStart();
		}
		String clientStartTime = "";
    	if(null != session.getClientTimeStart()) {
    		clientStartTime = session.getClientTimeStart();
    	}
    	
    	Map<String, Object> map = getEndTimeWithStartTime(timeStart, clientStartTime, session.getSessionFile(), offset);
    	String endTime = (String) map.get("endTime");
    	Long duration = (Long) map.get("duration");
    	String clientTimeStart = (String) map.get("clientTimeStart");
    	String clientTimeEnd = (String) map.get("clientTimeEnd");
    	
    	String status = "EJECTED";
    	// getEndTimeWithStartTime returns an empty map when the start time or the file path is
    	// blank. That leaves endTime and duration null here, which gives OVERDUE.
    	if (null == endTime || StringUtils.isBlank(session.getSessionFile()) || duration == null) {
            // 结束时间、录屏文件或时长未知，标记为过期
            status = "OVERDUE";
        }
    	
    	File file = new File(StringUtils.defaultString(session.getSessionFile()));
        // A missing file is recorded with size 0.
        double sessionFileSize=  file.exists() ? file.length() : 0;
        
        session.setStatus(status);
        session.setTimeEnd(endTime);
        session.setDuration(duration);
        session.setSessionFileSize(sessionFileSize);
        session.setClientTimeStart(clientTimeStart);
        session.setClientTimeEnd(clientTimeEnd);
        cdaSessionService.updateById(session);
    }
    
    /**
     * Returns an empty map when timeStart is blank, or when offset is not positive and sessionFile
     * is blank. Otherwise the duration is either offset or the file's last-modified time minus the
     * start. For example, a start of 10:00:00 and a file modified at 10:01:30 give 90000 ms and an
     * end of 10:01:30.
     */
    private Map<String, Object> getEndTimeWithStartTime(String timeStart, String clientTimeStart, String sessionFile, long offset){
    	Map<String, Object> result = new HashMap<String, Object>();
    	
    	if(StringUtils.isBlank(timeStart)) {
    		return result;
    	}
    	Date start = DateUtils.parseDate(timeStart);
    	
	    Date end = null;
    	long duration = 0L;
    	if(offset > 0) {
            end = DateUtils.addMilliseconds(start, (int) offset);
            duration = offset;
    	}else {
    		if(StringUtils.isBlank(sessionFile)){
        		return result;
        	}
    		// 无偏移时以录像文件的最后修改时间作为结束时间
    		File file = new File(sessionFile);
        	// If the file does not exist, end stays null and duration stays 0.
        	if (file.exists()) {
        		long lastModify = file.lastModified();
            	long createTime = start.getTime();
                duration = lastModify - createTime;
			    end = DateUtils.addMilliseconds(start, (int) duration);
            }
    	}
    	String timeEnd = DateUtils.formatDate(end);
    	String clientTimeEnd = null;
    	// Without a client start, the server start and end stand in for both client times.
    	// Otherwise the client end is the client start shifted by the same duration, so 09:59:58
    	// plus 90000 ms gives 10:01:28.
    	if(StringUtils.isBlank(clientTimeStart)) {
    		clientTimeStart = timeStart;
    		clientTimeEnd = timeEnd;
    	}else {
    		Date clientTime = DateUtils.addMilliseconds(DateUtils.parseDate(clientTimeStart), (int) duration);
    		clientTimeEnd = DateUtils.formatDate(clientTime);
    	}
    	
    	result.put("endTime", timeEnd);
    	result.put("clientTimeStart", clientTimeStart);
    	result.put("clientTimeEnd", clientTimeEnd);
    	result.put("duration", duration);
    	return result;
    }

}
