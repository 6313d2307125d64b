/*
 * Drives RealBLEService through two scenarios on Robolectric's main looper, whose clock moves only
 * when idleFor advances it. The first starts the org-beacon check with an org id; the second
 * starts a full scan with a Client, whose heard beacons feed both the location request and the
 * site search. JUnit builds a fresh class instance per test, so the service, its cache repository
 * and the detected/waiting counters start over each time. Because time is advanced by hand, the
 * test can count exactly how many waiting reports fall within 25 seconds.
 */
package com.dranotia.android.domain.usecase.service

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.dranotia.android.Client
import com.dranotia.android.Eddystone
import com.dranotia.android.Host
import com.dranotia.android.data.repositories.RealBLECacheRepository
import com.dranotia.android.domain.model.websocket.Device
import com.dranotia.android.domain.model.websocket.toBeacon
import com.dranotia.android.external.config.MistConfiguration
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** BLE as IndoorLocationManager.bleService() builds it, hearing Eddystone-UID advertisements through Robolectric's scanner. */
@RunWith(RobolectricTestRunner::class)
class RealBLEServiceTest {
    private val app = Host.phone()
    /**
     * orgNamespace is orgId with its dashes dropped and cut to 20 hex digits (6f1a2b3c + 4d5e +
     * 4f60 + 8a7b); otherNamespace matches no org.
     */
    private val orgId = "6f1a2b3c-4d5e-4f60-8a7b-9c0d1e2f3a4b"
    private val orgNamespace = "6f1a2b3c4d5e4f608a7b"
    private val otherNamespace = "00112233445566778899"
    private var detected = 0
    private var waiting = 0
    /**
     * The listener only counts calls, so the assertions check how many times each event fired, not
     * when it fired.
     */
    private val service = RealBLEService(MistConfiguration(app, "P-standin-token", orgId), RealBLECacheRepository(), object : BLEServiceListener {
        override fun onOrgBeaconDetected() { detected++ }
        override fun waitingForOrgBeacon() { waiting++ }
    })

    /**
     * Runs every main-looper task due within the given seconds and advances the shadow clock by
     * that much; 0 runs only what is already due.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun thePreCheckWaitsWhileOnlyAnotherOrgsBeaconIsHeardAndReportsItsOwnOnce() {
        service.start(orgId)
        // Runs whatever is already due on the main looper before the first advertisement.
        idleFor(0)
        Eddystone.advertise(otherNamespace, "000000000001", -50)
        idleFor(25)
        // After 25 seconds of hearing only otherNamespace, the org beacon has never been reported
        // and the service has reported waiting twice.
        assertEquals(0, detected)
        assertEquals(2, waiting)
        // The same org beacon is advertised twice with different RSSIs. A count of 1 means
        // repeated sightings are reported once, and the waiting count staying at 2 means waiting
        // reports stop once the beacon is found.
        Eddystone.advertise(orgNamespace, "010001000000", -60)
        Eddystone.advertise(orgNamespace, "010001000000", -61)
        idleFor(25)
        assertEquals(1, detected)
        assertEquals(2, waiting)
    }

    @Test
    fun theRssisOfEachBeaconGatherUntilARequestTakesThemAsTheSiteDevicesBeacon() {
        // The devices array of the JSON data file, parsed with Gson into Device objects; a device
        // may yield several beacons through toBeacon, hence the flatMap below.
        val data = JsonParser.parseString(File("stubs/server/standin-data.json").readText()).asJsonObject
        val devices: List<Device> = Gson().fromJson(data.getAsJsonArray("devices"), object : TypeToken<List<Device>>() {}.type)
        service.start(Client(orgId = orgId))
        idleFor(0)
        // The cache is swapped in after start and the idle, and the advertisements below are
        // matched against these beacons.
        service.setBeaconCacheRepository(RealBLECacheRepository().apply { devices.flatMap { it.toBeacon() }.forEach(::add) })
        // The assertion below pairs 010002000000 with major 1 minor 2 and 020001000000 with major
        // 2 minor 1.
        Eddystone.advertise(orgNamespace, "010002000000", -50)
        Eddystone.advertise(orgNamespace, "020001000000", -70)
        Eddystone.advertise(orgNamespace, "010002000000", -60)
        Eddystone.advertise(otherNamespace, "000000000001", -40)

        // One entry per major/minor in the order first heard, holding every RSSI in arrival order
        // (-50 then -60), with uuid set to the org id. The otherNamespace sighting at -40 is left
        // out.
        val beacons = service.getAllBeaconsForEPRequest()
        assertEquals(listOf(listOf(orgId, "1", "2", listOf(-50, -60)), listOf(orgId, "2", "1", listOf(-70))),
            beacons.map { listOf(it.uuid, it.major, it.minor, it.rssis) })
        // Taking the beacons empties them, so a second request straight after gets nothing.
        assertTrue(service.getAllBeaconsForEPRequest().isEmpty())
        // The site search keeps every heard UID, otherNamespace included, grouped by namespace as
        // sets, so the twice-heard 010002000000 appears once. The take above did not clear these.
        assertEquals(mapOf(orgNamespace to setOf("010002000000", "020001000000"), otherNamespace to setOf("000000000001")),
            service.getSiteSearchRequest()!!.getEddystoneUids())
        service.stop()
        // Started again, the scanner still listens for Bluetooth turning on once.
        service.start(Client(orgId = orgId))
        idleFor(0)
        // Exactly one ACTION_STATE_CHANGED receiver after a stop and a second start; a count of 2
        // would mean registrations piled up across starts.
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) })
        service.stop()
    }
}
