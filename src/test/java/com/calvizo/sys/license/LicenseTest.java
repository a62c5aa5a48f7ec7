/*
 * Checks licence handling by calling LicenseService, LicenseCache and two scheduled task beans
 * directly, and console list endpoints through MockMvc. Before each test, a random tenant id
 * starting with lic is put into TenantContextHolder. The rows written by the licence helper and
 * the service and cache lookups then meet in that tenant. After each test, that tenant's rows in
 * four tables are deleted and both the xxl-job and tenant contexts are cleared. The console test
 * switches to the default tenant and deletes its own rows by a mark.
 */
package com.calvizo.sys.license;

import cn.hutool.core.codec.Base64;

import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.interceptor.security.OAuthSecurityHandler;
import com.calvizo.common.util.CustomDeviceCodeVerifier;
import com.calvizo.config.FileConfig;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.vo.BindCdaAgentVo;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sys.model.License;
import com.calvizo.sys.service.LicenseService;
import com.calvizo.sys.task.ClusterStatusTask;
import com.calvizo.sys.task.LicenseExpiredJob;
import com.calvizo.xxljobadminsdk.service.XxlJobService;
import com.xxl.job.core.context.XxlJobContext;

import java.time.LocalDate;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Licences as the program checks them. Nothing here makes a licence: the licence-server stand-in refuses every licence,
 * and a licence that a test needs is a t_license row the test itself writes into the test database, in a tenant of its
 * own (so the cache of that tenant starts empty). Console calls run in the default tenant, as requests do.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc // the same context as the other Spring tests: the xxl-job executor's handler names are JVM-wide
class LicenseTest {

    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private MockMvc mvc;
    @Autowired
    private StringRedisTemplate redis;
    @Autowired
    private LicenseCache licenseCache;
    @Autowired
    private LicenseService licenseService;
    @Autowired
    private LicenseExpiredJob licenseExpiredJob;
    @Autowired
    private ClusterStatusTask clusterStatusTask;
    @Autowired
    private FileConfig fileConfig;
    @Autowired
    private XxlJobService xxlJobService;

    /**
     * Set by ownTenant before each test; the licence and column helpers and the clean-up all key
     * on it.
     */
    private String tenant;

    @BeforeEach
    void ownTenant() {
        // Eight characters of a random UUID follow the prefix, giving ids such as lic3f9a1c2b,
        // which differ on each test.
        tenant = "lic" + UUID.randomUUID().toString().substring(0, 8);
        TenantContextHolder.setTenantId(tenant);
    }

    @AfterEach
    void cleanUp() {
        // Only rows of the test's tenant are deleted here, so rows written in the default tenant
        // need their own clean-up.
        for (String table : new String[]{"t_license", "t_license_user", "t_cda_agent", "t_user"}) {
            jdbc.update("DELETE FROM " + table + " WHERE TENANT_ID = ?", tenant);
        }
        XxlJobContext.setXxlJobContext(null);
        TenantContextHolder.clear();
    }

    /** A licence row of the test's tenant: valid from two days ago for a year unless expired. */
    private void licence(String licSn, boolean platform, String platformType, int robots, int assistants,
                         String licTime, boolean expired) {
        // DATE_START is always two days back. DATE_EXPIRY is yesterday when expired and a year
        // ahead otherwise, so an expired row's whole range lies in the past.
        LocalDate today = LocalDate.now();
        // Used counts start at 0 and STATUS at 0, which the expiry test reads back as
        // License.LIC_STATUS_VALID. IS_INCLUDE_PLATFORM stores yes or no.
        jdbc.update("INSERT INTO t_license (LIC_SN, LIC_TEXT, LIC_TIME, PLATFORM_TYPE, IS_INCLUDE_PLATFORM, TOTAL_ROBOTS,"
                        + " TOTAL_ASSISTANTS, USED_ROBOTS, USED_ASSISTANTS, DATE_START, DATE_EXPIRY, STATUS, TENANT_ID, CREATE_TIME)"
                        + " VALUES (?, 'test', ?, ?, ?, ?, ?, 0, 0, ?, ?, 0, ?, NOW())",
                licSn, licTime, platformType, platform ? "yes" : "no", robots, assistants, today.minusDays(2),
                expired ? today.minusDays(1) : today.plusYears(1), tenant);
    }

