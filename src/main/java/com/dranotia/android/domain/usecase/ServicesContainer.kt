/*
 * Bundles the four domain services into one internal value so they can be passed around together.
 * As a data class, its equals, hashCode, copy and component functions are built from those four
 * references.
 */
package com.dranotia.android.domain.usecase

import com.dranotia.android.domain.usecase.service.CentralService
import com.dranotia.android.domain.usecase.service.KillSwitchService
import com.dranotia.android.domain.usecase.service.MistClientService
import com.dranotia.android.domain.usecase.service.SessionService

internal data class ServicesContainer(
    val killSwitchService: KillSwitchService,
    val sessionService: SessionService,
    val mistClient: MistClientService,
    val centralService: CentralService,
)
