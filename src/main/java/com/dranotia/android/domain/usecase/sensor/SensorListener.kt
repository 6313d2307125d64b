/*
 * Callback that receives each sensor reading with its Android sensor type.
 */
package com.dranotia.android.domain.usecase.sensor

interface SensorListener {
    fun onSensorEvent(type: Int, data: Any)
}
