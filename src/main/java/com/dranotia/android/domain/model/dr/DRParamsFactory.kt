/*
 * Builds DRParams from a DRMetaData sample.
 */
@file:JvmName("DRParamsKt")

package com.dranotia.android.domain.model.dr

fun DRParams.Companion.createWith(drMetaData: DRMetaData): DRParams {
    val drParams = DRParams()
    drParams.isPresent = drMetaData.isDRParamsPresent
    drParams.speed = drMetaData.speed
    // The speed spread is 20% of the speed, so 2.0 gives 0.4; the angle spread is fixed at 15.
    drParams.speedSd = (0.20 * drMetaData.speed)
    drParams.angle = drMetaData.heading
    drParams.angleSd = 15.0
    return drParams
}
