/*
 * Runs the robot-facing HTTP API end to end against a running application, with each test in a
 * fresh tenant. ownTenant registers that tenant through TenantProducer. cleanUp removes it,
 * deletes the tenant's rows from the listed tables and clears the tenant and XXL-Job context bound
 * to the test thread. Console calls go through console as admin, and robot calls go through robot
 * with the commtoken that register returns. Every test except the refusal test writes a licence
 * first. job queues pending work through RpaJobService, and a robot picks it up from the action
 * field of its heartbeat reply.
 */
package com.calvizo.rapi;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.message.JobQueueProducer;
import com.calvizo.rpa.message.TenantProducer;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.sauth.SauthTestBase;
import com.calvizo.sys.task.SessionAnalysisJob;
import com.calvizo.tenant.model.TenantInfo;
import com.xxl.job.core.context.XxlJobContext;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * The robot API as robots, assistants and studios call it, in a tenant of the test's own (header tenantId), whose
 * licence is a t_license row the test writes itself.
 */
class RobotsApiTest extends SauthTestBase {

    private static final String VERSION = "2023.1.0";
    /**
     * Client series derived from VERSION. Process rows, queued jobs, stop requests and library
     * rows all use it, and the tests expect a robot registered with VERSION to be served from this
     * series.
     */
    private static final String SERIES = ClientVerUtils.parseClientSeries(VERSION);
    /**
     * JSON members without braces, spliced after a comma into the registration bodies of robots,
     * studios and assistants.
     */
    private static final String AGENT = "\"agentIp\":\"127.0.0.1\",\"agentName\":\"pc\",\"agentOs\":\"win10\",\"agentUser\":\"bot\"";

    @Autowired
    private TenantProducer tenantProducer;
    @Autowired
    private RpaJobService rpaJobService;
    @Autowired
    private JobQueueProducer jobQueueProducer;
    @Autowired
    private SessionAnalysisJob sessionAnalysisJob;
    /**
     * Port of the embedded server. upload writes it into the backend parameter so that the upload
     * server's callback reaches this running instance.
     */
    @LocalServerPort
    private int port;

    /**
     * Tenant of the current test, replaced before each test. It goes into the tenantId header of
     * every call and into the TENANT_ID of every SQL statement.
     */
    private String tenant;

    @BeforeEach
    void ownTenant() {
        tenant = unique("rapi");
        TenantInfo info = new TenantInfo();
        info.setTenantId(tenant);
        info.setTenantName(tenant);
        // Makes the tenant known to the application before any request names it in a header.
        // cleanUp removes it again with delVal.
        tenantProducer.addDatas(tenant, info);
    }

    @AfterEach
    void cleanUp() {
        tenantProducer.delVal(tenant);
        // Rows the tests write, directly or through the API, are removed only from these tables. A
        // test that writes into another table must add that table here, or its rows outlive the
        // tenant.
        for (String table : new String[]{"t_license", "t_cda_agent", "t_rpa_job", "t_rpa_process", "t_rpa_library",
                "t_cda_session", "t_cda_session_offline", "t_cda_session_trigger", "t_cda_ad_cnf", "t_user", "t_org_def", "t_license_user",
                "t_role", "t_role_menu_ref"}) {
            jdbc.update("DELETE FROM " + table + " WHERE TENANT_ID = ?", tenant);
        }
        // Some tests bind an XXL-Job context or a tenant id to the test thread, and both are
        // cleared here so they cannot leak into the next test run on that thread.
        XxlJobContext.setXxlJobContext(null);
        TenantContextHolder.clear();
    }

    private void licence() {
        // Licence allowing 5 robots, 5 assistants and 5 studios, none of them used yet. It starts
        // two days back and expires a year ahead, so it is in force today. The studio test refers
        // to its serial, "L-" plus the tenant, from agent rows.
        jdbc.update("INSERT INTO t_license (LIC_SN, LIC_TEXT, LIC_TIME, LIC_TYPE, PLATFORM_TYPE, IS_INCLUDE_PLATFORM, TOTAL_ROBOTS,"
                        + " TOTAL_ASSISTANTS, TOTAL_STUDIOS, USED_ROBOTS, USED_ASSISTANTS, USED_STUDIOS, DATE_START, DATE_EXPIRY,"
                        + " STATUS, TENANT_ID, CREATE_TIME) VALUES (?, 'test', NOW(), 'official', 'common', 'yes', 5, 5, 5, 0, 0, 0, ?, ?, 0, ?, NOW())",
                "L-" + tenant, LocalDate.now().minusDays(2), LocalDate.now().plusYears(1), tenant);
    }

