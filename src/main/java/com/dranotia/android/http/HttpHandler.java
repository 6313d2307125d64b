/*
 * Single call that turns a Request into a Response or throws IOException.
 */
package com.dranotia.android.http;

import java.io.IOException;

public interface HttpHandler {

    Response execute(Request request) throws IOException;

}
