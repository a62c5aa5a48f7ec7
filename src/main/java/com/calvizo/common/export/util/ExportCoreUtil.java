/*
 * Renders one ExportData to a stream in the format its export type names: "pdf" and "html" are
 * built whole in memory, any other type becomes an XSSF workbook. An instance wraps the data and
 * is made through getInstance; exportReport dispatches and flushes. PDF and HTML draw a single
 * table taken from titles and datas or, when those are null, from the first named sheet, while the
 * workbook gets one sheet per name. The PDF writer first lays out page content streams, then
 * assembles numbered objects, a cross-reference table and a trailer by hand.
 */
package com.calvizo.common.export.util;

import com.calvizo.common.export.dom.ExportData;
import com.calvizo.common.export.dom.TableTitle;
import com.calvizo.common.util.DateUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Writes an ExportData as an Excel workbook ("xlsx", POI), an HTML table ("html") or a PDF ("pdf"). The PDF is written directly:
 * A4 landscape, Helvetica for Latin text and the Adobe CJK font STSong-Light (not embedded) for other text.
 */
public class ExportCoreUtil {

    /**
     * Page size in PDF points, margin, row height and body font size for the PDF layout.
     */
    private static final float PAGE_W = 842, PAGE_H = 595, MARGIN = 36, ROW_H = 16, FONT = 9;

    private final ExportData data;

    private ExportCoreUtil(ExportData data) {
        this.data = data;
    }

    public static ExportCoreUtil getInstance(ExportData data) {
        return new ExportCoreUtil(data);
    }

    public void exportReport(OutputStream out) throws IOException {
        // The comparison ignores case; a null or unrecognised type falls through to the Excel
        // branch.
        if ("pdf".equalsIgnoreCase(data.getExportType())) {
            out.write(pdf());
        } else if ("html".equalsIgnoreCase(data.getExportType())) {
            out.write(html().getBytes(StandardCharsets.UTF_8));
        } else {
            // try-with-resources closes the workbook after writing; the caller's stream is only
            // flushed here, never closed.
            try (Workbook workbook = new XSSFWorkbook()) {
                // Without sheet names the single table becomes one sheet named after the report
                // title.
                if (data.getSheetNames() == null || data.getSheetNames().isEmpty()) {
                    sheet(workbook, data.getTitle(), data.getTitles(), data.getDatas());
                } else {
                    for (String name : data.getSheetNames()) {
                        // A name missing from sheetTitles or sheetDatas gives a sheet with only an
                        // empty header row.
                        sheet(workbook, name, data.getSheetTitles() == null ? null : data.getSheetTitles().get(name),
                                data.getSheetDatas() == null ? null : data.getSheetDatas().get(name));
                    }
                }
                workbook.write(out);
            }
        }
        out.flush();
    }

    /** The table of a PDF/HTML report: titles and datas, else those of the first sheet. */
    private List<TableTitle> titles() {
        List<TableTitle> t = data.getTitles();
        // Falls back to the first sheet only when titles is null; an empty list is kept as is.
        if (t == null && data.getSheetNames() != null && !data.getSheetNames().isEmpty() && data.getSheetTitles() != null) {
            t = data.getSheetTitles().get(data.getSheetNames().get(0));
        }
        // Returning an empty list lets callers loop without null checks; the PDF then has zero
        // columns.
        return t == null ? Collections.emptyList() : t;
    }

    private List<String[]> datas() {
        List<String[]> d = data.getDatas();
        if (d == null && data.getSheetNames() != null && !data.getSheetNames().isEmpty() && data.getSheetDatas() != null) {
            d = data.getSheetDatas().get(data.getSheetNames().get(0));
        }
        return d == null ? Collections.emptyList() : d;
    }

    private String foot() {
        // The creator is prefixed, followed by two spaces, only when showCreate is set and a
        // creator exists.
        return (data.isShowCreate() && data.getCreateUser() != null ? data.getCreateUser() + "  " : "") + DateUtils.full();
    }

