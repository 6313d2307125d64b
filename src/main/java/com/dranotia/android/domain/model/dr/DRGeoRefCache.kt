package com.dranotia.android.domain.model.dr

import com.dranotia.android.MistMap
import com.dranotia.android.domain.usecase.logging.MistLogger

/**
 * Records live in the companion's recordsCache, so every instance shares one cache.
 */
class DRGeoRefCache : GeoRefCache {
    /**
     * setGeoRefRecordsWith takes in a list of maps and converts them to an
     * internal representation.
     * @param maps list of maps
     */
    // loop through the maps, and create a matching geoRefRecord for each
    override fun setGeoRefRecordsWith(maps: List<MistMap>) {
        // A map with no id, no geoRefParamsv2 or inactive params is skipped. Any record already
        // cached for it stays, because entries are only added or replaced, never removed.
        for (map in maps) {
            val mapID = map.id
            val geoRefParams = map.geoRefParamsv2

            if (mapID == null || geoRefParams == null) continue

            // Only proceed if the map's geoRefParams are active
            if (geoRefParams.active != true) continue
            val geoRec = DRGeoRefV2Record(mapID)

            geoRec.p1.apply {
                // A missing point or coordinate becomes 0.0. latLon.x is read as latitude and
                // latLon.y as longitude.
                x = geoRefParams.p1?.mistXy?.x ?: 0.0
                y = geoRefParams.p1?.mistXy?.y ?: 0.0
                lat = geoRefParams.p1?.latLon?.x ?: 0.0
                lon = geoRefParams.p1?.latLon?.y ?: 0.0
                setUTMfromLatLon() // we wont check if lat/lon is valid
            }
            geoRec.p2.apply {
                x = geoRefParams.p2?.mistXy?.x ?: 0.0
                y = geoRefParams.p2?.mistXy?.y ?: 0.0
                lat = geoRefParams.p2?.latLon?.x ?: 0.0
                lon = geoRefParams.p2?.latLon?.y ?: 0.0
                setUTMfromLatLon()
            }
            geoRec.p3.apply {
                x = geoRefParams.p3?.mistXy?.x ?: 0.0
                y = geoRefParams.p3?.mistXy?.y ?: 0.0
                lat = geoRefParams.p3?.latLon?.x ?: 0.0
                lon = geoRefParams.p3?.latLon?.y ?: 0.0
                setUTMfromLatLon()
            }

            // Validate UTM Zone Number and Zone Letter by verifying that all
            // points are in the same zone
            val zoneSameNumber = geoRec.p1.utmZoneNumber == geoRec.p2.utmZoneNumber &&
                    geoRec.p2.utmZoneNumber == geoRec.p3.utmZoneNumber
            // If the three points fall in different UTM zones, the record keeps zone 0 and is not
            // cached below.
            val zoneSameLetter = geoRec.p1.utmZoneLetter == geoRec.p2.utmZoneLetter &&
                    geoRec.p2.utmZoneLetter == geoRec.p3.utmZoneLetter
            val zoneCheckOK = zoneSameNumber && zoneSameLetter
            if (zoneCheckOK) {
                geoRec.utmZoneNumber = geoRec.p1.utmZoneNumber
                geoRec.utmZoneLetter = geoRec.p1.utmZoneLetter
            }

            // Compute 3x3 affine transformation matrix: mist coordinates (2D) -> UTM coordinates (2D)
            val src = arrayOf(
                    Point2D(geoRec.p1.x, geoRec.p1.y),
                    Point2D(geoRec.p2.x, geoRec.p2.y),
                    Point2D(geoRec.p3.x, geoRec.p3.y)
            )
            val dst = arrayOf(
                    Point2D(geoRec.p1.east, geoRec.p1.north),
                    Point2D(geoRec.p2.east, geoRec.p2.north),
                    Point2D(geoRec.p3.east, geoRec.p3.north)
            )
            // The matrix maps mist (x, y) to UTM (east, north).
            geoRec.transformMatrix = computeTransform(src, dst)

            if (geoRec.transformMatrix == null) {
                MistLogger.debug("GeoRefV2Record: Failed to compute transform matrix for mapId: $mapID")
            }

            // Check the zone params and computed transform matrix actually worked
            if (geoRec.transformMatrix != null && zoneCheckOK) {
                // This replaces any earlier record for the same map id.
                recordsCache[mapID] = geoRec
                MistLogger.verbose("GeoRefV2Record: Updated cache for mapId: $mapID")
            }
        }
    }

