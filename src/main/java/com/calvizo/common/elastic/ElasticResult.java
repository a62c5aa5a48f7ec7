package com.calvizo.common.elastic;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Result of a search: the documents of the page (each its source, with {@code id} the document id and {@code sourceId}
 * the source's own {@code id} field), the total of matching documents, and the aggregations
 * ({@code {"name": ..., "buckets": [{"key", "keyAsString", "docCount"}]}}).
 */
public class ElasticResult {

    /**
     * Count of all matching documents, not of the page.
     */
    private long total;
    private Long max;
    private List<Map<String, Object>> items = new ArrayList<>();
    private List<JSONObject> aggs = new ArrayList<>();

    /**
     * Hidden from Jackson and fastjson because it returns the same list as getItems, which would
     * otherwise appear twice.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    public List<Map<String, Object>> getHits() {
        return items;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public Long getMax() {
        return max;
    }

    public void setMax(Long max) {
        this.max = max;
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }

    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
    }

    public List<JSONObject> getAggs() {
        return aggs;
    }

    public void setAggs(List<JSONObject> aggs) {
        this.aggs = aggs;
    }
}
