package com.calvizo.common.export.dom;

import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A report to export as "xlsx" (sheetNames with sheetTitles/sheetDatas per sheet) or "pdf" (titles and datas).
 * The file name gets the extension of the type.
 */
@Data
public class ExportData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String exportType;

    private String fileName;

    private String title;

    private String subtitle;

    private String createUser;

    private boolean showCreate;

    private boolean showFoot;

    private boolean showTitle;

    private List<TableTitle> titles;

    private List<String[]> datas;

    private List<String> sheetNames;

    private Map<String, List<TableTitle>> sheetTitles;

    private Map<String, List<String[]>> sheetDatas;

    public ExportData(String exportType) {
        this.exportType = exportType;
    }

    public String getFileName() {
        // "report" with type "xlsx" gives "report.xlsx", "report.xlsx" stays as is, and a null
        // fileName gives "export.xlsx".
        String name = fileName == null ? "export" : fileName;
        return exportType == null || name.endsWith("." + exportType) ? name : name + "." + exportType;
    }

    /** One column per title; perc and align may be shorter (missing values: even share, left). */
    public List<TableTitle> buildTitleList(Integer[] perc, Integer[] excelWidth, String[] titles, Integer[] align) {
        List<TableTitle> list = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            TableTitle title = new TableTitle();
            title.setName(titles[i]);
            // Default share is 100 / column count in integer division, e.g. 3 columns get 33 each;
            // excelWidth defaults to 20 characters.
            title.setWidth(perc != null && i < perc.length && perc[i] != null ? perc[i] : 100 / titles.length);
            title.setExcelWidth(excelWidth != null && i < excelWidth.length && excelWidth[i] != null ? excelWidth[i] : 20);
            title.setAlign(align != null && i < align.length && align[i] != null ? align[i] : 0);
            list.add(title);
        }
        return list;
    }
}