    private int column(String column, String licSn) {
        return jdbc.queryForObject("SELECT " + column + " FROM t_license WHERE LIC_SN = ? AND TENANT_ID = ?", Integer.class, licSn, tenant);
    }

    @Test
    void importIsRefusedAndNoLicenceMeansNoPlatform() {
        MockMultipartFile file = new MockMultipartFile("licFile", "a.lic", "text/plain", "any licence text".getBytes());
        // Import is called with the flag true and user admin. Its refusal surfaces as an
        // ISearchException with a non-zero code, and the service's count stays 0.
        ISearchException refused = assertThrows(ISearchException.class,
                () -> licenseService.importLicenseFile(file, fileConfig, true, "admin"));
        assertNotEquals(0, refused.getCode());
        assertEquals(0, licenseService.count());

        // With no licence row in the tenant, the cache reports no active platform, the common
        // type, no robot licence, and NONE as invalid with LIC_STATUS_INVALID.
        assertFalse(licenseCache.platIsActive());
        assertEquals("common", licenseCache.findPlatFormType());
        assertTrue(licenseCache.queryAvailRobotLic().isEmpty());
        assertFalse(licenseCache.isValid("NONE"));
        assertEquals(License.LIC_STATUS_INVALID, licenseCache.findLicStatus("NONE"));
    }

    @Test
    void testRowsAreValidAndTheNewestIsPreferred() {
        // OLD carries the platform with the factory type, NEW has a later LIC_TIME without the
        // platform, and GONE is later still but expired.
        licence("OLD", true, "factory", 1, 1, "2024-01-01 00:00:00", false);
        licence("NEW", false, "common", 2, 0, "2024-06-01 00:00:00", false);
        licence("GONE", true, "common", 5, 5, "2024-09-01 00:00:00", true);

        assertTrue(licenseCache.isValid("OLD"));
        assertFalse(licenseCache.isValid("GONE"));
        assertTrue(licenseCache.platIsActive());
        assertEquals("factory", licenseCache.findPlatFormType());
        // The platform licence reports 3 robots although OLD alone has 1: OLD's 1 plus NEW's 2,
        // with GONE's 5 left out as expired.
        assertEquals(3, licenseCache.findPlatLic().getTotalRobots());
        // The robot list starts with NEW, the latest valid LIC_TIME. The assistant list starts
        // with OLD, because NEW has 0 assistants and GONE is expired.
        assertEquals("NEW", licenseCache.queryAvailRobotLic().get(0).getLicSn());
        assertEquals("OLD", licenseCache.queryAvailAssistsLic().get(0).getLicSn());
    }

