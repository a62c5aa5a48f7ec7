/*
 * Reads the request body into a byte array once, at construction. Every later getInputStream or
 * getReader call then gets a new stream over those bytes, so filters and controllers can each read
 * the whole body. The wrapper must be built before anything else consumes the original stream.
 */
package com.calvizo.common.base;

import org.springframework.util.StreamUtils;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * A request whose body is read once and can then be read again as often as needed.
 */
public class BodyHttpRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] body;

    public BodyHttpRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // The whole body is held in memory for the life of the request, so its size sets the heap
        // use.
        this.body = StreamUtils.copyToByteArray(request.getInputStream());
    }

    @Override
    public ServletInputStream getInputStream() {
        // A fresh stream on each call makes every reader start at the first byte.
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                // The data is already in memory, so reads never block.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Listener-based asynchronous reading is refused; only blocking reads are
                // supported.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return in.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        // The reader always decodes UTF-8, whatever charset the request declares.
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }
}
