/*
 * Bundles the seven values that DrLib passes, in field order, to the native estimate call.
 */
package com.dranotia.android.domain.usecase.dr

data class DREstimateData(
  val jsonData: String,
  val scale: Double,
  val magHeading: Double,
  val leX: Double,
  val leY: Double,
  val vx: Double,
  val vy: Double
)
