/*
 * Runs searches, document writes and delete-by-query calls against Elasticsearch through one
 * RestHighLevelClient, and turns search responses into ElasticResult maps. Every public operation
 * first calls ensureIndex, which creates a missing index with its alias, settings and mapping,
 * then records the name in readyIndices so later uses skip the check. All client calls go through
 * call, which turns IO and Elasticsearch errors into ElasticException. A document's id is exposed
 * as id, and the source's own id field travels as sourceId in both directions.
 */
package com.calvizo.common.elastic;

import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.enums.ElasticAliasEnum;
import com.calvizo.common.enums.ElasticTypeFileEnum;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads and writes the tenant indices ({@link Elastic.ESKeyItems}). An index is created from its settings and mapping
 * files ({@link ElasticTypeFileEnum}) the first time it is used, and at start for the default tenant. Writes are
 * visible to the next search. Failures throw {@link ElasticException}.
 */
@Service
public class ElasticService {

    private static final Log log = LogFactory.get(ElasticService.class);

    /**
     * Opened at construction and closed by close on shutdown.
     */
    private final RestHighLevelClient client;
    /**
     * Names of indices already checked or created. The set is concurrent because ensureIndex may
     * run on several request threads at once.
     */
    private final Set<String> readyIndices = ConcurrentHashMap.newKeySet();

    /**
     * The parameter is unused, but taking it makes Spring create that bean first, so its static
     * host and port are read before buildClient runs.
     */
    @Autowired
    public ElasticService(ElasticRestHignLevelClient settings) {
        this(ElasticRestHignLevelClient.buildClient());
    }

    /**
     * The service uses the given client as is and closes it in close.
     */
    public ElasticService(RestHighLevelClient client) {
        this.client = client;
    }

    @PostConstruct
    public void initDefaultTenant() {
        try {
            // A failure is only logged, so start-up goes on without Elasticsearch. An index that
            // fails here is not added to readyIndices, so it is tried again on first use.
            for (Elastic.ESKeyItems key : Elastic.ESKeyItems.values()) {
                ensureIndex(key.getTenantKey(Elastic.DEFAULT_TENANT));
            }
        } catch (ElasticException e) {
            log.warn("Elasticsearch indices of the default tenant not created: {}", e.getMessage());
        }
    }

    @PreDestroy
    public void close() throws IOException {
        client.close();
    }

    public ElasticResult query(ElasticQuery query) {
        ensureIndex(query.getIndex());
        // trackTotalHits(true) makes the total exact rather than capped at ten thousand.
        SearchSourceBuilder source = new SearchSourceBuilder().query(query.getQuery()).trackTotalHits(true);
        ElasticQuery.ElasticPage page = query.getPage();
        // closeHits wins over paging: size 0 returns only the total and the aggregations. Without
        // a page, Elasticsearch's default size applies.
        if (query.isCloseHits()) {
            source.size(0);
        } else if (page != null) {
            // Pages count from 1, and a page below 1 is treated as 1. For example, page 3 with
            // size 20 gives from 40 and size 20.
            source.from((Math.max(page.getPage(), 1) - 1) * page.getSize()).size(page.getSize());
        }
        // Sorts are added in insertion order, so the first field is the primary sort key.
        // unmappedType keyword stops a sort on a field missing from the mapping from failing the
        // search.
        query.getSorts().forEach((field, order) -> source.sort(SortBuilders.fieldSort(field)
                .order(order == Elastic.Order.asc ? SortOrder.ASC : SortOrder.DESC).unmappedType("keyword")));
        if (query.getAggs() != null) {
            for (ElasticAgg agg : query.getAggs()) {
                source.aggregation(agg.toAggregation());
            }
        }
        SearchResponse response = call(() -> client.search(new SearchRequest(query.getIndex()).source(source), RequestOptions.DEFAULT));
        ElasticResult result = new ElasticResult();
        result.setTotal(response.getHits().getTotalHits().value);
        for (SearchHit hit : response.getHits()) {
            Map<String, Object> item = hit.getSourceAsMap();
            // The source's own id would be overwritten by the document id on the next line, so it
            // is kept as sourceId first.
            if (item.containsKey("id")) {
                item.put("sourceId", item.get("id"));
            }
            item.put("id", hit.getId());
            result.getItems().add(item);
        }
        // Each aggregation is cast to Terms, so a query may carry only terms aggregations such as
        // StatAgg's.
        if (response.getAggregations() != null) {
            for (Aggregation agg : response.getAggregations()) {
                JSONArray buckets = new JSONArray();
                for (Terms.Bucket bucket : ((Terms) agg).getBuckets()) {
                    JSONObject json = new JSONObject();
                    json.put("key", bucket.getKey());
                    json.put("keyAsString", bucket.getKeyAsString());
                    json.put("docCount", bucket.getDocCount());
                    buckets.add(json);
                }
                JSONObject json = new JSONObject();
                json.put("name", agg.getName());
                json.put("buckets", buckets);
                result.getAggs().add(json);
            }
        }
        return result;
    }