    /** A console-side call (accesstoken and user of admin) in the test's tenant. */
    private JSONObject console(MockHttpServletRequestBuilder request) throws Exception {
        // Runs as admin in this tenant, so the reply comes from the console-side path.
        return call("admin", request.header("tenantId", tenant));
    }

    /** A robot's call with its commtoken, JSON body if given. */
    private JSONObject robot(MockHttpServletRequestBuilder request, String commtoken, String json) throws Exception {
        // The commtoken header identifies the registered robot, and no console user is passed to
        // call. The JSON content type is set only when there is a body.
        request.header("tenantId", tenant).header("commtoken", commtoken);
        if (json != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(json);
        }
        return call(null, request);
    }

    private String register(String dcode, String version) throws Exception {
        // Registers a robot under the given device code and client version. A refusal fails inside
        // assertOk, so the caller always gets the commtoken from the result.
        JSONObject reply = console(post("/rapi/robot/saveRobot").contentType(MediaType.APPLICATION_JSON)
                .content("{\"agentDcode\":\"" + dcode + "\",\"agentType\":\"robot\",\"agentVersion\":\"" + version + "\"," + AGENT + "}"));
        assertOk(reply);
        return reply.getJSONObject("result").getString("commtoken");
    }

    private JSONObject heart(String commtoken, String status, String jobNo) throws Exception {
        // The body carries job_no only when it is given. For example, heart(t, "running", "J1")
        // sends {"data_status":"running","job_no":"J1"}.
        return robot(put("/rapi/robot/heart"), commtoken,
                "{\"data_status\":\"" + status + "\"" + (jobNo == null ? "" : ",\"job_no\":\"" + jobNo + "\"") + "}");
    }

    /** A pending job in the queue of the series and system, as the console makes one; the process exists for a redo. */
    private RpaJob job(int failTryTimes, String series, Integer os, String range) {
        // No request carries a tenant header for this direct service call, so the tenant is bound
        // to the test thread first.
        TenantContextHolder.setTenantId(tenant);
        String procCode = unique("P");
        // The process is marked compliant, on operating system 0 and in the given series, with
        // VERSION as its studio version.
        jdbc.update("INSERT INTO t_rpa_process (PROC_CODE, PROC_NAME, STUDIO_VER, CLIENT_SERIES, COMPLIANT, OPERATING_SYSTEM,"
                + " TENANT_ID, CREATE_TIME) VALUES (?, 'test process', ?, ?, 1, 0, ?, NOW())", procCode, VERSION, SERIES, tenant);
        RpaJob job = new RpaJob();
        job.setJobNo(UUID.randomUUID().toString());
        job.setProcCode(procCode);
        job.setProcName("test process");
        job.setProcVer("1.0");
        job.setProcFile(procCode + ".ipkg");
        job.setJobType("plan");
        // The job starts pending with RUN_TIMES 1, so a redo of it appears with RUN_TIMES 2. The
        // retry test looks for exactly that row.
        job.setStatus(RpaJobStatus.PENDING.getCode());
        job.setJobTime(new Timestamp(System.currentTimeMillis()));
        job.setFailTryTimes(failTryTimes);
        job.setRunTimes(1);
        // A null range leaves robot selection to the default. The department test passes the
        // every-department code instead.
        job.setExecRobotsNo(range);
        // series and os choose the queue the job enters. A null os is also tested and still
        // reaches a robot of system 0.
        rpaJobService.addJob(job, null, series, 1, os);
        return job;
    }

