/*
 * Tests the alert pipeline end to end against the running services. Alerts pushed through
 * AlertQueueProducer must not appear on the /sys/alert page until AlertSaveJob stores them, and a
 * failing system client must not consume them. The second test points a dingTalk webhook at a
 * local HTTP listener. It checks that WebhookSendAlertJob posts only the selected alert type, with
 * a timestamp and HMAC-SHA256 sign, and records statuses and a send log. job() supplies the
 * executor and tenant context that both jobs run in, and each test owns a fresh user whose alerts
 * cleanUp removes.
 */
package com.calvizo.sys;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.util.DateUtils;
import com.calvizo.feign.SystemFeignClient;
import com.calvizo.sauth.SauthTestBase;
import com.calvizo.sys.alert.AlertQueueProducer;
import com.calvizo.sys.model.Alerts;
import com.calvizo.sys.task.AlertSaveJob;
import com.calvizo.sys.task.WebhookSendAlertJob;
import com.calvizo.sys.task.service.impl.TaskAsyncServiceImpl;
import com.sun.net.httpserver.HttpServer;
import com.xxl.job.core.context.XxlJobContext;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Notifications: queued in Redis by the code, stored by alertSaveJob through the "system" service (stubs/system) into
 * the table the console's alert page reads, and sent by WebhookSendAlertJob to the webhooks configured in the database.
 */
public class AlertWebhookTest extends SauthTestBase {

    @Autowired
    private AlertQueueProducer alertQueueProducer;
    @Autowired
    private AlertSaveJob alertSaveJob;
    @Autowired
    private WebhookSendAlertJob webhookSendAlertJob;

    /**
     * Id of the per-test user; alert() stamps it on every alert and cleanUp deletes by it.
     */
    private long userId;

    @BeforeEach
    void ownUser() {
        // A fresh user per test means counts and pages only see alerts this test created.
        userId = user(unique("al"), 0);
    }

    @AfterEach
    void cleanUp() {
        // Deletes alerts from both tests, including those the webhook test's finally block leaves
        // behind, before the user row they point to.
        jdbc.update("DELETE FROM t_alerts WHERE ALERT_USERID = ?", userId);
        jdbc.update("DELETE FROM t_user WHERE ID = ?", userId);
    }

    /** Runs a handler as the xxl-job executor does: in a job context, in the default tenant. */
    public static void job(Runnable handler) {
        // The job context is set before the tenant, and both are cleared in finally, so a failing
        // handler leaves no job or tenant context on this thread for later tests.
        XxlJobContext.setXxlJobContext(new XxlJobContext(1, null, null, 0, 1));
        TenantContextHolder.setTenantId("default");
        try {
            handler.run();
        } finally {
            TenantContextHolder.clear();
            XxlJobContext.setXxlJobContext(null);
        }
    }

    /**
     * Builds an unsent alert for the test user; moduleKey chooses the type, while the module text
     * stays fixed and one timestamp fills all three time fields.
     */
    private Alerts alert(String desc, String moduleKey) {
        Timestamp now = DateUtils.getTimestamp();
        Alerts a = new Alerts();
        a.setAlertUserid(userId);
        a.setAlertModule("Process status update notification");
        a.setAlertModuleKey(moduleKey);
        a.setAlertLevel("info");
        a.setAlertDesc(desc);
        a.setAlertStatus("unsent");
        a.setAlertTime(now);
        a.setCreateTime(now);
        a.setModifyTime(now);
        return a;
    }

    /**
     * Always filters on alertProcessStatusUpdate, page 1 of size 10; searching by a unique
     * description narrows the result to this test's rows, so total is 0 or 1.
     */
    private JSONObject page(String userName, String search) throws Exception {
        JSONObject reply = call(userName, post("/sys/alert").param("page", "1").param("size", "10")
                .param("searchContent", search).param("alertModule", "alertProcessStatusUpdate"));
        assertOk(reply);
        return reply.getJSONObject("result");
    }

