/*
 * Tests the console endpoints for assets and work queues, and the services and scheduled workers
 * behind queue items. Console calls go through call as admin. addItem, pop and setStatus call
 * QueueItemServiceImpl directly after binding the default tenant to the test thread, and clear
 * unbinds it after each test. pop draws from Redis priority lists, while items reads documents
 * back from Elasticsearch. The status events of pops and updates show in those documents only
 * after statusChangeJob runs. Most tests remove their queue through dropQueue.
 */
package com.calvizo.rpa;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvizo.api.apione.model.vo.AddQueueItem;
import com.calvizo.api.apione.model.vo.BaseApiVo;
import com.calvizo.api.apione.model.vo.UpdateQueueItemVo;
import com.calvizo.api.apione.service.impl.QueueItemServiceImpl;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler.TokenAuthenticateVo;
import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.common.util.SecretUtil;
import com.calvizo.config.MigraConfig;
import com.calvizo.sauth.SauthTestBase;
import com.calvizo.sys.task.InitQueueToRedis;
import com.calvizo.sys.task.QueueItemStatusChangeJob;
import com.calvizo.sys.task.QueueItemStatusTask;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Assets and work queues in the console, and the queue-item workers. Queue items live in Elasticsearch and in the
 * Redis lists per priority; every queue and asset name here is unique to the test.
 */
class AssetQueueTest extends SauthTestBase {

    @Autowired
    private ElasticService elastic;
    @Autowired
    private RedisUtils redisUtils;
    @Autowired
    private QueueItemServiceImpl queueItemService;
    @Autowired
    private QueueItemStatusChangeJob statusChangeJob;
    @Autowired
    private QueueItemStatusTask statusTask;
    @Autowired
    private MigraConfig migraConfig;

    /** Direct service calls run in the default tenant, as requests and jobs do (a console call clears it). */
    private static void tenant() {
        // Direct service calls carry no request, so the tenant is bound to the thread before each
        // one.
        TenantContextHolder.setTenantId("default");
    }

    @AfterEach
    void clear() {
        // Unbinds the tenant so that a default left by a direct call cannot reach the next test.
        TenantContextHolder.clear();
    }

