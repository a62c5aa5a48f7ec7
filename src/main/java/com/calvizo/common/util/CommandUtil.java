/*
 * Runs a command line through /bin/sh -c and returns its standard output and error together as
 * UTF-8 text, or null when starting, reading or waiting fails.
 */
package com.calvizo.common.util;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a shell command line (through /bin/sh, so globs work) and returns its output.
 */
public class CommandUtil {

    private static final Log log = LogFactory.get(CommandUtil.class);

    public static String exec(String command) {
        try {
            Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                // All output is read before waitFor so the child cannot stall on a full pipe; the
                // exit status is not checked.
                in.transferTo(out);
            }
            process.waitFor();
            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.warn(e, "command failed: {}", command);
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }
}
