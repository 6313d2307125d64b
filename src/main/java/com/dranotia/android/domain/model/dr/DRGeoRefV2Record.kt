package com.dranotia.android.domain.model.dr

/**
 * Holds one map's three reference points, UTM zone and mist-to-UTM matrix. The zone stays 0 unless
 * all three points agree.
 */
class DRGeoRefV2Record // class representation of the georef v2 params of a map
(mapID: String) {
    var p1 = GeoPoint2D()
    var p2 = GeoPoint2D()
    var p3 = GeoPoint2D()
    var utmZoneNumber: Int = 0
    var utmZoneLetter: Char = 0.toChar()
    var transformMatrix: Matrix? = null
    var mapId: String = mapID
}
