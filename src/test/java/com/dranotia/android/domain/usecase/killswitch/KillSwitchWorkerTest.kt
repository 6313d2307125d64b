/*
 * Tests the kill-switch fetch end to end under Robolectric, going through CDNKillSwitchService and
 * reading the outcome from whichever KillSwitchCallback method fires. setUp gives each test a new
 * test WorkManager that runs work on a SynchronousExecutor, plus a new client UUID. The one test
 * serves three bodies in turn: a valid file, no file, then a non-JSON body. It checks the callback
 * reached each time, the configuration saved in SharedPrefUtils, and KillSwitchUtils.shouldKill.
 * After the test, the served file is reset from stubs/server/kill-switch.json, because the test
 * leaves "<html>" in place.
 */
package com.dranotia.android.domain.usecase.killswitch

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dranotia.android.Host
import com.dranotia.android.IndoorLocationManager
import com.dranotia.android.data.model.response.KillSwitch
import com.dranotia.android.domain.model.KillSwitchClientInfo
import com.dranotia.android.domain.usecase.service.CDNKillSwitchService
import com.dranotia.android.domain.usecase.service.KillSwitchCallback
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.SharedPrefUtils
import com.dranotia.android.utils.Utility
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The kill-switch fetch as the SDK runs it: CDNKillSwitchService, WorkManager, KillSwitchWorker, the stand-in CDN. */
@RunWith(RobolectricTestRunner::class)
class KillSwitchWorkerTest {
    private val cloud = Host.cloud()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Re-initialising for each test replaces the WorkManager instance, so work queued in an
        // earlier test does not carry over.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        SharedPrefUtils.init(app)
        SharedPrefUtils.setClientUUID(UUID.randomUUID().toString())
    }

    @After
    fun serveTheUsualFile() = cloud.serveKillSwitch(File("stubs/server/kill-switch.json").readText())

    /** The callback that came, with the configuration of onSuccess. */
    private fun fetch(): Pair<String, KillSwitch?> {
        // Only onSuccess carries a KillSwitch; onError and onFailure store null beside their
        // label. The reference stays null until a callback sets it, which is what the wait below
        // polls for.
        val outcome = AtomicReference<Pair<String, KillSwitch?>>()
        // The configuration uses the org id from cloud.org(), so the client asks as a member of
        // the org being served.
        CDNKillSwitchService(MistConfiguration(app, "P-standin-token", cloud.org().getString("id"))).fetchKillSwitchData(object : KillSwitchCallback {
            override fun onSuccess(killSwitch: KillSwitch, killSwitchUrl: String) = outcome.set("success" to killSwitch)
            override fun onError(errorMessage: String, killSwitchUrl: String) = outcome.set("error" to null)
            override fun onFailure(failureMessage: String, killSwitchUrl: String) = outcome.set("failure" to null)
        })
        // Fails the test if no callback fired within the 10000 limit passed to Host.await.
        assertTrue(Host.await({ outcome.get() != null }, 10000))
        return outcome.get()
    }

    @Test
    fun theServedFileIsSavedAndAMissingOneIsAnErrorAndACorruptOneAFailure() {
        // With this body the fetch should succeed with systemWide true, and the saved
        // configuration should read intervalInMinutes 5.
        cloud.serveKillSwitch("""{"system_wide":true,"interval_in_minutes":5}""")
        val (outcome, killSwitch) = fetch()
        assertEquals("success", outcome)
        assertTrue(killSwitch!!.systemWide)
        assertEquals(5L, SharedPrefUtils.getKillSwitchConfig(app)!!.intervalInMinutes)
        // Sets the environment from the same token as the client info, before shouldKill evaluates
        // the file.
        IndoorLocationManager.environment = Utility.getEnvironment("P-standin-token")
        assertTrue(KillSwitchUtils.shouldKill(KillSwitchClientInfo(MistConfiguration(app, "P-standin-token", cloud.org().getString("id"))), killSwitch))
        // With no file served, the fetch must end in onError; a body that is not JSON must instead
        // end in onFailure.
        cloud.serveKillSwitch(null)
        assertEquals("error", fetch().first)
        cloud.serveKillSwitch("<html>")
        assertEquals("failure", fetch().first)
        // The last good file stays saved.
        assertTrue(SharedPrefUtils.getKillSwitchConfig(app)!!.systemWide)
    }
}