    /** Adds a document (with {@code @timestamp} set to now in UTC when absent) and returns its id. */
    public String indexByMap(String index, Map<String, Object> source) {
        // Working on a copy leaves the caller's map unchanged by the id and timestamp edits.
        Map<String, Object> doc = new HashMap<>(source);
        // Reverses the mapping done by query, but only when the map has no id of its own.
        if (!doc.containsKey("id") && doc.containsKey("sourceId")) {
            doc.put("id", doc.remove("sourceId"));
        }
        // An ISO-8601 UTC instant cut to milliseconds; a caller's own @timestamp is kept.
        doc.putIfAbsent("@timestamp", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        ensureIndex(index);
        // No id is passed, so Elasticsearch generates the returned id, and any id field stays a
        // plain field of the source.
        IndexRequest request = new IndexRequest(index).source(JSON.toJSONString(doc), XContentType.JSON)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        return call(() -> client.index(request, RequestOptions.DEFAULT)).getId();
    }

    public String indexByJson(String index, String json) {
        return indexByMap(index, JSON.parseObject(json));
    }

    /** Sets the given fields of a document; false when there is no such document. */
    public boolean update(String index, String id, Map<String, Object> source) {
        ensureIndex(index);
        // A partial update: only the given fields change, and the document's other fields stay.
        UpdateRequest request = new UpdateRequest(index, id).doc(JSON.toJSONString(source), XContentType.JSON)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        try {
            return call(() -> client.update(request, RequestOptions.DEFAULT)).getResult() != DocWriteResponse.Result.NOT_FOUND;
        } catch (ElasticException e) {
            // The client reports a missing document as an ElasticsearchException with status 404,
            // which call wraps; that case returns false, and any other failure is rethrown.
            if (e.getCause() instanceof ElasticsearchException
                    && ((ElasticsearchException) e.getCause()).status() == RestStatus.NOT_FOUND) {
                return false;
            }
            throw e;
        }
    }

    /** Deletes every document the query's conditions match; true when none failed. */
    public boolean delete(ElasticQuery query) {
        ensureIndex(query.getIndex());
        // Uses only the query's conditions; sorts, paging and aggregations play no part.
        // setRefresh makes the deletions visible to the next search.
        DeleteByQueryRequest request = new DeleteByQueryRequest(query.getIndex()).setQuery(query.getQuery()).setRefresh(true);
        // A version conflict skips that document instead of aborting the request, and it is not
        // counted as a bulk or search failure.
        request.setConflicts("proceed");
        BulkByScrollResponse response = call(() -> client.deleteByQuery(request, RequestOptions.DEFAULT));
        return response.getBulkFailures().isEmpty() && response.getSearchFailures().isEmpty();
    }

    private void ensureIndex(String index) {
        if (index == null || readyIndices.contains(index)) {
            return;
        }
        // Only a name ending in an underscore plus the code of a type that has an alias gets
        // created. Any other name is marked ready without a request.
        for (ElasticTypeFileEnum type : ElasticTypeFileEnum.values()) {
            String alias = ElasticAliasEnum.getInfoByCode(type.getCode());
            if (alias != null && index.endsWith("_" + type.getCode())) {
                // The prefix keeps the trailing underscore. For a type with code rep_log_index and
                // alias rep_log, index t1_rep_log_index gives prefix t1_ and alias t1_rep_log.
                String tenantPrefix = index.substring(0, index.length() - type.getCode().length());
                try {
                    // Another thread or instance may create the index between this check and the
                    // create. The resulting resource_already_exists_exception is accepted below.
                    if (!call(() -> client.indices().exists(new GetIndexRequest(index), RequestOptions.DEFAULT))) {
                        // The settings come from the shared ELASTIC_SET resource and the mapping
                        // from the type's own resource, both read as UTF-8 text.
                        CreateIndexRequest request = new CreateIndexRequest(index).alias(new Alias(tenantPrefix + alias))
                                .settings(ResourceUtil.readUtf8Str(ElasticTypeFileEnum.ELASTIC_SET.getInfo()), XContentType.JSON)
                                .mapping(ResourceUtil.readUtf8Str(type.getInfo()), XContentType.JSON);
                        call(() -> client.indices().create(request, RequestOptions.DEFAULT));
                        log.info("Elasticsearch index {} created", index);
                    }
                } catch (ElasticException e) {
                    // String.valueOf keeps a null message from throwing. The cause is always set,
                    // because call always wraps one.
                    if (!String.valueOf(e.getCause().getMessage()).contains("resource_already_exists_exception")) {
                        throw e;
                    }
                }
            }
        }
        // Reached only without an exception, so a failed creation is retried on the next use.
        readyIndices.add(index);
    }

    /**
     * Lets a lambda throw the client's checked IOException, which a Supplier cannot do.
     */
    private interface Call<T> {
        T run() throws IOException;
    }

    private static <T> T call(Call<T> call) {
        try {
            return call.run();
        } catch (IOException | ElasticsearchException e) {
            // The original exception is kept as the cause, which update and ensureIndex inspect.
            throw new ElasticException("Elasticsearch: " + e.getMessage(), e);
        }
    }
}
