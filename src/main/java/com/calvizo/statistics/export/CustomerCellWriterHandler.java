/*
 * Implements an EasyExcel CellWriteHandler that runs after each cell is written. It sets the
 * cell's style to the text data format. For body cells in chosen zero-based columns, it then
 * replaces the written value with an Excel formula over other columns of the same row. Excel
 * evaluates these formulas when the file is opened. Several of them read columns that are
 * themselves formulas, so they form chains.
 */
package com.calvizo.statistics.export;

import com.alibaba.excel.write.handler.CellWriteHandler;
import com.alibaba.excel.write.handler.context.CellWriteHandlerContext;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 导出设置
 * 表格内容样式 设置
 * </p>
 *
 */
public class CustomerCellWriterHandler implements CellWriteHandler {

    private static final Logger log = LoggerFactory.getLogger(CustomerCellWriterHandler.class);

    @Override
    public void afterCellDispose(CellWriteHandlerContext context) {
        // 使用 poi 原生的 CellStyle 和 DataFormat 将单元格设为文本格式
        final Cell cell = context.getCell();
        // The workbook is needed because data formats are registered per workbook, not per cell.
        final Workbook workbook = context.getWriteWorkbookHolder().getWorkbook();
        DataFormat dataFormat = workbook.createDataFormat();
        // "@" is Excel's text format. getFormat returns its index and registers the format if the
        // workbook lacks it.
        final short format = dataFormat.getFormat("@");
        CellStyle cellStyle = cell.getCellStyle();
        cellStyle.setDataFormat(format);
        // Header cells keep the text format set above but get no formula. Boolean.TRUE.equals also
        // treats a null head flag as a body cell.
        if (Boolean.TRUE.equals(context.getHead())) {
            return;
        }
        // Column index 5 is sheet column F. Excel rows are one-based, so a cell at row index 3
        // gets the formula D4/C4.
        if (cell.getColumnIndex() == 5) {//占比
            cell.setCellFormula("D" + (cell.getRowIndex() + 1) + "/C" + (cell.getRowIndex() + 1));
        }
        if (cell.getColumnIndex() == 6) {//平均等待时长
            cell.setCellFormula("D" + (cell.getRowIndex() + 1) + "/E" + (cell.getRowIndex() + 1));
        }
        if (cell.getColumnIndex() == 8) {//资源节省分钟
            // Column I. At row index 1 the formula is C2/H2*30, evaluated left to right as
            // (C2/H2)*30.
            cell.setCellFormula("C" + (cell.getRowIndex() + 1) + "/H" + (cell.getRowIndex() + 1) + "*30");
        }
        if (cell.getColumnIndex() == 9) {//成本节省分钟
            cell.setCellFormula("D" + (cell.getRowIndex() + 1) + "/H" + (cell.getRowIndex() + 1) + "*30");
        }
        if (cell.getColumnIndex() == 10) {//产能提升分钟
            cell.setCellFormula("E" + (cell.getRowIndex() + 1) + "/H" + (cell.getRowIndex() + 1) + "*30");
        }
        if (cell.getColumnIndex() == 11) {//投资回报
            // Column L multiplies G, itself the D/E formula from column index 6, by N of the same
            // row.
            cell.setCellFormula("G" + (cell.getRowIndex() + 1) + "*N" + (cell.getRowIndex() + 1));
        }
        if (cell.getColumnIndex() == 16) {//实际投入天数节省的价值
            // Column Q. At row index 1 the formula is ROUND(L2*M2/21.75/8*E2-O2-P2/365/24*D2,0).
            // Excel evaluates it as (L2*M2/21.75/8*E2) - O2 - (P2/365/24*D2), rounded to a whole
            // number.
            cell.setCellFormula("ROUND(L" + (cell.getRowIndex() + 1) + "*M" + (cell.getRowIndex() + 1) + "/21.75/8*E" + (cell.getRowIndex() + 1) + "-O" + (cell.getRowIndex() + 1) + "-P" + (cell.getRowIndex() + 1) + "/365/24*D" + (cell.getRowIndex() + 1) + ",0)");
        }
        if (cell.getColumnIndex() == 17) {//成本节约全年时间价值
            cell.setCellFormula("ROUND(L" + (cell.getRowIndex() + 1) + "*M" + (cell.getRowIndex() + 1) + "/21.75/8*K" + (cell.getRowIndex() + 1) + "-O" + (cell.getRowIndex() + 1) + "-P" + (cell.getRowIndex() + 1) + "/365/24*J" + (cell.getRowIndex() + 1) + ",0)");
        }
        if (cell.getColumnIndex() == 18) {//产能提高，（R * 12）
            // Column S reads column R, which the previous branch fills with a formula, so S equals
            // that result times 12, rounded.
            cell.setCellFormula("ROUND(R" + (cell.getRowIndex() + 1) + "*12,0)");
        }
    }


}
