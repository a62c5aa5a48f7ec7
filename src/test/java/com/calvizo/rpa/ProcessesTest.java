/*
 * Exercises the console's process and version endpoints, mostly as admin, on packages this class
 * builds with ipkg and imports through the upload endpoint. The tests import, list, parse, edit,
 * grant, run, export and delete processes and versions, and check replies as well as rows in the
 * process, version, job, schedule and grant tables, including the _del tables that keep copies on
 * delete. Job creation is checked against the one-pending-job rule, the studio-version
 * requirement, and the cancellation pushed to the job-status queue, which one test drains by hand
 * under the default tenant. The last test indexes log documents through ElasticService and writes
 * a zipped log file, then reads run logs back through several endpoints.
 */
package com.calvizo.rpa;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.jobstatus.model.vo.JobStatusFullInfoVo;
import com.calvizo.sauth.SauthTestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Processes and their versions in the console, on .ipkg packages the test builds in the layout the parser reads:
 * Project.pro (ProInfo, SequenceList with each flow's parameters and variables, GlobalVar), Project.int (the run
 * parameters, "Inputs") and view/&lt;flow&gt;.ren / .png (the flow's nodes and picture).
 */
class ProcessesTest extends SauthTestBase {

    /**
     * Used only to index the log documents of runLogsComeFromTheShippedLogDocuments.
     */
    @Autowired
    private ElasticService elasticService;
    /**
     * Read directly, to find the status change queued for a job when its version is released.
     */
    @Autowired
    private JobStatusCache jobStatusCache;

    /** A package of the process code in the version; entries are stored with their sizes, as the studio writes them. */
    static byte[] ipkg(String code, String ver) throws Exception {
        // One flow, Main, with one parameter (spr, inFile) and one variable (spv, count), plus one
        // global gUser. The parsing test expects gUser under the first group of the variable tree
        // and inFile under the second.
        JSONObject pro = JSONObject.parseObject("{\"ProInfo\":{\"ProName\":\"" + code + "\",\"ProVersion\":\"" + ver
                + "\",\"ProDesc\":\"demo\",\"ProChange\":\"first\",\"ProStudio\":\"2021.2.0\"},"
                + "\"SequenceList\":[{\"seq\":\"Main\",\"spr\":[{\"varname\":\"inFile\"}],\"spv\":[{\"varname\":\"count\"}]}],"
                + "\"GlobalVar\":[{\"varname\":\"gUser\"}]}");
        // A HashMap has no set order, so no check may depend on which entry comes first in the
        // archive.
        Map<String, byte[]> entries = new HashMap<>();
        entries.put("Project.pro", pro.toJSONString().getBytes(StandardCharsets.UTF_8));
        // One run input, city, which the params endpoint is expected to return for this version.
        entries.put("Project.int", "{\"Inputs\":[{\"Name\":\"city\",\"Type\":\"string\",\"Value\":\"Rome\"}]}".getBytes(StandardCharsets.UTF_8));
        entries.put("view/Main.ren", "{\"NodeList\":[{\"NodeSubType\":\"EnumWidget_Start\",\"NodePro\":{}}]}".getBytes(StandardCharsets.UTF_8));
        // Seven bytes that the image endpoint is expected to return unchanged; the test compares
        // only the length, 7.
        entries.put("view/Main.png", new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                CRC32 crc = new CRC32();
                crc.update(e.getValue());
                // A STORED entry must have its size and CRC set before putNextEntry, or
                // ZipOutputStream throws a ZipException. Both are computed from the bytes here.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(e.getValue().length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        // Read after the try block, so the central directory that close() writes is part of the
        // returned bytes.
        return out.toByteArray();
    }

    /**
     * Posts the bytes as admin under the multipart field procFile. It returns the JSON reply
     * whatever its code, so refusal tests can read the code.
     */
    private JSONObject upload(String name, byte[] content) throws Exception {
        return call("admin", multipart("/rpa/processes").file(new MockMultipartFile("procFile", name, "application/octet-stream", content)));
    }

    /**
     * Requires success and returns result as the process id. Importing a second version of the
     * same code returns the same id, as importBrowseInspectAndDelete checks.
     */
    private long importProcess(String code, String ver) throws Exception {
        JSONObject reply = upload(code + ".ipkg", ipkg(code, ver));
        assertOk(reply);
        return reply.getLongValue("result");
    }

    /**
     * Also used to fetch single ids. queryForObject throws when the query matches no row or
     * several rows, so callers rely on exactly one match.
     */
    private long count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Long.class, args);
    }

    @Test
    void importBrowseInspectAndDelete() throws Exception {
        String code = unique("proc");
        long id = importProcess(code, "1.0.0");
        // Only one version row exists for the code here, so the single-row query holds.
        String procFile = jdbc.queryForObject("SELECT PROC_FILE FROM t_rpa_process_vers WHERE PROC_CODE = ?", String.class, code);

        // Filtered by name on a unique code, so the first item is this process. maxVersion and
        // verCount come from its one version.
        JSONObject list = call("admin", post("/rpa/processes/list").contentType(MediaType.APPLICATION_JSON)
                .content("{\"page\":1,\"size\":10,\"procName\":\"" + code + "\"}"));
        assertOk(list);
        JSONObject row = list.getJSONObject("result").getJSONArray("items").getJSONObject(0);
        assertEquals(code, row.getString("procCode"));
        assertEquals("1.0.0", row.getString("maxVersion"));
        assertEquals(1, row.getIntValue("verCount"));

        // Import leaves the process in edit.
        JSONObject detail = call("admin", post("/rpa/processes/detail").param("id", String.valueOf(id)));
        assertEquals("edit", detail.getJSONObject("result").getString("workStatus"));

        // The same parsing endpoint answers differently by type. The assertions expect the flow
        // names under procs here, and a grouped variable tree for the next call, which also names
        // the flow.
        JSONObject flows = call("admin", post("/rpa/processes/parsing").param("procFile", procFile).param("type", "0"));
        assertEquals("[\"Main\"]", flows.getJSONObject("result").getJSONArray("procs").toJSONString());
        JSONArray vars = call("admin", post("/rpa/processes/parsing").param("procFile", procFile).param("type", "4")
                .param("proName", "Main")).getJSONArray("result");
        assertEquals("gUser", vars.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("varName"));
        assertEquals("inFile", vars.getJSONObject(1).getJSONArray("children").getJSONObject(0).getString("varName"));
        JSONObject nodes = call("admin", post("/rpa/processes/business/parsing").param("procFile", procFile).param("proName", "Main"));
        assertEquals("EnumWidget_Start", nodes.getJSONObject("result").getJSONArray("NodeList").getJSONObject(0).getString("NodeSubType"));
        // The image reply is raw bytes, not JSON, so it is read through mvc with an admin sign-in.
        byte[] png = mvc.perform(post("/rpa/processes/business/img").param("procFile", procFile).param("url", "Main")
                .headers(signIn("admin"))).andReturn().getResponse().getContentAsByteArray();
        assertEquals(7, png.length);
        // Reads the Inputs of Project.int for this code and version; city is the only entry.
        JSONObject params = call("admin", post("/rpa/processes/params").param("procCode", code).param("procVer", "1.0.0"));
        assertEquals("city", params.getJSONArray("result").getJSONObject(0).getString("Name"));
        JSONObject versions = call("admin", post("/rpa/processes/versions").param("procCode", code));
        assertEquals("1.0.0", versions.getJSONArray("result").getJSONObject(0).getString("version"));

        // a second version of the same process; the process keeps its row and takes the newest version
        assertEquals(id, importProcess(code, "1.1.0"));
        // Importing 1.1.0 moves PROC_VER of the existing process row to the newer version.
        assertEquals("1.1.0", jdbc.queryForObject("SELECT PROC_VER FROM t_rpa_process WHERE ID = ?", String.class, id));
        // Two versions in total. With page size 1 the page holds one item, so paging applies to
        // the items and not to the total.
        JSONObject vers = call("admin", post("/rpa/processesVers/list").contentType(MediaType.APPLICATION_JSON)
                .content("{\"page\":1,\"size\":10,\"procCode\":\"" + code + "\"}"));
        assertEquals(2, vers.getJSONObject("result").getIntValue("total"));
        assertEquals(1, call("admin", post("/rpa/processesVers/list").contentType(MediaType.APPLICATION_JSON)
                .content("{\"page\":1,\"size\":1,\"procCode\":\"" + code + "\"}")).getJSONObject("result").getJSONArray("items").size());
        // admin's new version has no department: admin's scope takes it in, a department user's does not, paged counts too
        String hqUser = unique("hq");
        // Expected counts: admin sees both versions and the new user sees one. total must equal
        // the item count for each user, so counting and listing have to apply the same scope.
        user(hqUser, 0);
        String byName = "{\"page\":1,\"size\":10,\"procName\":\"" + code + "\"}";
        for (String user : new String[]{"admin", hqUser}) {
            JSONObject page = call(user, post("/rpa/processesVers/verList").contentType(MediaType.APPLICATION_JSON).content(byName)).getJSONObject("result");
            assertEquals(user.equals("admin") ? 2 : 1, page.getJSONArray("items").size(), user);
            assertEquals(page.getJSONArray("items").size(), page.getIntValue("total"), user);
        }
        // Removed right away, so the extra user does not stay in t_user after the test.
        jdbc.update("DELETE FROM t_user WHERE USER_NAME = ?", hqUser);
        // newVer returns the highest version, 1.1.0.
        assertEquals("1.1.0", call("admin", post("/rpa/processesVers/newVer").param("procCode", code))
                .getJSONObject("result").getString("procVer"));

        // deleting the process removes its versions, its schedules and its grants, and keeps copies of the rows
        jdbc.update("INSERT INTO t_rpa_process_schedule (SCH_NAME, PROC_CODE, PROC_VER, TENANT_ID) VALUES ('s', ?, '1.0.0', 'default')", code);
        // A grant to user 1, so that deleting the process has a schedule row and a grant row to
        // remove.
        jdbc.update("INSERT INTO t_rpa_proc_user_map (PROC_CODE, USER_ID, TENANT_ID) VALUES (?, 1, 'default')", code);
        // ids is sent as a string holding the id.
        assertOk(call("admin", post("/rpa/processes/del").contentType(MediaType.APPLICATION_JSON).content("{\"ids\":\"" + id + "\"}")));
        assertEquals(0, count("SELECT COUNT(*) FROM t_rpa_process WHERE PROC_CODE = ?", code));
        assertEquals(0, count("SELECT COUNT(*) FROM t_rpa_process_vers WHERE PROC_CODE = ?", code));
        assertEquals(0, count("SELECT COUNT(*) FROM t_rpa_process_schedule WHERE PROC_CODE = ?", code));
        assertEquals(0, count("SELECT COUNT(*) FROM t_rpa_proc_user_map WHERE PROC_CODE = ?", code));
        // Copies of both version rows and of the one process row remain in the _del tables.
        assertEquals(2, count("SELECT COUNT(*) FROM t_rpa_process_vers_del WHERE PROC_CODE = ?", code));
        assertEquals(1, count("SELECT COUNT(*) FROM t_rpa_process_del WHERE PROC_CODE = ?", code));
    }

    /**
     * The process is published through the studio upload, then must appear exactly once, with
     * total 1, in both the console list and the studio version list.
     */
    @Test
    void adminListsItsStudioPublishedProcessWithoutDepartment() throws Exception {
        String code = unique("stu");
        byte[] pkg = ipkg(code, "1.0");
        // admin's studio publish leaves the process without a department
        assertOk(call("admin", multipart("/rapi/stu/upproc").file(new MockMultipartFile("ipkgFile", code + ".ipkg", "application/octet-stream", pkg))
                .param("fileSize", String.valueOf(pkg.length))));
        // An agent row with AGENT_NO admin and type studio. It is deleted in finally so it cannot
        // outlive the test, even when a check fails.
        jdbc.update("INSERT INTO t_cda_agent (AGENT_NO, AGENT_TYPE, TENANT_ID, CREATE_TIME) VALUES ('admin', 'studio', 'default', NOW())");
        try {
            String byName = "{\"page\":1,\"size\":10,\"procName\":\"" + code + "\"}";
            // Each URL gets the same name filter, and the URL is passed as the failure message.
            for (String url : new String[]{"/rpa/processes/list", "/rapi/stu/procVerlist"}) {
                JSONObject page = call("admin", post(url).contentType(MediaType.APPLICATION_JSON).content(byName)).getJSONObject("result");
                assertEquals(1, page.getJSONArray("items").size(), url);
                assertEquals(1, page.getIntValue("total"), url);
            }
        } finally {
            jdbc.update("DELETE FROM t_cda_agent WHERE AGENT_NO = 'admin' AND AGENT_TYPE = 'studio' AND TENANT_ID = 'default'");
        }
    }

    /**
     * Covers editing with grants, status changes, agents, run counts, downloads, exports, the
     * version status cycle and parameter-file upload on one imported process.
     */
    @Test
    void editGrantExportAndVersionPages() throws Exception {
        String code = unique("proc");
        long id = importProcess(code, "1.0.0");
        // count serves as a single-id lookup here, since the code has one version.
        long verId = count("SELECT ID FROM t_rpa_process_vers WHERE PROC_CODE = ?", code);
        // The edit body nests the process under the key proccess and the grants under procUserMap,
        // granting user 1.
        assertOk(call("admin", post("/rpa/processes/edit").contentType(MediaType.APPLICATION_JSON).content("{\"proccess\":{\"id\":" + id
                + ",\"procCode\":\"" + code + "\",\"procName\":\"" + code + "n\",\"developerUser\":\"admin\",\"owberUserId\":1,"
                + "\"orgCode\":\"-HQ-\",\"workStatus\":\"edit\",\"compliant\":1},\"procUserMap\":[{\"userId\":1}]}")));
        // Looked up by procCode rather than id. The test expects user 1 to come back under
        // users.user with the name admin.
        JSONObject detail = call("admin", post("/rpa/processes/detail").param("procCode", code)).getJSONObject("result");
        assertEquals(code + "n", detail.getString("procName"));
        assertEquals("admin", detail.getJSONObject("users").getJSONArray("user").getJSONObject(0).getString("userName"));
        // A setStatus call without workStatus must still succeed. The second call then moves the
        // process to pre_release, which the row must show.
        assertOk(call("admin", post("/rpa/processes/setStatus").contentType(MediaType.APPLICATION_JSON).content("{\"id\":" + id + "}")));
        assertOk(call("admin", post("/rpa/processes/setStatus").contentType(MediaType.APPLICATION_JSON).content("{\"id\":" + id + ",\"workStatus\":\"pre_release\"}")));
        assertEquals("pre_release", jdbc.queryForObject("SELECT WORK_STATUS FROM t_rpa_process WHERE ID = ?", String.class, id));

        String agentNo = unique("agent");
        // An agent in the HQ department must be among the agents listed for orgCode -HQ-.
        jdbc.update("INSERT INTO t_cda_agent (AGENT_NO, AGENT_ALIAS, ORG_CODE, TENANT_ID) VALUES (?, 'a', '-HQ-', 'default')", agentNo);
        assertTrue(call("admin", post("/rpa/processes/agent").param("orgCode", "-HQ-")).getJSONArray("result").stream()
                .anyMatch(a -> agentNo.equals(((JSONObject) a).getString("agentNo"))));

        // run counts of the process and of the version, and what deleting the version would touch
        jdbc.update("INSERT INTO t_rpa_job (JOB_NO, PROC_CODE, PROC_VER, STATUS, TENANT_ID) VALUES (?, ?, '1.0.0', 'failed', 'default'), "
                + "(?, ?, '1.0.0', 'pending', 'default')", unique("j"), code, unique("j"), code);
        // The two seeded jobs, one failed and one pending, give runCount 2 and errorCount 1.
        JSONObject runs = call("admin", post("/rpa/processes/operation").param("procCode", code)).getJSONObject("result");
        assertEquals(2, runs.getIntValue("runCount"));
        assertEquals(1, runs.getIntValue("errorCount"));
        // Both jobs ran version 1.0.0, so the version's runCount is also 2.
        assertEquals(2, call("admin", post("/rpa/processesVers/verOperation").param("procCode", code).param("procVer", "1.0.0"))
                .getJSONObject("result").getIntValue("runCount"));
        // Of the two jobs, only one is pending, which the count for this version id shows.
        assertEquals(1, call("admin", get("/rpa/processesVers/getScheduleNums").param("ids", String.valueOf(verId)))
                .getJSONObject("result").getIntValue("pending"));

        JSONArray vers = call("admin", post("/rpa/processesVers/verList").contentType(MediaType.APPLICATION_JSON)
                .content("{\"page\":1,\"size\":10,\"procName\":\"" + code + "\"}")).getJSONObject("result").getJSONArray("items");
        assertEquals(code, vers.getJSONObject(0).getString("procCode"));
        // Only the length is compared with a freshly built package of the same code and version.
        // The rebuilt archive can differ in entry times, but not in size.
        byte[] pkg = mvc.perform(get("/rpa/processesVers/download").param("id", String.valueOf(verId)).headers(signIn("admin")))
                .andReturn().getResponse().getContentAsByteArray();
        assertEquals(ipkg(code, "1.0.0").length, pkg.length);
        // An xlsx file is a zip archive, so each export must start with PK. The URL is the failure
        // message.
        for (String export : new String[]{"/rpa/processes/exportList", "/rpa/processesVers/verExport"}) {
            byte[] xlsx = mvc.perform(post(export).contentType(MediaType.APPLICATION_JSON).content("{\"exportType\":\"xlsx\",\"page\":1,\"size\":10}")
                    .headers(signIn("admin"))).andReturn().getResponse().getContentAsByteArray();
            assertEquals("PK", new String(xlsx, 0, 2, StandardCharsets.ISO_8859_1), export);
        }

        // a released version taken back to edit loses its grants; the prompt says what it would touch
        assertOk(call("admin", post("/rpa/processesVers/status").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":" + verId + ",\"procCode\":\"" + code + "\",\"workStatus\":\"release\"}")));
        // The prompt text must be present for a released version.
        assertNotNull(call("admin", post("/rpa/processesVers/verPrompt").param("id", String.valueOf(verId))).getString("result"));
        // Taking the version back to edit must leave it in edit and remove every grant, including
        // the one made by the edit above.
        assertOk(call("admin", post("/rpa/processesVers/verModify").param("id", String.valueOf(verId)).param("workStatus", "edit")));
        assertEquals("edit", jdbc.queryForObject("SELECT WORK_STATUS FROM t_rpa_process_vers WHERE ID = ?", String.class, verId));
        assertEquals(0, count("SELECT COUNT(*) FROM t_rpa_proc_user_map WHERE PROC_CODE = ?", code));

        // a parameter file goes to the temporary folder of the day
        JSONObject up = call("admin", multipart("/rpa/processes/upload").file(new MockMultipartFile("runFile", code + ".csv", "text/csv", "a,b".getBytes()))
                .param("domainParam", "http://console"));
        // The reply is url: followed by the domainParam value, and ends with the uploaded file's
        // name.
        assertTrue(up.getString("result").startsWith("url:http://console") && up.getString("result").endsWith(code + ".csv"), up.toJSONString());
    }

    /**
     * Three refusals, each checked by its code: a valid package under a .zip name, non-zip bytes
     * under an .ipkg name, and a version that already exists.
     */
    @Test
    void packagesOfTheWrongTypeOrOfAnExistingVersionAreRefused() throws Exception {
        String code = unique("proc");
        // The package bytes are valid here, so this refusal rests on the .zip name alone.
        assertEquals(ResultStatus.PROC_FILE_IPKG.getCode(), upload(code + ".zip", ipkg(code, "1.0.0")).getIntValue("code"));
        // The name is right but the bytes are no archive.
        assertEquals(ResultStatus.IPKG_FILE_ERROR.getCode(), upload(code + ".ipkg", "not a zip".getBytes()).getIntValue("code"));
        importProcess(code, "1.0.0");
        // Importing 1.0.0 again is refused with PROC_IN_VERS and leaves a single version row.
        assertEquals(ResultStatus.PROC_IN_VERS.getCode(), upload(code + ".ipkg", ipkg(code, "1.0.0")).getIntValue("code"));
        assertEquals(1, count("SELECT COUNT(*) FROM t_rpa_process_vers WHERE PROC_CODE = ?", code));
    }

    /** A process as a studio release leaves it: with its studio version (the console import records none). */
    private String studioProcess() throws Exception {
        // Sets the studio fields straight on the row. saveJob needs STUDIO_VER and CLIENT_SERIES,
        // and the scene list matches CLIENT_SERIES and OPERATING_SYSTEM against the scene agent
        // seeded below.
        String code = unique("proc");
        importProcess(code, "1.0.0");
        jdbc.update("UPDATE t_rpa_process SET STUDIO_VER = '2021.2.0', CLIENT_SERIES = 'RPA21.2', COMPLIANT = 1, OPERATING_SYSTEM = 0 "
                + "WHERE PROC_CODE = ?", code);
        return code;
    }

    /**
     * A manual job stays pending. A second one for the same user and version is refused, and
     * releasing the version queues a cancelled status for the pending job.
     */
    @Test
    void manualJobsArePendingUntilAVersionStatusChangeCancelsThem() throws Exception {
        String code = studioProcess();
        // jsonString is a JSON array encoded inside a string, so its quotes are escaped twice. It
        // sets the value Oslo for the run input city.
        String body = "{\"procCode\":\"" + code + "\",\"procVer\":\"1.0.0\",\"jsonString\":\"[{\\\"Name\\\":\\\"city\\\",\\\"Type\\\":\\\"string\\\",\\\"Value\\\":\\\"Oslo\\\"}]\"}";
        JSONObject job = call("admin", post("/rpa/processes/saveJob").contentType(MediaType.APPLICATION_JSON).content(body));
        assertOk(job);
        String jobNo = job.getJSONObject("result").getString("jobNo");
        // A new manual job is stored as pending.
        assertEquals("pending", jdbc.queryForObject("SELECT STATUS FROM t_rpa_job WHERE JOB_NO = ?", String.class, jobNo));
        // one pending or running job of a user per version
        assertEquals(ResultStatus.PROC_ISEXIST_PENDDING_RUNNING.getCode(), call("admin", post("/rpa/processes/saveJob")
                .contentType(MediaType.APPLICATION_JSON).content(body)).getIntValue("code"));

        // a scene robot offers the processes of its series and system from its department up
        String sceneNo = unique("scene");
        // The scene agent shares the process's department, client series and operating system 0,
        // so its list must include the process.
        jdbc.update("INSERT INTO t_cda_agent (AGENT_NO, AGENT_TYPE, ORG_CODE, CLIENT_SERIES, OPERATING_SYSTEM, TENANT_ID) "
                + "VALUES (?, 'scenes', '-HQ-', 'RPA21.2', 0, 'default')", sceneNo);
        JSONObject scene = call("admin", post("/rpa/processes/sceneProcList").contentType(MediaType.APPLICATION_JSON)
                .content("{\"robotsNo\":\"" + sceneNo + "\",\"procCode\":\"" + code + "\",\"page\":1,\"size\":10}"));
        assertEquals(code, scene.getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("procCode"));

        // a process without a known studio version takes no job
        String plain = unique("proc");
        // plain gets no STUDIO_VER, so its job is refused with PROC_SERIES_SUPPORT_ERR.
        importProcess(plain, "1.0.0");
        assertEquals(ResultStatus.PROC_SERIES_SUPPORT_ERR.getCode(), call("admin", post("/rpa/processes/saveJob")
                .contentType(MediaType.APPLICATION_JSON).content("{\"procCode\":\"" + plain + "\",\"procVer\":\"1.0.0\"}")).getIntValue("code"));

        // releasing the version cancels its pending job through the job-status queue
        long verId = count("SELECT ID FROM t_rpa_process_vers WHERE PROC_CODE = ?", code);
        // Releasing the only version also puts the process row in release.
        assertOk(call("admin", post("/rpa/processesVers/status").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":" + verId + ",\"procCode\":\"" + code + "\",\"workStatus\":\"release\"}")));
        assertEquals("release", jdbc.queryForObject("SELECT WORK_STATUS FROM t_rpa_process WHERE PROC_CODE = ?", String.class, code));
        long jobId = count("SELECT ID FROM t_rpa_job WHERE JOB_NO = ?", jobNo);
        // The queue is picked by job id modulo the thread count; for example, id 17 with 4 threads
        // gives queue 1.
        int queue = (int) (jobId % jobStatusCache.getJobStatusConfigs().getThreadNum());
        // Entries of other jobs popped while searching. They are pushed back with cacheRedo
        // afterwards, so the queue holds them again.
        List<JobStatusFullInfoVo> others = new ArrayList<>();
        JobStatusFullInfoVo change;
        // Set only for the cache calls and cleared in finally.
        TenantContextHolder.setTenantId("default");
        try {
            // Stops when the queue is empty (change is null) or at this job's entry. If the entry
            // is never found, change ends null and assertNotNull fails.
            while ((change = jobStatusCache.popCahche(queue)) != null && !jobNo.equals(change.getJobNo())) {
                others.add(change);
            }
            others.forEach(o -> jobStatusCache.cacheRedo(queue, o));
        } finally {
            TenantContextHolder.clear();
        }
        assertNotNull(change);
        assertEquals("cancelled", change.getStatus());

        // my robots: a job for the robots of the user (-name-)
        JSONObject mine = call("admin", post("/rpa/processes/myAgentSaveJob").contentType(MediaType.APPLICATION_JSON)
                .content("{\"procCode\":\"" + code + "\",\"procVer\":\"1.0.0\"}"));
        // The job row is still pending here, so the one-pending-job rule refuses the call. The
        // update below sets the row to cancelled by hand, after which the same request succeeds.
        assertEquals(ResultStatus.PROC_ISEXIST_PENDDING_RUNNING.getCode(), mine.getIntValue("code"));
        jdbc.update("UPDATE t_rpa_job SET STATUS = 'cancelled' WHERE JOB_NO = ?", jobNo);
        mine = call("admin", post("/rpa/processes/myAgentSaveJob").contentType(MediaType.APPLICATION_JSON)
                .content("{\"procCode\":\"" + code + "\",\"procVer\":\"1.0.0\"}"));
        assertOk(mine);
        // EXEC_ROBOTS_NO of the new job holds the requesting user's name wrapped in dashes.
        assertEquals("-admin-", jdbc.queryForObject("SELECT EXEC_ROBOTS_NO FROM t_rpa_job WHERE JOB_NO = ?", String.class,
                mine.getJSONObject("result").getString("jobNo")));
    }

    /**
     * Only STUDIO_VER and CLIENT_SERIES are set, without the COMPLIANT and OPERATING_SYSTEM values
     * that studioProcess adds, and still myAgentSaveJob accepts the job.
     */
    @Test
    void aProcessNeverEditedTakesAJobOfMyRobots() throws Exception {
        String code = unique("proc");
        importProcess(code, "1.0.0");
        jdbc.update("UPDATE t_rpa_process SET STUDIO_VER = '2021.2.0', CLIENT_SERIES = 'RPA21.2' WHERE PROC_CODE = ?", code);
        assertOk(call("admin", post("/rpa/processes/myAgentSaveJob").contentType(MediaType.APPLICATION_JSON)
                .content("{\"procCode\":\"" + code + "\",\"procVer\":\"1.0.0\"}")));
    }

    /**
     * A package published through the studio upload returns the process id in result. After an
     * edit that keeps it in edit, saveJob must accept a job without jsonString.
     */
    @Test
    void aStudioPublishIsInEditAndIsEditedAndRun() throws Exception {
        String code = unique("proc");
        byte[] pkg = ipkg(code, "1.0.0");
        long id = call("admin", multipart("/rapi/stu/upproc").file(new MockMultipartFile("ipkgFile", code + ".ipkg", "application/octet-stream", pkg))
                .param("fileSize", String.valueOf(pkg.length))).getLongValue("result");
        assertOk(call("admin", post("/rpa/processes/edit").contentType(MediaType.APPLICATION_JSON).content("{\"proccess\":{\"id\":" + id
                + ",\"procCode\":\"" + code + "\",\"procName\":\"" + code + "\",\"developerUser\":\"admin\",\"owberUserId\":1,"
                + "\"orgCode\":\"-HQ-\",\"workStatus\":\"edit\"},\"procUserMap\":[{\"userId\":1}]}")));
        assertOk(call("admin", post("/rpa/processes/saveJob").contentType(MediaType.APPLICATION_JSON)
                .content("{\"procCode\":\"" + code + "\",\"procVer\":\"1.0.0\"}")));
    }

    @Test
    void versionDeleteRemovesTheVersionAndItsPendingJobs() throws Exception {
        String code = studioProcess();
        // A second version of the same code, so the process has two versions before the older one
        // is deleted.
        importProcess(code, "2.0.0");
        long oldVer = count("SELECT ID FROM t_rpa_process_vers WHERE PROC_CODE = ? AND PROC_VER = '1.0.0'", code);
        // A pending job on 1.0.0, which deleting that version must remove.
        assertOk(call("admin", post("/rpa/processes/saveJob").contentType(MediaType.APPLICATION_JSON)
                .content("{\"procCode\":\"" + code + "\",\"procVer\":\"1.0.0\"}")));
        // After 1.0.0 is deleted, no job of the code remains and the process row points at 2.0.0.
        assertOk(call("admin", post("/rpa/processesVers/del").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + oldVer + "\",\"procCode\":\"" + code + "\",\"type\":\"0\"}")));
        assertEquals(0, count("SELECT COUNT(*) FROM t_rpa_job WHERE PROC_CODE = ?", code));
        assertEquals("2.0.0", jdbc.queryForObject("SELECT PROC_VER FROM t_rpa_process WHERE PROC_CODE = ?", String.class, code));

        // the last version goes with verDelete, and the process with it
        long lastVer = count("SELECT ID FROM t_rpa_process_vers WHERE PROC_CODE = ?", code);
        // verDelete takes the remaining version, and the process row must go with it.
        assertOk(call("admin", post("/rpa/processesVers/verDelete").contentType(MediaType.APPLICATION_JSON)
                .content("{\"ids\":\"" + lastVer + "\"}")));
        assertEquals(0, count("SELECT COUNT(*) FROM t_rpa_process WHERE PROC_CODE = ?", code));
    }

    /**
     * Log documents indexed for a job must come back grouped by time offset, by type, as a list
     * and as an xlsx export. A zipped log file of a running job must be read from a given second
     * on.
     */
    @Test
    void runLogsComeFromTheShippedLogDocuments() throws Exception {
        String jobNo = unique("job");
        // The index key is read and the documents are written under the default tenant, which is
        // cleared in finally.
        TenantContextHolder.setTenantId("default");
        try {
            String index = Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey();
            // Two documents one second apart, with different actions and the same order.
            for (String[] log : new String[][]{{"00", "start", "flow started"}, {"01", "node", "node done"}}) {
                Map<String, Object> doc = new HashMap<>();
                doc.put("jobNo", jobNo);
                doc.put("logTime", "2026-12-01 10:00:" + log[0] + ",000");
                doc.put("action", log[1]);
                doc.put("message", log[2]);
                doc.put("order", 1);
                elasticService.indexByMap(index, doc);
            }
        } finally {
            TenantContextHolder.clear();
        }
        // Groups are keyed by milliseconds from timeStart: the first document, at offset 0, falls
        // under key 0, and the second, one second later, falls under key 1000.
        JSONObject logs = call("admin", post("/rpa/processes/playLogList").param("jobNo", jobNo)
                .param("timeStart", "2026-12-01 10:00:00").param("endSeconds", "5").param("page", "1").param("size", "10"));
        assertOk(logs);
        assertEquals("flow started", logs.getJSONObject("result").getJSONArray("0").getJSONObject(0).getString("message"));
        assertEquals("node done", logs.getJSONObject("result").getJSONArray("1000").getJSONObject(0).getString("message"));
        // Two distinct actions give two log types.
        JSONObject types = call("admin", get("/rpa/processes/logType").param("jobNo", jobNo));
        assertEquals(2, types.getJSONArray("result").size());
        // Both documents fall inside the one-minute window, so the list holds two entries.
        JSONObject play = call("admin", post("/rpa/processes/logList").param("jobNo", jobNo).param("action", "play")
                .param("timeStart", "2026-12-01 10:00:00").param("timeEnd", "2026-12-01 10:01:00").param("page", "1"));
        assertEquals(2, play.getJSONObject("result").getJSONArray("logList").size());
        byte[] xlsx = mvc.perform(get("/rpa/processes/exportLog").param("jobNo", jobNo).param("exportType", "xlsx")
                .headers(signIn("admin"))).andReturn().getResponse().getContentAsByteArray();
        assertEquals("PK", new String(xlsx, 0, 2, StandardCharsets.ISO_8859_1));

        // the robot's zipped log file of a running job, from the given second on
        File logZip = File.createTempFile("joblog", ".zip");
        // Removed when the JVM exits. close() finishes the open entry, so no closeEntry call is
        // needed.
        logZip.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(logZip))) {
            zip.putNextEntry(new ZipEntry("run.log"));
            // Two log lines three seconds apart.
            zip.write("2026-12-01 10:00:00 flow started\n2026-12-01 10:00:03 node done\n".getBytes(StandardCharsets.UTF_8));
        }
        // A running job row with the same job number as the indexed documents.
        jdbc.update("INSERT INTO t_rpa_job (JOB_NO, STATUS, TENANT_ID) VALUES (?, 'running', 'default')", jobNo);
        // Links the job's id to the path of the zip written above.
        jdbc.update("INSERT INTO t_cda_log (JOB_ID, LOG_FILE, TENANT_ID) VALUES (?, ?, 'default')",
                count("SELECT ID FROM t_rpa_job WHERE JOB_NO = ?", jobNo), logZip.getPath());
        // From second 1 on, the expected last line is the later one, node done.
        JSONArray lines = call("admin", post("/rpa/processes/realtime/log").param("jobNo", jobNo).param("seconds", "1")).getJSONArray("result");
        assertEquals("node done", lines.getJSONObject(lines.size() - 1).getString("content"));
    }
}
