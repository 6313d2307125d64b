/*
 * Feeds one accelerometer reading, one magnetometer reading and two pressure readings through
 * Host.sense into a started RealSensorService built on four separate cache repositories. It then
 * fills an EPRequest from the service's getters, as a location request would be filled. The
 * assertions check that each reading lands under its own field, that no gyroscope data appears
 * without a gyroscope reading, and that reading the data takes it.
 */
package com.dranotia.android.domain.usecase.service

import android.hardware.Sensor
import com.dranotia.android.Host
import com.dranotia.android.data.repositories.RealCacheRepository
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.external.config.MistConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sensors as IndoorLocationManager.sensorService() builds them, with readings fed through Robolectric's sensor manager. */
@RunWith(RobolectricTestRunner::class)
class RealSensorServiceTest {

    @Test
    fun eachReadingReachesOneRequestUnderItsKind() {
        val app = Host.phone()
        val service = RealSensorService(MistConfiguration(app, "P-standin-token", "6f1a2b3c-4d5e-4f60-8a7b-9c0d1e2f3a4b"),
            RealCacheRepository(), RealCacheRepository(), RealCacheRepository(), RealCacheRepository())
        service.start()
        Host.sense(Sensor.TYPE_ACCELEROMETER, 0.5f, 0.25f, 9.75f)
        Host.sense(Sensor.TYPE_MAGNETIC_FIELD, -30f, 0f, -40f)
        Host.sense(Sensor.TYPE_PRESSURE, 1013.25f)
        // The second pressure reading; the asserted 1012.5 is this latest value, not 1012.875, the
        // mean of the two.
        Host.sense(Sensor.TYPE_PRESSURE, 1012.5f)

        val request = EPRequest(rawAcc = service.getAccelerometerData(), gyroscope = service.getGyroscopeData(),
            magneticField = service.getMagnetometerData(), milliBars = service.getPressure())
        // single() requires exactly one accelerometer sample, with its x, y and z as they were
        // fed.
        assertEquals(listOf(0.5, 0.25, 9.75), request.rawAcc.map { listOf(it.x, it.y, it.z) }.single())
        assertEquals(listOf(-30.0, 0.0, -40.0), request.magneticField.map { listOf(it.x, it.y, it.z) }.single())
        assertTrue(request.gyroscope.isEmpty())
        assertEquals(1012.5, request.milliBars!!, 1e-9)
        // Taken once: the next request starts empty.
        assertTrue(service.getAccelerometerData().isEmpty())
        assertNull(service.getPressure())
        service.stop()
    }
}