    private int jobsOf(String procCode) {
        // Counts the original job together with any redo, because every redo shares the process
        // code.
        return jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_job WHERE PROC_CODE = ? AND TENANT_ID = ?", Integer.class, procCode, tenant);
    }

    @Test
    void unknownTokenAndMissingLicenceAreRefused() throws Exception {
        // An unknown commtoken is refused before any licence exists. Registration in the same
        // state is then refused with LICENSE_ROBOT_NULL.
        assertEquals(ResultStatus.COMMTOKEN_INVALID.getCode(), heart("no-such-token", "free", null).getIntValue("code"));
        JSONObject refused = console(post("/rapi/robot/saveRobot").contentType(MediaType.APPLICATION_JSON)
                .content("{\"agentDcode\":\"D-" + tenant + "\",\"agentType\":\"robot\",\"agentVersion\":\"" + VERSION + "\"," + AGENT + "}"));
        assertEquals(ResultStatus.LICENSE_ROBOT_NULL.getCode(), refused.getIntValue("code"));
    }

    @Test
    void robotRegistersTakesAJobIsStoppedAndReports() throws Exception {
        licence();
        String token = register("D-" + tenant, VERSION);
        // A freshly issued token passes checktoken, and with the queue empty the first heartbeat
        // has nothing to do.
        assertOk(robot(post("/rapi/robot/checktoken"), token, null));
        assertEquals("nothing", heart(token, "free", null).getJSONObject("result").getString("action"));

        RpaJob job = job(0, SERIES, 0, null);
        JSONObject run = heart(token, "free", null).getJSONObject("result");
        assertEquals("proc_run", run.getString("action"));
        assertEquals(job.getJobNo(), run.getString("job_no"));
        // The package path is "/ipkg/" followed by the job's procFile, for example "/ipkg/" plus
        // the process code plus ".ipkg".
        assertEquals("/ipkg/" + job.getProcFile(), run.getString("proc_path"));
        // not acknowledged yet: the same job comes again
        assertEquals(job.getJobNo(), heart(token, "free", null).getJSONObject("result").getString("job_no"));
        // Reporting running with the job number acknowledges the job, so it is no longer offered.
        assertEquals("nothing", heart(token, "running", job.getJobNo()).getJSONObject("result").getString("action"));

        TenantContextHolder.setTenantId(tenant);
        // Queues a stop for the job in the same series and system 0. The next running heartbeat
        // turns it into proc_stop.
        jobQueueProducer.addJobStopping(rpaJobService.getById(job.getId()), SERIES, 0);
        JSONObject stop = heart(token, "running", job.getJobNo()).getJSONObject("result");
        assertEquals("proc_stop", stop.getString("action"));
        assertEquals(job.getJobNo(), stop.getString("job_no"));

        assertOk(robot(post("/rapi/robot/jobresult"), token, "{\"job_no\":\"" + job.getJobNo() + "\",\"result\":\"stopped\"}"));
        // After the stopped report, the job row records the series of the client that ran it.
        assertEquals(SERIES, jdbc.queryForObject("SELECT CURR_CLIENT_SERIES FROM t_rpa_job WHERE ID = ?", String.class, job.getId()));
        // A result for a job number the tenant does not have is refused with JOB_NOT_EXITS.
        assertEquals(ResultStatus.JOB_NOT_EXITS.getCode(), robot(post("/rapi/robot/jobresult"), token,
                "{\"job_no\":\"none\",\"result\":\"success\"}").getIntValue("code"));
    }

    @Test
    void jobsWithoutSystemOrDepartmentReachAFreeRobot() throws Exception {
        licence();
        String first = register("D1-" + tenant, VERSION);
        String second = register("D2-" + tenant, VERSION);
        // a console-imported process has no operating system: its job goes to the robots of system 0
        RpaJob noSystem = job(0, SERIES, null, null);
        assertEquals(noSystem.getJobNo(), heart(first, "free", null).getJSONObject("result").getString("job_no"));
        // admin's manual job has no department, and its range -deptall- is every department
        RpaJob everyDept = job(0, SERIES, 0, RobotRange.DEPTALL.getCode());
        // The second robot is asked because the first has not acknowledged its job and would
        // receive that same job again, as robotRegistersTakesAJobIsStoppedAndReports shows.
        JSONObject run = heart(second, "free", null).getJSONObject("result");
        assertEquals("proc_run", run.getString("action"));
        assertEquals(everyDept.getJobNo(), run.getString("job_no"));
    }

