package com.dranotia.android.domain.model.dr

import com.dranotia.android.MistMap

/**
 * Lookup yields null when no record is held for a map id.
 */
interface GeoRefCache {
    /**
     * Set proper GeoRef cache records with maps.
     */
    fun setGeoRefRecordsWith(maps: List<MistMap>)

    /**
     * Get a GeoRef cache record with a map's id.
     */
    fun getGeoRefRecordBy(mapId: String): DRGeoRefV2Record?
}
