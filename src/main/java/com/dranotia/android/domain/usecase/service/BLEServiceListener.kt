/*
 * Receives the pre-check's two outcomes: an org beacon heard, or still waiting for one.
 */
package com.dranotia.android.domain.usecase.service

/**
 * What the BLE pre-check (BLEService.start(orgId)) reports.
 */
internal interface BLEServiceListener {
    fun onOrgBeaconDetected()
    fun waitingForOrgBeacon()
}
