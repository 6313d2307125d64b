/*
 * Runs IndoorLocationManager end to end the way an app would. Each test starts it with a
 * MistConfiguration, feeds beacons through hear(), and asserts on the MistEvent objects that the
 * callback collects in events. JUnit builds a new instance for each test, so every test gets its
 * own cloud, org id and phone from the field initialisers. setUp and tearDown reset and stop the
 * manager, whose state lasts across instances. The helpers filter events by type, look for any
 * connected status, and expose the shadow BLE scanner so tests can check active scans and their
 * scan mode.
 */
package com.dranotia.android

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dranotia.android.external.config.MistConfiguration
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The current API as an app calls it: IndoorLocationManager with the stand-in cloud, WorkManager
 * initialised, and the org's beacons heard through Robolectric's BLE scanner.
 */
@RunWith(RobolectricTestRunner::class)
class IndoorLocationManagerTest {
    private val cloud = Host.cloud()
    private val orgId = cloud.org().getString("id")
    private val app = Host.phone()
    private val token = "P-standin-token"
    /**
     * Copy-on-write, because events may be added while the test filters or indexes the list.
     */
    private val events = CopyOnWriteArrayList<MistEvent>()
    private val callback = object : IndoorLocationCallback {
        override fun onReceiveEvent(event: MistEvent) {
            events.add(event)
        }
    }

    @Before
    fun setUp() {
        // SynchronousExecutor makes WorkManager run enqueued work on the thread that enqueues it,
        // so no background executor is needed for the manager's work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The manager is a process-wide object: no services or battery setting from an earlier test.
        IndoorLocationManager.services = null
        IndoorLocationManager.batteryUsage = null
    }

    @After
    fun tearDown() = IndoorLocationManager.stop()

    /**
     * Keeps the order of arrival, so last() is the most recent event of that type.
     */
    private inline fun <reified T : MistEvent> all() = events.filterIsInstance<T>()

    /**
     * The default configuration uses the valid token and org id; tests pass another one to reach
     * the error paths.
     */
    private fun start(config: MistConfiguration = MistConfiguration(app, token, orgId)) = IndoorLocationManager.start(config, callback)

    /** Hears beam 1 of each AP (major to RSSI) five times a second until the condition holds or the time is up. */
    private fun hear(vararg aps: Pair<Int, Int>, timeoutMs: Long = 20000, until: () -> Boolean = { false }): Boolean {
        // last starts at 0, so the first check advertises at once.
        var last = 0L
        // Advertising happens inside the condition, which await() evaluates about every 20 ms;
        // only checks at least 200 ms apart advertise, which gives about five rounds a second.
        return Host.await({
            if (System.currentTimeMillis() - last >= 200) {
                last = System.currentTimeMillis()
                aps.forEach { (major, rssi) -> Eddystone.advertise(orgId, major, 1, rssi) }
            }
            // until() is evaluated after that round's advertisements, so it sees any events they
            // caused at once.
            until()
        }, timeoutMs)
    }

    /**
     * True if any status so far reported a connection, not only the latest one.
     */
    private fun connected() = all<MistEvent.OnConnectionStatus>().any { it.connectionStatus.isConnected }

