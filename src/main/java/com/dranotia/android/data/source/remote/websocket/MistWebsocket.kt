/*
 * Connection contract; send reports whether the frame was accepted for sending.
 */
package com.dranotia.android.data.source.remote.websocket

/**
 * The websocket to the cloud; every frame is sent binary.
 */
interface MistWebsocket {
    fun connect()
    fun disconnect()
    fun send(bytes: ByteArray): Boolean
}
