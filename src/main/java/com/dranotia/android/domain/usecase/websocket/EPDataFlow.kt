package com.dranotia.android.domain.usecase.websocket

import com.dranotia.android.domain.model.websocket.WSConnection
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The state one SDK run shares between the websocket listener and the EP services: the connection
 * state, and whether authorization has failed often enough to need a new enrolment.
 */
class EPDataFlow {
    val wsConnectionFlow = MutableStateFlow<WSConnection?>(null)
    val authFailureFlow = MutableStateFlow(false)
}
