/*
 * Drives the department endpoints as admin and checks their effects both in the replies and
 * directly in t_org_def through JdbcTemplate. One test adds a department under org 1, finds it in
 * the tree, renames it, adds a child and deletes the parent. The other exports the tree as an xlsx
 * workbook and imports a new department from a workbook built in memory. Random five-letter codes
 * and unique names keep rows from earlier runs from colliding.
 */
package com.calvizo.sauth;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * /sauth/orgdept: the department tree, its changes, and the Excel export and import.
 */
class OrgDefControllerTest extends SauthTestBase {

    /**
     * Five random uppercase letters give 26^5 = 11,881,376 possible codes, so a repeat across runs
     * is unlikely but not excluded.
     */
    private static String code() {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            sb.append((char) ('A' + random.nextInt(26)));
        }
        return sb.toString();
    }

    @Test
    void addShowEditAndDelete() throws Exception {
        String code = code();
        String name = unique("dept");
        JSONObject added = call("admin", post("/sauth/orgdept").param("curCode", code).param("curName", name).param("parentOrgId", "1"));
        // The stored code is the parent's path with the new segment added: parent -HQ- and code
        // ABCDE give -HQ-ABCDE-.
        assertEquals("-HQ-" + code + "-", added.getJSONObject("result").getString("orgCode"));
        long id = added.getJSONObject("result").getLongValue("id");

        String tree = call("admin", post("/sauth/orgdept/tree")).toJSONString();
        assertTrue(tree.contains("\"-HQ-" + code + "-\""));

        assertOk(call("admin", post("/sauth/orgdept/edit").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":" + id + ",\"curName\":\"" + name + "x\"}")));
        // Names are also stored as a full path, so renaming to namex yields -Headquarters-namex-
        // in ORG_NAME.
        assertEquals("-Headquarters-" + name + "x-", jdbc.queryForObject("SELECT ORG_NAME FROM t_org_def WHERE ID = ?", String.class, id));

        long child = call("admin", post("/sauth/orgdept").param("curCode", code()).param("curName", unique("sub"))
                .param("parentOrgId", String.valueOf(id))).getJSONObject("result").getLongValue("id");
        assertOk(call("admin", post("/sauth/orgdept/del").contentType(MediaType.APPLICATION_JSON).content("{\"ids\":\"" + id + "\"}")));
        // Only the parent was deleted, yet neither id is left, so its child went with it.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_org_def WHERE ID IN (?, ?)", Integer.class, id, child));
    }

    @Test
    void excelExportAndImport() throws Exception {
        byte[] exported = mvc.perform(post("/sauth/orgdept/toExport").headers(signIn("admin")))
                .andReturn().getResponse().getContentAsByteArray();
        try (XSSFWorkbook book = new XSSFWorkbook(new java.io.ByteArrayInputStream(exported))) {
            // The export must have at least three rows; the import below likewise puts a title row
            // and a header row before its data.
            assertTrue(book.getSheetAt(0).getPhysicalNumberOfRows() >= 3);
        }

        String code = code();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("departments");
            sheet.createRow(1).createCell(0).setCellValue("name");
            Row row = sheet.createRow(2);
            // This is the one data row, placed in the third row. The second cell is the new
            // segment and the third is the parent code; they combine to -HQ-<code>-, as checked at
            // the end.
            String[] cells = {unique("imp"), "-" + code + "-", "-HQ-", "3", "系统配置", "imported"};
            for (int i = 0; i < cells.length; i++) {
                row.createCell(i).setCellValue(cells[i]);
            }
            book.write(out);
        }
        MockMultipartFile file = new MockMultipartFile("file", "orgs.xlsx", "application/octet-stream", out.toByteArray());
        JSONObject reply = call("admin", multipart("/sauth/orgdept/impotExcel").file(file));
        // The whole reply is the failure message, so a rejected row shows why it was rejected.
        assertEquals(1, reply.getJSONObject("result").getIntValue("succCount"), reply.toJSONString());
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM t_org_def WHERE ORG_CODE = ?", Integer.class, "-HQ-" + code + "-"));
    }
}
