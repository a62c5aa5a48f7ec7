/*
 * Records one robot's live screen stream into FBS files and keeps a session row in step with it.
 * The caller feeds each message to message(), which routes a start to start() (opens the files and
 * inserts an "R" row), data to data() (appends blocks and index entries), triggers to trigger()
 * (trigger rows) and an end to destroy(). All state belongs to one recording; once closed, the
 * tracker ignores every later message, so a new recording needs a new tracker.
 */
package com.calvizo.rpa.session.recorder;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.IPUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.ServerConfig;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.session.mapper.CdaSessionMapper;
import com.calvizo.rpa.session.mapper.CdaSessionTriggerMapper;
import com.calvizo.rpa.session.model.CdaSession;
import com.calvizo.rpa.session.model.CdaSessionTrigger;
import com.calvizo.session.player.core.FbsEntryPoint;
import com.calvizo.session.player.core.FbsInputStream;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * One live recording sent by a robot over the /recorder websocket. Each binary message starts with one byte of kind:
 * <ul>
 * <li>1 = start: UTF-8 JSON of the recording (as the offline .sinit: s_no, job_no, job_id, user_name, user_domain,
 * agent_no, agent_ip, agent_name, agent_port, agent_os, client_time_start, framebuffer-width, framebuffer-height,
 * bits-per-pixel); it must come first;</li>
 * <li>0 = data: bytes of the RFB server stream, recorded as one FBS block stamped with the time since the start;</li>
 * <li>2 = trigger: UTF-8 JSON of a trigger ({a:start|stop, pk, ipk, s_no, s_offset_time});</li>
 * <li>3 = end: UTF-8 JSON with client_time_end (optional); the recording is closed.</li>
 * </ul>
 * The files go under serverConfig.socketFile/yyyyMMdd/HH/: &lt;sno&gt;.fbs (FBS 001.000), &lt;sno&gt;.fbs.fbi (index: per
 * second a 5-long entry of {@link FbsEntryPoint}), &lt;sno&gt;.fbs.fbk (key frames: none are kept) and &lt;sno&gt;.sinit;
 * the t_cda_session row is "R" while recording and EJECTED when closed.
 */
public class SessionRecordMessageTracker {

    /**
     * Kind byte values; after the start, a message of any other kind is dropped without a log
     * line.
     */
    public static final byte DATA = 0;
    public static final byte START = 1;
    public static final byte TRIGGER = 2;
    public static final byte END = 3;

    /**
     * Index granularity: a data block gets an index entry only when at least this much recording
     * time has passed since the last entry.
     */
    private static final long INDEX_INTERVAL_MS = 1000L;

    private final Log log = LogFactory.get(SessionRecordMessageTracker.class);

    /**
     * Connection address given by the caller; it appears in log lines and stands in for a missing
     * agent_ip.
     */
    private final String address;

    private final ServerConfig serverConfig;

    /**
     * Values supplied at construction; start() lays them over the start JSON, where they win on
     * equal keys, and then keeps the merged map here.
     */
    private Map<String, Object> sinit;

    /**
     * Null until a valid start message; it names all four files and keys the trigger rows.
     */
    private String sessionNo;

    private CdaSession session;

    private DataOutputStream fbs;

    private DataOutputStream fbi;

    /**
     * Byte offset in the .fbs where the next block will begin; it starts just past the header, and
     * index entries point at it.
     */
    private long fbsPosition;

    /**
     * Server wall clock at the start; block timestamps, duration and end time are all measured
     * from it.
     */
    private long startMillis;

    /**
     * Starts one interval below zero so the first data block always gets an entry: 0 - (-1000) =
     * 1000, which meets the 1000 ms test.
     */
    private long lastIndexTime = -INDEX_INTERVAL_MS;

    /**
     * Once true, message() and destroy() return at once; nothing reopens the recording.
     */
    private boolean closed;

