/*
 * Drives tenant initialisation through the /rpa/tenant/ini console endpoint for a freshly named
 * tenant, then checks the rows it seeds in several tables and the Elasticsearch indices it
 * creates. It repeats the call to check idempotence and sends one without a tenant id to check
 * refusal. The tenant check task then runs twice around a jobStatus change, and the tenant's key
 * held by TenantProducer is expected to appear and then disappear. The finally block deletes the
 * tenant's rows table by table, the producer's value and the indices with the tenant prefix.
 */
package com.calvizo.sys;

import com.calvizo.common.elastic.ElasticRestHignLevelClient;
import com.calvizo.rpa.message.TenantProducer;
import com.calvizo.sauth.SauthTestBase;
import com.calvizo.sys.task.TenantCheckTask;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static com.calvizo.sys.AlertWebhookTest.job;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** A second tenant: initialised from the classpath's sql/*.ini and its Elasticsearch indices, then switched off. */
class TenantInitTest extends SauthTestBase {

    @Autowired
    private TenantCheckTask tenantCheckTask;
    @Autowired
    private TenantProducer tenantProducer;

    /**
     * The table name is concatenated into the SQL and is only ever given literals here; the tenant
     * is bound as a parameter.
     */
    private int count(String table, String tenant) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE TENANT_ID = ?", Integer.class, tenant);
    }

    @Test
    void aSecondTenantIsInitialisedWithItsRowsAndIndicesAndCanBeSwitchedOff() throws Exception {
        String tenant = unique("tn");
        // One client serves both the index checks and the index clean-up in finally.
        RestHighLevelClient es = ElasticRestHignLevelClient.buildClient();
        try {
            assertOk(call("admin", post("/rpa/tenant/ini").contentType(MediaType.APPLICATION_JSON).content("{\"tenantId\":\"" + tenant + "\"}")));
            assertEquals(1, count("t_tenant_info", tenant));
            // The expected counts of 6 roles, 1 admin with the 'all' role, 1 org and 13 alert
            // types are what initialisation seeds for a new tenant.
            assertEquals(6, count("t_role", tenant));
            assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM t_user u JOIN t_role r ON r.ID = u.ROLE_ID AND r.ROLE_NAME = 'all' "
                    + "WHERE u.USER_NAME = 'admin' AND u.TENANT_ID = ?", Integer.class, tenant));
            assertEquals(1, count("t_org_def", tenant));
            assertEquals(13, count("t_alerts_type", tenant));
            assertEquals("http://127.0.0.1:8080", jdbc.queryForObject("SELECT v.URL FROM t_ic_linker_version v JOIN t_ic_linker l ON l.ID = v.LINKER_ID "
                    + "WHERE l.TENANT_ID = ?", String.class, tenant));
            for (String index : new String[]{"data_access", "queue_item", "rep_log", "ueba_log"}) {
                // The trailing * makes each check a pattern, so any index whose name starts with
                // the tenant, an underscore and the index base satisfies it. The base name doubles
                // as the failure message.
                assertTrue(es.indices().exists(new GetIndexRequest(tenant + "_" + index + "*"), RequestOptions.DEFAULT), index);
            }
            // a second initialisation adds no roles
            assertOk(call("admin", post("/rpa/tenant/ini").contentType(MediaType.APPLICATION_JSON).content("{\"tenantId\":\"" + tenant + "\"}")));
            assertEquals(6, count("t_role", tenant));
            // A body without tenantId must be answered with a non-zero code.
            assertNotEquals(0, call("admin", post("/rpa/tenant/ini").contentType(MediaType.APPLICATION_JSON).content("{}")).getIntValue("code"));

            // After the first check the tenant's key exists. Setting jobStatus to 0 and running
            // the check again removes it.
            job(tenantCheckTask::execute);
            assertNotNull(tenantProducer.checkExistsKey(tenant));
            assertOk(call("admin", post("/rpa/tenant/updateJobStatus").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"tenantId\":\"" + tenant + "\",\"jobStatus\":0}")));
            job(tenantCheckTask::execute);
            assertNull(tenantProducer.checkExistsKey(tenant));
        } finally {
            for (String table : new String[]{"t_tenant_info", "t_role", "t_role_menu_ref", "t_user", "t_org_def", "t_alerts_type",
                    "t_ic_linker", "t_ic_linker_version", "t_ic_linker_document", "t_ic_custom_auth_conf"}) {
                jdbc.update("DELETE FROM " + table + " WHERE TENANT_ID = ?", tenant);
            }
            tenantProducer.delVal(tenant);
            // The pattern delete runs only when at least one index with the tenant prefix exists.
            if (es.indices().exists(new GetIndexRequest(tenant + "_*"), RequestOptions.DEFAULT)) {
                es.indices().delete(new DeleteIndexRequest(tenant + "_*"), RequestOptions.DEFAULT);
            }
        }
    }
}
