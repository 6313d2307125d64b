/*
 * Drives the Eddystone scanner from a main-looper Handler and receives the scan results as the
 * BLEListener. schedule sets the mode, then posts the scan start after the delay and, for a finite
 * duration, a later stop. stop clears every posted runnable, including the waiting reminder. Each
 * result updates the time an org beacon was last heard. In pre-check mode a result only counts as
 * the org beacon; otherwise it fills bleCache and the site-search set that the central service
 * reads each second.
 */
package com.dranotia.android.domain.usecase.service

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.dranotia.android.Client
import com.dranotia.android.data.model.request.SiteSearchRequest
import com.dranotia.android.data.repositories.BLECacheRepository
import com.dranotia.android.domain.model.GenericBeacon
import com.dranotia.android.domain.usecase.ble.BLEListener
import com.dranotia.android.domain.usecase.ble.RealBLEScanner
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.Utility.getOrgNamespace
import java.util.concurrent.TimeUnit

/**
 * BLE over the Eddystone scanner. start(orgId) is the pre-check: it scans until a beacon in the
 * org's namespace is heard, reports that once and stops; every ORG_BEACON_WAIT_MS without one it
 * reports that it is still waiting. start(client) scans for good: each beacon's RSSIs gather in
 * bleCache until the next EP request takes them, and every beacon heard goes into the site
 * search. Scan windows and the waiting reports run on the main looper.
 */
internal class RealBLEService(
    config: MistConfiguration,
    private val bleCache: BLECacheRepository,
    private val bleServiceListener: BLEServiceListener
) : BLEService, BLEListener {
    /**
     * The scanner reports back to this object through onBLEScanResult.
     */
    private val scanner = RealBLEScanner(config, this)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * schedule does not reset this, so Eddystone UIDs heard in earlier runs remain in the site
     * search.
     */
    private val heard = SiteSearchRequest()
    /**
     * Set from a coroutine thread by the central service and read when a request is built.
     */
    @Volatile private var remoteBeacons: BLECacheRepository? = null
    private var orgNamespace = ""
    private var preCheck = false
    private var orgBeaconDetected = false
    /**
     * 0 means no org beacon has been heard. elapsedRealtime counts from boot, so wall-clock
     * changes do not affect the age, and schedule never clears it.
     */
    @Volatile private var lastOrgBeaconAt = 0L
    private var windowEnded = false

    /**
     * Re-posts itself every 10 s until the org beacon is detected; stop removes it along with
     * everything else.
     */
    private val waiting: Runnable = Runnable {
        if (!orgBeaconDetected) {
            bleServiceListener.waitingForOrgBeacon()
            handler.postDelayed(waiting, ORG_BEACON_WAIT_MS)
        }
    }

    override fun start(orgId: String, withDelayInMinutes: Long, forDurationInMinutes: Long) {
        schedule(orgId, true, withDelayInMinutes, forDurationInMinutes)
    }

    override fun start(client: Client, withDelayInMinutes: Long, forDurationInMinutes: Long) {
        schedule(client.orgId ?: "", false, withDelayInMinutes, forDurationInMinutes)
    }

    /** Long.MAX_VALUE minutes, the default duration, never ends. */
    private fun schedule(orgId: String, preCheck: Boolean, delayMinutes: Long, durationMinutes: Long) {
        // Clearing the earlier posts and the scan first lets a new schedule replace the old one
        // instead of overlapping it.
        stop()
        this.preCheck = preCheck
        orgBeaconDetected = false
        windowEnded = false
        orgNamespace = orgId.getOrgNamespace()
        // For example, a delay of 2 and a duration of 5 start the scan at 120000 ms and stop it at
        // 420000 ms.
        val delayMs = TimeUnit.MINUTES.toMillis(delayMinutes)
        handler.postDelayed({
            scanner.startScan()
            if (preCheck) handler.postDelayed(waiting, ORG_BEACON_WAIT_MS)
        }, delayMs)
        if (durationMinutes < Long.MAX_VALUE) {
            handler.postDelayed({
                stop()
                windowEnded = true
            }, delayMs + TimeUnit.MINUTES.toMillis(durationMinutes))
        }
    }

    override fun stop() {
        // A null token removes every callback and message this handler has posted.
        handler.removeCallbacksAndMessages(null)
        scanner.stopScan()
    }

    override fun onBLEScanResult(data: GenericBeacon?) {
        val beacon = data ?: return
        // This runs before the mode check, so beacons heard during the pre-check also count for
        // isOrgBeaconAvailable.
        if (beacon.namespace == orgNamespace) lastOrgBeaconAt = SystemClock.elapsedRealtime()
        if (preCheck) {
            // The flag makes the report happen once, even if more results arrive before the scan
            // halts.
            if (beacon.namespace == orgNamespace && !orgBeaconDetected) {
                orgBeaconDetected = true
                stop()
                bleServiceListener.onOrgBeaconDetected()
            }
            return
        }
        bleCache.add(beacon)
        // A beacon with no namespace or instance still reaches bleCache but is left out of the
        // site search.
        heard.setEddystoneUids(beacon.namespace ?: return, beacon.instance ?: return)
    }

    /** The site's devices, as beacons by id (Device.toBeacon), which give the heard ids their UUID, major and minor. */
    override fun setBeaconCacheRepository(remoteBeaconCacheRepository: BLECacheRepository) {
        remoteBeacons = remoteBeaconCacheRepository
    }

    /**
     * The beacons heard since the last call, each with all its RSSIs, as the site's device beacon
     * of the same id; beacons of no known device are left out.
     */
    override fun getAllBeaconsForEPRequest(): ArrayList<GenericBeacon> {
        // The cache is drained first, so when no site repository is set yet, the scanned beacons
        // are discarded rather than kept for the next call.
        val scanned = bleCache.drain()
        val remote = remoteBeacons ?: return ArrayList()
        // Keeps the site beacon's uuid, major and minor and replaces only its RSSIs with the ones
        // just scanned.
        return scanned.mapNotNullTo(ArrayList()) { beacon -> remote.get(beacon.id)?.copy(rssis = beacon.rssis) }
    }

    /** Every Eddystone UID heard since start(client); null before the first. */
    override fun getSiteSearchRequest(): SiteSearchRequest? = heard.clone().takeIf { it.getEddystoneUids().isNotEmpty() }

    /**
     * True once any org beacon has been heard since this service was created.
     */
    override fun isOrgBeaconAvailable(): Boolean = lastOrgBeaconAt != 0L

    /** Long.MAX_VALUE while none has been heard. */
    override fun secondsSinceLastOrgBeacon(): Long =
        if (lastOrgBeaconAt == 0L) Long.MAX_VALUE else (SystemClock.elapsedRealtime() - lastOrgBeaconAt) / 1000

    /** True once a scan window has run its duration, so the scan may be started again. */
    override fun canReschedule(): Boolean = windowEnded

    private companion object {
        const val ORG_BEACON_WAIT_MS = 10_000L
    }
}
