package com.dranotia.android.domain.usecase.websocket

import com.dranotia.android.data.source.remote.websocket.MistWebsocketListener
import com.dranotia.android.domain.usecase.service.DRService

/**
 * The services of one websocket, for RealEPService.
 */
internal class EPServiceContainer(
    val epAuthorizationService: EPAuthorizationService,
    val epRestService: RealEPRestService,
    val epLocationService: RealEPLocationService,
    val epTelemetryService: EPTelemetryService,
    val drService: DRService,
    val listener: MistWebsocketListener
)