    private void sheet(Workbook workbook, String name, List<TableTitle> titles, List<String[]> rows) {
        // Null titles or rows are treated as empty so the loops below need no checks.
        titles = titles == null ? Collections.emptyList() : titles;
        rows = rows == null ? Collections.emptyList() : rows;
        Sheet sheet = workbook.createSheet(name == null ? "Sheet1" : name);
        // One bold, centred style is shared by the title rows and the header cells.
        CellStyle bold = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        bold.setFont(font);
        bold.setAlignment(HorizontalAlignment.CENTER);
        int r = 0;
        if (data.isShowTitle()) {
            for (String text : new String[]{data.getTitle(), data.getSubtitle()}) {
                if (text != null) {
                    Cell cell = sheet.createRow(r).createCell(0);
                    cell.setCellValue(text);
                    cell.setCellStyle(bold);
                    // The title and subtitle span all header columns; with one column or none no
                    // merge is made.
                    if (titles.size() > 1) {
                        sheet.addMergedRegion(new CellRangeAddress(r, r, 0, titles.size() - 1));
                    }
                    // r is the next free row index, advanced only for texts actually written.
                    r++;
                }
            }
        }
        Row head = sheet.createRow(r++);
        for (int i = 0; i < titles.size(); i++) {
            Cell cell = head.createCell(i);
            cell.setCellValue(titles.get(i).getName());
            cell.setCellStyle(bold);
            // buildTitleList gives a width in characters; a title made by hand has a width in POI units (1/256 character)
            TableTitle t = titles.get(i);
            // Example: excelWidth 30 gives 7680 units; without excelWidth a width of 5000 is used
            // as is; with neither, 20 characters (5120).
            int width = t.getExcelWidth() != null ? t.getExcelWidth() * 256 : t.getWidth() != null ? t.getWidth() : 20 * 256;
            // Clamped to 4..255 characters, so a PDF-style width such as 25 read as POI units
            // becomes 1024.
            sheet.setColumnWidth(i, Math.min(255 * 256, Math.max(4 * 256, width)));
        }
        for (String[] values : rows) {
            Row row = sheet.createRow(r++);
            // A null row leaves an empty row; values beyond the header count are still written.
            for (int i = 0; values != null && i < values.length; i++) {
                row.createCell(i).setCellValue(values[i] == null ? "" : values[i]);
            }
        }
        if (data.isShowFoot()) {
            // r + 1 leaves one blank row between the last data row and the footer.
            sheet.createRow(r + 1).createCell(0).setCellValue(foot());
        }
    }

