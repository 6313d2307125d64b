@file:JvmName("WSConnectionKt")

package com.dranotia.android.domain.model.websocket

/**
 * Uses a strict >, so retry is still refused at exactly timestamp + retryAfterMS.
 */
fun WSConnection.shouldReconnect(): Boolean {
    // If it is connected then we no longer need to reconnect
    if (this.isConnected) return false

    // If the server responded with a reason why we are not connected, but this reason
    //  does not allow us to re-try, then do not re-try.
    if (!(this.disconnectionReason?.shouldRetry ?: true)) return false

    // If there is a retry period specified in the WS connection, then we need to wait
    // until that time period has expired before we allow a retry. If that period has
    // expired, then enable retry

    return System.currentTimeMillis() > this.timestamp + this.retryAfterMS
}

/**
 * Negative once back-off has passed. For example, timestamp 1000, retryAfterMS 500 and now 1200
 * give 300.
 */
fun WSConnection.remainingBackOffTime(): Long {
    return (this.timestamp + this.retryAfterMS) - System.currentTimeMillis()
}
