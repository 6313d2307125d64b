/*
 * Holds one dead-reckoning sample in map, geographic and UTM terms, with companion helpers that
 * round heading to 45-degree steps and speed to 0.25 steps.
 */
package com.dranotia.android.domain.model.dr

class DRMetaData {
    var x: Double = 0.0
    var y: Double = 0.0
    var vx: Double = 0.0
    var vy: Double = 0.0
    var lat: Double = 0.0
    var lon: Double = 0.0
    var easting: Double = 0.0
    var northing: Double = 0.0
    var zoneLetter: Char = ' '
    var zoneNumber: Int = 0
    var magHeading: Double = 0.0
    var heading: Double = 0.0
    var speed: Double = 0.0
    var status: Int = 0
    var mapId: String = ""
    var isDRParamsPresent: Boolean = false

    companion object {
        // Snap to 45 degree steps
        fun snapHeading(heading: Double): Double {
            // Rounds to the nearest multiple of 45, e.g. 100 gives floor(2.22 + 0.5) = 2, so 90;
            // zero or negative headings give 0.
            return if (heading > 0) {
                Math.floor(heading / 45.0 + 0.5) * 45.0
            } else {
                0.0
            }
        }

        // Snap to 0.25m/s
        fun snapVelocity(velocity: Double): Double {
            // Rounds to the nearest 0.25, e.g. 0.4 gives floor(1.6 + 0.5) / 4 = 0.5; speeds of
            // 0.25 or less give 0.
            return if (velocity > 0.25) {
                Math.floor(velocity * 4.0 + 0.5) / 4.0
            } else {
                0.0
            }
        }
    }
}