    private String html() {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
                .append(escape(data.getTitle())).append("</title></head><body>");
        if (data.isShowTitle()) {
            // When showTitle is set the h4 is always written, empty if there is no subtitle.
            sb.append("<h2>").append(escape(data.getTitle())).append("</h2><h4>").append(escape(data.getSubtitle())).append("</h4>");
        }
        sb.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\"><tr>");
        for (TableTitle t : titles()) {
            sb.append("<th>").append(escape(t.getName())).append("</th>");
        }
        sb.append("</tr>");
        for (String[] row : datas()) {
            sb.append("<tr>");
            // A null row becomes an empty table row instead of failing.
            for (String value : row == null ? new String[0] : row) {
                sb.append("<td>").append(escape(value)).append("</td>");
            }
            sb.append("</tr>");
        }
        sb.append("</table>");
        if (data.isShowFoot()) {
            sb.append("<p>").append(escape(foot())).append("</p>");
        }
        return sb.append("</body></html>").toString();
    }

    private static String escape(String s) {
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- PDF

    private byte[] pdf() throws IOException {
        List<TableTitle> titles = titles();
        List<String[]> rows = datas();
        // The table spans 770 points; each column gets a share proportional to its width, a null
        // or non-positive width counting as 1.
        float tableW = PAGE_W - 2 * MARGIN;
        float[] widths = new float[titles.size()];
        float sum = 0;
        for (TableTitle t : titles) {
            sum += t.getWidth() == null || t.getWidth() <= 0 ? 1 : t.getWidth();
        }
        for (int i = 0; i < widths.length; i++) {
            Integer w = titles.get(i).getWidth();
            // Example: widths 20, 30 and 50 over 770 points give 154, 231 and 385.
            widths[i] = tableW * (w == null || w <= 0 ? 1 : w) / sum;
        }
        List<StringBuilder> pages = new ArrayList<>();
        StringBuilder page = null;
        float y = 0;
        // row starts at -1 so the first pass only opens a page and draws the header, even when
        // there are no data rows.
        int row = -1;
        while (row < rows.size()) {
            // A new page starts when the next row's bottom would fall below 68 points (margin plus
            // two rows); a continuation page starts at 559, the header ends at 543 and 29 rows
            // fit.
            if (page == null || y - ROW_H < MARGIN + 2 * ROW_H) {
                page = new StringBuilder();
                pages.add(page);
                y = PAGE_H - MARGIN;
                // The title and subtitle appear on the first page only; the header row is repeated
                // on every page.
                if (pages.size() == 1 && data.isShowTitle()) {
                    y -= 18;
                    text(page, data.getTitle(), MARGIN, y, tableW, 14, 1);
                    if (data.getSubtitle() != null) {
                        y -= 18;
                        text(page, data.getSubtitle(), MARGIN, y, tableW, 10, 1);
                    }
                    y -= 10;
                }
                y = tableRow(page, titles, widths, null, y, true);
            }
            if (row >= 0) {
                y = tableRow(page, titles, widths, rows.get(row), y, false);
            }
            row++;
        }
        List<byte[]> objects = new ArrayList<>();
        // Objects are numbered by list position from 1: catalog 1, page tree 2, Helvetica 3, the
        // CJK Type0 font 4, its CID font 5, then page i as 6+2i with its content stream 7+2i; Kids
        // and /Contents depend on this order.
        objects.add(latin("<< /Type /Catalog /Pages 2 0 R >>"));
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(6 + 2 * i).append(" 0 R ");
        }
        objects.add(latin("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>"));
        objects.add(latin("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
        // The UniGB-UCS2-H encoding is why non-Latin runs are written as 4-digit hex UTF-16 code
        // units.
        objects.add(latin("<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts [5 0 R] >>"));
        objects.add(latin("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light /CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >>"
                + " /FontDescriptor << /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880]"
                + " /ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >> /DW 1000 >>"));
        for (int i = 0; i < pages.size(); i++) {
            StringBuilder content = pages.get(i);
            // The footer is added after layout so the "i / n" page count is known.
            if (data.isShowFoot()) {
                text(content, foot(), MARGIN, MARGIN - 12, tableW / 2, 8, 0);
                text(content, (i + 1) + " / " + pages.size(), MARGIN + tableW / 2, MARGIN - 12, tableW / 2, 8, 2);
            }
            objects.add(latin("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + (int) PAGE_W + " " + (int) PAGE_H + "]"
                    + " /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents " + (7 + 2 * i) + " 0 R >>"));
            // Every content char is below 256, so ISO-8859-1 writes one byte each and /Length
            // matches the bytes written.
            byte[] stream = latin(content.toString());
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            s.write(latin("<< /Length " + stream.length + " >>\nstream\n"));
            s.write(stream);
            s.write(latin("\nendstream"));
            objects.add(s.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(latin("%PDF-1.4\n"));
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            // Each object's byte offset is taken before its header line, as the xref table needs.
            offsets.add(out.size());
            out.write(latin((i + 1) + " 0 obj\n"));
            out.write(objects.get(i));
            out.write(latin("\nendobj\n"));
        }
        int xref = out.size();
        // Entry 0 heads the free list; each entry line is exactly 20 bytes, a 10-digit offset
        // included.
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            tail.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        // startxref points to the byte where the xref keyword begins.
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(latin(tail.toString()));
        return out.toByteArray();
    }

    /** Draws one table row (cells with borders) below y and returns the new y. */
    private float tableRow(StringBuilder page, List<TableTitle> titles, float[] widths, String[] values, float y, boolean head) {
        float x = MARGIN;
        float bottom = y - ROW_H;
        // The grey header background is filled before the borders so the lines stay on top.
        if (head) {
            page.append(String.format(Locale.ROOT, "0.9 g %.2f %.2f %.2f %.2f re f 0 g\n", MARGIN, bottom, PAGE_W - 2 * MARGIN, ROW_H));
        }
        for (int i = 0; i < widths.length; i++) {
            // Missing values leave a blank cell; values beyond the column count are ignored.
            String value = head ? titles.get(i).getName() : (values != null && i < values.length ? values[i] : "");
            page.append(String.format(Locale.ROOT, "0.5 w %.2f %.2f %.2f %.2f re S\n", x, bottom, widths[i], ROW_H));
            // 3 points of padding on each side, baseline 5 points above the cell bottom; header
            // text is centred, body cells use the column's align.
            text(page, value, x + 3, bottom + 5, widths[i] - 6, FONT, head ? 1 : titles.get(i).getAlign());
            x += widths[i];
        }
        return bottom;
    }

    /** Writes text on one line within the width (cut with "..." when longer); align 0 left, 1 centre, 2 right. */
    private static void text(StringBuilder page, String text, float x, float y, float width, float size, int align) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // Line breaks and tabs collapse into one space so the text stays on one line.
        String s = text.replaceAll("[\\r\\n\\t]+", " ");
        if (textWidth(s, size) > width) {
            // Drops characters from the end until the text plus "..." fits; if nothing fits only
            // "..." is drawn, which may still overflow.
            while (!s.isEmpty() && textWidth(s + "...", size) > width) {
                s = s.substring(0, s.length() - 1);
            }
            s += "...";
        }
        float w = textWidth(s, size);
        float left = align == 1 ? x + (width - w) / 2 : align == 2 ? x + width - w : x;
        page.append(String.format(Locale.ROOT, "BT %.2f %.2f Td ", left, y));
        int i = 0;
        while (i < s.length()) {
            // Splits the text into runs of chars below 256 (Helvetica, F1) and other chars
            // (STSong-Light, F2), switching font per run.
            boolean latin = s.charAt(i) < 256;
            int j = i;
            while (j < s.length() && (s.charAt(j) < 256) == latin) {
                j++;
            }
            String run = s.substring(i, j);
            if (latin) {
                page.append("/F1 ").append(size).append(" Tf (");
                for (char c : run.toCharArray()) {
                    // Parentheses and backslashes are escaped because they delimit PDF literal
                    // strings.
                    if (c == '(' || c == ')' || c == '\\') {
                        page.append('\\');
                    }
                    // Control characters in both C0 and C1 ranges become '?'.
                    page.append(c < 32 || (c >= 127 && c < 160) ? '?' : c);
                }
                page.append(") Tj ");
            } else {
                page.append("/F2 ").append(size).append(" Tf <");
                for (char c : run.toCharArray()) {
                    // Surrogate halves become '?' (003F), so characters outside the BMP are not
                    // drawn.
                    page.append(String.format(Locale.ROOT, "%04X", Character.isSurrogate(c) ? '?' : (int) c));
                }
                page.append("> Tj ");
            }
            i = j;
        }
        page.append("ET\n");
    }

    private static float textWidth(String s, float size) {
        float w = 0;
        for (char c : s.toCharArray()) {
            // Estimate of 0.56 em for chars below 256 and 1 em otherwise; at size 9, "ab" plus one
            // CJK char measures (0.56*2+1)*9 = 19.08.
            w += c < 256 ? 0.56f : 1f;
        }
        return w * size;
    }

    private static byte[] latin(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
