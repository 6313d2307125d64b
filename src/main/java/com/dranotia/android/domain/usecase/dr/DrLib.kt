/*
 * Forwards every call to the native JNI object. getDrEstimateWith unpacks DREstimateData into
 * positional arguments in the order the fields are declared.
 */
package com.dranotia.android.domain.usecase.dr

object DrLib {

  fun initDR() {
    JNI.initDR()
  }

  fun getDrEstimateWith(inputData: DREstimateData): DoubleArray? {
    // The native array comes back as is, null included, and its length and meaning are set by the
    // native library.
    return JNI.getDrEstimate(
      inputData.jsonData, inputData.scale, inputData.magHeading, inputData.leX, inputData.leY,
      inputData.vx, inputData.vy
    )
  }

  fun adjustHeading(magHeading: Double) {
    return JNI.adjustHeading(magHeading)
  }
}
