/*
 * Holds one point in local x/y, UTM and latitude/longitude form, and converts between them in
 * place. setUTMfromXY maps x/y through a georeference record's matrix to easting/northing, copies
 * the record's zone, then inverts the projection to fill lat/lon. setUTMfromLatLon goes the other
 * way, deriving zone, band letter, easting and northing from lat/lon. Callers must set the inputs
 * (x/y or lat/lon) before calling, since both methods read and overwrite the shared fields.
 */
package com.dranotia.android.domain.model.dr

import com.dranotia.android.domain.usecase.logging.MistLogger

class GeoPoint2D {
    var  x:Double = 0.0
    var  y:Double = 0.0
    var lat: Double = 0.0
    var lon: Double = 0.0
    var east: Double = 0.0
    var north: Double = 0.0
    /**
     * Stays Char.MIN_VALUE until a conversion runs; that value compares below 'M', so setUTMfromXY
     * would treat it as southern.
     */
    var utmZoneLetter: Char = Char.MIN_VALUE
    var utmZoneNumber: Int = 0

    constructor()

    /**
     * Only x and y are set here; every other field stays 0 until one of the conversion methods
     * runs.
     */
    constructor(x: Double, y: Double) {
        this.x = x
        this.y = y
    }

    override fun toString(): String {
        return "PointGeoRefV2 [x=$x, y=$y, lat=$lat, lon=$lon, north=$north, east=$east, utmZoneLetter=$utmZoneLetter, utmZoneNumber=$utmZoneNumber]"
    }

    fun setUTMfromXY(geoRec: DRGeoRefV2Record) {
        // 計算矩陣乘法 MatB dot matrix Vector
        val at = geoRec.transformMatrix
        // With no matrix the method logs and returns early, leaving every field, lat/lon included,
        // unchanged.
        if (at == null) {
            MistLogger.error("setUTMfromXY: the transformation matrix is null, cannot convert XY to UTM")
            return
        }

        // Declare the corresponding array first.
        val src = arrayOf(
                doubleArrayOf(x),
                doubleArrayOf(y),
                doubleArrayOf(1.0))

        val srcVector = Matrix(src)
        val dstVector = at.mul(srcVector)

        // 將矩陣乘法轉回 UTM 格式
        east = dstVector?.data?.get(0)?.get(0) ?: 0.0
        this.north = dstVector?.data?.get(1)?.get(0) ?: 0.0
        this.utmZoneLetter = geoRec.utmZoneLetter
        this.utmZoneNumber = geoRec.utmZoneNumber

        // Inverse UTM projection: convert the UTM coordinates back to latitude/longitude
        val Zone = utmZoneNumber
        val Northing = this.north
        val Easting = east
        // Bands above 'M' are northern; 'M' and below have 10,000,000 removed, undoing the offset
        // setUTMfromLatLon adds.
        val hem = if (this.utmZoneLetter > 'M') 'N' else 'S'
        val adjustedNorth = if (hem == 'S') Northing - 10000000 else Northing

        // phi1 is a first latitude estimate in radians from northing alone; the following terms
        // correct it using the easting.
        val phi1 = adjustedNorth / 6.366197724E06 / 0.9996
        val cosPhiSq = Math.pow(Math.cos(phi1), 2.0)
        val v = 6.3970337875500005E06 / Math.sqrt(1 + 0.006739496742 * cosPhiSq)
        val a = (Easting - 500000) / v
        val eta = 0.006739496742 * Math.pow(a, 2.0) / 2 * cosPhiSq
        val xi = a * (1 - eta / 3)
        val sinhXi = (Math.exp(xi) - Math.exp(-xi)) / 2
        val sin2Phi = Math.sin(2 * adjustedNorth / 6.366197724E06 / 0.9996)
        val j2 = phi1 + sin2Phi / 2
        val jSum = 3 * j2 + sin2Phi * cosPhiSq
        val alpha = 0.0050546225565
        val bm = 6.3970337875500005E06 * (phi1 - alpha * j2 + Math.pow(alpha, 2.0) * 5 / 3 * jSum / 4 -
                Math.pow(alpha, 3.0) * 35 / 27 * (5 * jSum / 4 + sin2Phi * cosPhiSq * cosPhiSq) / 3)
        val b = (adjustedNorth - bm) / v * (1 - eta) + phi1
        val delta = Math.atan(sinhXi / Math.cos(b))
        val tao = Math.atan(Math.cos(delta) * Math.tan(b))

        var latitude = (phi1 + (1 + 0.006739496742 * cosPhiSq -
                0.006739496742 * Math.sin(phi1) * Math.cos(phi1) * (tao - phi1) * 3 / 2) * (tao - phi1)) * 180 / Math.PI
        // Rounds to 7 decimals: e.g. 25.03456789 becomes 250345678.9, rounds to 250345679, then
        // divides back to 25.0345679.
        latitude = Math.round(latitude * 10000000).toDouble()
        latitude /= 10000000.0

        // Zone * 6 - 183 gives the zone's center longitude, e.g. zone 51 gives 123, and delta adds
        // the offset from it.
        var longitude = delta * 180 / Math.PI + Zone * 6 - 183
        longitude = Math.round(longitude * 10000000).toDouble()
        longitude /= 10000000.0

        lat = latitude
        lon = longitude
    }

