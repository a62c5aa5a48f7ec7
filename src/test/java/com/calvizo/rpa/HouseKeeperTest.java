/*
 * Drives the desktop housekeeper through its console and client endpoints with MockMvc, and runs
 * four scheduled tasks directly, checking each effect in the database, the scene binding producer
 * or the Elasticsearch log index. The first test walks one housekeeper through registration,
 * rename, heartbeats, listing, robot settings, client actions, going offline and deletion, and
 * each step reads the rows the earlier ones left. The other two tests seed robots, jobs and scene
 * bindings with SQL, set the tenant to "default" on the test thread, call the task's execute and
 * read the outcome back.
 */
package com.calvizo.rpa;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.util.SecretUtil;
import com.calvizo.rpa.jobstatus.model.vo.JobStatusFullInfoVo;
import com.calvizo.rpa.message.ScenesAgentProcProducer;
import com.calvizo.sys.task.AgentHealthCheckJob;
import com.calvizo.sys.task.HouseKeeperStatusTask;
import com.calvizo.sys.task.RobotOfflineTask;
import com.calvizo.sys.task.ScenesAgentProcTask;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** The desktop housekeeper (console /rpa/hk, client /rapi/hk) and the robots' scheduled handlers. */
class HouseKeeperTest extends RpaTestBase {

    @Autowired
    private HouseKeeperStatusTask houseKeeperStatusTask;
    @Autowired
    private RobotOfflineTask robotOfflineTask;
    @Autowired
    private ScenesAgentProcTask scenesAgentProcTask;
    @Autowired
    private AgentHealthCheckJob agentHealthCheckJob;
    @Autowired
    private ScenesAgentProcProducer scenesAgentProcProducer;
    @Autowired
    private ElasticService elasticService;