    /**
     * Returns null for a map id that was never cached successfully.
     */
    override fun getGeoRefRecordBy(mapId: String): DRGeoRefV2Record? {
        return recordsCache[mapId]
    }

    // computeTransform computes the 3x3 affine transformation matrix that maps three 2D source
    // coordinates onto three 2D destination coordinates
    // @param src:         Three 2D source coordinates, packed as an array.
    // @param dst:         Three 2D destination coordinates, packed as an array.
    // @returns:           A `Matrix` that describes a 3x3 affine transformation matrix, or null if
    //                     the transform could not be computed.
    private fun computeTransform(src: Array<Point2D>, dst: Array<Point2D>): Matrix? {
        // Compute a normalized coordinate system for `src`
        val unitToSrc = computeNormTransform(src[0], src[1], src[2])
        // Compute a normalized coordinate system for `dst`
        val unitToDst = computeNormTransform(dst[0], dst[1], dst[2])

        // Compute the inverse of the matrix describing `src`'s normalized coordinate system
        val srcToUnit: Matrix
        try {
            // Collinear src points give a zero determinant (dx1*dy2 - dx2*dy1), so this matrix has
            // no inverse. The ArithmeticException path returns null.
            srcToUnit = unitToSrc.inv3()
        } catch (e: ArithmeticException) {
            MistLogger.warn("Inverting affine matrix failed!")
            return null
        }

        // Multiplying by the identity leaves unitToDst unchanged. The order unitToDst * srcToUnit
        // matters: it sends src to the unit frame first, then to dst.
        val m1 = Matrix.identity(3)
        val m2 = m1.mul(unitToDst)
        return m2?.mul(srcToUnit)
    }

    // computeNormTransform computes the affine transform for the 2D coordinate system spanned by
    // the three given points.
    // @param p0, p1, p2:  3 2D points describing a 2D coordinate system.
    // @returns:           A `Matrix` that describes a 3x3 affine transformation matrix, that maps
    //                     the homogeneous points `(0, 0, 1)^T`, `(1, 0, 1)^T` and `(0, 1, 1)^T`
    //                     to `p0`, `p1` and `p2` respectively.
    private fun computeNormTransform(p0: Point2D, p1: Point2D, p2: Point2D): Matrix {
        // For p0=(1,2), p1=(3,2), p2=(1,5), the columns are (2,0), (0,3) and translation (1,2). So
        // (1,0,1) maps to (3,2) and (0,1,1) maps to (1,5).
        val dx1 = (p1.x - p0.x)
        val dy1 = (p1.y - p0.y)
        val dx2 = (p2.x - p0.x)
        val dy2 = (p2.y - p0.y)
        val ds = arrayOf(
                doubleArrayOf(dx1, dx2, p0.x),
                doubleArrayOf(dy1, dy2, p0.y),
                doubleArrayOf(0.0, 0.0, 1.0)
        )
        return Matrix(ds)
    }

    companion object {
        private var instance: DRGeoRefCache? = null
        /**
         * Creates the instance on the first call and returns that same instance afterwards.
         */
        fun getInstance(): DRGeoRefCache? {
            if (instance == null) {
                instance = DRGeoRefCache()
            }
            return instance
        }

        private val recordsCache = HashMap<String, DRGeoRefV2Record>()
    }
}
