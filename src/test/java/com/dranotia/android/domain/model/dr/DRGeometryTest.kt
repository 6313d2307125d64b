package com.dranotia.android.domain.model.dr

import com.dranotia.android.LatLon
import com.dranotia.android.MistMap
import com.dranotia.android.MistXy
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The dead-reckoning geometry: the 3x3 inverse, and a map's mist x/y to lat/lon through its georef. */
class DRGeometryTest {

    @Test
    fun inverseUndoesTheMatrixAndASingularOneThrows() {
        val m = Matrix(arrayOf(doubleArrayOf(2.0, 1.0, 3.0), doubleArrayOf(0.0, 1.0, 4.0), doubleArrayOf(1.0, 0.0, 1.0)))
        val product = m.mul(m.inv3())!!.data
        for (i in 0..2) assertArrayEquals(Matrix.identity(3).data[i], product[i], 1e-12)
        val singular = Matrix(arrayOf(doubleArrayOf(1.0, 2.0, 0.0), doubleArrayOf(2.0, 4.0, 0.0), doubleArrayOf(0.0, 0.0, 1.0)))
        assertThrows(ArithmeticException::class.java) { singular.inv3() }
    }

    /** The stand-in's map, parsed by Gson as the REST service does. */
    private fun standInMap(): MistMap {
        val data = JsonParser.parseString(File("stubs/server/standin-data.json").readText()).asJsonObject
        return Gson().fromJson(data.getAsJsonArray("maps")[0], MistMap::class.java)
    }

    @Test
    fun mistXyMapsToLatLonThroughTheMapsThreeGeorefPoints() {
        val map = standInMap()
        val cache = DRGeoRefCache()
        cache.setGeoRefRecordsWith(listOf(map))
        val record = cache.getGeoRefRecordBy(map.id!!)!!
        // p1 (0,0) is (37, -122), p2 (50,0) is 50 m east, p3 (0,40) is 40 m south.
        for ((x, y, lat, lon) in listOf(listOf(50.0, 40.0, 36.99963948, -121.9994376), listOf(25.0, 20.0, 36.99981974, -121.9997188))) {
            val point = GeoPoint2D(x, y).apply { setUTMfromXY(record) }
            assertEquals(lat, point.lat, 2e-6)
            assertEquals(lon, point.lon, 2e-6)
        }
        // The same map just south of the equator (UTM band M, which carries the false northing).
        map.id = "south"
        map.geoRefParamsv2!!.p1!!.latLon = LatLon(-1.3, 36.8)
        map.geoRefParamsv2!!.p2!!.latLon = LatLon(-1.3, 36.80044927)
        map.geoRefParamsv2!!.p3!!.latLon = LatLon(-1.30036175, 36.8)
        cache.setGeoRefRecordsWith(listOf(map))
        val south = GeoPoint2D(25.0, 20.0).apply { setUTMfromXY(cache.getGeoRefRecordBy("south")!!) }
        assertEquals(-1.300180875, south.lat, 2e-6)
        assertEquals(36.800224635, south.lon, 2e-6)
        // Collinear georef points leave the transform without an inverse: no record for that map.
        map.id = "collinear"
        map.geoRefParamsv2!!.p3!!.mistXy = MistXy(100.0, 0.0)
        cache.setGeoRefRecordsWith(listOf(map))
        assertNull(cache.getGeoRefRecordBy("collinear"))
    }
}
