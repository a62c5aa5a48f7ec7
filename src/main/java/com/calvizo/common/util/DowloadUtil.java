/*
 * Serves a local file as a download in two ways: dowloadLocalFile returns a ResponseEntity whose
 * body is the whole file, while fileChunkDownload writes straight to the servlet response and
 * honours a single byte range so a client can resume. Both throw ISearchException with
 * FILE_NOT_EXIST when the path is not a regular file.
 */
package com.calvizo.common.util;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.exception.ISearchException;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * File downloads: whole files as a ResponseEntity, or written to the response with HTTP Range support (resumable).
 */
public class DowloadUtil {

    public static ResponseEntity<Object> dowloadLocalFile(String path) {
        // The download name is the last path segment, e.g. /data/a/report.csv gives report.csv.
        return dowloadLocalFile(new File(path).getName(), path);
    }

    public static ResponseEntity<Object> dowloadLocalFile(String fileName, String path) {
        File file = new File(path);
        if (!file.isFile()) {
            throw new ISearchException(ResultStatus.FILE_NOT_EXIST);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentDisposition(ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build());
        return ResponseEntity.ok().headers(headers).contentLength(file.length())
                .contentType(MediaType.APPLICATION_OCTET_STREAM).body(new FileSystemResource(file));
    }

    /** Writes the file, or the part a "Range: bytes=a-b" header asks for (206). */
    public static void fileChunkDownload(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new ISearchException(ResultStatus.FILE_NOT_EXIST);
        }
        long length = file.length();
        long start = 0;
        // Without a usable Range header the whole file, bytes 0 to length-1, is sent with the
        // default status.
        long end = length - 1;
        String range = request.getHeader("Range");
        // A multi-range request, one with a comma, is ignored and gets the whole file.
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] parts = range.substring(6).trim().split("-", -1);
            try {
                if (parts[0].isEmpty()) {
                    // A suffix range bytes=-500 on a 2000-byte file gives start 1500 and end 1999;
                    // a suffix longer than the file starts at 0.
                    start = Math.max(0, length - Long.parseLong(parts[1]));
                } else {
                    start = Long.parseLong(parts[0]);
                    if (!parts[1].isEmpty()) {
                        // The end is clamped to the last byte, so bytes=100-99999 on 2000 bytes
                        // ends at 1999.
                        end = Math.min(end, Long.parseLong(parts[1]));
                    }
                }
            } catch (NumberFormatException e) {
                // A non-numeric bound falls back to the whole file, still answered as 206.
                start = 0;
                end = length - 1;
            }
            // A start past the end, e.g. bytes=3000- on 2000 bytes, gets 416 with the total length
            // and no body.
            if (start > end) {
                response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                response.setHeader(HttpHeaders.CONTENT_RANGE, "bytes */" + length);
                return;
            }
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            response.setHeader(HttpHeaders.CONTENT_RANGE, "bytes " + start + "-" + end + "/" + length);
        }
        response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        response.setHeader(HttpHeaders.ACCEPT_RANGES, "bytes");
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                "attachment;filename=" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20"));
        response.setHeader(HttpHeaders.CONTENT_LENGTH, String.valueOf(end - start + 1));
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            OutputStream out = response.getOutputStream();
            in.seek(start);
            byte[] buffer = new byte[8192];
            long left = end - start + 1;
            int n;
            // Each read asks for at most the bytes left, so the copy stops exactly at end; the
            // loop also ends when a read returns nothing.
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                left -= n;
            }
            out.flush();
        }
    }
}
