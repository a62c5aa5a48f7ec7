package com.calvizo.common.util;

/**
 * Paths of process file parameters, which robots read on Windows.
 */
public class PathUtils {

    /** The path with '/' turned into '\' and repeated separators made single (a leading UNC "\\" is kept). */
    public static String createNewPath(String path) {
        if (path == null) {
            return null;
        }
        String p = path.trim().replace('/', '\\');
        // A UNC share path starts with two backslashes, so they are kept before the collapse;
        // otherwise the share would become a local path.
        String head = p.startsWith("\\\\") ? "\\\\" : "";
        // Example: " //srv//a/b " becomes "\\srv\a\b", and "C:/x//y" becomes "C:\x\y".
        return head + p.substring(head.length()).replaceAll("\\\\+", "\\\\");
    }
}
