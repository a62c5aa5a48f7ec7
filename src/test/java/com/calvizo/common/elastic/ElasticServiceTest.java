/*
 * Exercises ElasticService against a live Elasticsearch node. Documents are written with
 * indexByMap into the queue-item index of the current tenant, then read back through
 * ElasticQueryBuilder queries. The queries cover term, match, phrase, Lucene, range, nested,
 * paging, sorting, aggregation, update and delete-by-query behaviour. Each test sets its tenant
 * first and only then takes index names from ESKeyItems.getTenantKey. The tenant names share one
 * time-stamped prefix, which lets the after-all step drop every index of the run with one wildcard
 * delete before closing the shared service.
 */
package com.calvizo.common.elastic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.elastic.Elastic.ESKeyItems;
import com.calvizo.common.elastic.Elastic.Order;
import com.calvizo.common.elastic.Elastic.Query;
import com.calvizo.common.elastic.ElasticQuery.ElasticPage;
import com.calvizo.common.elastic.ElasticQuery.ElasticQueryBuilder;
import com.calvizo.common.elastic.agg.StatAgg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The query layer on the Elasticsearch node at 127.0.0.1:9200; each test writes to indices of a tenant of its own.
 */
class ElasticServiceTest {

    /**
     * Prefix plus the current time in milliseconds, so separate runs do not share indices; each
     * test appends a, b or c.
     */
    private static final String TENANT = "elastictest" + System.currentTimeMillis();
    /**
     * Shared by all tests: created once before them and closed after them.
     */
    private static ElasticService service;

    @BeforeAll
    static void connect() {
        service = new ElasticService(new RestHighLevelClient(RestClient.builder(new HttpHost("127.0.0.1", 9200, "http"))));
    }

    @AfterAll
    static void dropIndices() throws IOException {
        // The last test leaves its tenant set, so it is cleared before the cleanup.
        TenantContextHolder.clear();
        try (RestHighLevelClient client = new RestHighLevelClient(RestClient.builder(new HttpHost("127.0.0.1", 9200, "http")))) {
            // Deletes every index whose name starts with the run prefix, covering the a, b and c
            // tenants in one request.
            client.indices().delete(new DeleteIndexRequest(TENANT + "*"), RequestOptions.DEFAULT);
        }
        service.close();
    }

    /**
     * Looked up on each call rather than stored, so it follows whichever tenant is current.
     */
    private static String queue() {
        return ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey();
    }

    /** Stores a queue item the way QueueItemServiceImpl.queueItemElasticAdd does and returns its id. */
    private static String item(long queueId, String queueName, String status, String priority, String createTime, String desc) {
        // The id put here is the queue id; the value returned is the document id, and reads expose
        // the stored queue id as sourceId. item_no joins queue name and create time, so it is
        // distinct per item and can be targeted by later queries.
        Map<String, Object> params = new HashMap<>();
        params.put("id", queueId);
        params.put("queue_name", queueName);
        params.put("status", status);
        params.put("priority", priority);
        params.put("item_no", "no-" + queueName + "-" + createTime);
        params.put("create_time", createTime);
        params.put("org_code", "A01");
        params.put("run_times", 0);
        params.put("queue_desc", desc);
        return service.indexByMap(queue(), params);
    }

    /**
     * Counts hits in the current tenant's queue index while keeping any conditions already on the
     * builder.
     */
    private static long total(ElasticQueryBuilder builder) {
        return service.query(builder.index(queue()).build()).getTotal();
    }

    /**
     * Collects one field from each hit in hit order, so sort tests can compare lists of document
     * ids.
     */
    private static List<Object> field(ElasticResult result, String field) {
        List<Object> values = new ArrayList<>();
        result.getHits().forEach(hit -> values.add(hit.get(field)));
        return values;
    }

