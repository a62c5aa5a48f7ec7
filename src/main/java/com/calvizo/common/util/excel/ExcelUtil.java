/*
 * Builds a single-sheet .xlsx workbook from an ExcelData and streams it to the HTTP response as a
 * download. It also opens uploaded workbooks by their file suffix and turns a bean into a map of
 * its properties. exportExcel fills the workbook through writeSheet before it sets the headers and
 * writes the bytes. An IOException while writing is rethrown as an ISearchException with
 * EXPORT_ERROR.
 */
package com.calvizo.common.util.excel;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.exception.ISearchException;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.BeanWrapperImpl;

import javax.servlet.http.HttpServletResponse;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Excel files with POI. An exported sheet has the heading (topName) in row 0, the column titles in row 1
 * and the data from row 2, the layout that imports read back.
 */
public class ExcelUtil {

    public static void exportExcel(HttpServletResponse response, String fileName, ExcelData data) {
        // try-with-resources closes the workbook once it is written; the servlet output stream is
        // only flushed and is left open.
        try (Workbook workbook = new XSSFWorkbook()) {
            writeSheet(workbook, data);
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-Disposition",
                    "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
            OutputStream out = response.getOutputStream();
            workbook.write(out);
            out.flush();
        } catch (IOException e) {
            throw new ISearchException(ResultStatus.EXPORT_ERROR, e);
        }
    }

    static void writeSheet(Workbook workbook, ExcelData data) {
        // A null name falls back to Sheet1, and null titles act as an empty list, so no title
        // cells are created.
        Sheet sheet = workbook.createSheet(data.getName() == null ? "Sheet1" : data.getName());
        List<String> titles = data.getTitles() == null ? Collections.emptyList() : data.getTitles();
        CellStyle bold = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        bold.setFont(font);
        bold.setAlignment(HorizontalAlignment.CENTER);
        Cell top = sheet.createRow(0).createCell(0);
        top.setCellValue(data.getTopName() == null ? "" : data.getTopName());
        top.setCellStyle(bold);
        // The heading is merged across the title columns only when there are at least two of them;
        // with three titles it spans columns 0 to 2, while a one-column region would cover only
        // the heading cell itself.
        if (titles.size() > 1) {
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, titles.size() - 1));
        }
        Row head = sheet.createRow(1);
        for (int i = 0; i < titles.size(); i++) {
            Cell cell = head.createCell(i);
            cell.setCellValue(titles.get(i));
            cell.setCellStyle(bold);
            // Column width is set in 1/256ths of a character, so 20 * 256 makes each titled column
            // 20 characters wide.
            sheet.setColumnWidth(i, 20 * 256);
        }
        int r = 2;
        // Data rows are numbered from 2 upward. A row may hold more or fewer values than there are
        // titles, and each value goes to the column at its own index.
        for (List<Object> values : data.getRows() == null ? Collections.<List<Object>>emptyList() : data.getRows()) {
            Row row = sheet.createRow(r++);
            for (int i = 0; i < values.size(); i++) {
                Object v = values.get(i);
                // Numbers are stored as numeric cells through doubleValue, so a long above 2^53
                // loses precision. Null is written as an empty string and any other value as its
                // toString.
                if (v instanceof Number) {
                    row.createCell(i).setCellValue(((Number) v).doubleValue());
                } else {
                    row.createCell(i).setCellValue(v == null ? "" : v.toString());
                }
            }
        }
    }

    /** Opens an .xls (HSSF) or .xlsx (XSSF) file, chosen by the file name. */
    public static Workbook getWorkbookByInputStream(InputStream in, String fileName) throws IOException {
        // The suffix test ignores case, and ".xls" cannot match a name ending in ".xlsx". Any
        // other name, or a null one, throws FILE_TYPE_ERROR without reading the stream.
        if (fileName != null && fileName.toLowerCase().endsWith(".xls")) {
            return new HSSFWorkbook(in);
        }
        if (fileName != null && fileName.toLowerCase().endsWith(".xlsx")) {
            return new XSSFWorkbook(in);
        }
        throw new ISearchException(ResultStatus.FILE_TYPE_ERROR);
    }

    /** The readable bean properties of the object (without "class"). */
    public static Map<String, Object> object2Map(Object object) {
        Map<String, Object> map = new HashMap<>();
        if (object == null) {
            return map;
        }
        BeanWrapperImpl wrapper = new BeanWrapperImpl(object);
        for (PropertyDescriptor pd : wrapper.getPropertyDescriptors()) {
            // Every getter, including getClass, shows up as a property, so "class" is skipped by
            // name. Values are read through the getters, so an exception from a getter propagates.
            if (pd.getReadMethod() != null && !"class".equals(pd.getName())) {
                map.put(pd.getName(), wrapper.getPropertyValue(pd.getName()));
            }
        }
        return map;
    }
}
