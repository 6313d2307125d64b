/*
 * Makes one blocking exchange per execute. It opens the connection through the request's proxy if
 * one is set, sets the method and an optional Authorization header, and writes the body. It then
 * reads the status and body, and always disconnects. Connection failures reach the caller as
 * IOException.
 */
package com.dranotia.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * HttpHandler over HttpURLConnection. A body is sent as JSON; the reply body is read from the
 * error stream for non-2xx statuses.
 */
public class UrlConnectionHttpHandler implements HttpHandler {

    @Override
    public Response execute(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) (request.proxy == null
                ? request.url.openConnection() : request.url.openConnection(request.proxy));
        try {
            connection.setRequestMethod(request.method);
            if (request.authorization != null) {
                connection.setRequestProperty("Authorization", request.authorization);
            }
            if (request.body != null) {
                // Output must be enabled before getOutputStream.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body);
                }
            }
            int status = connection.getResponseCode();
            // Only statuses of 400 and up read the error stream, so a 3xx body comes from the
            // input stream. A null error stream yields an empty body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(status, in == null ? "" : readAll(in));
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // Decoded as UTF-8, whatever charset the reply declares.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
