package com.calvizo.common.util;

import org.springframework.stereotype.Component;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The kind of a file of a process package, from its suffix (".py" or "py").
 */
@Component
public class ProcessType {

    /**
     * Keys are lower-case suffixes without the dot. The map is filled only by the static block and
     * only read afterwards.
     */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        put("text", "txt", "log", "ini", "cfg", "conf", "md", "csv");
        put("code", "py", "js", "java", "vbs", "bat", "ps1", "sh", "json", "xml", "yml", "yaml", "html", "css", "sql");
        put("image", "png", "jpg", "jpeg", "gif", "bmp", "ico", "svg");
        put("excel", "xls", "xlsx");
        put("word", "doc", "docx");
        put("pdf", "pdf");
        put("zip", "zip", "rar", "7z", "gz", "tar", "ipkg");
    }

    private static void put(String type, String... suffixes) {
        for (String suffix : suffixes) {
            TYPES.put(suffix, type);
        }
    }

    /** "text", "code", "image", "excel", "word", "pdf", "zip", or "file" for any other suffix. */
    public String getType(String suffix) {
        // A null suffix counts as empty and gives "file". ".PY", " py " and "py" all give "code";
        // Locale.ROOT keeps the lower-casing independent of the server locale.
        String s = suffix == null ? "" : suffix.trim().toLowerCase(Locale.ROOT);
        return TYPES.getOrDefault(s.startsWith(".") ? s.substring(1) : s, "file");
    }
}
