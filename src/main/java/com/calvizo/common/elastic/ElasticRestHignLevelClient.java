package com.calvizo.common.elastic;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Builds clients of the Elasticsearch node set by {@code elasticsearch.host} (default 127.0.0.1) and
 * {@code elasticsearch.port} (default 9200), read when this bean is created.
 */
@Component
public class ElasticRestHignLevelClient {

    private static String host = "127.0.0.1";
    private static int port = 9200;

    public ElasticRestHignLevelClient(Environment environment) {
        // Static so buildClient works without the bean; clients built before this constructor runs
        // use the defaults.
        host = environment.getProperty("elasticsearch.host", host);
        port = environment.getProperty("elasticsearch.port", Integer.class, port);
    }

    public static RestHighLevelClient buildClient() {
        // Each call opens a new client with its own connections, and the caller closes it.
        return new RestHighLevelClient(RestClient.builder(new HttpHost(host, port, "http")));
    }
}
