/*
 * Gets each reply together with the socket it came on and its type string.
 */
package com.dranotia.android;

import org.java_websocket.WebSocket;

/**
 * Receives each ep-rest reply from the websocket client.
 */
public interface MistRestApiManagerListener {

    void onRestResponse(WebSocket conn, String response, String type);
}