    public SessionRecordMessageTracker(String address, ServerConfig serverConfig, Map<String, Object> sinit) {
        this.address = address;
        this.serverConfig = serverConfig;
        this.sinit = sinit;
    }

    public String getSessionNo() {
        return sessionNo;
    }

    /**
     * Synchronized so that data blocks, triggers and a close from another thread never interleave
     * on the streams. Errors are logged and swallowed, so a bad message is lost but the recording
     * stays open. A second start message after a successful one matches none of the branches and
     * is ignored.
     */
    public synchronized void message(byte[] message) {
        if (closed || message == null || message.length == 0) {
            return;
        }
        try {
            byte kind = message[0];
            if (kind == START && session == null) {
                // For every kind except data, the payload after the kind byte is UTF-8 JSON.
                start(JSON.parseObject(new String(message, 1, message.length - 1, StandardCharsets.UTF_8)));
            } else if (session == null) {
                log.warn("Recorder {}: data before the start message is dropped", address);
            } else if (kind == DATA) {
                data(message);
            } else if (kind == TRIGGER) {
                trigger(JSON.parseObject(new String(message, 1, message.length - 1, StandardCharsets.UTF_8)));
            } else if (kind == END) {
                // A bare one-byte end message is allowed and just closes; a blank client_time_end
                // leaves the default to destroy().
                JSONObject end = message.length > 1 ? JSON.parseObject(new String(message, 1, message.length - 1, StandardCharsets.UTF_8)) : null;
                if (end != null && StringUtils.isNotBlank(end.getString("client_time_end"))) {
                    session.setClientTimeEnd(end.getString("client_time_end"));
                }
                destroy();
            }
        } catch (Exception e) {
            log.warn(e, "Recorder {} session {}: message failed", address, sessionNo);
        }
    }

    /**
     * Must run before any other kind is handled. If the session number is missing or path-like, it
     * throws before touching disk or database, so session stays null and a later start message can
     * still succeed.
     */
    private void start(JSONObject json) throws IOException {
        if (sinit != null) {
            json.putAll(sinit);
        }
        sinit = json;
        // s_no wins; session_no is read only when s_no is blank.
        sessionNo = StringUtils.defaultIfBlank(json.getString("s_no"), json.getString("session_no"));
        // The number becomes a file name inside the dated directory, so a slash or backslash would
        // place the files elsewhere.
        if (StringUtils.isBlank(sessionNo) || StringUtils.containsAny(sessionNo, "/\\")) {
            throw new IOException("no valid session number in the start message");
        }
        Date now = new Date();
        startMillis = now.getTime();
        // The directory comes from the server clock at the start: a recording begun at 14:05 lands
        // in <socketFile>/<yyyyMMdd>/14/ and stays there even past the hour.
        File dir = new File(serverConfig.getSocketFile(), DateUtils.formatDate(now, "yyyyMMdd") + File.separator + DateUtils.formatDate(now, "HH"));
        // The mkdirs() result is not checked; if the directory can't be made, the FileOutputStream
        // below throws and message() logs it.
        dir.mkdirs();
        File fbsFile = new File(dir, sessionNo + ".fbs");
        fbs = new DataOutputStream(new FileOutputStream(fbsFile));
        // The header is ASCII, one byte per character, so its length is also the offset of the
        // first block.
        fbs.write(FbsInputStream.HEADER.getBytes(StandardCharsets.US_ASCII));
        fbsPosition = FbsInputStream.HEADER.length();
        fbi = new DataOutputStream(new FileOutputStream(new File(dir, sessionNo + ".fbs.fbi")));
        // The key-frame file is created empty, and no key frames are written to it.
        FileUtils.touch(new File(dir, sessionNo + ".fbs.fbk"));
        // The .sinit keeps the merged start JSON, including the constructor values.
        FileUtils.writeStringToFile(new File(dir, sessionNo + ".sinit"), json.toJSONString(), StandardCharsets.UTF_8);

        session = new CdaSession();
        session.setJobId(jobId(json));
        session.setSessionNo(sessionNo);
        session.setSessionFile(fbsFile.getAbsolutePath().replace(File.separatorChar, '/'));
        session.setSessionFileSize(0d);
        session.setCdaIp(cdaIp());
        session.setUserName(json.getString("user_name"));
        session.setUserDomain(json.getString("user_domain"));
        session.setAgentNo(json.getString("agent_no"));
        session.setAgentName(json.getString("agent_name"));
        session.setAgentIp(StringUtils.defaultIfBlank(json.getString("agent_ip"), address));
        // fastjson getIntValue gives 0 for a missing key, so an absent port or frame size is
        // stored as 0.
        session.setAgentPort(json.getIntValue("agent_port"));
        session.setAgentOs(json.getString("agent_os"));
        session.setTimeStart(DateUtils.formatDate(now, "yyyy-MM-dd HH:mm:ss"));
        session.setClientTimeStart(StringUtils.defaultIfBlank(json.getString("client_time_start"), session.getTimeStart()));
        session.setDuration(0L);
        session.setFrmWidth(json.getIntValue("framebuffer-width"));
        session.setFrmHeight(json.getIntValue("framebuffer-height"));
        session.setBitsPerPixel(json.getIntValue("bits-per-pixel"));
        // R marks a live recording; cdaMonitorCount counts these per job.
        session.setStatus("R");
        session.setIsIndexed(0);
        session.setIsThumbnail(0);
        session.setCreateTime(DateUtils.getTimestamp());
        session.setModifyTime(DateUtils.getTimestamp());
        // destroy() later writes this same object back by its ID.
        SpringUtils.getBean(CdaSessionMapper.class).insert(session);
        log.info("Recorder {}: session {} started in {}", address, sessionNo, fbsFile);
    }

