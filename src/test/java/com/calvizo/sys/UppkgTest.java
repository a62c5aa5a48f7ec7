/*
 * Follows a robot upgrade package from upload to reported result. A zip holding a robot.urpk JSON
 * is uploaded and saved through the console, two robots are inserted straight into t_cda_agent,
 * and an upgrade job naming one of them is created. Robot-side calls under /rapi/update/client
 * then ask for an offer, download the package and report success, and disabling the job ends the
 * offer. The package name and the two uncodes are unique per test instance, and the AfterEach
 * deletes jobs, the package and both agents by them.
 */
package com.calvizo.sys;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.sauth.SauthTestBase;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Robot upgrade packages: uploaded and saved in the console, offered by an upgrade job to the robots it names only
 * (through the robot API update/client/upinfo), downloaded and reported back.
 */
class UppkgTest extends SauthTestBase {

    /**
     * Field initialisers run once per test instance, which JUnit creates per test method, so every
     * test gets fresh names.
     */
    private final String name = unique("pkg");
    private final String uncodeA = unique("ua");
    private final String uncodeB = unique("ub");

    @AfterEach
    void cleanUp() {
        // Jobs are deleted first, found through the package they reference, while the package row
        // still exists to be matched by name.
        jdbc.update("DELETE FROM t_cda_agent_upjob WHERE UPPKG_ID IN (SELECT ID FROM t_cda_agent_uppkg WHERE UPPKG_NAME = ?)", name);
        jdbc.update("DELETE FROM t_cda_agent_uppkg WHERE UPPKG_NAME = ?", name);
        jdbc.update("DELETE FROM t_cda_agent WHERE AGENT_UNCODE IN (?, ?)", uncodeA, uncodeB);
    }