    @Test
    void alertReachesTheListOnlyAfterAlertSaveJobAndIsReadAfterClearing() throws Exception {
        // call() takes the user name, so it is read back from the id created in ownUser.
        String userName = jdbc.queryForObject("SELECT USER_NAME FROM t_user WHERE ID = ?", String.class, userId);
        String desc = unique("Process P1 version 1.0 is waiting for review ");
        alertQueueProducer.pushAlerts(alert(desc, "alertProcessStatusUpdate"));
        // while the system service is down, the popped alerts go back to the queue
        SystemFeignClient systemDown = mock(SystemFeignClient.class);
        // Every addBatch call throws, so any save attempt through this client fails.
        doThrow(new IllegalStateException("system service down")).when(systemDown).addBatch(any());
        // Fresh instances rather than the Spring beans, so the autowired alertSaveJob keeps its
        // real client for the later run.
        AlertSaveJob saveJob = new AlertSaveJob();
        TaskAsyncServiceImpl asyncSave = new TaskAsyncServiceImpl();
        for (Object saver : new Object[]{saveJob, asyncSave}) {
            ReflectionTestUtils.setField(saver, "alertQueueProducer", alertQueueProducer);
            ReflectionTestUtils.setField(saver, "systemFeignClient", systemDown);
        }
        // Runs outside job() and must not lose the alert; the async save is expected to report
        // false.
        saveJob.execute();
        assertFalse(asyncSave.alertSave().get());

        // Still empty after both failed saves, while the real run below finds exactly one row, so
        // the alert stayed queued.
        assertEquals(0, page(userName, desc).getIntValue("total"));
        job(alertSaveJob::execute);
        JSONObject page = page(userName, desc);
        assertEquals(1, page.getIntValue("total"));
        JSONObject row = page.getJSONArray("items").getJSONObject(0);
        assertEquals(desc, row.getString("alertDesc"));
        // Type id 1 is also the alert id marked selected in the webhook test's hook configuration.
        assertEquals(1L, jdbc.queryForObject("SELECT ALERT_TYPE_ID FROM t_alerts WHERE ALERT_DESC = ?", Long.class, desc));

        JSONObject types = call(userName, get("/sys/alert/alert-type")).getJSONObject("result");
        // Accepts either of two labels for the same key.
        assertTrue(List.of("Process status update notification", "流程状态更新通知").contains(types.getString("alertProcessStatusUpdate")), types.toJSONString());
        assertTrue(types.containsKey("alertAdSyncSuccess") && types.containsKey("alertAgentOffLine"), types.toJSONString());

        assertEquals(1, call(userName, get("/sys/alert/count")).getIntValue("result"));
        // An empty ids list marks every unread alert of the user as read without removing it: the
        // count drops from 1 to 0 and the row's status becomes "read".
        assertOk(call(userName, post("/sys/alert/delete").contentType(MediaType.APPLICATION_JSON).content("{\"ids\":[]}")));
        assertEquals(0, call(userName, get("/sys/alert/count")).getIntValue("result"));
        assertEquals("read", jdbc.queryForObject("SELECT ALERT_STATUS FROM t_alerts WHERE ALERT_DESC = ?", String.class, desc));

        long id = jdbc.queryForObject("SELECT ID FROM t_alerts WHERE ALERT_DESC = ?", Long.class, desc);
        // /del takes a bare JSON array of ids and removes the row from the list.
        assertOk(call(userName, post("/sys/alert/del").contentType(MediaType.APPLICATION_JSON).content("[" + id + "]")));
        assertEquals(0, page(userName, desc).getIntValue("total"));
    }

