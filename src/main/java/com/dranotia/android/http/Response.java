/*
 * Immutable result of one call, as UrlConnectionHttpHandler returns it.
 */
package com.dranotia.android.http;

/**
 * Status code and body text of one HTTP exchange.
 */
public final class Response {
    public final int statusCode;
    public final String body;

    public Response(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * True for any 2xx status.
     */
    public boolean isSuccess() {
        // For example, 204 passes; 199, 304 and 404 do not.
        return statusCode >= 200 && statusCode < 300;
    }
}