    private static MockHttpServletRequestBuilder json(String url, Object body) {
        return post(url).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body));
    }

    /**
     * Asset body open to all robots of the root department, editable from the client.
     */
    private static Map<String, Object> asset(String name, String type, String value) {
        Map<String, Object> vo = new HashMap<>();
        vo.put("assetName", name);
        vo.put("assetType", type);
        vo.put("assetValue", value);
        vo.put("robotsNo", "-all-");
        vo.put("orgCode", "-HQ-");
        vo.put("isClientEdit", "yes");
        return vo;
    }

    private List<Map<String, Object>> items(String queueName) {
        // Returns the queue's item documents oldest first, up to 100. Callers rely on this order,
        // with get(0) as the first added and get(1) as the retry copy.
        return elastic.query(ElasticQuery.ElasticQueryBuilder.newBuilder()
                .index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                .term(Elastic.Query.must, "queue_name", queueName)
                .sort("@timestamp", Elastic.Order.asc)
                .page(new ElasticQuery.ElasticPage(1, 100)).build()).getHits();
    }

    /**
     * Counts access-log documents whose field equals the value. The tests use it to confirm that
     * deletes remove the logs.
     */
    private long accessLogs(String field, Object value) {
        return elastic.query(ElasticQuery.ElasticQueryBuilder.newBuilder()
                .index(Elastic.ESKeyItems.DATA_ACCESS_INDEX.getTenantKey())
                .term(Elastic.Query.must, field, value).build()).getTotal();
    }

    /** A queue open to every robot of the root department; returns its id. */
    private long queue(String name, int failTryTimes) throws Exception {
        assertOk(call("admin", post("/rpa/queue/add").param("queueName", name).param("queueMaxItems", "100")
                .param("failTryTimes", String.valueOf(failTryTimes)).param("agentNo", "-all-").param("orgCode", "-HQ-")));
        // Finds the new id by name, which works because every queue name in these tests is unique.
        return jdbc.queryForObject("SELECT ID FROM t_rpa_queues WHERE QUEUE_NAME = ?", Long.class, name);
    }

    /** Deletes the queue through the console, with its items and their access logs. */
    private void dropQueue(long id) throws Exception {
        Map<String, Object> ids = new HashMap<>();
        ids.put("ids", String.valueOf(id));
        assertOk(call("admin", json("/rpa/queue/del", ids)));
    }

    /**
     * Caller identity for added and updated items. Its agent number matches the one pop passes and
     * the robot_no the item list shows.
     */
    private static TokenAuthenticateVo robot() {
        TokenAuthenticateVo vo = new TokenAuthenticateVo();
        vo.setAgentNo("AQROBOT1");
        vo.setAgentType("robot");
        vo.setOrgCode("-HQ-");
        return vo;
    }

    private void addItem(String queueName, String priority, Date deadline, String payload) {
        tenant();
        AddQueueItem item = new AddQueueItem();
        item.setQueueName(queueName);
        item.setPriority(priority);
        item.setDeadline(deadline);
        // A single key named payload. pop returns its value under "payload".
        com.calvizo.api.apione.model.vo.QueueItemKey key = new com.calvizo.api.apione.model.vo.QueueItemKey();
        key.setKey("payload");
        key.setValue(payload);
        item.setKeys(List.of(key));
        queueItemService.addQueueItem(item, robot());
    }

    private Map<String, Object> pop(String queueName) {
        tenant();
        // Pops for robot AQROBOT1 in the root department. The tests expect null once the queue's
        // lists are empty.
        return queueItemService.popQueueItem(queueName, "-HQ-", new BaseApiVo(), "AQROBOT1", "robot");
    }

    private void setStatus(String queueName, String itemNo, String status) {
        tenant();
        UpdateQueueItemVo vo = new UpdateQueueItemVo();
        vo.setQueueName(queueName);
        vo.setItemNo(itemNo);
        vo.setStatus(status);
        vo.setResult("result of " + status);
        // The result text is stored as the item's fail_desc when the status is failed, for example
        // "result of failed".
        assertEquals(0, queueItemService.updateQueueItem(vo, robot()).getCode());
    }

    @Test
    void assetAddListUpdateAccessLogAndDelete() throws Exception {
        String name = unique("asset");
        assertOk(call("admin", json("/rpa/asset/add", asset(name, "passwd", "S3cret!"))));
        Map<String, Object> row = jdbc.queryForMap("SELECT ID, ASSET_VALUE FROM t_rpa_asset WHERE ASSET_NAME = ?", name);
        long id = ((Number) row.get("ID")).longValue();
        // stored encrypted, read back as the code reads it
        assertNotEquals("S3cret!", row.get("ASSET_VALUE"));
        assertEquals("S3cret!", SecretUtil.desDecrypt((String) row.get("ASSET_VALUE")));

        Map<String, Object> query = new HashMap<>();
        query.put("assetName", name);
        JSONObject list = call("admin", json("/rpa/asset/list", query));
        assertOk(list);
        assertEquals(1, list.getJSONObject("result").getJSONArray("items").size());
        // The list returns the decrypted value.
        assertEquals("S3cret!", list.getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("assetValue"));

        Map<String, Object> update = asset(name, "text", "plain value");
        update.put("id", id);
        // After the update to a text asset, the value is stored as given.
        assertOk(call("admin", json("/rpa/asset/update", update)));
        assertEquals("plain value", jdbc.queryForObject("SELECT ASSET_VALUE FROM t_rpa_asset WHERE ID = ?", String.class, id));

        Map<String, Object> logQuery = new HashMap<>();
        logQuery.put("id", id);
        JSONObject logs = call("admin", json("/rpa/asset/accesslog", logQuery));
        assertOk(logs);
        // The asset's access log must hold exactly two entries at this point.
        assertEquals(2, logs.getJSONObject("result").getLongValue("total"), logs.toJSONString());

        Map<String, Object> del = new HashMap<>();
        del.put("assetId", id);
        // deleteEs removes the asset's access logs. The later del removes the database row.
        assertOk(call("admin", json("/rpa/asset/deleteEs", del)));
        assertEquals(0, accessLogs("asset_name", name));

        Map<String, Object> ids = new HashMap<>();
        ids.put("ids", String.valueOf(id));
        assertOk(call("admin", json("/rpa/asset/del", ids)));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_asset WHERE ID = ?", Long.class, id));
    }

    @Test
    void assetNameMustBeGivenAndUnique() throws Exception {
        JSONObject empty = call("admin", json("/rpa/asset/add", asset("", "text", "v")));
        // An empty name is refused with ASSET_NAME_NULL, and a name in use with ASSET_NAME_EXIST.
        // The row is deleted by name because no id was read.
        assertEquals(ResultStatus.ASSET_NAME_NULL.getCode(), empty.getIntValue("code"));
        String name = unique("asset");
        assertOk(call("admin", json("/rpa/asset/add", asset(name, "text", "v"))));
        JSONObject again = call("admin", json("/rpa/asset/add", asset(name, "text", "w")));
        assertEquals(ResultStatus.ASSET_NAME_EXIST.getCode(), again.getIntValue("code"));
        jdbc.update("DELETE FROM t_rpa_asset WHERE ASSET_NAME = ?", name);
    }

    @Test
    void queueAddListModifyAndDelete() throws Exception {
        String name = unique("queue");
        long id = queue(name, 1);
        // A second queue with the same name is refused even with different limits.
        JSONObject dup = call("admin", post("/rpa/queue/add").param("queueName", name).param("queueMaxItems", "5")
                .param("failTryTimes", "0").param("agentNo", "-all-").param("orgCode", "-HQ-"));
        assertEquals(ResultStatus.QUEUE_NAME_EXITS.getCode(), dup.getIntValue("code"));

        Map<String, Object> query = new HashMap<>();
        query.put("queueName", name);
        JSONObject list = call("admin", json("/rpa/queue", query));
        assertOk(list);
        assertEquals(1, list.getJSONObject("result").getJSONArray("items").size());

        assertOk(call("admin", post("/rpa/queue/modify").param("id", String.valueOf(id)).param("queueName", name)
                .param("queueMaxItems", "7").param("failTryTimes", "2").param("agentNo", "-deptall-").param("orgCode", "-HQ-")));
        Map<String, Object> row = jdbc.queryForMap("SELECT QUEUE_MAX_ITEMS, ROBOTS_NO FROM t_rpa_queues WHERE ID = ?", id);
        assertEquals(7L, ((Number) row.get("QUEUE_MAX_ITEMS")).longValue());
        // The modify call replaces the limit and the robot range in the row.
        assertEquals("-deptall-", row.get("ROBOTS_NO"));

        // An item is added first so the check after dropQueue shows that deleting the queue also
        // removes its items.
        addItem(name, "normal", null, "x");
        dropQueue(id);
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_queues WHERE ID = ?", Long.class, id));
        assertTrue(items(name).isEmpty());
    }

    @Test
    void itemsAreListedVisitedAndDeleted() throws Exception {
        String name = unique("queue");
        long id = queue(name, 0);
        addItem(name, "high", null, "one");
        addItem(name, "low", null, "two");
        addItem(name, "low", null, "three");

        Map<String, Object> query = new HashMap<>();
        query.put("id", id);
        query.put("queueName", name);
        JSONObject list = call("admin", json("/rpa/queue/items", query));
        assertOk(list);
        assertEquals(3, list.getJSONObject("result").getLongValue("total"));
        // The item list shows the robot that added each item, taken from robot().
        assertEquals("AQROBOT1", list.getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("robot_no"));

        List<Map<String, Object>> docs = items(name);
        // The oldest document is the "one" item. Visiting it writes one access entry, and optLog
        // then finds one.
        String itemNo = (String) docs.get(0).get("item_no");
        JSONObject visit = call("admin", post("/rpa/queue/items/visit").param("queueName", name).param("itemNo", itemNo));
        assertOk(visit);
        assertEquals(1, visit.getJSONObject("result").getLongValue("total"));
        query.put("itemNo", itemNo);
        JSONObject optLog = call("admin", json("/rpa/queue/items/optLog", query));
        assertOk(optLog);
        assertEquals(1, optLog.getJSONObject("result").getLongValue("total"));

        // Deletes the second item by document id and the first by item number, which leaves only
        // the third.
        assertOk(call("admin", post("/rpa/queue/items/" + docs.get(1).get("id"))));
        Map<String, Object> byNo = new HashMap<>();
        byNo.put("itemNo", itemNo);
        assertOk(call("admin", json("/rpa/queue/delByItemNo", byNo)));
        assertEquals(1, items(name).size());
        assertEquals(0, accessLogs("item_no", itemNo));

        Map<String, Object> his = new HashMap<>();
        his.put("queueName", name);
        assertOk(call("admin", json("/rpa/queue/items/his/del", his)));
        assertEquals(0, accessLogs("queue_name", name));
        Map<String, Object> all = new HashMap<>();
        all.put("id", id);
        assertOk(call("admin", json("/rpa/queue/items/del", all)));
        assertTrue(items(name).isEmpty());
        // The queue row is removed directly here, not through dropQueue.
        jdbc.update("DELETE FROM t_rpa_queues WHERE ID = ?", id);
    }

    @Test
    void itemsAddWritesTheTestItem() throws Exception {
        // The add endpoint takes no parameters. The test checks only that the number of item
        // documents with this job number grows.
        long before = elastic.query(ElasticQuery.ElasticQueryBuilder.newBuilder()
                .index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                .term(Elastic.Query.must, "job_no", "8a936407aa984ce6adfecf3b423380b2").build()).getTotal();
        assertOk(call("admin", post("/rpa/queue/items/add")));
        long after = elastic.query(ElasticQuery.ElasticQueryBuilder.newBuilder()
                .index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                .term(Elastic.Query.must, "job_no", "8a936407aa984ce6adfecf3b423380b2").build()).getTotal();
        assertTrue(after > before);
    }

    @Test
    void itemsComeOutByPriorityAndNeverTwice() throws Exception {
        String name = unique("queue");
        long id = queue(name, 0);
        // Items are added lowest priority first. pop still yields high items in the order added,
        // then normal, then low, and null once all are taken.
        addItem(name, "low", null, "low");
        addItem(name, "normal", null, "normal");
        addItem(name, "high", null, "high1");
        addItem(name, "high", null, "high2");
        assertEquals("high1", pop(name).get("payload"));
        assertEquals("high2", pop(name).get("payload"));
        assertEquals("normal", pop(name).get("payload"));
        assertEquals("low", pop(name).get("payload"));
        assertNull(pop(name));
        dropQueue(id);
    }

    /** An item added, popped and reported failed, each status event written by the worker; returns its number. */
    private String popAndFail(String name) {
        addItem(name, "normal", null, "work");
        // Runs the status worker after the pop so that the document shows running with run_times 1
        // before the failure is reported.
        String itemNo = (String) pop(name).get("itemNo");
        statusChangeJob.execute();
        Map<String, Object> doc = items(name).get(0);
        assertEquals("running", doc.get("status"));
        assertEquals(1, ((Number) doc.get("run_times")).intValue());
        setStatus(name, itemNo, "failed");
        statusChangeJob.execute();
        return itemNo;
    }

    @Test
    void statusWorkerWritesEventsIntoItemsAndRetriesFailures() throws Exception {
        String name = unique("queue");
        // A retry count of 1 leaves one more try after the first failure.
        long id = queue(name, 1);
        // popped (running), then failed with a try left: the worker sets it to retry and puts it back into its list
        String itemNo = popAndFail(name);
        Map<String, Object> doc = items(name).get(0);
        assertEquals("retry", doc.get("status"));
        assertEquals("result of failed", doc.get("fail_desc"));
        assertEquals(itemNo, pop(name).get("itemNo"));
        // Records the second pop as running. The final document then shows success with run_times
        // 2.
        statusChangeJob.execute();
        setStatus(name, itemNo, "success");
        statusChangeJob.execute();
        assertEquals("success", items(name).get(0).get("status"));
        assertEquals(2, ((Number) items(name).get(0).get("run_times")).intValue());

        dropQueue(id);
    }

    @Test
    void consoleRetryPutsAFailedItemBack() throws Exception {
        String name = unique("queue");
        // A retry count of 0 leaves the item failed after its first failure.
        long id = queue(name, 0);
        String itemNo = popAndFail(name);
        Map<String, Object> failed = items(name).get(0);
        assertEquals("failed", failed.get("status"));

        Map<String, Object> body = new HashMap<>();
        body.put("id", failed.get("id"));
        // The console retry returns the new document's id. That copy is the second document:
        // pending, with the same item number and a sourceId equal to the queue id.
        JSONObject retry = call("admin", json("/rpa/queue/items/retry", body));
        assertOk(retry);
        List<Map<String, Object>> docs = items(name);
        assertEquals(2, docs.size());
        Map<String, Object> copy = docs.get(1);
        assertEquals(retry.getJSONArray("result").getString(0), copy.get("id"));
        assertEquals("pending", copy.get("status"));
        assertEquals(itemNo, copy.get("item_no"));
        assertEquals(id, Long.parseLong(String.valueOf(copy.get("sourceId"))));

        dropQueue(id);
    }

    @Test
    void itemsPastTheirDeadlineTimeOut() throws Exception {
        String name = unique("queue");
        long id = queue(name, 0);
        // Deadline 1.5 s ahead, then a 2 s wait, so the deadline has passed when statusTask runs.
        // The status worker then writes waittimeout into the document.
        addItem(name, "normal", new Date(System.currentTimeMillis() + 1500), "late");
        Thread.sleep(2000);
        statusTask.execute();
        statusChangeJob.execute();
        assertEquals("waittimeout", items(name).get(0).get("status"));
        dropQueue(id);
    }

    @Test
    void pendingItemsMoveFromElasticsearchIntoRedisAtStartWhenMigrating() throws Exception {
        String name = unique("queue");
        long id = queue(name, 0);
        addItem(name, "high", null, "migrated");
        // Redis list key for high-priority items of this queue, the QUEUEH key plus the separator
        // plus the queue name.
        String key = RedisKeyItems.QUEUEH.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + name;
        // Emptying the list makes pop return null although the item document is still pending in
        // Elasticsearch.
        redisUtils.delete(key);
        assertNull(pop(name));
        // The start-up loader moves pending items into Redis only while migration is on. The flag
        // is reset in finally so later tests run with it off.
        migraConfig.setMigra(true);
        try {
            new InitQueueToRedis().run(null);
            // Polls up to 100 times at 100 ms, about 10 s, for the list key to appear.
            for (int i = 0; i < 100 && !redisUtils.hasKey(key); i++) {
                Thread.sleep(100);
            }
        } finally {
            migraConfig.setMigra(false);
        }
        assertEquals("migrated", pop(name).get("payload"));
        dropQueue(id);
    }
}
