/*
 * Builds RealEPService from an OkHttp websocket, its listener, and the authorization, REST and
 * location services. All of them share one EPDataFlow and one RealDRService held as fields, so the
 * tests read every reply from the flows and DR estimates from drService directly. The first test
 * follows a heard beacon's site search to the maps, devices and virtual beacons it brings, then to
 * a location on the virtual beacon's map. The second turns two location replies into a DR step and
 * checks that DR keeps stepping after the connection is dropped. Every server round trip is
 * awaited through Host.await with the same 10000 bound.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.Host
import com.dranotia.android.data.model.MutualChallengeResponse
import com.dranotia.android.data.model.request.SiteSearchRequest
import com.dranotia.android.data.source.remote.websocket.external.OkhttpWebsocket
import com.dranotia.android.data.source.remote.websocket.external.OkhttpWebsocketClient
import com.dranotia.android.data.source.remote.websocket.external.OkhttpWebsocketListener
import com.dranotia.android.domain.model.dr.DRGeoRefCache
import com.dranotia.android.domain.model.dr.DRMetaData
import com.dranotia.android.domain.model.location.EPBeacon
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.sensor.Accelerometer
import com.dranotia.android.domain.model.sensor.Magnetometer
import com.dranotia.android.domain.usecase.websocket.EPDataFlow
import com.dranotia.android.domain.usecase.websocket.EPServiceContainer
import com.dranotia.android.domain.usecase.websocket.EPTelemetryService
import com.dranotia.android.domain.usecase.websocket.RealEPAuthorizationService
import com.dranotia.android.domain.usecase.websocket.RealEPLocationService
import com.dranotia.android.domain.usecase.websocket.RealEPRestService
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.Utility
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The EP services against the stand-in terminator, joined as IndoorLocationManager.websocketService joins them. */
@RunWith(RobolectricTestRunner::class)
class RealEPServiceTest {
    private val org = Host.cloud().org()
    private val orgId = org.getString("id")
    /**
     * The token's first character picks the environment, and getEnvironment(...)!! in epService
     * fails at once if it gives none.
     */
    private val config = MistConfiguration(RuntimeEnvironment.getApplication(), "P-standin-token", orgId)
    private val epDataFlow = EPDataFlow()
    /**
     * One DR service per test instance, passed to the REST service, the location service and the
     * container, so getDREstimatesWith in the tests reads what they fed it.
     */
    private val drService = RealDRService(geoRefCache = DRGeoRefCache.getInstance()!!)

    /**
     * Builds a new socket stack on every call; only config, epDataFlow and drService are shared
     * with the assertions.
     */
    private fun epService(): EPService {
        val websocketClient = OkhttpWebsocketClient(config, Utility.getEnvironment(config.token)!!)
        val listener = OkhttpWebsocketListener(epDataFlow)
        val websocket = OkhttpWebsocket(websocketClient = websocketClient, listener = listener, request = websocketClient.createRequest())
        return RealEPService(EPServiceContainer(
            RealEPAuthorizationService(websocket, MutualChallengeResponse(), listener, RealSessionService(config), epDataFlow),
            RealEPRestService(websocket, listener, drService, epDataFlow),
            RealEPLocationService(websocket, listener, drService, epDataFlow),
            EPTelemetryService(), drService, listener
        ), epDataFlow)
    }

