package com.calvizo.common.elastic;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

/**
 * A search on one index: a bool query of conditions, sorting, paging and aggregations. Built by {@link ElasticQueryBuilder};
 * a builder may be changed and built again.
 */
public class ElasticQuery {

    private final String index;
    private final BoolQueryBuilder query;
    private final Map<String, Elastic.Order> sorts;
    private final ElasticPage page;
    private final boolean closeHits;
    private final ElasticAgg[] aggs;

    private ElasticQuery(ElasticQueryBuilder builder) {
        this.index = builder.index;
        // A new bool query on each build, so later builder changes do not alter queries already
        // built. Clauses join in the order they were added.
        this.query = QueryBuilders.boolQuery();
        for (Map.Entry<Elastic.Query, QueryBuilder> clause : builder.clauses) {
            if (clause.getKey() == Elastic.Query.mustnot) {
                query.mustNot(clause.getValue());
            } else if (clause.getKey() == Elastic.Query.should) {
                query.should(clause.getValue());
            } else {
                query.must(clause.getValue());
            }
        }
        // Copied for the same reason; insertion order is the sort priority.
        this.sorts = new LinkedHashMap<>(builder.sorts);
        this.page = builder.page;
        this.closeHits = builder.closeHits;
        this.aggs = builder.aggs;
    }

    public String getIndex() {
        return index;
    }

    public BoolQueryBuilder getQuery() {
        return query;
    }

    public Map<String, Elastic.Order> getSorts() {
        return sorts;
    }

    public ElasticPage getPage() {
        return page;
    }

    /**
     * When set, paging is ignored.
     */
    public boolean isCloseHits() {
        return closeHits;
    }

    public ElasticAgg[] getAggs() {
        return aggs;
    }

    /** Page number (from 1) and page size. */
    public static class ElasticPage {
        private final int page;
        private final int size;

        public ElasticPage(int page, int size) {
            this.page = page;
            this.size = size;
        }

        public int getPage() {
            return page;
        }

        public int getSize() {
            return size;
        }
    }

    public static class ElasticQueryBuilder {
        private String index;
        /**
         * A list rather than a map, so the same occur can hold many conditions.
         */
        private final List<Map.Entry<Elastic.Query, QueryBuilder>> clauses = new ArrayList<>();
        private final Map<String, Elastic.Order> sorts = new LinkedHashMap<>();
        private ElasticPage page;
        private boolean closeHits;
        private ElasticAgg[] aggs;

        public static ElasticQueryBuilder newBuilder() {
            return new ElasticQueryBuilder();
        }

        public ElasticQueryBuilder index(String index) {
            this.index = index;
            return this;
        }

        /** Sort by a field; sorting the same field again replaces its order. */
        public ElasticQueryBuilder sort(String field, Elastic.Order order) {
            sorts.put(field, order);
            return this;
        }

        public ElasticQueryBuilder sorts(Map<String, Elastic.Order> orders) {
            sorts.putAll(orders);
            return this;
        }

        public ElasticQueryBuilder page(ElasticPage page) {
            this.page = page;
            return this;
        }

        /** Exact value of a field (a keyword, a number or {@code _id}). A null value adds no condition. */
        public ElasticQueryBuilder term(Elastic.Query occur, String field, Object value) {
            return add(occur, value == null ? null : QueryBuilders.termQuery(field, value));
        }

        /** Any of the values. */
        public ElasticQueryBuilder terms(Elastic.Query occur, String field, Object... values) {
            // A null or empty values array adds no condition.
            return add(occur, values == null || values.length == 0 ? null : QueryBuilders.termsQuery(field, values));
        }

        public ElasticQueryBuilder match(Elastic.Query occur, String field, Object value) {
            return add(occur, value == null ? null : QueryBuilders.matchQuery(field, value));
        }

        /** The words in this order; on the full-text field {@code structured} a search across the document's values. */
        public ElasticQueryBuilder matchPhrase(Elastic.Query occur, String field, Object value) {
            return add(occur, value == null ? null : QueryBuilders.matchPhraseQuery(field, value));
        }

        /** A Lucene query string, e.g. {@code status:pending AND priority:high}; bare words search all fields. */
        public ElasticQueryBuilder lucene(Elastic.Query occur, String expression) {
            // Lenient, so a value that does not fit a field's type does not fail the whole search.
            return add(occur, expression == null ? null : QueryBuilders.queryStringQuery(expression).lenient(true));
        }

        /** Lower bound: {@code op} is {@link Elastic.Query#gte} (else greater than). */
        public ElasticQueryBuilder from(Elastic.Query occur, String field, Elastic.Query op, Object value) {
            return add(occur, range(field, op, value));
        }

        /** Upper bound: {@code op} is {@link Elastic.Query#lte} or {@link Elastic.Query#lt}. */
        public ElasticQueryBuilder to(Elastic.Query occur, String field, Elastic.Query op, Object value) {
            return add(occur, range(field, op, value));
        }

        /** A nested query's conditions as one condition. */
        public ElasticQueryBuilder sub(Elastic.Query occur, ElasticQuery query) {
            // Only the nested query's conditions are used; its index, sorts, paging and
            // aggregations are ignored.
            return add(occur, query.getQuery());
        }

        /** Only the total and the aggregations, no documents. */
        public ElasticQueryBuilder closeHits() {
            this.closeHits = true;
            return this;
        }

        public ElasticQueryBuilder aggs(ElasticAgg[] aggs) {
            this.aggs = aggs;
            return this;
        }

        public ElasticQuery build() {
            return new ElasticQuery(this);
        }

        private static RangeQueryBuilder range(String field, Elastic.Query op, Object value) {
            if (value == null) {
                return null;
            }
            RangeQueryBuilder range = QueryBuilders.rangeQuery(field);
            switch (op) {
                case gte:
                    return range.gte(value);
                case lte:
                    return range.lte(value);
                case lt:
                    return range.lt(value);
                default:
                    return range.gt(value);
            }
        }

        /**
         * Null conditions are dropped, so optional filters can be chained without checks.
         */
        private ElasticQueryBuilder add(Elastic.Query occur, QueryBuilder condition) {
            if (condition != null) {
                clauses.add(new SimpleEntry<>(occur, condition));
            }
            return this;
        }
    }
}
