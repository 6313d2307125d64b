/*
 * Declares functions implemented in the drlib native library, which the init block loads when this
 * object is first used.
 */
package com.dranotia.android.domain.usecase.dr

object JNI {
  const val DR_TAG = "DR_TAG"

  external fun initDR()

  external fun getDrEstimate(
    jsonData: String, scale: Double, magHeading: Double, leX: Double,
    leY: Double, vx: Double, vy: Double
  ): DoubleArray?

  external fun adjustHeading(magHeading: Double)

  /**
   * Object initialization runs before any external call, so the library is always loaded first,
   * and a load failure surfaces on that first use.
   */
  init {
    System.loadLibrary("drlib")
  }
}
