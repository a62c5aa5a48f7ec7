package com.calvizo.common.elastic;

import org.elasticsearch.search.aggregations.AggregationBuilder;

/**
 * An aggregation of a query; its result is one entry of {@link ElasticResult#getAggs()}.
 */
public interface ElasticAgg {

    /**
     * Must be a terms aggregation, because ElasticService reads every aggregation result as Terms.
     */
    AggregationBuilder toAggregation();
}