    private JSONObject json(String userName, String url, String body) throws Exception {
        return call(userName, post(url).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private JSONObject upInfo(String uncode) throws Exception {
        // The robot API is called with a null user name, unlike the console calls made as admin.
        JSONObject reply = json(null, "/rapi/update/client/upinfo", "{\"agentUncode\":\"" + uncode + "\"}");
        assertOk(reply);
        return reply.getJSONObject("result");
    }

    @Test
    void uploadedPackageIsOfferedOnlyToTheRobotsItsJobNames() throws Exception {
        // The two version parts come from separate nanoTime reads taken modulo 1000 and 997,
        // giving for example 99.412.35.
        String version = "99." + (System.nanoTime() % 1000) + "." + (System.nanoTime() % 997);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("robot.urpk"));
            // The entry's JSON carries up_ver and an up_note list, from which upload reads the
            // version and the explain text.
            out.write(("{\"up_ver\":\"" + version + "\",\"up_note\":[{\"module\":\"core\",\"note\":\"faster start\"}]}").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        JSONObject upload = call("admin", multipart("/sys/uppkg/upload").file(new MockMultipartFile("uppkgFile", "robot.zip", "application/zip", zip.toByteArray())));
        assertOk(upload);
        assertEquals(version, upload.getJSONObject("result").getString("version"));
        // Each note becomes its number, '、', the module, a newline, the note and a newline, so one
        // note gives "1、core\nfaster start\n".
        assertEquals("1、core\nfaster start\n", upload.getJSONObject("result").getString("explain"));
        // newFileName is the stored path that save must be given back.
        String path = upload.getJSONObject("result").getString("newFileName");

        // Backslashes in the path are doubled so that a Windows-style path stays valid inside the
        // hand-built JSON.
        assertOk(json("admin", "/sys/uppkg/save", "{\"uppkgName\":\"" + name + "\",\"uppkgVersion\":\"" + version
                + "\",\"uppkgFilePath\":\"" + path.replace("\\", "\\\\") + "\",\"uppkgDesc\":\"test\"}"));
        long pkgId = jdbc.queryForObject("SELECT ID FROM t_cda_agent_uppkg WHERE UPPKG_NAME = ?", Long.class, name);
        // FILE_SIZE must equal the uploaded zip's byte count.
        assertEquals(zip.size(), jdbc.queryForObject("SELECT FILE_SIZE FROM t_cda_agent_uppkg WHERE ID = ?", Integer.class, pkgId));
        // saved again under its id, keeping its version, it is no duplicate of itself
        assertOk(json("admin", "/sys/uppkg/save", "{\"id\":" + pkgId + ",\"uppkgName\":\"" + name + "\",\"uppkgVersion\":\"" + version
                + "\",\"uppkgFilePath\":\"" + path.replace("\\", "\\\\") + "\",\"uppkgDesc\":\"edited\"}"));
        assertEquals("edited", jdbc.queryForObject("SELECT UPPKG_DESC FROM t_cda_agent_uppkg WHERE ID = ?", String.class, pkgId));

        for (String uncode : new String[]{uncodeA, uncodeB}) {
            // Each robot uses its uncode as number, name and alias, with version 1.0.0, in the
            // default tenant.
            jdbc.update("INSERT INTO t_cda_agent (AGENT_NO, AGENT_NAME, AGENT_ALIAS, AGENT_TYPE, AGENT_UNCODE, AGENT_VERSION, TENANT_ID, CREATE_TIME) "
                    + "VALUES (?, ?, ?, 'robot', ?, '1.0.0', 'default', NOW())", uncode, uncode, uncode, uncode);
        }
        // Before any job exists, a known robot is offered nothing, and an unknown uncode is
        // answered with a non-zero code.
        assertEquals("nothing", upInfo(uncodeA).getString("action"));
        assertNotEquals(0, json(null, "/rapi/update/client/upinfo", "{\"agentUncode\":\"" + unique("none") + "\"}").getIntValue("code"));

        // Each agentUncodeList entry joins the uncode, the type robot and the uncode again with
        // '::'. With allAgent false, the job names robot A alone.
        assertOk(json("admin", "/sys/uppkg/jobSave", "{\"upJobName\":\"" + name + "\",\"uppkgId\":" + pkgId + ",\"status\":0,"
                + "\"allAgent\":false,\"agentUncodeList\":[\"" + uncodeA + "::robot::" + uncodeA + "\"]}"));
        long jobId = jdbc.queryForObject("SELECT ID FROM t_cda_agent_upjob WHERE UPPKG_ID = ?", Long.class, pkgId);
        JSONObject offer = upInfo(uncodeA);
        assertEquals("update", offer.getString("action"));
        assertEquals(jobId, offer.getLongValue("upJobId"));
        assertEquals(version, offer.getString("version"));
        assertEquals("nothing", upInfo(uncodeB).getString("action"));

        // The download is read as raw bytes, not JSON, and must equal the uploaded zip byte for
        // byte.
        byte[] down = mvc.perform(post("/rapi/update/client/pkgdown").contentType(MediaType.APPLICATION_JSON)
                .content("{\"upJobId\":" + jobId + "}")).andReturn().getResponse().getContentAsByteArray();
        assertArrayEquals(zip.toByteArray(), down);

        // A success report sets the robot's AGENT_VERSION to the package version and counts one in
        // UP_OK_NUMS.
        assertOk(json(null, "/rapi/update/client/upresult", "{\"upJobId\":" + jobId + ",\"agentUncode\":\"" + uncodeA + "\",\"upResult\":\"success\"}"));
        assertEquals(version, jdbc.queryForObject("SELECT AGENT_VERSION FROM t_cda_agent WHERE AGENT_UNCODE = ?", String.class, uncodeA));
        assertEquals(1, jdbc.queryForObject("SELECT UP_OK_NUMS FROM t_cda_agent_upjob WHERE ID = ?", Integer.class, jobId));

        // ids is sent as a bare number, and status 1 disables the job, after which robot A is
        // offered nothing again.
        assertOk(json("admin", "/sys/uppkg/jobDisable", "{\"ids\":" + jobId + ",\"status\":1}"));
        assertEquals("nothing", upInfo(uncodeA).getString("action"));
    }
}
