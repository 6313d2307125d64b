package com.dranotia.android.domain.usecase.service

/**
 * Internal to the SDK. These are the connection states of the EP service.
 */
internal enum class EPServiceStatus {
    NOT_CONNECTED,     // disconnected
    CONNECTING,        // when we are trying to connect
    CONNECTED,         // when we are connected
    OVERLOADED
}
