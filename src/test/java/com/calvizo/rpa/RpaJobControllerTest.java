/*
 * Drives the job console endpoints through MockMvc against jobs inserted by the base class, and
 * checks both the JSON answers and the rows they leave in the tables. Each test creates its jobs
 * with job(status) and calls endpoints as admin, either through call with form parameters or
 * through the local json helper with a JSON body. It reads state back with plain JDBC. Stopping
 * depends on draining the status cache before the table changes. Robot-cache and queue entries
 * made during a test are popped or removed within that test, and the base class deletes the
 * process together with its jobs and their share, session and log rows.
 */
package com.calvizo.rpa;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.message.JobQueueBean;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.rpa.model.RpaJob;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/** The job console (/rpa/job) on jobs the test inserts. */
class RpaJobControllerTest extends RpaJobTestBase {

    /**
     * Cache of jobs already handed to a robot. The stop test pushes a job here to show that
     * stopping such a job is refused, then pops it again before the test ends.
     */
    @Autowired
    private RobotPendingJobCache robotPendingJobCache;

    /**
     * Posts body as application/json signed in as admin and returns the parsed answer. Endpoints
     * that take form parameters go through call with param instead.
     */
    private JSONObject json(String url, String body) throws Exception {
        return call("admin", post(url).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    @Test
    void jobsAreListedShownAndExported() throws Exception {
        // The exception columns are filled so that this failed job carries exception data into the
        // details and record listings read below.
        long id = job("failed");
        jdbc.update("UPDATE t_rpa_job SET EXCEPTION_NAME = 'E1', EXCEPTION_CONTENT = 'broken' WHERE ID = ?", id);

        // Filtering on the test's own unique process code means only the job inserted just above
        // can match, so total is exactly 1.
        JSONObject list = json("/rpa/job/list", "{\"procCode\":\"" + proc + "\",\"page\":1,\"size\":10}");
        assertOk(list);
        assertEquals(1, list.getJSONObject("result").getIntValue("total"));
        JSONObject item = list.getJSONObject("result").getJSONArray("items").getJSONObject(0);
        assertEquals(jobNo(id), item.getString("jobNo"));
        // JOB_TYPE was inserted as 'admin', and the listing turns that code into the display text
        // checked here.
        assertEquals("Administrator", item.getString("typeDesc"));

        JSONObject details = call("admin", post("/rpa/job/details").param("jobId", String.valueOf(id)));
        // procDesc is not a column of the job row. Its value 'desc' comes from the process version
        // row the base class inserted, so details must look it up through the process version.
        assertEquals("desc", details.getJSONObject("result").getString("procDesc"));
        JSONObject record = call("admin", post("/rpa/job/recordDetail").param("jobId", String.valueOf(id)));
        assertEquals(jobNo(id), record.getJSONObject("result").getString("jobNo"));

        // run records and exception records as the manager, the owner (menu 3) and another developer (menu 2)
        JSONObject comm = json("/rpa/job/commList", "{\"procCode\":\"" + proc + "\",\"menuId\":1,\"page\":1,\"size\":10}");
        assertEquals(1, comm.getJSONObject("result").getIntValue("total"));
        assertEquals(1, json("/rpa/job/commList", "{\"procCode\":\"" + proc + "\",\"menuId\":3,\"exceptionNum\":\"0\",\"page\":1,\"size\":10}")
                .getJSONObject("result").getIntValue("total"));
        // Once another user is the developer, menu 2 finds nothing for admin.
        jdbc.update("UPDATE t_rpa_job SET DEVELOPER_USER = 'someone' WHERE ID = ?", id);
        assertEquals(0, json("/rpa/job/commList", "{\"procCode\":\"" + proc + "\",\"menuId\":2,\"page\":1,\"size\":10}")
                .getJSONObject("result").getIntValue("total"));

        // Each export kind (job, run and exception records) is requested as html and must mention
        // the process name. The body is read with an explicit UTF-8 charset rather than the
        // response's own encoding.
        for (String type : new String[]{"job", "run", "exec"}) {
            String csv = mvc.perform(post("/rpa/job/export").headers(signIn("admin")).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"procCode\":\"" + proc + "\",\"type\":\"" + type + "\",\"exportType\":\"html\",\"menuId\":1}"))
                    .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
            // The type is part of the failure message, so a failing export kind can be told apart.
            assertTrue(csv.contains(proc + "-name"), type + ": " + csv);
        }
    }

    @Test
    void stopCancelsAPendingJobAndStopsARunningOne() throws Exception {
        // The pending job has no robot and can be cancelled. The queued job is also pending, but
        // it is pushed into robot -R1-'s pending cache below, and that is what makes its stop
        // fail.
        long pending = job("pending");
        long running = job("running");
        long queued = job("pending");
        long done = job("success");
        // pushJob runs under the default tenant, the tenant of every inserted row. The context is
        // cleared straight after so it does not carry into the requests that follow.
        TenantContextHolder.setTenantId("default");
        robotPendingJobCache.pushJob("-R1-", "robot one", jobNo(queued), new JobQueueBean(), null);
        TenantContextHolder.clear();

        // Both ids go in one comma-separated call. The pending job and the running job end in
        // different statuses, checked after the drain.
        assertOk(call("admin", post("/rpa/job/stop").param("ids", pending + "," + running)));
        // a job already handed to a robot cannot be stopped; a finished one is not running or pending
        assertNotEquals(0, call("admin", post("/rpa/job/stop").param("ids", String.valueOf(queued))).getIntValue("code"));
        assertNotEquals(0, call("admin", post("/rpa/job/stop").param("ids", String.valueOf(done))).getIntValue("code"));
        // the cache reaches the table when JobStatusChangeJob runs
        assertEquals("pending", status(pending));
        // Before the drain the table still reads 'pending'. The handler writes the cached changes.
        drainStatusCache();
        // The pending job with no robot ends cancelled, while the running job only reaches
        // 'stopping'.
        assertEquals("cancelled", status(pending));
        assertEquals("stopping", status(running));
        // The refused stop left the queued job unchanged.
        assertEquals("pending", status(queued));
        TenantContextHolder.setTenantId("default");
        // Looks the stopping job up by number, series and operating system 0, which are the values
        // the base class inserts. The tenant has to be set first for this queue call.
        RpaJob stopping = jobQueueProducer.returnJobStopping(jobNo(running), SERIES, 0);
        assertEquals(jobNo(running), stopping.getJobNo());
        // Removes the entry pushed above, because the base class clears only the job queue and not
        // this robot cache.
        robotPendingJobCache.popJob("-R1-", jobNo(queued));
    }

    @Test
    void delTakesOnlyFinishedJobsAndRedoQueuesANewOne() throws Exception {
        long running = job("running");
        long failed = job("failed");
        // A running job cannot be deleted and gets a non-zero code. The failed one is removed from
        // the table.
        assertNotEquals(0, json("/rpa/job/del", "{\"ids\":\"" + running + "\"}").getIntValue("code"));
        assertOk(json("/rpa/job/del", "{\"ids\":\"" + failed + "\"}"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(1) FROM t_rpa_job WHERE ID = ?", Integer.class, failed));

        // redo takes a job id and inserts a new job for the same process. Since the failed job is
        // gone, the query finds exactly one row of proc other than running, and queryForObject
        // would throw on none or on several.
        assertOk(call("admin", post("/rpa/job/redo").param("id", String.valueOf(running))));
        RpaJob redone = jdbc.queryForObject("SELECT ID, JOB_NO, JOB_TYPE, STATUS FROM t_rpa_job WHERE PROC_CODE = ? AND ID != ?",
                (rs, n) -> {
                    RpaJob j = new RpaJob();
                    j.setId(rs.getLong(1));
                    j.setJobNo(rs.getString(2));
                    j.setJobType(rs.getString(3));
                    j.setStatus(rs.getString(4));
                    return j;
                }, proc, running);
        // The new job starts as pending and keeps the admin job type.
        assertEquals("pending", redone.getStatus());
        assertEquals("admin", redone.getJobType());
        // The redone job must also be waiting in the queue for this series and operating system 0.
        // It is taken out of the queue here once it has been checked.
        TenantContextHolder.setTenantId("default");
        assertTrue(jobQueueProducer.checkJobExist(redone.getJobNo(), SERIES, 0));
        jobQueueProducer.removeJob(redone.getJobNo(), SERIES, 0);
    }

    @Test
    void runLogsAndRecordingsComeFromTheRobotsFiles() throws Exception {
        long id = job("success");
        // The log is served from the file whose path is stored on the t_cda_log row, so the
        // response body equals the file's content exactly.
        File logFile = File.createTempFile("job", ".log");
        Files.write(logFile.toPath(), "robot log".getBytes(StandardCharsets.UTF_8));
        jdbc.update("INSERT INTO t_cda_log (JOB_ID, LOG_FILE, TENANT_ID, CREATE_TIME) VALUES (?, ?, 'default', NOW())", id, logFile.getPath());
        String body = mvc.perform(post("/rpa/job/runlogs").headers(signIn("admin")).param("jobNo", jobNo(id)))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertEquals("robot log", body);
        // The temp file is deleted here by hand, because the base class removes only the log row.
        logFile.delete();

        String session = unique("S");
        // The session file path does not exist, so records and monitor are answered from the
        // session row alone.
        jdbc.update("INSERT INTO t_cda_session (JOB_ID, SESSION_NO, SESSION_FILE, STATUS, TIME_START, TIME_END, TENANT_ID, CREATE_TIME)"
                + " VALUES (?, ?, '/nowhere/a/b/s.fbs', 'EJECTED', '2026-01-01 10:00:00', '2026-01-01 10:05:00', 'default', NOW())", id, session);
        JSONObject records = call("admin", post("/rpa/job/records").param("id", String.valueOf(id))).getJSONObject("result");
        // With one session in EJECTED status, records answers in 'play' model and lists that
        // session along with the job.
        assertEquals("play", records.getString("model"));
        assertEquals(session, records.getJSONArray("sessions").getJSONObject(0).getString("sessionNo"));
        assertEquals(jobNo(id), records.getJSONObject("job").getString("jobNo"));
        // records9 must return the job as well.
        assertTrue(call("admin", post("/rpa/job/records9").param("id", String.valueOf(id))).getJSONObject("result").getJSONObject("job") != null);
        // no recording in progress: nothing to monitor, and no thumbnails for the session
        assertTrue(call("admin", post("/rpa/job/monitor").param("id", String.valueOf(id))).getJSONObject("result").isEmpty());
        // Setting STATUS to 'R' puts the session in progress, so monitor now lists it.
        jdbc.update("UPDATE t_cda_session SET STATUS = 'R' WHERE SESSION_NO = ?", session);
        JSONArray live = call("admin", post("/rpa/job/monitor").param("id", String.valueOf(id))).getJSONObject("result").getJSONArray("sessions");
        assertEquals(session, live.getJSONObject(0).getString("sessionNo"));
        // snapshot is a GET keyed by session number. It still answers success, but with a null
        // result.
        JSONObject snapshot = call("admin", get("/rpa/job/snapshot").param("sessionNo", session));
        assertOk(snapshot);
        assertNull(snapshot.get("result"));
    }

    @Test
    void aShareOpensWithItsCipherUntilItIsCancelled() throws Exception {
        long id = job("success");
        // message builds the share settings for the job. Its toConfigure part carries a share
        // token and starts with status 'close'.
        JSONObject message = json("/rpa/job/message", "{\"id\":" + id + ",\"procCode\":\"" + proc + "\"}").getJSONObject("result");
        JSONObject toConfigure = message.getJSONObject("toConfigure");
        String token = toConfigure.getString("shareToken");
        assertEquals("close", toConfigure.getString("status"));

        // Saving with the password 'to-long' is refused. Saving again with no password succeeds
        // and creates the share row.
        assertNotEquals(0, call("admin", post("/rpa/job/save").param("jobId", String.valueOf(id)).param("shareToken", token)
                .param("passwd", "to-long")).getIntValue("code"));
        assertOk(call("admin", post("/rpa/job/save").param("jobId", String.valueOf(id)).param("shareToken", token)));
        // The share row is found by its token. Its id is what cipher, validity, close and open
        // take.
        long shareId = jdbc.queryForObject("SELECT ID FROM t_rpa_job_share WHERE SHARE_TOKEN = ?", Long.class, token);
        // A random cipher is generated for the share and must be 4 characters long. passwdValidity
        // below accepts it, so it was stored.
        String cipher = json("/rpa/job/cipher", "{\"id\":" + shareId + ",\"type\":\"random\"}").getString("result");
        assertEquals(4, cipher.length());
        // An expiry far ahead keeps the share valid through the checks below.
        assertOk(call("admin", post("/rpa/job/validity").param("id", String.valueOf(shareId)).param("expiryTime", "2099-01-01 00:00:00")));

        JSONObject opened = call("admin", post("/rpa/job/tokenValidity").param("shareToken", token)).getJSONObject("result");
        // Once a cipher exists, opening by token reports encrypt true.
        assertTrue(opened.getBooleanValue("encrypt"));
        // A wrong password is refused. The generated cipher opens the share and returns its job
        // id.
        assertNotEquals(0, call("admin", post("/rpa/job/passwdValidity").param("shareToken", token).param("passwd", "zzzz")).getIntValue("code"));
        assertEquals(id, call("admin", post("/rpa/job/passwdValidity").param("shareToken", token).param("passwd", cipher))
                .getJSONObject("result").getLongValue("jobId"));

        // closed and reopened, listed and exported, then cancelled
        assertOk(call("admin", post("/rpa/job/close").param("ids", String.valueOf(shareId))));
        // A closed share's token is refused until the share is opened again.
        assertNotEquals(0, call("admin", post("/rpa/job/tokenValidity").param("shareToken", token)).getIntValue("code"));
        assertOk(call("admin", post("/rpa/job/open").param("ids", String.valueOf(shareId))));
        // procName is given the process code. The filter still finds the one share, whose process
        // name is that code followed by '-name'.
        JSONObject shares = json("/rpa/job/shareList", "{\"procName\":\"" + proc + "\",\"page\":1,\"size\":10}").getJSONObject("result");
        assertEquals(1, shares.getIntValue("total"));
        assertEquals("open", shares.getJSONArray("items").getJSONObject(0).getString("shareStatus"));
        // The share export is asked for as html and must mention the process name.
        String csv = mvc.perform(post("/rpa/job/shareExport").headers(signIn("admin")).contentType(MediaType.APPLICATION_JSON)
                .content("{\"procName\":\"" + proc + "\",\"exportType\":\"html\"}")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertTrue(csv.contains(proc + "-name"), csv);

        // Cancelling by job id, with a user id, deletes the share row outright, so the token is
        // refused and no row with it is left.
        assertOk(json("/rpa/job/cancel", "{\"ids\":\"" + id + "\",\"userIds\":\"1\"}"));
        assertNotEquals(0, call("admin", post("/rpa/job/tokenValidity").param("shareToken", token)).getIntValue("code"));
        assertFalse(jdbc.queryForObject("SELECT COUNT(1) FROM t_rpa_job_share WHERE SHARE_TOKEN = ?", Integer.class, token) > 0);
    }
}
