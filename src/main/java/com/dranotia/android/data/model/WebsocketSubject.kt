/*
 * Each value is written as UTF-8 after a one-byte length in every outgoing frame.
 */
package com.dranotia.android.data.model

/**
 * The frame subjects the client routes, as they appear on the wire.
 */
enum class WebsocketSubject(val value: String) {
    EP_AUTH("ep-auth"),
    EP_REST("ep-rest"),
    EP_REQ("ep-req"),
    EP_CLIENT_MSG("ep-client-msg")
}
