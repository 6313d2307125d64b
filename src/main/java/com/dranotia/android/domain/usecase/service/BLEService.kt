/*
 * Contract for the BLE beacon service. It is started for an organization id or a Client,
 * optionally after a delay and for a duration in minutes; the defaults are no delay and
 * Long.MAX_VALUE. It exposes collected beacons for EP requests, a site search request, and whether
 * and how recently an org beacon was seen.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.data.model.request.SiteSearchRequest
import com.dranotia.android.data.repositories.BLECacheRepository
import com.dranotia.android.domain.model.GenericBeacon
import java.util.ArrayList

internal interface BLEService {
    fun start(orgId: String, withDelayInMinutes: Long = 0, forDurationInMinutes: Long = Long.MAX_VALUE)
    fun start(client: Client, withDelayInMinutes: Long = 0, forDurationInMinutes: Long = Long.MAX_VALUE)
    fun stop()
    fun setBeaconCacheRepository(remoteBeaconCacheRepository: BLECacheRepository)
    fun getAllBeaconsForEPRequest(): ArrayList<GenericBeacon>
    fun getSiteSearchRequest(): SiteSearchRequest?
    fun isOrgBeaconAvailable(): Boolean
    fun secondsSinceLastOrgBeacon(): Long
    fun canReschedule(): Boolean
}