    @Test
    void webhookGetsTheSelectedTypesSignedAndTheSendIsRecorded() throws Exception {
        // The handler runs on the server's threads, so a thread-safe list is used.
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back below for the hook URL.
        HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/robot/send", ex -> {
            // Stores the raw query and body joined by a newline; the split below uses limit 2, so
            // newlines in the body stay in the body.
            received.add(ex.getRequestURI().getRawQuery() + "\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Answers with errcode 0 so the job can treat the send as successful.
            byte[] ok = "{\"errcode\":0,\"errmsg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        listener.start();
        String secret = "SEC" + unique("k");
        // Starts at 0 so the finally deletes match nothing if setup fails before the hook exists.
        long hookId = 0;
        try {
            String url = "http://127.0.0.1:" + listener.getAddress().getPort() + "/robot/send?access_token=t";
            jdbc.update("INSERT INTO t_web_hooks (HOOK_NAME, HOOK_TYPE, HOOK_URL, IS_ENABLE, SECRET_KEY, CREATE_TIME, TENANT_ID) "
                    + "VALUES (?, 'dingTalk', ?, 1, ?, NOW(), 'default')", unique("hook"), url, secret);
            // MAX(ID) picks the hook just inserted.
            hookId = jdbc.queryForObject("SELECT MAX(ID) FROM t_web_hooks", Long.class);
            // Alert type 1 is selected for the hook and 3 is listed but not selected.
            jdbc.update("INSERT INTO t_hook_alerts_conf (ALERT_ID, HOOK_ID, IS_SELECTED, TENANT_ID) VALUES (1, ?, 1, 'default'), (3, ?, 0, 'default')", hookId, hookId);
            // Padded with 300 characters; the body check below still expects the whole text.
            String sent = unique("sent ") + "x".repeat(300);
            String notSelected = unique("not selected ");
            alertQueueProducer.pushAlerts(alert(sent, "alertProcessStatusUpdate"));
            alertQueueProducer.pushAlerts(alert(notSelected, "alertRunFailed"));
            job(alertSaveJob::execute);

            // Taken before sending, so a timestamp from the request must not be earlier.
            long before = System.currentTimeMillis();
            job(webhookSendAlertJob::execute);

            assertEquals(1, received.size());
            String[] request = received.get(0).split("\n", 2);
            assertTrue(request[1].contains(sent) && !request[1].contains(notSelected), request[1]);
            assertEquals("text", JSON.parseObject(request[1]).getString("msgtype"));
            long timestamp = Long.parseLong(param(request[0], "timestamp"));
            assertTrue(timestamp >= before);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Recomputes the sign: HMAC-SHA256 keyed with the secret over "timestamp\nsecret",
            // then Base64.
            String sign = Base64.getEncoder().encodeToString(mac.doFinal((timestamp + "\n" + secret).getBytes(StandardCharsets.UTF_8)));
            assertEquals(sign, param(request[0], "sign"));

            assertEquals("sent", jdbc.queryForObject("SELECT ALERT_STATUS FROM t_alerts WHERE ALERT_DESC = ?", String.class, sent));
            // The unselected alert is marked scannedUnsent rather than staying unsent.
            assertEquals("scannedUnsent", jdbc.queryForObject("SELECT ALERT_STATUS FROM t_alerts WHERE ALERT_DESC = ?", String.class, notSelected));
            // A send log status of 1 is expected for the successful send.
            assertEquals(1, jdbc.queryForObject("SELECT STATUS FROM t_hook_alerts_send_log WHERE HOOK_ID = ?", Integer.class, hookId));
        } finally {
            // Stops the listener without delay, then deletes the log, conf and hook rows that
            // reference hookId.
            listener.stop(0);
            jdbc.update("DELETE FROM t_hook_alerts_send_log WHERE HOOK_ID = ?", hookId);
            jdbc.update("DELETE FROM t_hook_alerts_conf WHERE HOOK_ID = ?", hookId);
            jdbc.update("DELETE FROM t_web_hooks WHERE ID = ?", hookId);
        }
    }

    /**
     * Returns the first value whose key matches exactly, since "name=" is the prefix tested, with
     * percent escapes decoded as UTF-8; returns null when absent, so Long.parseLong above would
     * throw.
     */
    private static String param(String query, String name) {
        for (String kv : query.split("&")) {
            if (kv.startsWith(name + "=")) {
                return URLDecoder.decode(kv.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