    @Test
    void failedJobIsRedoneUpToItsRetryCount() throws Exception {
        licence();
        String token = register("D-" + tenant, VERSION);
        // A retry count of 1 allows one redo after the first failure.
        RpaJob job = job(1, SERIES, 0, null);
        String body = "{\"job_no\":\"%s\",\"result\":\"failed\",\"exce_name\":\"boom\"}";
        assertOk(robot(post("/rapi/robot/jobresult"), token, String.format(body, job.getJobNo())));
        String redoNo = null;
        // The redo is created after the result call returns, so the test polls up to 50 times at
        // 200 ms, about 10 s, for a pending row with RUN_TIMES 2.
        for (int i = 0; i < 50 && redoNo == null; i++) {
            Thread.sleep(200);
            redoNo = jdbc.query("SELECT JOB_NO FROM t_rpa_job WHERE PROC_CODE = ? AND RUN_TIMES = 2 AND STATUS = 'pending' AND TENANT_ID = ?",
                    rs -> rs.next() ? rs.getString(1) : null, job.getProcCode(), tenant);
        }
        assertNotNull(redoNo, "the failed job is redone");
        assertOk(robot(post("/rapi/robot/jobresult"), token, String.format(body, redoNo)));
        // Gives any further redo time to appear. The count must stay at 2, the original plus its
        // one redo, so the second failure produces none.
        Thread.sleep(3000);
        assertEquals(2, jobsOf(job.getProcCode()), "no redo beyond the retry count");
    }

    @Test
    void oldClientsTakeTheLegacyHeartbeat() throws Exception {
        licence();
        // An older client version takes the legacy heartbeat path. Its job is queued under the
        // series parsed from that same version.
        String token = register("OLD-" + tenant, "2020.3.0");
        job(0, ClientVerUtils.parseClientSeries("2020.3.0"), 0, null);
        assertEquals("proc_run", heart(token, "free", null).getJSONObject("result").getString("action"));
        // the legacy heartbeat keeps no unacknowledged job to send again
        assertEquals("nothing", heart(token, "free", null).getJSONObject("result").getString("action"));
    }

