package com.dranotia.android.data.repositories

import com.dranotia.android.Client
import com.dranotia.android.Host
import com.dranotia.android.data.model.response.BaseResponse
import com.dranotia.android.data.source.local.SDKSharedPreference
import com.dranotia.android.data.source.remote.rest.RESTDataSource
import com.dranotia.android.domain.usecase.service.RealMistClientService
import com.dranotia.android.domain.usecase.service.RealSessionService
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.SharedPrefUtils
import com.dranotia.android.utils.Utility
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Enrolment against the stand-in, joined as IndoorLocationManager.clientService joins it. */
@RunWith(RobolectricTestRunner::class)
class RealEnrollmentRepositoryTest {
    private val cloud = Host.cloud()
    private val org = cloud.org()
    private val app = RuntimeEnvironment.getApplication()

    private fun config(token: String) = MistConfiguration(app, token, org.getString("id"))

    private fun enrol(token: String): BaseResponse<Client> = runBlocking {
        val repository = RealEnrollmentRepository(SDKSharedPreference(RealSessionService(config(token))), RESTDataSource(Utility.getEnvironment(token)!!))
        RealMistClientService(repository).getClient(token, "").first()
    }

    @Before
    fun newDevice() {
        SharedPrefUtils.init(app)
        SharedPrefUtils.setClientUUID(UUID.randomUUID().toString())
    }

    @Test
    fun enrolsThenReusesTheSessionUntilItIsADayOldOrRefused() {
        val token = "P-standin-token"
        val client = (enrol(token) as BaseResponse.Success).data!!
        assertEquals(org.getString("secret"), client.secret)
        assertEquals(SharedPrefUtils.getClientUUID(), client.deviceId)
        // A name the cloud does not give shows which answers come from the saved session.
        val preference = SDKSharedPreference(RealSessionService(config(token)))
        fun markSaved(age: Long) = preference.saveSession(preference.getSession(token)!!.apply {
            this.client!!.name = "saved"
            lastEnrolledAt = Date(System.currentTimeMillis() - age)
        })
        markSaved(23 * 3600_000L)
        assertEquals("saved", (enrol(token) as BaseResponse.Success).data!!.name)
        markSaved(25 * 3600_000L)
        assertEquals(org.getString("name"), (enrol(token) as BaseResponse.Success).data!!.name)
        // The websocket's auth failure, marked through a session service of its own.
        markSaved(0)
        RealSessionService(config(token)).setAuthorizationFailed(true)
        assertEquals(org.getString("name"), (enrol(token) as BaseResponse.Success).data!!.name)
    }

    @Test
    fun aRefusedTokenGivesTheDetailsAndAnEmptyReplyIsEmpty() {
        assertEquals("invalid token", (enrol("P-unknown-token") as BaseResponse.Error).errorMessage)
        val token = "P-empty-" + UUID.randomUUID()
        cloud.answerEnrolmentEmpty(token)
        assertSame(BaseResponse.Empty, enrol(token))
    }
}
