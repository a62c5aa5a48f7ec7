package com.calvizo.common.elastic;

import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.enums.ElasticTypeFileEnum;

/**
 * Names used with Elasticsearch: indices, condition kinds, sort orders, aggregation types and document field names.
 */
public class Elastic {

    /** Tenant whose indices are used when the thread has no tenant. */
    public static final String DEFAULT_TENANT = "default";

    public enum ESKeyItems {
        QUEUE_ITEM_INDEX(ElasticTypeFileEnum.QUEUE_ITEM_INDEX),
        UEBA_LOG_INDEX(ElasticTypeFileEnum.UEBA_LOG_INDEX),
        DATA_ACCESS_INDEX(ElasticTypeFileEnum.DATA_ACCESS_INDEX),
        REP_LOG_INDEX(ElasticTypeFileEnum.REP_LOG_INDEX);

        private final ElasticTypeFileEnum type;

        ESKeyItems(ElasticTypeFileEnum type) {
            this.type = type;
        }

        /** The index of the current thread's tenant. */
        public String getTenantKey() {
            String tenantId = TenantContextHolder.getTenantId();
            // A missing or empty tenant uses the default tenant's indices.
            return getTenantKey(tenantId == null || tenantId.isEmpty() ? DEFAULT_TENANT : tenantId);
        }

        public String getTenantKey(String tenantId) {
            // Lowercased because Elasticsearch index names must be lowercase; for example, tenant
            // T1 and code c give t1_c.
            return (tenantId + "_" + type.getCode()).toLowerCase();
        }
    }

    /** How a condition joins the query (must, mustnot, should) and range bounds (gte, lte, lt). */
    public enum Query {
        /**
         * ElasticQuery joins every value except mustnot and should as must, including the range
         * bounds and a null occur.
         */
        must, mustnot, should, gte, lte, lt
    }

    public enum Order {
        asc, desc
    }

    public enum Stat {
        terms
    }

    /** Fields of a file-operation log (REP_LOG_INDEX). */
    public enum KEY_FILE_LOG {
        log_type, file_name, file_desc, file_size, org_code, cur_org_name, org_code_arr, apply_user_arr,
        oper_type, oper_type_desc, oper_time, proc_name, agent_alias, user_name, user_alias
    }

    /** Fields of a robot health log (REP_LOG_INDEX). */
    public enum KEY_AGENT_HEALTH {
        log_type, agent_no, agent_alias, agent_ip, org_code, cur_org_name, bind_type, data_status, duration, hour_interval
    }

    /** Values of the log_type field. */
    public enum LOG_TYPE {
        fileOpt, rhealth
    }
}
