/*
 * Performs one blocking HTTP exchange against the stored API base and returns the status code with
 * the whole answer decoded as UTF-8. Consent and configuration are checked in StPrefs first, and a
 * failure throws IllegalStateException before any connection is opened. A JSON body is written
 * only when one is given. The success stream is read for 2xx and the error stream otherwise, both
 * through read. The connection is disconnected in the finally block whether reading succeeds or
 * throws.
 */
package com.pridalor.capacitor;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Sends one SDK request to the configured apiBase. */
public final class StHttp {

    /**
     * Applied separately to connecting and to reading, so one stalled exchange can take about 30
     * seconds before an IOException.
     */
    private static final int TIMEOUT_MS = 15000;

    private StHttp() {}

    /**
     * Status and text of one answer; body is "" when a non-2xx answer has no error stream.
     */
    public static final class Response {
        public final int code;
        /** Never null for a 2xx answer. */
        public final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        /**
         * 200 to 299 inclusive: 204 is ok, 304 is not.
         */
        public boolean ok() {
            return code >= 200 && code < 300;
        }
    }

    /**
     * Throws IllegalStateException("consent_required") or ("not_configured") before anything is
     * sent; StOperationRepo.drain treats both as a pause.
     */
    public static Response request(Context ctx, String method, String path, String body) throws IOException {
        if (!StPrefs.consentOk(ctx)) throw new IllegalStateException("consent_required");
        if (!StPrefs.ready(ctx)) throw new IllegalStateException("not_configured");
        // Plain string concatenation: apiBase and path are joined with no separator added or
        // removed.
        HttpURLConnection c = (HttpURLConnection) new URL(StPrefs.apiBase(ctx) + path).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestProperty("Accept", "application/json");
            // With a null body no output stream is opened, so such requests carry no Content-Type
            // header.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Sends the request and blocks for the status; a network IOException propagates to the
            // caller after disconnect runs.
            int code = c.getResponseCode();
            // For a non-2xx status getInputStream would throw, so the error stream is used
            // instead; it may be null, which read turns into "".
            InputStream in = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
            return new Response(code, read(in));
        } finally {
            c.disconnect();
        }
    }

    /**
     * Collects the stream in 4 KB chunks until end of stream and closes it; a null stream gives
     * "".
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream s = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = s.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
