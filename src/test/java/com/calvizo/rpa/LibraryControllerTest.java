/*
 * Builds a small ipkg archive in memory and drives it through the library console as a user
 * holding the manager menu: upload, list, byte-for-byte download, xlsx export, a repeated upload
 * that waits for commitcom, a wrong file extension, and removal. ipkg is public and static, so it
 * can be called without an instance.
 */
package com.calvizo.rpa;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.sauth.SauthTestBase;
import com.calvizo.sauth.model.Menu;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Component libraries of the console (/rpa/library): ipkg upload, list, duplicate handling, download, export, removal. */
public class LibraryControllerTest extends SauthTestBase {

    /** An ipkg as the designer packs it: Project.pro with the project's info, one .ilib per component ahead of it (stored entries). */
    public static byte[] ipkg(String name, String version, String desc) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            stored(zip, "lib/Send.ilib", "{\"node_gen\":{\"ID\":\"Send\",\"Version\":\"1.0\"},\"node_panel\":{\"NodeMenuGroup\":\"Mail\","
                    + "\"NodeTitle\":\"Send mail\",\"NodeDesc\":\"sends a mail\"}}");
            stored(zip, "Project.pro", "{\"ProInfo\":{\"ProName\":\"" + name + "\",\"ProVersion\":\"" + version + "\",\"ProDesc\":\""
                    + desc + "\",\"ProChange\":\"first\",\"ProStudio\":\"10.0.3\",\"operatingSystem\":\"0\"}}");
        }
        return bytes.toByteArray();
    }

    /**
     * Writes one uncompressed entry; ZipOutputStream needs the size and CRC-32 of a STORED entry
     * before putNextEntry and throws ZipException without them.
     */
    private static void stored(ZipOutputStream zip, String name, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    @Test
    void uploadListDownloadCoverAndRemove() throws Exception {
        String manager = unique("libm");
        user(manager, role(unique("libr"), Menu.MANAGERS));
        // A studio agent row under the manager's name with series RPA10.0 gives the series the
        // upload is expected to copy onto the library row.
        jdbc.update("INSERT INTO t_cda_agent (AGENT_NO, AGENT_TYPE, CLIENT_SERIES, TENANT_ID) VALUES (?, 'studio', 'RPA10.0', 'default')", manager);
        String lib = unique("MailLib");
        byte[] v1 = ipkg(lib, "1.0", "first cut");

        JSONObject up = call(manager, multipart("/rpa/library/upload").file(new MockMultipartFile("libFile", lib + ".ipkg", null, v1)));
        assertOk(up);
        long id = up.getJSONObject("result").getLongValue("id");
        assertEquals("RPA10.0", jdbc.queryForObject("SELECT CLIENT_SERIES FROM t_rpa_library WHERE ID = ?", String.class, id));

        JSONObject list = call(manager, post("/rpa/library").param("libName", lib).param("page", "1").param("size", "10"));
        JSONObject row = list.getJSONObject("result").getJSONArray("items").getJSONObject(0);
        assertEquals("1.0", row.getString("libVer"));
        // libNum counts the one .ilib entry, and ilibShowName comes from its NodeTitle.
        assertEquals(1, row.getIntValue("libNum"));
        assertEquals("Send mail", row.getJSONArray("rpaIlibVoList").getJSONObject(0).getString("ilibShowName"));

        HttpHeaders headers = signIn(manager);
        // The download is expected to return exactly the uploaded bytes.
        assertArrayEquals(v1, mvc.perform(get("/rpa/library/download").param("id", String.valueOf(id)).headers(headers))
                .andReturn().getResponse().getContentAsByteArray());
        byte[] xlsx = mvc.perform(post("/rpa/library/libExport").param("exportType", "xlsx").headers(headers)).andReturn().getResponse().getContentAsByteArray();
        // An xlsx file is a zip archive, so its first byte is the 'P' of the "PK" signature.
        assertEquals('P', xlsx[0]);

        // the same name and version again is held back until the user covers the library with it or drops it
        assertEquals(10443, call(manager, multipart("/rpa/library/upload")
                .file(new MockMultipartFile("libFile", lib + ".ipkg", null, ipkg(lib, "1.0", "second cut")))).getIntValue("code"));
        // The held upload leaves the stored description as it was until commitcom with isCover
        // "yes" replaces it.
        assertEquals("first cut", jdbc.queryForObject("SELECT LIB_DESC FROM t_rpa_library WHERE ID = ?", String.class, id));
        assertOk(call(manager, post("/rpa/library/commitcom").param("libCode", lib).param("libVer", "1.0").param("isCover", "yes")));
        assertEquals("second cut", jdbc.queryForObject("SELECT LIB_DESC FROM t_rpa_library WHERE ID = ?", String.class, id));
        // The same valid archive under a .zip file name is refused with a different code.
        assertEquals(10352, call(manager, multipart("/rpa/library/upload")
                .file(new MockMultipartFile("libFile", lib + ".zip", null, v1))).getIntValue("code"));

        // remove takes the ids as one string in a JSON body.
        assertOk(call(manager, post("/rpa/library/remove").contentType("application/json").content("{\"ids\":\"" + id + "\"}")));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_library WHERE ID = ?", Integer.class, id));
    }
}
