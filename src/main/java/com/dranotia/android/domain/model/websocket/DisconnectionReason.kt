/*
 * Tags why a websocket connection ended and whether to reconnect; only AUTH_FAILURE refuses retry,
 * and code and reason are mutable on shared enum constants.
 */
package com.dranotia.android.domain.model.websocket

enum class DisconnectionReason(val shouldRetry: Boolean, var code: Int = 0, var reason: String = "") {
    AUTH_FAILURE(shouldRetry = false),
    SERVER_OVERLOADED(shouldRetry = true),
    GENERAL_DISCONNECTION(shouldRetry = true),
    GENERAL_FAILURE(shouldRetry = true)
}
