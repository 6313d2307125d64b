/*
 * Keeps one DREstimationData under the object's lock. updateDREstimateWith stores each location
 * reply's fix and transform. getDREstimatesWith runs one native step per request and turns it into
 * a DRResponse. setConnection switches between anchoring to the fix and advancing the position
 * locally. The native library is initialised lazily on first use, and when it cannot load, every
 * estimate is null. The ready flag is only stored and returned here.
 */
package com.dranotia.android.domain.usecase.service

import android.hardware.SensorManager
import com.dranotia.android.MistMap
import com.dranotia.android.domain.model.dr.DRMetaData
import com.dranotia.android.domain.model.dr.DRResponse
import com.dranotia.android.domain.model.dr.GeoPoint2D
import com.dranotia.android.domain.model.dr.GeoRefCache
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.location.EPResponse
import com.dranotia.android.domain.usecase.dr.DREstimateData
import com.dranotia.android.domain.usecase.dr.DrLib
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.google.gson.Gson
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Dead reckoning through the native engine (DrLib), as dr/LocalCloud.java does it: it keeps the
 * last LE fix and map, takes one DR step per EP request, and while the websocket is down tracks
 * the position by itself from the snapped heading and speed. Estimates are georeferenced through
 * the maps' georef records. Without the native library there are no estimates.
 */
internal class RealDRService(private val geoRefCache: GeoRefCache) : DRService {
    private var ready = false
    /**
     * Both scales start at 1.0, so DR runs unscaled until a valid SVD fit arrives and the link
     * drops.
     */
    private val state = DREstimationData(drScale = 1.0, svdScale = 1.0)
    private var isWebsocketConnected = true
    /**
     * Starts true, so the first false counts as a drop and triggers the correction.
     */
    private var webSocketPrevState = true
    private val gson = Gson()

    /** DrLib.initDR on first use; false when libdrlib cannot be loaded. */
    private val drLib: Boolean by lazy {
        try {
            DrLib.initDR()
            true
        } catch (e: LinkageError) {
            MistLogger.error("DR library not available: ${e.message}")
            false
        }
    }

    override fun getDRVersion(): String = DR_VERSION

    override fun updateMaps(maps: MutableList<MistMap>) = geoRefCache.setGeoRefRecordsWith(maps)

    /** The SVD correction runs only on a change from connected to disconnected. */
    @Synchronized
    override fun setConnection(status: Boolean) {
        isWebsocketConnected = status
        if (!status) {
            // Repeated false calls run onDisconnect only once; a later true re-arms it.
            if (webSocketPrevState) {
                onDisconnect()
                webSocketPrevState = false
            }
        } else {
            webSocketPrevState = true
        }
    }

    /** With a valid SVD fit, DR takes its heading and, until reconnected, its scale. */
    private fun onDisconnect() {
        if (!state.isSVDValid || !drLib) return
        // The fitted heading is negated, wrapped and then snapped, so a svdHeading of 100 becomes
        // 260 before snapping.
        DrLib.adjustHeading(DRMetaData.snapHeading(norm360(-state.svdHeading)))
        // This scale lasts only while disconnected, because every connected request resets it to
        // 1.0.
        state.drScale = state.svdScale
    }

