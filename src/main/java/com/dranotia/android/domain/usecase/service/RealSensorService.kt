/*
 * Bridges SensorDataCollector and the sensor getters. The collector calls onSensorEvent with an
 * Android sensor type and a reading, the reading goes into the cache of its kind, and each getter
 * drains its cache.
 */
package com.dranotia.android.domain.usecase.service

import android.hardware.Sensor
import com.dranotia.android.data.repositories.CacheRepository
import com.dranotia.android.domain.model.sensor.Accelerometer
import com.dranotia.android.domain.model.sensor.Altimeter
import com.dranotia.android.domain.model.sensor.Gyroscope
import com.dranotia.android.domain.model.sensor.Magnetometer
import com.dranotia.android.domain.usecase.sensor.SensorDataCollector
import com.dranotia.android.domain.usecase.sensor.SensorListener
import com.dranotia.android.external.config.MistConfiguration

/**
 * Routes each reading of the SensorDataCollector into the cache of its kind until it is taken.
 */
internal class RealSensorService(
    config: MistConfiguration,
    private val accelerometerCache: CacheRepository<Accelerometer>,
    private val gyroscopeCache: CacheRepository<Gyroscope>,
    private val magnetometerCache: CacheRepository<Magnetometer>,
    private val altimeterCache: CacheRepository<Altimeter>
) : SensorService, SensorListener {
    private val collector = SensorDataCollector(config, this)

    override fun start() = collector.start()

    override fun stop() = collector.stop()

    /**
     * Other sensor types are ignored. Each cast relies on the collector pairing the type with that
     * model class; a mismatched pair throws ClassCastException from this callback.
     */
    override fun onSensorEvent(type: Int, data: Any) {
        when (type) {
            Sensor.TYPE_ACCELEROMETER -> accelerometerCache.add(data as Accelerometer)
            Sensor.TYPE_GYROSCOPE -> gyroscopeCache.add(data as Gyroscope)
            Sensor.TYPE_MAGNETIC_FIELD -> magnetometerCache.add(data as Magnetometer)
            Sensor.TYPE_PRESSURE -> altimeterCache.add(data as Altimeter)
        }
    }

    override fun getAccelerometerData(): ArrayList<Accelerometer> = accelerometerCache.drain()

    override fun getGyroscopeData(): ArrayList<Gyroscope> = gyroscopeCache.drain()

    override fun getMagnetometerData(): ArrayList<Magnetometer> = magnetometerCache.drain()

    /**
     * Drains the whole altimeter cache but keeps only the newest reading. With 1012.9 and 1013.1
     * queued, 1013.1 is returned and both are gone; an empty cache gives null.
     */
    override fun getPressure(): Double? = altimeterCache.drain().lastOrNull()?.pressure
}