    @Test
    void seatsAreCountedAndReleased() {
        licence("ONE", true, "common", 1, 1, "2024-01-01 00:00:00", false);
        UserDetailsVo admin = new UserDetailsVo();
        admin.setUserName("admin");
        BindCdaAgentVo robot = new BindCdaAgentVo();
        // The robot number carries the tenant id, keeping it distinct between tests.
        robot.setRobot_no("R-" + tenant);
        robot.setLic_sn("ONE");
        // A hand bind raises USED_ROBOTS and MANAGER_ROBOTS to 1 each, after which a second robot
        // on this one-seat licence is refused.
        licenseService.robotsHandBind(robot, admin);
        assertEquals(1, column("USED_ROBOTS", "ONE"));
        assertEquals(1, column("MANAGER_ROBOTS", "ONE"));
        BindCdaAgentVo second = new BindCdaAgentVo();
        second.setRobot_no("R2-" + tenant);
        second.setLic_sn("ONE");
        assertThrows(ISearchException.class, () -> licenseService.robotsHandBind(second, admin));

        // The bound agent is read back and mapped by hand with only id, type, licence and manager
        // flag.
        CdaAgent agent = jdbc.queryForObject("SELECT ID, AGENT_TYPE, LIC_SN, IS_MANAGER FROM t_cda_agent WHERE AGENT_NO = ? AND TENANT_ID = ?",
                (rs, i) -> {
                    CdaAgent a = new CdaAgent();
                    a.setId(rs.getLong(1));
                    a.setAgentType(rs.getString(2));
                    a.setLicSn(rs.getString(3));
                    a.setIsManager(rs.getBoolean(4));
                    return a;
                }, robot.getRobot_no(), tenant);
        // Unbinding the agent returns USED_ROBOTS to 0.
        licenseService.unbind(Collections.singletonList(agent), true, null);
        assertEquals(0, column("USED_ROBOTS", "ONE"));

        // The assistant seat is prepared in SQL: USED_ASSISTANTS 1, a user, its t_license_user
        // binding and an assistant agent row, all on licence ONE.
        jdbc.update("UPDATE t_license SET USED_ASSISTANTS = 1 WHERE LIC_SN = 'ONE' AND TENANT_ID = ?", tenant);
        jdbc.update("INSERT INTO t_user (USER_NAME, TENANT_ID) VALUES ('seat', ?)", tenant);
        Long userId = jdbc.queryForObject("SELECT ID FROM t_user WHERE USER_NAME = 'seat' AND TENANT_ID = ?", Long.class, tenant);
        jdbc.update("INSERT INTO t_license_user (LIC_SN, USER_ID, BUND_TYPE, TENANT_ID) VALUES ('ONE', ?, 'assistant', ?)", userId, tenant);
        jdbc.update("INSERT INTO t_cda_agent (AGENT_NO, AGENT_TYPE, LIC_SN, TENANT_ID) VALUES ('seat', 'assistant', 'ONE', ?)", tenant);
        User user = new User();
        user.setId(userId);
        user.setUserName("seat");
        // Releasing by user frees the seat: USED_ASSISTANTS goes back to 0, the binding row is
        // gone, and ONE is listed again as the one licence with an assistant free.
        licenseService.releaseLicense(user);
        assertEquals(0, column("USED_ASSISTANTS", "ONE"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_license_user WHERE TENANT_ID = ?", Integer.class, tenant));
        assertEquals(1, licenseCache.queryAvailAssistsLic().size());
    }

    @Test
    void expiryCheckFailsWhileTheServerRefusesAndValidatesNothing() {
        licence("HERE", true, "common", 1, 1, "2024-01-01 00:00:00", false);
        licence("BAD", true, "common", 1, 1, "2024-01-01 00:00:00", false);
        // BAD is made invalid in SQL beforehand while HERE stays valid, and the job must change
        // neither.
        jdbc.update("UPDATE t_license SET STATUS = ? WHERE LIC_SN = 'BAD' AND TENANT_ID = ?", License.LIC_STATUS_INVALID, tenant);
        // The job is called directly, so a context with job id 1 is placed on the thread for it to
        // report into.
        XxlJobContext.setXxlJobContext(new XxlJobContext(1, null, null, 0, 1));

        // the device code of this server comes from the licence server, which refuses: the job stops there
        licenseExpiredJob.execute();
        // The job ends with HANDLE_CODE_FAIL, and both STATUS columns read as before.
        assertEquals(XxlJobContext.HANDLE_CODE_FAIL, XxlJobContext.getXxlJobContext().getHandleCode());
        assertEquals(License.LIC_STATUS_VALID.intValue(), column("STATUS", "HERE"));
        assertEquals(License.LIC_STATUS_INVALID.intValue(), column("STATUS", "BAD"));
        assertFalse(licenseCache.isValid("BAD"));
    }

    @Test
    void clusterStatusRecordsThisServer() {
        // as the executor runs it: in the context of its job at the xxl-job admin, whose cron gives the heartbeat period
        int jobId = xxlJobService.pageList(0, 50, 4, -1, null, "ClusterStatusTask", null).getData().get(0).getId();
        XxlJobContext.setXxlJobContext(new XxlJobContext(jobId, null, null, 0, 1));
        clusterStatusTask.execute();
        // The server's row is looked up by the device code that CustomDeviceCodeVerifier gives for
        // this machine, and it must read OnLine.
        String dcode = new CustomDeviceCodeVerifier().getDeviceCode();
        assertEquals("OnLine", jdbc.queryForObject("SELECT STATUS FROM t_server_info WHERE SERVER_DCODE = ?", String.class, dcode));
    }

    @Test
    void consoleListsAnswerFromTheDatabase() throws Exception {
        String mark = tenant; // rows of the default tenant, told apart by this mark
        // The default tenant set here is cleared again by the AfterEach.
        TenantContextHolder.setTenantId("default");
        try {
            // Each row carries the mark in a column that a console filter can match: studio
            // CUST_NO, log LIC_SN, user name and org code, process code and job number.
            jdbc.update("INSERT INTO t_rpa_studio (CUST_NO, STU_ALIAS, LIC_SN, TENANT_ID) VALUES (?, 's', 'NONE', 'default')", mark);
            jdbc.update("INSERT INTO t_license_optlog (LIC_SN, AGENT_NO, OPT_TYPE, TENANT_ID, CREATE_TIME) VALUES (?, 'R', 'changeLic', 'default', NOW())", mark);
            jdbc.update("INSERT INTO t_user (USER_NAME, ORG_CODE, TENANT_ID) VALUES (?, ?, 'default')", mark, mark);
            jdbc.update("INSERT INTO t_rpa_proc_user_map (PROC_CODE, ORG_CODE, TENANT_ID) VALUES (?, ?, 'default')", mark, mark);
            // APPLY_USERS holds the mark as -mark-,-mark-, and the usage list is expected to count
            // this single job as runCount 1 for that user.
            jdbc.update("INSERT INTO t_rpa_job (JOB_NO, PROC_CODE, STATUS, APPLY_USERS, JOB_TIME, TENANT_ID) VALUES (?, ?, 'success', ?, NOW(), 'default')",
                    mark, mark, "-" + mark + "-,-" + mark + "-");
            Long studioId = jdbc.queryForObject("SELECT ID FROM t_rpa_studio WHERE CUST_NO = ?", Long.class, mark);

            // The studio is bound to licence NONE, which has no row, so its licStatus comes back
            // as LIC_STATUS_INVALID.
            mvc.perform(console("/rpa/studio/studio-list").param("rpaUserName", mark))
                    .andExpect(jsonPath("$.result.items[0].custNo").value(mark))
                    .andExpect(jsonPath("$.result.items[0].licStatus").value(License.LIC_STATUS_INVALID));
            mvc.perform(console("/rpa/opglog/list").contentType(MediaType.APPLICATION_JSON).content("{\"licSn\":\"" + mark + "\"}"))
                    .andExpect(jsonPath("$.result.total").value(1));
            mvc.perform(console("/rpa/usedcondition/list").param("procCode", mark).param("orgCodeList", mark))
                    .andExpect(jsonPath("$.result.items[0].userName").value(mark))
                    .andExpect(jsonPath("$.result.items[0].runCount").value(1));
            // ids is sent as a string, and a code of 0 plus a zero row count afterwards show the
            // studio deleted.
            mvc.perform(console("/rpa/studio/del").contentType(MediaType.APPLICATION_JSON).content("{\"ids\":\"" + studioId + "\"}"))
                    .andExpect(jsonPath("$.code").value(0));
            assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_studio WHERE CUST_NO = ?", Integer.class, mark));
        } finally {
            jdbc.update("DELETE FROM t_license_optlog WHERE LIC_SN = ?", mark);
            jdbc.update("DELETE FROM t_user WHERE USER_NAME = ?", mark);
            jdbc.update("DELETE FROM t_rpa_proc_user_map WHERE PROC_CODE = ?", mark);
            jdbc.update("DELETE FROM t_rpa_job WHERE JOB_NO = ?", mark);
        }
    }

    /** A console request of admin, with the headers the sign-in gateway gives. */
    private MockHttpServletRequestBuilder console(String url) {
        // Each call gets a fresh random token, stored in Redis under TOKEN_KEY_PREFIX.
        String token = UUID.randomUUID().toString();
        // The same Base64 text of admin's JSON is both the Redis value and the user header, so the
        // two agree.
        String user = Base64.encode("{\"id\":1,\"userName\":\"admin\",\"roleId\":1}");
        redis.opsForValue().set(OAuthSecurityHandler.TOKEN_KEY_PREFIX + token, user);
        return post(url).header("accesstoken", token).header("user", user);
    }
}