    @Test
    void offlineRecordingIsUploadedCommittedAndAnalysed() throws Exception {
        licence();
        String token = register("D-" + tenant, VERSION);
        String good = unique("S");
        String bad = unique("S");
        String uploadUrl = null;
        // Two sessions go through the same upload. Only the commit of the bad one sends wrong
        // sizes.
        for (String sno : new String[]{good, bad}) {
            // upInfo answers with the URL the robot uploads to. The last one is kept for the check
            // after the loop.
            JSONObject info = robot(post("/rapi/robot/upInfo").param("sessionNo", sno), token, null);
            assertOk(info);
            uploadUrl = info.getString("result");
            File dir = Files.createTempDirectory("offline").toFile();
            // Metadata whose start and end times are 10 s apart. The analysis turns them into a
            // DURATION of 10000 ms.
            String sinit = "{\"job_no\":\"JN-" + sno + "\",\"agent_no\":\"D-" + tenant + "\",\"client_time_start\":\"2026-01-01 10:00:00\","
                    + "\"client_time_end\":\"2026-01-01 10:00:10\",\"framebuffer-width\":800,\"framebuffer-height\":600,\"bits-per-pixel\":32}";
            String[][] files = {{sno + ".sinit", sinit}, {sno + ".fbs.fbi", "fbi"}, {sno + ".fbs.fbk", "fbk!"}, {sno + ".fbs", "FBS 001.000\nframes"}};
            StringBuilder sizes = new StringBuilder();
            for (String[] f : files) {
                upload(uploadUrl, f[0], f[1].getBytes(StandardCharsets.UTF_8));
                // Byte lengths joined by commas in upload order. The last three files give 3, 4
                // and 18 ("FBS 001.000", a newline and "frames").
                sizes.append(sizes.length() == 0 ? "" : ",").append(f[1].getBytes(StandardCharsets.UTF_8).length);
            }
            JSONObject commit = robot(post("/rapi/robot/upcommit").param("sessionNo", sno)
                    .param("fileSize", sno.equals(good) ? sizes.toString() : sizes + "0"), token, null);
            assertEquals(sno.equals(good) ? 0 : ResultStatus.SESSION_FILE_SIZE_NOT_EXIST.getCode(), commit.getIntValue("code"));
        }
        // upload rewrites only the backend parameter, so the rest of the URL must already name the
        // expected upload endpoint.
        assertTrue(uploadUrl.startsWith("http://127.0.0.1:8196/upload"), uploadUrl);
        // A failed commit leaves the offline row at upfailed. A good commit moves it to upover,
        // the state the analysis then picks up.
        assertEquals("upfailed", offlineStatus(bad));
        assertEquals("upover", offlineStatus(good));

        TenantContextHolder.setTenantId(tenant);
        // XXL-Job context with job id 1, shard index 0 and shard total 1, so this single run is
        // the only shard the analysis job sees.
        XxlJobContext.setXxlJobContext(new XxlJobContext(1, null, null, 0, 1));
        sessionAnalysisJob.execute();
        // After analysis the offline row reaches the parsed state, and a session row exists with
        // the computed duration and a file on disk.
        assertEquals("paraseok", offlineStatus(good));
        Map<String, Object> session = jdbc.queryForMap("SELECT * FROM t_cda_session WHERE SESSION_NO = ? AND TENANT_ID = ?", good, tenant);
        assertEquals("EJECTED", session.get("STATUS"));
        assertEquals(10000L, ((Number) session.get("DURATION")).longValue());
        assertTrue(new File((String) session.get("SESSION_FILE")).isFile());
    }

    @Test
    void studioAndAssistantSignInAndSynchroniseComponents() throws Exception {
        licence();
        // Agent rows for admin as studio and as assistant, tied to this tenant's licence serial.
        jdbc.update("INSERT INTO t_cda_agent (AGENT_NO, AGENT_TYPE, LIC_SN, STATUS, TENANT_ID, CREATE_TIME) VALUES"
                + " ('admin', 'studio', ?, 0, ?, NOW()), ('admin', 'assistant', ?, 0, ?, NOW())", "L-" + tenant, tenant, "L-" + tenant, tenant);
        // Two libraries in the same series and system, one enabled and one disabled. Only the
        // enabled one comes back from synccom.
        jdbc.update("INSERT INTO t_rpa_library (LIB_CODE, LIB_VER, LIB_FILE, LIB_SIZE, STATUS, CLIENT_SERIES, OPERATING_SYSTEM, TENANT_ID,"
                + " CREATE_TIME) VALUES ('lib1', '1.0', '1/lib1.ipkg', 10, 'enable', ?, 0, ?, NOW()), ('lib2', '1.0', '1/lib2.ipkg', 10, 'disable', ?, 0, ?, NOW())",
                SERIES, tenant, SERIES, tenant);
        // The body is left unclosed so that the assistant call can append the id of the existing
        // assistant row before the closing brace.
        String body = "{\"agentVersion\":\"" + VERSION + "\",\"agentDcode\":\"S-" + tenant + "\"," + AGENT;
        JSONObject studio = console(post("/rapi/stu/saveStudio").contentType(MediaType.APPLICATION_JSON).content(body + "}"));
        assertOk(studio);
        assertEquals("admin", console(post("/rapi/stu/getUserInfoFromToken")).getJSONObject("result").getString("userName"));
        assertEquals(VERSION, jdbc.queryForObject("SELECT AGENT_VERSION FROM t_cda_agent WHERE AGENT_TYPE = 'studio' AND TENANT_ID = ?",
                String.class, tenant));
        JSONObject libs = console(get("/rapi/stu/synccom"));
        assertEquals(1, libs.getJSONArray("result").size(), libs.toJSONString());
        // The library URL is "/ilib/" followed by LIB_FILE.
        assertEquals("/ilib/1/lib1.ipkg", libs.getJSONArray("result").getJSONObject(0).getString("libUrl"));

        Long assistantId = jdbc.queryForObject("SELECT ID FROM t_cda_agent WHERE AGENT_TYPE = 'assistant' AND TENANT_ID = ?", Long.class, tenant);
        // Sends the id of the assistant row inserted above, along with the shared version and
        // agent fields.
        JSONObject assistant = console(post("/rapi/assistant/saveRobot").contentType(MediaType.APPLICATION_JSON)
                .content(body + ",\"id\":" + assistantId + "}"));
        assertOk(assistant);
        String token = assistant.getJSONObject("result").getString("commtoken");
        // The assistant's commtoken is accepted by the assistant endpoint and by the robot
        // synccom, which also returns the one enabled library.
        assertOk(robot(get("/rapi/assistant/gePlatForm"), token, null));
        assertEquals(1, robot(get("/rapi/robot/synccom"), token, null).getJSONArray("result").size());
    }

