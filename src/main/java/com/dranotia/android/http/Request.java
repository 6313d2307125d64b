/*
 * Holds one HTTP call's URL, method, optional authorization, body and proxy in public final
 * fields; each shorter constructor delegates to the five-argument one and passes null for every
 * value it omits.
 */
package com.dranotia.android.http;

import java.net.Proxy;
import java.net.URL;

public final class Request {
    public final URL url;
    public final String method;
    public final String authorization;
    public final byte[] body;
    public final Proxy proxy;


    public Request(URL url, String method) {
        this(url, method, null, null, null);
    }

    public Request(URL url, String method, byte[] body) {
        this(url, method, null, body, null);
    }

    public Request(URL url, String method, byte[] body, Proxy proxy) {
        this(url, method, null, body, proxy);
    }

    public Request(URL url, String method, String authorization, byte[] body) {
        this(url, method, authorization, body, null);
    }

    /**
     * Stores the arguments without checks; the body array is kept by reference, so later changes
     * to it show through this Request.
     */
    public Request(URL url, String method, String authorization, byte[] body, Proxy proxy) {
        this.url = url;
        this.method = method;
        this.authorization = authorization;
        this.body = body;
        this.proxy = proxy;
    }
}
