/*
 * The contract RealSensorService fulfils. Readings gather only between start and stop, and each
 * getter empties what it returns, so two callers of one getter split the readings between them.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.domain.model.sensor.Accelerometer
import com.dranotia.android.domain.model.sensor.Gyroscope
import com.dranotia.android.domain.model.sensor.Magnetometer

/**
 * The phone's motion sensors and barometer for the EP requests. Each getter hands over what was
 * read since its last call: RawAcc, Gyroscope, MagneticField and MilliBars.
 */
internal interface SensorService {
    fun start()
    fun stop()
    fun getAccelerometerData(): ArrayList<Accelerometer>
    fun getGyroscopeData(): ArrayList<Gyroscope>
    fun getMagnetometerData(): ArrayList<Magnetometer>
    /** The latest pressure in hPa (= mbar) since the last call, or null. */
    fun getPressure(): Double?
}