    /**
     * An explicit job_id wins; otherwise the first job whose JOB_NO matches is used; otherwise 0
     * leaves the session unlinked. For example, {job_no:"J1"} with no such job yet gives 0.
     */
    private Long jobId(JSONObject json) {
        if (json.getLong("job_id") != null) {
            return json.getLong("job_id");
        }
        String jobNo = json.getString("job_no");
        if (StringUtils.isNotBlank(jobNo)) {
            List<RpaJob> jobs = SpringUtils.getBean(RpaJobService.class).list(new QueryWrapper<RpaJob>().eq("JOB_NO", jobNo));
            if (!jobs.isEmpty()) {
                return jobs.get(0).getId();
            }
        }
        return 0L;
    }

    /**
     * Uses the hostAddress of the first entry IPUtils reports; the configured server IP is used
     * when the list is null or empty, or that entry has no hostAddress.
     */
    private String cdaIp() {
        List<Map<String, Object>> ips = IPUtils.getEthIp();
        if (ips != null && !ips.isEmpty() && ips.get(0).get("hostAddress") != null) {
            return ips.get(0).get("hostAddress").toString();
        }
        return serverConfig.getServerIp();
    }

    /**
     * Appends one FBS block: a 4-byte big-endian length, the payload without its kind byte, zero
     * padding to a multiple of 4, then a 4-byte timestamp in ms since the start. For example, a
     * 10-byte payload gets (4 - 10 % 4) % 4 = 2 padding bytes, making a 20-byte block.
     */
    private void data(byte[] message) throws IOException {
        int length = message.length - 1;
        long timestamp = System.currentTimeMillis() - startMillis;
        // The entry is written before the block, so fbs_fpos points at this block's start. Blocks
        // at 0, 400, 1100 and 1900 ms give entries at 0 and 1100 only; the next entry needs 2100
        // ms or later.
        if (timestamp - lastIndexTime >= INDEX_INTERVAL_MS) {
            FbsEntryPoint entry = new FbsEntryPoint();
            entry.setTimestamp(timestamp);
            entry.setFbs_fpos(fbsPosition);
            // Five longs per entry, in this order; key_fpos, key_size and fbs_skip keep
            // FbsEntryPoint's defaults.
            fbi.writeLong(entry.getTimestamp());
            fbi.writeLong(entry.getKey_fpos());
            fbi.writeLong(entry.getKey_size());
            fbi.writeLong(entry.getFbs_fpos());
            fbi.writeLong(entry.getFbs_skip());
            lastIndexTime = timestamp;
        }
        int padding = (4 - length % 4) % 4;
        fbs.writeInt(length);
        fbs.write(message, 1, length);
        fbs.write(new byte[padding]);
        // The timestamp is stored as a 32-bit int of milliseconds.
        fbs.writeInt((int) timestamp);
        fbs.flush();
        // Two 4-byte ints plus the payload and padding: exactly the bytes just written, so 20 for
        // the 10-byte example.
        fbsPosition += 8L + length + padding;
    }

