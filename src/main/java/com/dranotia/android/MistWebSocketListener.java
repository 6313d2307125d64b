/*
 * Callbacks through which the web socket client reports connection changes, incoming messages
 * sorted by kind, and errors; every callback except onError also receives the socket that produced
 * the event.
 */
package com.dranotia.android;

import org.java_websocket.WebSocket;

interface MistWebSocketListener
{
        void onConnected(final WebSocket socket);

        void onMessage(final WebSocket webSocket, final String message);

        /**
         * Reports the response's message type and request ID rather than the message text.
         */
        void onLocationResponse (final WebSocket webSocket, final String messageType, final int requestId);

        void onNotificationMessage (final WebSocket webSocket, final String message);

        void onDisconnected(final WebSocket socket, final int errorCode, final String message);

        void onError (final Exception e);

        void onConnectionStatus (final WebSocket webSocket, final String message);

        void onHealthCheck (final WebSocket webSocket, final String message);

        void onReceivedTime (final WebSocket webSocket, final String message);
}
