package com.dranotia.android.domain.usecase.service

/**
 * Private to this file. These are the connection states of the EP service.
 */
private enum class EPServiceStatus {
    NOT_CONNECTED,     // disconnected
    CONNECTING,        // when we are trying to connect
    CONNECTED,         // when we are connected
    OVERLOADED
}