    @Test
    void adUserOfTheDirectorySignsInAnAssistant() throws Exception {
        licence();
        // Directory settings for this tenant, pointing at a server on the local machine.
        jdbc.update("INSERT INTO t_cda_ad_cnf (AD_ADDRESS, PORT, BASE_DN, MANAGE_ACCOUNT, MANAGE_PASSWORD, AD_CERTIFICATION, SYNCHRONIZE, DOMAIN, USER_QUERY_FILTER,"
                + " ORG_QUERY_FILTER, TENANT_ID) VALUES ('127.0.0.1', '10389', 'DC=calvizo,DC=local', 'administrator@calvizo.local', 'Passw0rd!', 1, 1,"
                + " 'calvizo.local', 'objectClass=User', 'objectClass=organizationalUnit', ?)", tenant);
        // the role that AD users get, made by a tenant's initialisation; here with the developer identity
        jdbc.update("INSERT INTO t_role (ROLE_NAME, CREATE_TIME, TENANT_ID) VALUES ('devAndApp', NOW(), ?)", tenant);
        // Gives every role of the tenant, here only the inserted one, menu 2 as its main page.
        jdbc.update("INSERT INTO t_role_menu_ref (ROLE_ID, MENU_ID, IS_MAIN_PAGE, TENANT_ID) SELECT ID, 2, 1, TENANT_ID FROM t_role WHERE TENANT_ID = ?", tenant);
        // Signs in an assistant by directory domain and user name, and expects success.
        assertOk(console(put("/rapi/ad/adAssistantRobotLogin").contentType(MediaType.APPLICATION_JSON)
                .content("{\"domain\":\"calvizo.local\",\"adUser\":\"zhangsan\",\"agentVersion\":\"" + VERSION + "\"," + AGENT + "}")));
    }

    private String offlineStatus(String sno) {
        // Reads the offline session's status. queryForObject fails the test when no row exists.
        return jdbc.queryForObject("SELECT STATUS FROM t_cda_session_offline WHERE SESSION_NO = ? AND TENANT_ID = ?", String.class, sno, tenant);
    }

    /** The robot's upload to the upload server (stand-in), which calls this program back. */
    private void upload(String url, String name, byte[] data) throws Exception {
        // Replaces the backend query value with this server's local address and port. Other
        // parameters stay as issued.
        String target = url.replaceAll("backend=[^&]*", "backend=http://127.0.0.1:" + port);
        // Random boundary with no dashes, so it cannot occur in the small payloads sent.
        String boundary = "b" + UUID.randomUUID().toString().replace("-", "");
        // The multipart body has the tenant form field first, then the file part. The raw bytes
        // are placed between head and tail by the three array copies below.
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file_tenant_name\"\r\n\r\n" + tenant + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[head.length + data.length + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(data, 0, body, head.length, data.length);
        System.arraycopy(tail, 0, body, head.length + data.length, tail.length);
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(target))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
        // The upload server's JSON reply must carry code 0. The reply body is the failure message
        // otherwise.
        assertEquals(0, JSONObject.parseObject(r.body()).getIntValue("code"), r.body());
    }
}