    /**
     * Posts a JSON body as the admin user through call and returns the parsed response; every JSON
     * endpoint in this class goes through it.
     */
    private JSONObject json(String url, String body) throws Exception {
        return call("admin", post(url).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * Builds a heartbeat for one device with one client entry per dcode, each marked "succ" at the
     * current time; no dcodes gives an empty client_infos list. The set of dcodes decides which
     * robots the housekeeper keeps: a robot missing from a later heartbeat is expected to be
     * released.
     */
    private JSONObject heart(String device, String... dcodes) throws Exception {
        JSONArray infos = new JSONArray();
        for (String dcode : dcodes) {
            infos.add(new JSONObject().fluentPut("clientType", "robot").fluentPut("agentDcode", dcode)
                    .fluentPut("conStatus", "succ").fluentPut("conClientTime", System.currentTimeMillis()));
        }
        return json("/rpa/hk/heart", new JSONObject().fluentPut("device_code", device).fluentPut("device_ip", "10.0.0.5")
                .fluentPut("client_time", System.currentTimeMillis()).fluentPut("client_infos", infos).toJSONString());
    }

    /**
     * Joins WIN_STATUS and UNDER_MANAGERMENT with a slash so one comparison checks both, for
     * example "succ/1" for a linked, managed robot and "unbind/0" for a released one.
     */
    private String winStatus(long agentId) {
        return column("SELECT CONCAT(WIN_STATUS, '/', UNDER_MANAGERMENT) FROM t_cda_agent WHERE ID = ?", agentId);
    }

    @Test
    void theHousekeeperClientsCallsChangeWhatTheConsoleShows() throws Exception {
        // Both robots start free in -HQ-; the heartbeats below name them by key + "r1-dc" and key
        // + "r2-dc".
        long r1 = agent("r1", "robot", "-HQ-", "free", 0);
        long r2 = agent("r2", "robot", "-HQ-", "free", 0);
        String device = key + "dev";
        assertOk(json("/rpa/hk/add", "{\"device_code\":\"" + device + "\",\"win_user_name\":\"win\",\"device_ip\":\"10.0.0.5\",\"client_time\":"
                + System.currentTimeMillis() + "}"));
        // The id is read back by device code, which key makes unique; the rename, the lists and
        // the deletion all need it.
        long hk = jdbc.queryForObject("SELECT ID FROM t_rpa_housekeeper WHERE DEVICE_CODE = ?", Long.class, device);
        assertOk(json("/rpa/hk/upname", "{\"id\":" + hk + ",\"housekeeperAlias\":\"" + key + "keeper\"}"));

        assertOk(heart(device, key + "r1-dc", key + "r2-dc"));
        assertOk(heart(device, key + "r1-dc", key + "r2-dc"));
        assertEquals("succ/1", winStatus(r2));
        // a robot the housekeeper no longer reports is let go; the others keep their link
        assertOk(heart(device, key + "r1-dc"));
        assertEquals("unbind/0", winStatus(r2));
        assertEquals("succ/1", winStatus(r1));
        // r1 keeps a link row marked succ, while r2 is left with no link row under any
        // housekeeper.
        assertEquals("succ", column("SELECT WIN_STATUS FROM t_rpa_hk_client_ref WHERE HK_ID = ? AND AGENT_ID = ?", hk, r1));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_hk_client_ref WHERE AGENT_ID = ?", Integer.class, r2));

        // The filter matches the alias set by upname; conRobotNum 1 counts only r1 once r2 was
        // dropped.
        JSONObject list = json("/rpa/hk/list", "{\"condition\":\"" + key + "keeper\"}").getJSONObject("result");
        assertEquals(1, list.getIntValue("total"));
        assertEquals(1, list.getJSONArray("items").getJSONObject(0).getIntValue("conRobotNum"));
        assertEquals("ok", list.getJSONArray("items").getJSONObject(0).getString("hkStatus"));
        // Filtering the robot list by hkId returns only r1, carrying the housekeeper's alias.
        JSONObject held = json("/rpa/cdaAgent/agentStudioList", "{\"hkId\":" + hk + "}").getJSONObject("result").getJSONObject("agentList");
        assertEquals(1, held.getIntValue("total"));
        assertEquals(key + "keeper", held.getJSONArray("items").getJSONObject(0).getString("housekeeperAlias"));
        // A heartbeat from a device that was never added is answered with HOUSEKEEPER_NOT_EXIST
        // instead of registering it.
        assertEquals(ResultStatus.HOUSEKEEPER_NOT_EXIST.getCode(), json("/rpa/hk/heart", "{\"device_code\":\"" + key + "none\",\"client_time\":1}").getIntValue("code"));

        // save takes form parameters, not JSON; with updatePassword set, the password column is
        // expected to hold SecretUtil.baseEncrypt of "Pw1" rather than the plain text, and
        // autoLogin "true" is stored as 1.
        assertOk(call("admin", post("/rpa/hk/save").param("id", String.valueOf(r1)).param("connIp", "10.1.1.1").param("userName", "desk")
                .param("updatePassword", "true").param("clietnPwd", "Pw1").param("clientResolution", "1920*1080").param("autoLogin", "true")));
        assertEquals("10.1.1.1/desk/1", column("SELECT CONCAT(CONN_IP, '/', USER_NAME, '/', AUTO_LOGIN) FROM t_cda_agent WHERE ID = ?", r1));
        assertEquals(SecretUtil.baseEncrypt("Pw1"), column("SELECT CLIETN_PWD FROM t_cda_agent WHERE ID = ?", r1));

        // the client side: the robots it may manage, an update of a robot's desktop settings, and its state
        JSONArray robots = call("admin", get("/rapi/hk/robots").param("page", "1").param("size", "1000"))
                .getJSONObject("result").getJSONArray("items");
        // The page size of 1000 keeps r1 on the first page even when other tests' robots are
        // listed; the match is by agent_dcode.
        assertTrue(robots.stream().anyMatch(r -> (key + "r1-dc").equals(((JSONObject) r).getString("agent_dcode"))));
        assertOk(json("/rapi/hk/action", "{\"agent_dcode\":\"" + key + "r1-dc\",\"msg_type\":\"update\",\"real_ip\":\"10.2.2.2\"}"));
        assertEquals("10.2.2.2", column("SELECT CONN_IP FROM t_cda_agent WHERE ID = ?", r1));
        JSONObject info = json("/rapi/hk/action", "{\"agent_dcode\":\"" + key + "r1-dc\",\"msg_type\":\"getinfo\",\"device_code\":\"" + device + "\"}");
        assertEquals(device, info.getJSONObject("result").getString("manager_device_code"));
        assertEquals(ResultStatus.EXT_ROBOT_NOT_FIND.getCode(), json("/rapi/hk/action", "{\"agent_dcode\":\"" + key + "no\",\"msg_type\":\"update\"}").getIntValue("code"));

        // a silent housekeeper goes offline and lets its desktops go
        jdbc.update("UPDATE t_rpa_housekeeper SET LAST_HEART_TIME = NOW() - INTERVAL 1 HOUR WHERE ID = ?", hk);
        // The link rows are set to succ first, so the switch the task is expected to make shows on
        // r1 whatever the earlier calls left.
        jdbc.update("UPDATE t_rpa_hk_client_ref SET WIN_STATUS = 'succ' WHERE HK_ID = ?", hk);
        // The task runs outside any request, so the tenant is set on this thread before execute.
        TenantContextHolder.setTenantId("default");
        houseKeeperStatusTask.execute();
        assertEquals("offline", column("SELECT HK_STATUS FROM t_rpa_housekeeper WHERE ID = ?", hk));
        // Going offline leaves r1 "unconn/0"; only deleting the housekeeper below turns it to
        // "unbind/0".
        assertEquals("unconn/0", winStatus(r1));

        assertOk(json("/rpa/hk/del", "{\"id\":" + hk + "}"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_housekeeper WHERE ID = ?", Integer.class, hk));
        assertEquals("unbind/0", winStatus(r1));
    }

    @Test
    void aSilentRobotGoesOfflineAndItsJobsEnd() {
        // The robots differ in status and in the last argument, 10 against 0; only the first is
        // expected to be taken offline.
        long silent = agent("r1", "robot", "-HQ-", "running", 10);
        long alive = agent("r2", "robot", "-HQ-", "free", 0);
        // Robot numbers are stored as "-" + key + name + "-"; two jobs sit on the silent robot and
        // one on the live one.
        long running = job("j1", "-" + key + "r1-", "running", null, "P", "1");
        long stopping = job("j2", "-" + key + "r1-", "stopping", null, "P", "1");
        long other = job("j3", "-" + key + "r2-", "running", null, "P", "1");
        // This first result is discarded, so the assertions read only the list returned after the
        // task.
        queuedStatus();
        TenantContextHolder.setTenantId("default");
        robotOfflineTask.execute();

        assertEquals("offline", column("SELECT DATA_STATUS FROM t_cda_agent WHERE ID = ?", silent));
        assertEquals("free", column("SELECT DATA_STATUS FROM t_cda_agent WHERE ID = ?", alive));
        List<JobStatusFullInfoVo> queued = queuedStatus();
        // The silent robot's running job is expected to fail and its stopping job to end stopped,
        // while the live robot's job is not queued at all.
        assertTrue(hasStatus(queued, running, "failed"));
        assertTrue(hasStatus(queued, stopping, "stopped"));
        assertTrue(queued.stream().noneMatch(v -> v.getId() == other));
    }

    @Test
    void sceneBindingsAreKeptInRedisAndHealthIsLogged() throws Exception {
        agent("s1", "scenes", "-HQ-", "free", 0);
        // bound is the scene agent's robot number; stale names no agent and has no binding row.
        String bound = "-" + key + "s1-";
        String stale = "-" + key + "gone-";
        // The binding for bound is process P version 3, which the task is expected to publish as
        // the key value "P_3".
        jdbc.update("INSERT INTO t_rpa_scenes_agent_proc (ROBOTS_NO, AGENT_ALIAS, PROC_CODE, PROC_VER, CREATE_TIME, TENANT_ID)"
                + " VALUES (?, 'scene', 'P', '3', NOW(), 'default')", bound);
        TenantContextHolder.setTenantId("default");
        // stale is written only to the producer, so the task is expected to drop it.
        scenesAgentProcProducer.addDatas(stale, "Q", "1");
        // The query matches health log entries whose agent_no is key + "s1"; it is built before
        // try so the finally block can delete those entries.
        ElasticQuery health = ElasticQuery.ElasticQueryBuilder.newBuilder().index(Elastic.ESKeyItems.REP_LOG_INDEX.getTenantKey())
                .term(Elastic.Query.must, "agent_no", key + "s1").build();
        try {
            scenesAgentProcTask.execute();
            assertEquals("P_3", scenesAgentProcProducer.checkExistsKey(bound));
            assertNull(scenesAgentProcProducer.checkExistsKey(stale));

            agentHealthCheckJob.execute();
            long total = 0;
            // The log entry may not be searchable at once, so the count is polled every 500 ms up
            // to 20 times, about 10 seconds, and exactly one hit is expected.
            for (int i = 0; i < 20 && total == 0; i++) {
                Thread.sleep(500);
                total = elasticService.query(health).getTotal();
            }
            assertEquals(1, total);
        } finally {
            // Removes the binding row, both producer keys and the log entries even when an
            // assertion fails, so later runs do not find them.
            jdbc.update("DELETE FROM t_rpa_scenes_agent_proc WHERE ROBOTS_NO = ?", bound);
            scenesAgentProcProducer.removeDatas(bound);
            scenesAgentProcProducer.removeDatas(stale);
            elasticService.delete(health);
        }
    }
}
