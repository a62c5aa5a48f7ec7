/*
 * Immutable descriptor that pairs an Elasticsearch index key with the document field that holds
 * its time, plus a flag for whether that time is in UTC. getIndexNodeList builds a new list of
 * four fixed entries on each call, so a caller that changes the list does not affect other
 * callers.
 */
package com.calvizo.sys.model;

import com.calvizo.common.elastic.Elastic;

import java.util.ArrayList;
import java.util.List;

public class EsIndexNode {

    private final String indexKey;
    private final String indexDateField;
    private final Boolean isUTC;

    public static List<EsIndexNode> getIndexNodeList() {
        List<EsIndexNode> indexNodeList = new ArrayList<>();

        // Only this index is flagged as non-UTC; the other three entries pass true.
        indexNodeList.add(new EsIndexNode(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey(), "logTime", false));
        indexNodeList.add(new EsIndexNode(Elastic.ESKeyItems.REP_LOG_INDEX.getTenantKey(), "@timestamp", true));
        indexNodeList.add(new EsIndexNode(Elastic.ESKeyItems.DATA_ACCESS_INDEX.getTenantKey(), "@timestamp", true));
        indexNodeList.add(new EsIndexNode(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey(), "create_time", true));

        return indexNodeList;
    }

    public EsIndexNode(String indexKey, String indexDateField, Boolean isUTC) {
        this.indexKey = indexKey;
        this.indexDateField = indexDateField;
        this.isUTC = isUTC;
    }

    public String getIndexKey() {
        return indexKey;
    }

    public String getIndexDateField() {
        return indexDateField;
    }

    /**
     * The flag is returned boxed, so a node built with null yields null here.
     */
    public Boolean getUTC() {
        return isUTC;
    }
}
