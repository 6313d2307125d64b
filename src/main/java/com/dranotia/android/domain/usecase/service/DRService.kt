/*
 * Contract for a DR estimation component: it takes maps and connection status, builds a nullable
 * DRResponse from an EP request, updates its estimate from EP responses, and keeps a ready flag.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.MistMap
import com.dranotia.android.domain.model.dr.DRResponse
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.location.EPResponse

internal interface DRService {
    fun getDRVersion(): String
    fun updateMaps(maps: MutableList<MistMap>)
    fun setConnection(status: Boolean)
    fun getDREstimatesWith(request: EPRequest): DRResponse?
    fun updateDREstimateWith(response: EPResponse)
    fun isReady(): Boolean
    fun setReady(ready: Boolean)
}
