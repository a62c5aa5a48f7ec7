/*
 * Builds an ElasticAgg through StatAggBuilders and turns it into a terms aggregation.
 * ElasticService reports the result as one entry named by keyword, with one bucket per value.
 */
package com.calvizo.common.elastic.agg;

import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticAgg;

import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;

/**
 * A statistic over a field: {@link Elastic.Stat#terms} gives the field's values (buckets) with their document counts.
 */
public class StatAgg implements ElasticAgg {

    private final String keyword;
    private final String[] fields;
    private final int fetchSize;

    private StatAgg(StatAggBuilders builder) {
        this.keyword = builder.keyword;
        this.fields = builder.fields;
        this.fetchSize = builder.fetchSize;
    }

    @Override
    public AggregationBuilder toAggregation() {
        // Uses only the first element of fields, so fields must hold at least one name. fetchSize
        // caps the buckets: a field with 50 distinct values and the default size returns the 10
        // most frequent.
        return AggregationBuilders.terms(keyword).field(fields[0]).size(fetchSize);
    }

    public static class StatAggBuilders {
        private String keyword;
        private String[] fields;
        /**
         * Ten buckets unless fetchSize is called.
         */
        private int fetchSize = 10;

        public static StatAggBuilders newBuilder() {
            return new StatAggBuilders();
        }

        /** Name of the aggregation in the result. */
        public StatAggBuilders keyword(String keyword) {
            this.keyword = keyword;
            return this;
        }

        public StatAggBuilders type(Elastic.Stat type) {
            return this;
        }

        public StatAggBuilders fields(String[] fields) {
            this.fields = fields;
            return this;
        }

        /** Most buckets returned. */
        public StatAggBuilders fetchSize(int fetchSize) {
            this.fetchSize = fetchSize;
            return this;
        }

        public StatAgg build() {
            return new StatAgg(this);
        }
    }
}