    @Synchronized
    override fun getDREstimatesWith(request: EPRequest): DRResponse? {
        if (!drLib) return null
        val meta = DRMetaData()
        meta.magHeading = magneticHeading(request)
        if (isWebsocketConnected) state.drScale = 1.0
        val result = DrLib.getDrEstimateWith(
            DREstimateData(gson.toJson(request), state.drScale, meta.magHeading, state.leX, state.leY, state.vX, state.vY)
        ) ?: return null
        // {status, heading, speed, x, y, vx, vy}; only status is read unless it is 0 (valid).
        meta.status = result[0].toInt()
        // A failed estimate moves nothing, so a connected position stays at the LE anchor.
        var drX = 0.0
        var drY = 0.0
        // Velocities are cleared before the step, so a failed step passes zeros to the next call.
        state.vX = 0.0
        state.vY = 0.0
        if (meta.status == 0) {
            meta.heading = norm360(result[1])
            meta.speed = result[2]
            drX = result[3]
            drY = result[4]
            state.vX = result[5]
            state.vY = result[6]
        }
        state.drHeading = meta.heading
        meta.vx = state.vX
        meta.vy = state.vY
        meta.mapId = state.leMapId
        meta.isDRParamsPresent = true
        // For example, leX 10, leY 5, drX 2 and drY 3 give x 8 and y 8.
        if (isWebsocketConnected) {
            // The DR displacement is applied to the LE anchor, x subtracted and y added.
            meta.x = state.leX - drX
            meta.y = state.leY + drY
        } else if (meta.status == 0) {
            val heading = Math.toRadians(DRMetaData.snapHeading(meta.heading))
            val speed = DRMetaData.snapVelocity(meta.speed)
            state.leX -= speed * cos(heading)
            state.leY += speed * sin(heading)
            meta.x = state.leX
            meta.y = state.leY
        }
        // Without a georef record for the map, latitude, longitude and UTM fields keep their
        // DRMetaData values.
        val record = geoRefCache.getGeoRefRecordBy(meta.mapId)
        if (record == null) {
            MistLogger.debug("DR: map ${meta.mapId} has no georef")
        } else {
            val point = GeoPoint2D(meta.x, meta.y).apply { setUTMfromXY(record) }
            meta.lat = point.lat
            meta.lon = point.lon
            meta.easting = point.east
            meta.northing = point.north
            meta.zoneLetter = point.utmZoneLetter
            meta.zoneNumber = point.utmZoneNumber
        }
        return DRResponse.createWith(meta)
    }

    /**
     * The LE fix: its map (a reply without one changes nothing), position and, when the reply's
     * Transform holds [heading, scale], the SVD fit of DR to LE.
     */
    @Synchronized
    override fun updateDREstimateWith(response: EPResponse) {
        // A reply with no MapName returns here, before any field changes.
        state.leMapId = response.MapName ?: return
        state.leX = response.X
        state.leY = response.Y
        // A Transform with fewer than two values clears the fit, so a later drop applies no
        // correction.
        state.isSVDValid = response.Transform.size >= 2
        if (state.isSVDValid) {
            state.svdHeading = response.Transform[0]
            state.svdScale = response.Transform[1]
        }
    }

    override fun isReady(): Boolean = ready

    override fun setReady(ready: Boolean) {
        this.ready = ready
    }

    /**
     * The circular mean of the request's magnetometer azimuths (tilt from the mean RawAcc) plus
     * the declination, in [0, 360); with no usable reading (atan2(0, 0)) the mean is 0.
     */
    private fun magneticHeading(request: EPRequest): Double {
        val acc = request.rawAcc
        // The sum points the same way as the mean, and direction is all that getRotationMatrix
        // uses. An empty rawAcc gives a zero vector, and then every reading is skipped.
        val gravity = floatArrayOf(
            acc.sumOf { it.x }.toFloat(), acc.sumOf { it.y }.toFloat(), acc.sumOf { it.z }.toFloat()
        )
        val rotation = FloatArray(9)
        val orientation = FloatArray(3)
        var sinSum = 0.0
        var cosSum = 0.0
        for (m in request.magneticField) {
            val field = floatArrayOf(m.x.toFloat(), m.y.toFloat(), m.z.toFloat())
            // A reading is skipped when no rotation can be formed, as in free fall or with the
            // field parallel to gravity.
            if (!SensorManager.getRotationMatrix(rotation, null, gravity, field)) continue
            val azimuth = SensorManager.getOrientation(rotation, orientation)[0].toDouble()
            // Averaging sines and cosines keeps readings of 350 and 10 degrees at 0, not 180.
            sinSum += sin(azimuth)
            cosSum += cos(azimuth)
        }
        // The declination is added in degrees, so a mean of 5 becomes -8 and wraps to 352.
        return norm360(Math.toDegrees(atan2(sinSum, cosSum)) + MAG_DECLINATION)
    }

    /** Wraps once, so [-360, 720) lands in [0, 360). */
    private fun norm360(heading: Double): Double = when {
        heading < 0 -> heading + 360
        heading >= 360 -> heading - 360
        else -> heading
    }

    private companion object {
        const val DR_VERSION = "1.0"
        /**
         * Degrees added to every magnetometer heading.
         */
        const val MAG_DECLINATION = -13.0
    }
}