    private fun scanner() = shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner)

    @Test
    fun startReportsTheClientTheMapsTheConnectionAndTheLocationOfTheBeaconsHeard() {
        start()
        // ap-1 alone: the stand-in places the client on it, at (200, 200) px = (10, 10) m.
        assertTrue(hear(1 to -50) { all<MistEvent.OnRelativeLocationUpdate>().isNotEmpty() })
        // single() also checks that the client info arrived exactly once.
        assertEquals(orgId, all<MistEvent.OnReceivedClientInfo>().single().client.orgId)
        // The site's two maps arrive; ap-1 is on the image map, Floor 1.
        val maps = all<MistEvent.OnReceivedAllMaps>().last().maps
        assertEquals(2, maps.size)
        val map = maps.single { it.name == "Floor 1" }
        // single() also checks that the map changed exactly once during the run.
        assertEquals(map.id, all<MistEvent.OnMapUpdate>().single().map.id)
        assertTrue(connected())
        val point = all<MistEvent.OnRelativeLocationUpdate>().last().point
        // Compared as one list, so a failure shows all three values together.
        assertEquals(listOf(map.id, 10.0, 10.0), listOf(point.mapId, point.x, point.y))
        // The earlier single() ensures client info exists, so an index of -1 cannot make this pass
        // without cause; last() above ensures maps exist.
        assertTrue(events.indexOfFirst { it is MistEvent.OnReceivedClientInfo } < events.indexOfFirst { it is MistEvent.OnReceivedAllMaps })
    }

    @Test
    fun startRefusesAShortOrgIdWaitsForAnOrgBeaconAndStartsNothingForAnUnknownEnvironment() {
        // The error is already in events right after start(), with no waiting, and it is the only
        // event.
        start(MistConfiguration(app, token, "6f1a2b3c-4d5e-4f60"))
        assertEquals(ErrorType.incorrectOrgId, (events.single() as MistEvent.OnError).error)
        events.clear()
        start()
        // 11 s of looper time go by with no advertisement at all, which is enough for the manager
        // to report that no org beacon was heard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(ErrorType.noMistBeacon, (events.single() as MistEvent.OnError).error)
        events.clear()
        // No environment has the initial 'Z': the org beacon is heard, then nothing is built.
        start(MistConfiguration(app, "Z-standin-token", orgId))
        // The result is ignored: the condition is never true, so this just advertises for the full
        // 2 s.
        hear(1 to -50, timeoutMs = 2000)
        assertTrue(IndoorLocationManager.isSDKInitiated)
        assertNull(IndoorLocationManager.services)
        assertTrue(events.isEmpty())
    }

    @Test
    fun stopEndsTheUpdates() {
        start()
        assertTrue(hear(1 to -50) { all<MistEvent.OnRelativeLocationUpdate>().isNotEmpty() })
        IndoorLocationManager.stop()
        // A reply already on its way may still land.
        hear(1 to -50, timeoutMs = 1200)
        val updates = all<MistEvent.OnRelativeLocationUpdate>().size
        // Another 2 s of beacons must add no update at all.
        hear(1 to -50, timeoutMs = 2000)
        assertEquals(updates, all<MistEvent.OnRelativeLocationUpdate>().size)
        // No BLE scan may remain once stopped.
        assertTrue(scanner().activeScans.isEmpty())
    }

    @Test
    fun theClientNameIsSavedAndReadBackWhileConnectedAndIsNotConnectedOnceStopped() {
        start()
        assertTrue(hear(1 to -50) { connected() })
        // The count rises once when the save is answered and once more when the read comes back.
        fun named() = all<MistEvent.OnReceivedClientInfo>().count { it.client.name == "Front desk" }
        IndoorLocationManager.saveClientInformation("Front desk")
        assertTrue(Host.await({ named() == 1 }, 10000))
        IndoorLocationManager.getClientInformation()
        assertTrue(Host.await({ named() == 2 }, 10000))
        IndoorLocationManager.stop()
        // After stop the read fails through the callback, which is still registered, and not as an
        // exception.
        IndoorLocationManager.getClientInformation()
        assertTrue(Host.await({ all<MistEvent.OnError>().any { it.error == ErrorType.notConnected } }, 10000))
    }

    @Test
    fun wayfindingIsNullBeforeStartThenTheShortestPathFromTheLastLocation() {
        // No location is known before start, so no path can be built.
        assertNull(IndoorLocationManager.getWayFindingPathTo(Position(40.0, 28.0)))
        start()
        assertTrue(hear(1 to -50) { all<MistEvent.OnRelativeLocationUpdate>().isNotEmpty() })
        // From (10, 10) onto the n1-n2 corridor at (10, 20), along it to n2 (40, 20), then down n2-n3.
        val path = IndoorLocationManager.getWayFindingPathTo(Position(40.0, 28.0))!!.map { it!! }
        assertEquals(listOf("StartNode", "n2", "DestinationNode"), path.map { it.name })
        // The StartNode is the point on the corridor, (10, 20), and not the client's own (10, 10).
        assertEquals(listOf(10.0, 20.0, 40.0, 20.0, 40.0, 28.0), path.flatMap { listOf(it.position!!.x, it.position!!.y) })
        // Start and destination on the same corridor: straight along it.
        assertEquals(listOf("StartNode", "DestinationNode"), IndoorLocationManager.getWayFindingPathTo(Position(25.0, 21.0))!!.map { it!!.name })
        // The n4-n5 corridor joins nothing else: only the destination comes back.
        assertEquals(listOf("DestinationNode"), IndoorLocationManager.getWayFindingPathTo(Position(15.0, 36.0))!!.map { it!!.name })
    }

    @Test
    fun theBatteryUsageSetBeforeStartIsTheScanModeOfTheRun() {
        // With batteryUsage cleared in setUp, the default is high usage with high accuracy.
        assertEquals(BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY, IndoorLocationManager.getBatteryUsage())
        IndoorLocationManager.setBatteryUsage(BatteryUsage.LOW_BATTERY_USAGE_LOW_ACCURACY)
        start()
        assertTrue(hear(1 to -50) { connected() })
        assertEquals(BatteryUsage.LOW_BATTERY_USAGE_LOW_ACCURACY, IndoorLocationManager.getBatteryUsage())
        // Low usage is seen as the scan mode of the one active BLE scan.
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanner().activeScans.single().scanSettings()!!.scanMode)
    }

    @Test
    fun theClientUuidIsStableAndAConfiguredOneComesFirst() {
        // The org id is invalid, so no connection is made; getClientUUID still answers.
        start(MistConfiguration(app, token, "short"))
        val uuid = IndoorLocationManager.getClientUUID()
        assertTrue(uuid.isNotBlank())
        assertEquals(uuid, IndoorLocationManager.getClientUUID())
        // A configured clientUUID replaces the generated one.
        start(MistConfiguration(app, token, "short", clientUUID = "app-device-7"))
        assertEquals("app-device-7", IndoorLocationManager.getClientUUID())
    }

    @Test
    fun aKillingKillSwitchFileReportsAnErrorAndStops() {
        // The kill-switch file switches off the whole Android platform.
        cloud.serveKillSwitch("""{"platforms":{"android":{"platform_wide":true}}}""")
        try {
            start()
            assertTrue(hear(1 to -50) { all<MistEvent.OnError>().isNotEmpty() })
            assertEquals(ErrorType.operationalFileRelated, all<MistEvent.OnError>().single().error)
            // Another 1.5 s to make sure nothing follows the error.
            hear(1 to -50, timeoutMs = 1500)
            assertFalse(IndoorLocationManager.isSDKStarted)
            // The error is the only event of the whole run, so nothing else was delivered before
            // or after it.
            assertEquals(listOf(MistEvent.OnError::class), events.map { it::class })
            assertTrue(scanner().activeScans.isEmpty())
        } finally {
            // Restored in finally even when an assertion fails, so the kill switch does not
            // outlast this test; the path is relative to the working directory.
            cloud.serveKillSwitch(File("stubs/server/kill-switch.json").readText())
        }
    }

    @Test
    fun zoneVirtualBeaconAndOtherCloudMessagesBecomeEvents() {
        start()
        // Near ap-1 and ap-4, farther from ap-2 and ap-3: about (14.7, 20) m, in the Lobby zone and by the Entrance.
        assertTrue(hear(1 to -50, 4 to -50, 2 to -58, 3 to -58) {
            all<MistEvent.OnEnterZone>().isNotEmpty() && all<MistEvent.OnRangeVirtualBeacon>().isNotEmpty()
        })
        // The virtual beacon list holds exactly one beacon, the Entrance.
        assertEquals("Entrance", all<MistEvent.OnUpdateVirtualBeaconList>().last().virtualBeacons!!.single().name)
        val ranged = all<MistEvent.OnRangeVirtualBeacon>().first().virtualBeacon
        assertEquals("Entrance", ranged.name)
        // A ranged virtual beacon must carry a proximity.
        assertNotNull(ranged.additionalInfo!!.proximity)
        assertEquals("0c0c0c0c-0000-4000-8000-000000000001", all<MistEvent.OnEnterZone>().first().zone.id)
        // By ap-3 alone, at (40, 30) m: out of the zone.
        assertTrue(hear(3 to -50) { all<MistEvent.OnExitZone>().isNotEmpty() })
        cloud.sendClientMessage("admin-notice", JSONObject().put("text", "Closing at six"))
        assertTrue(Host.await({ all<MistEvent.OnMessage>().isNotEmpty() }, 5000))
        val message = all<MistEvent.OnMessage>().single().message
        // The message body is the pushed JSON object as a compact string.
        assertEquals(listOf("admin-notice", """{"text":"Closing at six"}"""), listOf(message.type, message.message))
    }
}
