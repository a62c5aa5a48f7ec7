package com.calvizo.common.enums;

/**
 * Elasticsearch index codes (a tenant's index is {@code tenantId + "_" + code}) and the classpath files of their
 * mappings; ELASTIC_SET names the settings file shared by all indices.
 */
public enum ElasticTypeFileEnum {

    /**
     * The code plus "_" after the tenant id names the index, so changing a code points every
     * tenant at a different index.
     */
    DATA_ACCESS_INDEX("data_access_index", "elastic/data_access_index.json"),
    QUEUE_ITEM_INDEX("queue_item_index", "elastic/queue_item_index.json"),
    REP_LOG_INDEX("rep_log_index", "elastic/rep_log_index.json"),
    UEBA_LOG_INDEX("ueba_log_index", "elastic/ueba_log_index.json"),
    ELASTIC_SET("elastic_set", "elastic/settings.json");

    private final String code;
    private final String info;

    ElasticTypeFileEnum(String code, String info) {
        this.code = code;
        this.info = info;
    }

    public String getCode() {
        return code;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Finds the classpath file for a code; an unknown or null code gives null.
     */
    public static String getInfoByCode(String code) {
        for (ElasticTypeFileEnum type : values()) {
            if (type.code.equals(code)) {
                return type.info;
            }
        }
        return null;
    }
}
