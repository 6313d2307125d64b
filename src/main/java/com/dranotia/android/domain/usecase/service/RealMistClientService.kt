/*
 * Hands the token to the enrolment repository and returns its flow unchanged, so success or
 * failure reaches the caller in the BaseResponse the repository built.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.data.model.response.BaseResponse
import com.dranotia.android.data.repositories.RealEnrollmentRepository
import kotlinx.coroutines.flow.Flow

/**
 * The client comes from the enrolment repository; the name is not part of the enrolment request.
 */
internal class RealMistClientService(private val enrollmentRepository: RealEnrollmentRepository) : MistClientService {
    override fun getClient(token: String, name: String): Flow<BaseResponse<Client>> =
        enrollmentRepository.getClient(token)
}