    @Test
    void rpaQueueServiceQueryFindsItemsStoredByIndexByMapAndDeletesThem() {
        TenantContextHolder.setTenantId(TENANT + "a");
        // Two items for queue 7 and one for queue 8; only the first document id is kept.
        String first = item(7L, "invoices", "pending", "high", "2024-01-01 10:00:00", "");
        item(7L, "invoices", "pending", "low", "2024-01-01 11:00:00", "");
        item(8L, "orders", "pending", "low", "2024-01-01 12:00:00", "");

        // A page size of 5000 keeps all matches on one page.
        ElasticQuery queryItem = ElasticQueryBuilder.newBuilder()
                .index(ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                .term(Query.must, "id", 7L)
                .page(new ElasticPage(1, 5000))
                .build();
        ElasticResult result = service.query(queryItem);
        // The term on id matches the stored queue id 7, so two of the three documents match.
        assertEquals(2, result.getTotal());
        // In a hit, id holds the document id, so the hit is found by the id indexByMap returned,
        // while the stored 7 appears as sourceId.
        Map<String, Object> hit = result.getHits().stream().filter(h -> first.equals(h.get("id"))).findFirst().get();
        assertEquals(7, hit.get("sourceId"));
        assertEquals("invoices", hit.get("queue_name"));
        // @timestamp is expected as a UTC string ending in Z.
        assertTrue(String.valueOf(hit.get("@timestamp")).endsWith("Z"));

        // The delete is repeated until the same query counts zero, so the check does not depend on
        // one pass catching every document.
        while (service.query(queryItem).getTotal() > 0L) {
            assertTrue(service.delete(queryItem));
        }
        // Only queue 8's item is left.
        assertEquals(1, total(ElasticQueryBuilder.newBuilder()));
    }

    @Test
    void conditionsPagingSortingAndAggregations() {
        TenantContextHolder.setTenantId(TENANT + "b");
        // Four items: three in q1 with distinct statuses and one in q2; only a has a description.
        String a = item(1L, "q1", "pending", "high", "2024-01-01 10:00:00", "invoice from Shanghai office");
        String b = item(1L, "q1", "retry", "low", "2024-01-02 10:00:00", "");
        String c = item(1L, "q1", "succ", "normal", "2024-01-03 10:00:00", "");
        String d = item(2L, "q2", "pending", "normal", "2024-01-04 10:00:00", "");

        assertEquals(3, total(ElasticQueryBuilder.newBuilder().term(Query.must, "queue_name", "q1")));
        // terms matches any listed value: a and d are pending and b is retry, giving 3.
        assertEquals(3, total(ElasticQueryBuilder.newBuilder().terms(Query.must, "status", "pending", "retry")));
        assertEquals(1, total(ElasticQueryBuilder.newBuilder().match(Query.must, "queue_name", "q2")));
        // Two pending items, a and d.
        assertEquals(2, total(ElasticQueryBuilder.newBuilder().matchPhrase(Query.must, "status", "pending")));
        // The phrase on structured finds a's description words only in their order; the reversed
        // phrase finds nothing.
        assertEquals(1, total(ElasticQueryBuilder.newBuilder().matchPhrase(Query.must, "structured", "Shanghai office")));
        assertEquals(0, total(ElasticQueryBuilder.newBuilder().matchPhrase(Query.must, "structured", "office Shanghai")));
        // Lucene syntax combines fields with AND, and only a is pending with high priority. The
        // lowercase free text below still finds a's "Shanghai".
        assertEquals(1, total(ElasticQueryBuilder.newBuilder().lucene(Query.must, "status:pending AND priority:high")));
        assertEquals(1, total(ElasticQueryBuilder.newBuilder().lucene(Query.must, "shanghai")));
        // mustnot drops c, leaving three of the four.
        assertEquals(3, total(ElasticQueryBuilder.newBuilder().term(Query.mustnot, "status", "succ")));
        // _id selects by document id.
        assertEquals(1, total(ElasticQueryBuilder.newBuilder().term(Query.must, "_id", b)));
        // The must terms leave q1's three items. The nested should clauses keep those whose
        // item_no is one of the two values, which are a and c: 2.
        assertEquals(2, total(ElasticQueryBuilder.newBuilder().term(Query.must, "id", 1L).term(Query.must, "org_code", "A01")
                .sub(Query.must, ElasticQueryBuilder.newBuilder().term(Query.should, "item_no", "no-q1-2024-01-01 10:00:00")
                        .term(Query.should, "item_no", "no-q1-2024-01-03 10:00:00").build())));
        // gte is inclusive and lt exclusive: 01-02 and 01-03 pass and 01-04 is cut, giving 2.
        assertEquals(2, total(ElasticQueryBuilder.newBuilder().from(Query.must, "create_time", Query.gte, "2024-01-02 10:00:00")
                .to(Query.must, "create_time", Query.lt, "2024-01-04 10:00:00")));
        // lte keeps 01-01 through 01-03: three items.
        assertEquals(3, total(ElasticQueryBuilder.newBuilder().to(Query.must, "create_time", Query.lte, "2024-01-03 10:00:00")));
        // A bound with an explicit +0800 offset is accepted as well; it is expected to keep c and
        // d.
        assertEquals(2, total(ElasticQueryBuilder.newBuilder().from(Query.must, "create_time", Query.gte, "2024-01-03T17:00:00.000+0800")));

        // Log index of the same tenant, whose times use a comma before the milliseconds.
        String logs = ESKeyItems.UEBA_LOG_INDEX.getTenantKey();
        service.indexByMap(logs, Map.of("jobNo", "J1", "logTime", "2024-01-01 10:00:00,123", "message", "window opened"));
        // A one-millisecond range, inclusive start and exclusive end, still matches the stored
        // 10:00:00,123, together with the phrase on jobNo and the free text opened.
        assertEquals(1, service.query(ElasticQueryBuilder.newBuilder().index(logs).matchPhrase(Query.must, "jobNo", "J1")
                .from(Query.must, "logTime", Query.gte, "2024-01-01 10:00:00,123").to(Query.must, "logTime", Query.lt,
                        "2024-01-01 10:00:00,124").lucene(Query.must, "opened").build()).getTotal());

        // Page 2 of size 3 in ascending order holds only the fourth item, d. The total stays 4
        // because it counts all matches, not the page.
        ElasticResult page = service.query(ElasticQueryBuilder.newBuilder().index(queue()).sort("create_time", Order.asc)
                .page(new ElasticPage(2, 3)).build());
        assertEquals(4, page.getTotal());
        assertEquals(List.of(d), field(page, "id"));
        // Page 1 ascending gives a, b, c. Sorting the same builder again with desc is expected to
        // take precedence and give d, c, b.
        ElasticQueryBuilder sorted = ElasticQueryBuilder.newBuilder().index(queue()).sort("create_time", Order.asc)
                .page(new ElasticPage(1, 3));
        assertEquals(List.of(a, b, c), field(service.query(sorted.build()), "id"));
        assertEquals(List.of(d, c, b), field(service.query(sorted.sort("create_time", Order.desc).build()), "id"));

        // A terms aggregation on status named byStatus, with up to 50 buckets.
        StatAgg byStatus = StatAgg.StatAggBuilders.newBuilder().keyword("byStatus").type(Elastic.Stat.terms)
                .fields(new String[] {"status"}).fetchSize(50).build();
        // closeHits turns off hit retrieval: the hit list is empty, yet the total still counts
        // q1's three items.
        ElasticResult stats = service.query(ElasticQueryBuilder.newBuilder().index(queue()).closeHits()
                .aggs(new ElasticAgg[] {byStatus}).term(Query.must, "queue_name", "q1").build());
        assertEquals(3, stats.getTotal());
        assertTrue(stats.getHits().isEmpty());
        JSONObject agg = stats.getAggs().get(0);
        assertEquals("byStatus", agg.get("name"));
        // q1 has one item each of pending, retry and succ, so there are three buckets with
        // docCount 1.
        assertEquals(3, agg.getJSONArray("buckets").size());
        JSONObject bucket = agg.getJSONArray("buckets").getJSONObject(0);
        // For a keyword value, key and keyAsString are expected to be equal.
        assertEquals(bucket.get("key"), bucket.get("keyAsString"));
        assertEquals(1L, bucket.get("docCount"));
    }

    @Test
    void updateAndDeleteByQuery() {
        TenantContextHolder.setTenantId(TENANT + "c");
        String a = item(3L, "q3", "pending", "high", "2024-02-01 10:00:00", "");
        item(3L, "q3", "pending", "high", "2024-02-02 10:00:00", "");
        item(3L, "q3", "succ", "high", "2024-02-03 10:00:00", "");

        // update changes only the given fields of a and returns true; for an unknown id it returns
        // false rather than throwing.
        assertTrue(service.update(queue(), a, Map.of("status", "running", "run_times", 1)));
        assertFalse(service.update(queue(), "no-such-id", Map.of("status", "running")));
        // a is now the only running item.
        Map<String, Object> updated = service.query(ElasticQueryBuilder.newBuilder().index(queue())
                .term(Query.must, "status", "running").build()).getHits().get(0);
        assertEquals(a, updated.get("id"));
        assertEquals(1, updated.get("run_times"));
        // queue_name is unchanged, so the update is partial.
        assertEquals("q3", updated.get("queue_name"));

        // After a moved to running, one pending item is left. Deleting it leaves a and the succ
        // item: 2.
        assertTrue(service.delete(ElasticQueryBuilder.newBuilder().index(queue()).term(Query.must, "status", "pending").build()));
        assertEquals(2, total(ElasticQueryBuilder.newBuilder()));
        assertEquals(0, total(ElasticQueryBuilder.newBuilder().term(Query.must, "status", "pending")));
    }
}
