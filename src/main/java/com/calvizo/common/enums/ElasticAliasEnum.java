package com.calvizo.common.enums;

/**
 * Alias of each Elasticsearch index (a tenant's alias is {@code tenantId + "_" + info}), by index code.
 */
public enum ElasticAliasEnum {

    DATA_ACCESS_INDEX("data_access_index", "data_access"),
    QUEUE_ITEM_INDEX("queue_item_index", "queue_item"),
    REP_LOG_INDEX("rep_log_index", "rep_log"),
    UEBA_LOG_INDEX("ueba_log_index", "ueba_log");

    private final String code;
    private final String info;

    ElasticAliasEnum(String code, String info) {
        this.code = code;
        this.info = info;
    }

    /**
     * Null for an unknown code; ElasticService then creates no index for that type. Codes must
     * equal ElasticTypeFileEnum codes to match.
     */
    public static String getInfoByCode(String code) {
        for (ElasticAliasEnum alias : values()) {
            if (alias.code.equals(code)) {
                return alias.info;
            }
        }
        return null;
    }
}
