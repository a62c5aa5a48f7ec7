package com.calvizo.common.elastic;

import com.calvizo.common.ResultStatus;

/**
 * Elasticsearch could not be reached or refused a request.
 */
public class ElasticException extends RuntimeException {

    /**
     * Every instance carries the connection-failed status, whatever the cause.
     */
    private final int code = ResultStatus.ES_CONNECTION_FAILED.getCode();

    public ElasticException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getCode() {
        return code;
    }
}
