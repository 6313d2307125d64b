/*
 * Runs one session: start stops any previous one, starts BLE, the sensors and the EP service, and
 * launches two coroutines on a fresh SupervisorJob scope. The first collects the site devices into
 * bleCache and hands that cache to BLE, so heard beacons resolve to device identities. The second
 * ticks every second, building one request and either sending it along with the kept ones or
 * storing it offline. An exception in one tick is logged and the loop continues; stop cancels the
 * scope before stopping the services.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.data.repositories.RealBLECacheRepository
import com.dranotia.android.data.repositories.RealCacheRepository
import com.dranotia.android.domain.model.location.EPBeacon
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.location.MobileDevice
import com.dranotia.android.domain.usecase.CentralCallbackManager
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.websocket.EPDataFlow
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.DeviceInfo
import com.dranotia.android.utils.constant.Environment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One SDK run for an enrolled client: BLE, the sensors and the cloud connection. Once connected,
 * it searches the sites of the beacons heard, which brings their maps, devices and virtual
 * beacons; the sites' devices name the heard beacons in the location requests. Each second it
 * builds an EPRequest from the beacons, the sensor readings and the DR estimate and sends it, or
 * keeps it while offline and sends the kept ones (the last 60, as retries) once connected again.
 */
internal class RealCentralService(
    private val bleService: BLEService,
    private val sensorService: SensorService,
    private val epService: EPService,
    private val drService: DRService,
    private val bleCache: RealBLECacheRepository,
    private val environment: Environment,
    private val config: MistConfiguration,
    private val offlineRequestCache: RealCacheRepository<EPRequest>,
    override val centralCallbackManager: CentralCallbackManager,
    private val dataFlow: EPDataFlow
) : CentralService {
    /**
     * Written by start and stop, which may be called from different threads than the coroutines.
     */
    @Volatile private var scope: CoroutineScope? = null
    /**
     * Pre-incremented, so the first request carries 1. start does not reset it, so a later run
     * continues the count.
     */
    private var seqNum = 0
    /**
     * SSSS pads milliseconds to four digits, so 45 ms is written as 0045. 'Z' is a literal, and
     * the time zone is set to UTC. The format is used only from the tick coroutine.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    /**
     * Any environment whose name begins with STAGING selects the staging topic; all others select
     * production.
     */
    private val topic = if (environment.name.startsWith("STAGING")) "mobile-client-staging" else "mobile-client-production"

    override fun start(client: Client) {
        stop()
        val scope = CoroutineScope(Dispatchers.Default + SupervisorJob()).also { this.scope = it }
        bleService.start(client)
        sensorService.start()
        epService.start(client)
        scope.launch {
            dataFlow.devicesFlow.collect { devices ->
                if (devices.isNotEmpty()) {
                    // Every non-empty emission adds its devices and hands the same cache object to
                    // BLE again.
                    devices.forEach(bleCache::add)
                    bleService.setBeaconCacheRepository(bleCache)
                }
            }
        }
        scope.launch {
            while (isActive) {
                // The delay comes first, so the first request goes out one second after start.
                delay(TICK_MS)
                // The delay sits outside the try, so the cancellation that stop causes ends the
                // loop instead of being logged.
                try {
                    tick(client)
                } catch (e: Exception) {
                    MistLogger.error("Location request not sent: ${e.message}")
                }
            }
        }
    }

    /**
     * Connected: the site search until a site is known, then the kept requests and this one.
     * Offline: keeps the request and, once a connection attempt has ended, reconnects as its
     * back-off allows.
     */
    private fun tick(client: Client) {
        // Built even when offline, so each tick consumes the scanned beacons and sensor readings
        // and takes a new sequence number.
        val request = epRequest(client)
        if (epService.connection().isConnected) {
            if (dataFlow.sitesFlow.value.isEmpty()) {
                // Repeats each tick until sitesFlow holds a site; nothing is sent while no
                // Eddystone UID has been heard.
                bleService.getSiteSearchRequest()?.let(epService::sendSitesAndInternalDataQuery)
            }
            // The drain empties the whole cache, but only the newest 60 are resent. After 90
            // offline ticks, the 30 oldest requests are dropped.
            offlineRequestCache.drain().takeLast(OFFLINE_REQUESTS).forEach {
                it.isRetry = true
                epService.sendEPRequest(it)
            }
            // The current request goes after the retries.
            epService.sendEPRequest(request)
        } else {
            offlineRequestCache.add(request)
            if (dataFlow.wsConnectionFlow.value != null) epService.reconnect(client)
        }
    }

    private fun epRequest(client: Client): EPRequest {
        val context = config.context.get()
        val now = Date()
        // Site and map come from the latest location reply; both are null before the first one
        // arrives.
        val location = dataFlow.locationFlow.value
        val request = EPRequest(
            topic = topic, hashKey = client.deviceId, date = dateFormat.format(now), timeMs = now.time,
            mistID = client.deviceId, sdkVersion = DeviceInfo.getSDKVersion(context), app = DeviceInfo.getAppName(context),
            appVersion = DeviceInfo.getAppVersion(context), seqNum = ++seqNum, orgId = client.orgId,
            siteID = location?.InfoFromTerminator?.SiteID, mapId = location?.MapName,
            device = MobileDevice(client.deviceId, DeviceInfo.getDeviceName(), DeviceInfo.getModelInfo(), DeviceInfo.getOSInfo(), DeviceInfo.version),
            milliBars = sensorService.getPressure(), gyroscope = sensorService.getGyroscopeData(),
            rawAcc = sensorService.getAccelerometerData(), magneticField = sensorService.getMagnetometerData(),
            epBeacon = bleService.getAllBeaconsForEPRequest().mapTo(ArrayList()) { EPBeacon(it.uuid, it.major, it.minor, it.rssis) }
        )
        // When DR gives no estimate, the request keeps its default estimate fields.
        drService.getDREstimatesWith(request)?.let {
            request.locationEstimates = it.locationEstimates
            request.drParams = it.drParams
        }
        return request
    }

    override fun stop() {
        scope?.cancel()
        scope = null
        bleService.stop()
        sensorService.stop()
        epService.stop()
    }

    override fun updateClientInfo(name: String): Flow<Client> = epService.updateClientInfo(name)

    override val clientInfo: Flow<Client>
        get() = epService.getClientInfo()

    private companion object {
        const val TICK_MS = 1000L
        const val OFFLINE_REQUESTS = 60
    }
}
