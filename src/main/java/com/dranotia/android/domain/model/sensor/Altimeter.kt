/*
 * Pairs one pressure value with a time value; both are read-only.
 */
package com.dranotia.android.domain.model.sensor

data class Altimeter (

    val pressure: Double,

    val time: Double
)
