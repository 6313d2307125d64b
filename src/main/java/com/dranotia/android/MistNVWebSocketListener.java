package com.dranotia.android;

/**
 * Most callbacks pass the client, so one listener can tell its connections apart.
 */
interface MistNVWebSocketListener {

    /**
     * Called when a connection to the web Socket is made.
     */
    void onConnected(MistNVWebSocketClient client);

    /**
     * Called when a connection to the web Socket is lost.
     *
     * @param code   -- Close code from websocket protocol.
     * @param reason -- String value describing the reason for the disconnection.
     */
    void onDisconnected(MistNVWebSocketClient client, int code, String reason);

    /**
     * A string message received from the server.
     *
     * @param message -- String value received from the server.
     */
    void onMessage(MistNVWebSocketClient client, String message);

    /**
     * No client is passed here, so the callback alone cannot identify the failing connection.
     */
    void onError(Exception e);

    void onLocationResponse(MistNVWebSocketClient client, String locationResponse, int numberOfLocationResponses);

    void onConnectionStatus(MistNVWebSocketClient client, String statusResponse);

    void onNotificationMessage(MistNVWebSocketClient client, String notificationResponse);

    void onReceivedTime(MistNVWebSocketClient client, String timeResponse);

    /**
     *  In certain scenarios, the server sends a back off response to the client.
     *  This callback is used when there is such a response received for the client
     *  to act upon.
     * @param duration -- how long the client should back off.
     * @param reason -- why the server asked the client to back off.
     */
    void socketConnectionBackOff(long duration, MistBackOffReason reason);
    enum MistBackOffReason {
        ServerOverloaded
    };

    void socketConnectionClosedWithAuthStatus(MistConnectionClosedWithAuthStatus authStatus);
    enum MistConnectionClosedWithAuthStatus {
        AuthorizationSuccess,
        AuthorizationFailure,
        AuthorizationUnknown
    };

}