    @Test
    fun aHeardBeaconsSiteBringsItsMapsDevicesAndVirtualBeaconsAndBeaconsBringALocation() {
        val service = epService()
        // A random device id for each run, with the org's own secret so authorization succeeds.
        service.start(Client(orgId = orgId, deviceId = UUID.randomUUID().toString(), secret = org.getString("secret")))
        assertTrue(Host.await({ service.connection().isConnected }, 10000))
        // ap-1's second beam as an Eddystone UID: the org namespace, then major 1 and minor 2, low byte first.
        val namespace = orgId.replace("-", "").substring(0, 20)
        // Completion is judged only by virtualBeaconsFlow turning non-empty; maps and devices are
        // then read without a further wait.
        service.sendSitesAndInternalDataQuery(SiteSearchRequest().apply { setEddystoneUids(namespace, "010002000000") })
        assertTrue(Host.await({ epDataFlow.virtualBeaconsFlow.value.isNotEmpty() }, 10000))
        // The site's two maps arrive; the image map (Floor 1) holds the virtual beacon.
        val mapId = epDataFlow.mapsFlow.value.single { it.name == "Floor 1" }.id!!
        assertEquals(2, epDataFlow.mapsFlow.value.size)
        // The map's geo reference has reached DRGeoRefCache as read through getInstance(), the
        // same call drService was built with.
        assertNotNull(DRGeoRefCache.getInstance()!!.getGeoRefRecordBy(mapId))
        // Devices are keyed as namespace.instance, so the heard beam's device is looked up by that
        // id.
        assertTrue(epDataFlow.devicesFlow.value.any { it.id == "$namespace.010002000000" })
        // single() also asserts there is exactly one virtual beacon.
        assertEquals(mapId, epDataFlow.virtualBeaconsFlow.value.single().mapID)

        // Both APs are heard at once: major 1 minor 2 at -50, stronger than major 2 minor 1 at
        // -60. Success is a location reply whose MapName is the Floor 1 map id.
        service.sendEPRequest(EPRequest(epBeacon = arrayListOf(EPBeacon(orgId, "1", "2", arrayListOf(-50)), EPBeacon(orgId, "2", "1", arrayListOf(-60)))))
        assertTrue(Host.await({ epDataFlow.locationFlow.value?.MapName == mapId }, 10000))
        service.stop()
    }

    @Test
    fun deadReckoningStepsFromTheLocationRepliesAndGoesOnAloneWhenDisconnected() {
        val service = epService()
        service.start(Client(orgId = orgId, deviceId = UUID.randomUUID().toString(), secret = org.getString("secret")))
        assertTrue(Host.await({ service.connection().isConnected }, 10000))
        // Heard alone, each AP places the client on itself: ap-1, then ap-2 further along x.
        val fixes = (1..2).map { ap ->
            val before = epDataFlow.locationFlow.value
            service.sendEPRequest(EPRequest(epBeacon = arrayListOf(EPBeacon(orgId, "$ap", "1", arrayListOf(-50)))))
            // !== compares identity, so any newly published location counts, even one equal to the
            // one before.
            assertTrue(Host.await({ epDataFlow.locationFlow.value !== before }, 10000))
            // An estimate is taken after each fix; the !! fails the test if DR gives none for it.
            drService.getDREstimatesWith(EPRequest())!!
            epDataFlow.locationFlow.value!!
        }
        // ap-2's x less ap-1's x, the distance the next connected estimate is expected to add once
        // more.
        val step = fixes[1].X - fixes[0].X
        // A phone lying flat with its top to the east: magnetic 90 degrees, less the declination.
        val east = EPRequest(rawAcc = arrayListOf(Accelerometer(0.0, 0.0, 9.8, 0.0)), magneticField = arrayListOf(Magnetometer(-30.0, 0.0, -40.0, 0.0)))
        val connected = drService.getDREstimatesWith(east)!!.locationEstimates!!.client!!
        assertEquals(fixes[1].MapName, connected.snapped!!.mapId)
        // While connected, the snapped estimate moves one more full step past the last fix along
        // x, with y unchanged; for example, fixes at x=10 and x=14 give 18.
        assertEquals(fixes[1].X + step, connected.snapped!!.x!!, 1e-9)
        assertEquals(fixes[1].Y, connected.snapped!!.y!!, 1e-9)
        // 77 against the magnetic 90 of the comment above means the heading is corrected by about
        // 13 degrees, to within 0.5.
        assertEquals(77.0, connected.raw!!.heading!!, 0.5)
        service.stop()
        // The disconnection is set on drService itself before the lone estimate is taken.
        drService.setConnection(false)
        val alone = drService.getDREstimatesWith(EPRequest())!!.locationEstimates!!.client!!.snapped!!
        // Alone, the x added to the last fix is DRMetaData.snapVelocity(step) rather than step
        // itself, and y still stays put.
        assertEquals(fixes[1].X + DRMetaData.snapVelocity(step), alone.x!!, 1e-9)
        assertEquals(fixes[1].Y, alone.y!!, 1e-9)
    }
}
