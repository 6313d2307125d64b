/*
 * Each stream is a StateFlow, so collectors see only the latest frame per subject, and a frame
 * equal to the current one, as the data class compares them, is not emitted again.
 */
package com.dranotia.android.data.source.remote.websocket

import com.dranotia.android.data.model.WebsocketResponse
import com.dranotia.android.domain.model.websocket.WebSocketOpenResponse
import kotlinx.coroutines.flow.StateFlow

/**
 * The opened TLS session and the latest frame of each subject, for the EP services to collect.
 */
interface MistWebsocketListener {
    val webSocketOpenFlow: StateFlow<WebSocketOpenResponse>
    val epAuthFlow: StateFlow<WebsocketResponse>
    val epRestFlow: StateFlow<WebsocketResponse>
    val epReqFlow: StateFlow<WebsocketResponse>
    val epTelemetryFlow: StateFlow<WebsocketResponse>
    val epClientMsgFlow: StateFlow<WebsocketResponse>
}
