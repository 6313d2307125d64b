package com.dranotia.android.domain.usecase.service

/**
 * Internal to the SDK. The defaults are an empty map id, zero position, scales and headings, and
 * isSVDValid false.
 */
internal data class DREstimationData(
    var leMapId: String = "",
    var leX: Double = 0.0,
    var leY: Double = 0.0,
    var drScale: Double = 0.0,
    var isSVDValid: Boolean = false,
    var svdScale: Double = 0.0,
    var svdHeading: Double = 0.0,
    var drHeading: Double = 0.0,
    var vX: Double = 0.0,
    var vY: Double = 0.0,
)