    fun setUTMfromLatLon (){
        val Lat = lat
        val Lon = lon

        //Place in appropriate Zone
        val Zone: Int = Math.floor(Lon / 6 + 31).toInt()

        //Convert latitude to UTM Zone Letter
        val Letter: Char = when {
            // Branches match top-down, so each band's lower bound is inclusive: Lat 25.0 fails <
            // 24.0 and gets 'R'.
            Lat < -72.0 -> 'C'
            Lat < -64.0 -> 'D'
            Lat < -56.0 -> 'E'
            Lat < -48.0 -> 'F'
            Lat < -40.0 -> 'G'
            Lat < -32.0 -> 'H'
            Lat < -24.0 -> 'J'
            Lat < -16.0 -> 'K'
            Lat < -8.0 -> 'L'
            Lat < 0.0 -> 'M'
            Lat < 8.0 -> 'N'
            Lat < 16.0 -> 'P'
            Lat < 24.0 -> 'Q'
            Lat < 32.0 -> 'R'
            Lat < 40.0 -> 'S'
            Lat < 48.0 -> 'T'
            Lat < 56.0 -> 'U'
            Lat < 64.0 -> 'V'
            Lat < 72.0 -> 'W'
            else -> 'X'
        }

        val LatRad = Lat * Math.PI / 180
        // Longitude offset from the zone's center in radians; for Lon 121.5 in zone 51 this is
        // -1.5 degrees.
        val LongRadZone = Lon * Math.PI / 180 - (6 * Zone - 183) * Math.PI / 180
        val LatCos = Math.cos(LatRad)
        val A = LatCos * Math.sin(LongRadZone)
        val Xi = 0.5 * Math.log((1 + A) / (1 - A))

        var Easting: Double = Xi * 0.9996 * 6.39959362E06 /
                Math.pow(1 + Math.pow(0.0820944379, 2.0) * Math.pow(LatCos, 2.0), 0.5) *
                (1 + Math.pow(0.0820944379, 2.0) / 2 * Math.pow(Xi, 2.0) * Math.pow(LatCos, 2.0) / 3) + 500000

        //Round the Easting & Northing to two decimal place
        Easting = Math.round(Easting * 100) * 0.01

        val Sin2Lat = Math.sin(2 * Lat * Math.PI / 180)
        val J2 = LatRad + Sin2Lat / 2
        val JSum = 3 * J2 + Sin2Lat * Math.pow(LatCos, 2.0)
        var Northing: Double = (Math.atan(Math.tan(LatRad) / Math.cos(LongRadZone)) - LatRad) * 0.9996 * 6.399593625E06 /
                Math.sqrt(1 + 0.006739496742 * Math.pow(LatCos, 2.0)) *
                (1 + 0.003369748371 * Math.pow(Xi, 2.0) * Math.pow(LatCos, 2.0)) +
                6.3970337875500005E06 * (LatRad - 0.005054622556 * J2 + 4.258201531e-05 * JSum / 4 -
                1.674057895e-07 * (5 * JSum / 4 + Sin2Lat * Math.pow(LatCos, 2.0) * Math.pow(LatCos, 2.0)) / 3)

        // Bands up to 'M' are southern and carry the false northing.
        if (Letter <= 'M') {
            Northing += 10000000.0
        }
        // Rounded after the offset so northern and southern values are rounded the same way.
        Northing = Math.round(Northing * 100) * 0.01

        utmZoneLetter = Letter
        utmZoneNumber = Zone
        this.north = Northing
        this.east = Easting
    }

}
