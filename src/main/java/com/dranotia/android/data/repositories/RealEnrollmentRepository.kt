/*
 * Decides per token whether to reuse the saved client or enrol again over REST, returning the
 * outcome as a one-value Flow. A saved client is reused only when present, not marked failed and
 * enrolled under 24 hours ago; otherwise the device id goes to RESTDataSource.enroll, and a
 * Success is saved with the current time and the failure flag false before it is emitted.
 */
package com.dranotia.android.data.repositories

import com.dranotia.android.Client
import com.dranotia.android.data.model.request.EnrollmentRequest
import com.dranotia.android.data.model.response.BaseResponse
import com.dranotia.android.data.source.local.SDKSharedPreference
import com.dranotia.android.data.source.remote.rest.RESTDataSource
import com.dranotia.android.domain.model.ClientSession
import com.dranotia.android.domain.model.isDifferenceLessThan24Hours
import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The client of a token: the saved session while it is younger than 24 hours and the cloud has
 * not refused it, else a new enrolment, which is saved.
 */
internal class RealEnrollmentRepository(
    private val localDataSource: SDKSharedPreference,
    private val remoteDataSource: RESTDataSource
) {
    fun getClient(token: String): Flow<BaseResponse<Client>> = flow {
        val saved = localDataSource.getSession(token)
        if (saved?.client != null && !saved.isAuthorizationFailed && Date().isDifferenceLessThan24Hours(saved.lastEnrolledAt)) {
            emit(BaseResponse.Success(saved.client))
            return@flow
        }
        // With no device id known, the empty string is sent as the id.
        val deviceId = localDataSource.clientUUID ?: ""
        val enrollment = remoteDataSource.enroll(token, EnrollmentRequest(deviceId))
        if (enrollment is BaseResponse.Success) {
            // The websocket id and the preferences go by this device id, whatever the reply holds.
            enrollment.data?.deviceId = deviceId
            localDataSource.saveSession(ClientSession(token, enrollment.data, Date(), false))
        }
        // Error and Empty are emitted as well but never saved, so whatever session was stored
        // before stays in place.
        emit(enrollment)
    }
}
