package com.dranotia.android.domain.usecase.service

import com.dranotia.android.MistMap
import com.dranotia.android.domain.model.dr.DRResponse
import com.dranotia.android.domain.model.dr.GeoRefCache
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.location.EPResponse

/**
 * Dead reckoning. So far only the maps' georeference reaches it; estimates come with the DR
 * engine (issue 11), until then there are none.
 */
internal class RealDRService(private val geoRefCache: GeoRefCache) : DRService {
    private var ready = false

    override fun getDRVersion(): String = DR_VERSION

    override fun updateMaps(maps: MutableList<MistMap>) = geoRefCache.setGeoRefRecordsWith(maps)

    override fun setConnection(status: Boolean) {}

    override fun getDREstimatesWith(request: EPRequest): DRResponse? = null

    override fun updateDREstimateWith(response: EPResponse) {}

    override fun isReady(): Boolean = ready

    override fun setReady(ready: Boolean) {
        this.ready = ready
    }

    private companion object {
        const val DR_VERSION = "1.0"
    }
}
