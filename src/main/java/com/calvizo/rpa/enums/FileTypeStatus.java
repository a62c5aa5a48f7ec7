/*
 * Groups file extensions into categories. Each constant's code holds its extensions as
 * single-quoted, comma-separated items, and its name holds a short category word.
 */
package com.calvizo.rpa.enums;

/**
 * @description: 文件类型枚举类
 */
public enum FileTypeStatus {
    WORD("word", "'doc','docx','docm','dotx','dotm','dot'"),
    EXCEL("excel", "'xls','xlsx','xlt','xlsm','xltm','xltx','xlsb','xlam'"),
    PDF("pdf", "'pdf'"),
    PICTURE("picture", "'psd','pdd','gif','jpeg','jpg','png','bmp','dxf','cdr','svg'"),
    TEXT("text", "'txt','ascii','mime','wps','properties','csv','log','sql','dll','ipkg','md','sum','sh','mod'," +
            "'go','toml','conf','xml','html'"),
    PPT("ppt", "'pptx','pptm','ppt','ppsx','ppsm','ppam','odp','ppa'"),
    COMPRESS("compress", "'rar','zip','webp','arj','z','rar','lzh','cab','ace','tar','gz','uue','bz2','iso','gz'");
    private String code;

    private String name;

    /**
     * The parameters are declared as name then code, the reverse of the field order. So in
     * WORD("word", ...), "word" becomes the name and the quoted extension list becomes the code.
     */
    FileTypeStatus(String name, String code) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
