/*
 * Built by WebsocketHelper from each incoming frame; isEmpty ignores the handle, so a frame
 * carrying only a handle counts as empty.
 */
package com.dranotia.android.data.model

/**
 * One frame from the cloud: its subject, handle byte and UTF-8 body. The no-arg value is the empty
 * frame the listener's flows start with.
 */
data class WebsocketResponse(
    val subject: String = "",
    val handle: Int = 0,
    val data: String = ""
) {
    fun isEmpty(): Boolean = subject.isEmpty() && data.isEmpty()
}
