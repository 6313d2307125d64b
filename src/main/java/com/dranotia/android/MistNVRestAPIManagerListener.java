package com.dranotia.android;

/**
 * Each response arrives with its client, so one listener can serve several clients.
 */
interface MistNVRestAPIManagerListener {

    /**
     * Provides a listener of the response returned from a REST API.
     *
     * @see MistNVRestApiManager
     * @param client - the client the response belongs to.
     * @param endpoint - the URL or endpoint for the REST API
     * @param response - the response JSON received from the REST API.
     */
    void onRestResponse(MistNVWebSocketClient client, String endpoint, String response);
}