    /**
     * Each start inserts a new row, so repeated starts with one pk make duplicates that a later
     * stop updates together. A stop with no matching row changes nothing, and any other action is
     * ignored.
     */
    private void trigger(JSONObject json) {
        String action = json.getString("a");
        String pk = StringUtils.defaultIfBlank(json.getString("pk"), json.getString("ipk"));
        // getLongValue gives 0 when s_offset_time is missing.
        long offset = json.getLongValue("s_offset_time");
        CdaSessionTriggerMapper mapper = SpringUtils.getBean(CdaSessionTriggerMapper.class);
        if ("start".equals(action)) {
            CdaSessionTrigger trigger = new CdaSessionTrigger();
            trigger.setSessionNo(sessionNo);
            trigger.setTriggerPk(pk);
            trigger.setTriggerIpk(json.getString("ipk"));
            trigger.setOffsetTimeB(offset);
            trigger.setParamsB(json.toJSONString());
            trigger.setTriggerTimeB(DateUtils.full());
            mapper.insert(trigger);
        } else if ("stop".equals(action)) {
            UpdateWrapper<CdaSessionTrigger> update = new UpdateWrapper<>();
            update.eq("SESSION_NO", sessionNo).eq("TRIGGER_PK", pk);
            update.set("OFFSET_TIME_E", offset).set("PARAMS_E", json.toJSONString()).set("TRIGGER_TIME_E", DateUtils.full());
            mapper.update(null, update);
        }
    }

    /** Closes the files and the session row (EJECTED); called at the end message or when the websocket closes. */
    public synchronized void destroy() {
        // closed is set before anything else, so an end message followed by a websocket close runs
        // the body once; without a started session there are no files or row to close.
        if (closed) {
            return;
        }
        closed = true;
        if (session == null) {
            return;
        }
        try {
            fbs.close();
            fbi.close();
        } catch (IOException e) {
            log.warn(e, "Recorder {}: closing files of {} failed", address, sessionNo);
        }
        // The end time equals startMillis + duration, that is, the current server time.
        long duration = System.currentTimeMillis() - startMillis;
        Date end = new Date(startMillis + duration);
        session.setTimeEnd(DateUtils.formatDate(end, "yyyy-MM-dd HH:mm:ss"));
        // A client_time_end from the end message was already set; otherwise the server end time is
        // used.
        if (StringUtils.isBlank(session.getClientTimeEnd())) {
            session.setClientTimeEnd(session.getTimeEnd());
        }
        session.setDuration(duration);
        // The size is read after the streams close, so it counts every written block.
        session.setSessionFileSize((double) new File(session.getSessionFile()).length());
        session.setStatus("EJECTED");
        session.setModifyTime(DateUtils.getTimestamp());
        SpringUtils.getBean(CdaSessionMapper.class).updateById(session);
        log.info("Recorder {}: session {} closed, {} ms", address, sessionNo, duration);
    }
}
