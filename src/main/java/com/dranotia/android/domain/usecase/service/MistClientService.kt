/*
 * Returns the client lookup for a token and name as a Flow of BaseResponse, not a direct value.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.data.model.response.BaseResponse
import kotlinx.coroutines.flow.Flow

/**
 * The enrolled client of a token.
 */
internal interface MistClientService {
    fun getClient(token: String, name: String): Flow<BaseResponse<Client>>
}
