/*
 * Reads the device's accelerometer, pressure sensor, gyroscope and magnetometer on a dedicated
 * HandlerThread, wraps each reading in a model object and passes it to a SensorListener. start()
 * looks up the SensorManager and the default sensors from the configured context, then starts the
 * thread. It then registers this object for each sensor with that thread's Handler, so
 * onSensorChanged runs off the main thread. stop() unregisters and quits the thread. Calling
 * start() while already started runs stop() first, so a restart replaces the thread instead of
 * adding a second one.
 */
package com.dranotia.android.domain.usecase.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import com.dranotia.android.domain.model.sensor.Accelerometer
import com.dranotia.android.domain.model.sensor.Altimeter
import com.dranotia.android.domain.model.sensor.Gyroscope
import com.dranotia.android.domain.model.sensor.Magnetometer
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.external.config.MistConfiguration

class SensorDataCollector(
    val config: MistConfiguration,
    private val sensorListener: SensorListener
) : SensorEventListener {

    /**
     * A rate hint passed as the sampling period to registerListener.
     */
    private val samplingPeriod: Int = SensorManager.SENSOR_DELAY_UI

    /**
     * Each sensor field is null when the device has no default sensor of that type;
     * registerListener then logs an error and skips it.
     */
    private var accelerometer: Sensor? = null
    private var altimeter: Sensor? = null
    private var gyroscope: Sensor? = null
    private var magnetometer: Sensor? = null

    private var sensorManager: SensorManager? = null
    /**
     * Handler bound to the sensor thread's looper; it is handed to every registration so callbacks
     * are delivered on that thread.
     */
    private var sensorHandler: Handler? = null
    private var sensorHandlerThread: HandlerThread? = null
    /**
     * Set true only after a looper was obtained and registration ran, and reset by stop(); start()
     * uses it to tear down a previous session.
     */
    private var isStarted: Boolean = false

    private fun initialize() {
        val context = config.context.get()
        sensorManager = context?.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        altimeter = sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE)
        gyroscope = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        magnetometer = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    }

    fun start() {
        if (isStarted) {
            stop()
        }

        initialize()

        sensorHandlerThread = HandlerThread("Sensor Thread")
        sensorHandlerThread?.start()
        // getLooper waits until the started thread has its looper ready, and gives null if the
        // thread is not alive.
        val looper = sensorHandlerThread?.looper
        if (looper != null) {
            sensorHandler = Handler(looper)
            registerListener()
            isStarted = true
        } else {
            MistLogger.error("Failed to initialize HandlerThread")
        }
    }

    fun stop() {
        unregisterListener()
        // Listeners are removed before the thread quits so no new events are posted to a dying
        // looper; quitSafely still lets already queued messages run.
        sensorHandlerThread?.quitSafely()
        sensorHandlerThread = null
        sensorHandler = null
        isStarted = false
    }

    /**
     * Returns early without registering anything when start() could not create the handler.
     */
    private fun registerListener() {
        val handler = sensorHandler
        if (handler == null || handler.looper == null) {
            MistLogger.error("Handler or Looper is not initialized")
            return
        }

        // The inner fallback fires only when sensorManager is null, because registerListener
        // itself returns a non-null Boolean; the outer one fires when the sensor is missing.
        accelerometer?.let {
            sensorManager?.registerListener(this, it, samplingPeriod, handler)
                ?: MistLogger.error("Sensor: Accelerometer is not available")
        } ?: MistLogger.error("Sensor: Accelerometer is not available")

        altimeter?.let {
            sensorManager?.registerListener(this, it, samplingPeriod, handler)
                ?: MistLogger.error("Sensor: Altimeter is not available")
        } ?: MistLogger.error("Sensor: Altimeter is not available")

        gyroscope?.let {
            sensorManager?.registerListener(this, it, samplingPeriod, handler)
                ?: MistLogger.error("Sensor: Gyro is not available")
        } ?: MistLogger.error("Sensor: Gyro is not available")

        magnetometer?.let {
            sensorManager?.registerListener(this, it, samplingPeriod, handler)
                ?: MistLogger.error("Sensor: Magnetometer is not available")
        } ?: MistLogger.error("Sensor: Magnetometer is not available")
    }

    private fun unregisterListener() {
        sensorManager?.apply {
            unregisterListener(this@SensorDataCollector, accelerometer)
            unregisterListener(this@SensorDataCollector, altimeter)
            unregisterListener(this@SensorDataCollector, gyroscope)
            unregisterListener(this@SensorDataCollector, magnetometer)
        }
    }

    /**
     * Runs on the sensor thread. For the three-axis sensors, values[0], values[1] and values[2]
     * are the x, y and z axes, and the event timestamp in nanoseconds is passed on as a Double. A
     * null event or any other sensor type is ignored.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        when (event?.sensor?.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                val accelerometerData = Accelerometer(
                    event.values[0].toDouble(),
                    event.values[1].toDouble(),
                    event.values[2].toDouble(),
                    event.timestamp.toDouble()
                )
                sensorListener.onSensorEvent(Sensor.TYPE_ACCELEROMETER, accelerometerData)
            }
            Sensor.TYPE_PRESSURE -> {
                // The pressure sensor reports one value, in hPa, which is passed as is without
                // conversion to altitude.
                val altimeterData = Altimeter(event.values[0].toDouble(), event.timestamp.toDouble())
                sensorListener.onSensorEvent(Sensor.TYPE_PRESSURE, altimeterData)
            }
            Sensor.TYPE_GYROSCOPE -> {
                val gyroData = Gyroscope(event.values[0].toDouble(), event.values[1].toDouble(), event.values[2].toDouble(), event.timestamp.toDouble())
                sensorListener.onSensorEvent(Sensor.TYPE_GYROSCOPE, gyroData)
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                val magnetometerData = Magnetometer(
                    event.values[0].toDouble(),
                    event.values[1].toDouble(),
                    event.values[2].toDouble(),
                    event.timestamp.toDouble()
                )
                sensorListener.onSensorEvent(Sensor.TYPE_MAGNETIC_FIELD, magnetometerData)
            }
        }
    }

    /**
     * Accuracy changes are ignored, so readings are forwarded whatever their reported accuracy.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Do Nothing
    }
}
