/*
 * Keeps the session of the configured token in memory and resolves the client id. A non-blank id
 * from the configuration wins, else the one in shared preferences. The failure flag goes to the
 * in-memory session first, then to the saved session of that token.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.data.source.local.SDKSharedPreference
import com.dranotia.android.domain.model.ClientSession
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.SharedPrefUtils

/**
 * Holds the session of the configured token. The flag is also written into the saved session,
 * which the enrolment repository reads, because that one is built with its own session service.
 */
class RealSessionService(private val config: MistConfiguration) : SessionService {
    internal val session = ClientSession(token = config.token)

    override val clientUUID: String?
        get() = config.clientUUID?.takeIf { it.isNotBlank() } ?: SharedPrefUtils.getClientUUID()

    override fun setAuthorizationFailed(isAuthorizationFailed: Boolean) {
        session.isAuthorizationFailed = isAuthorizationFailed
        val preference = SDKSharedPreference(this)
        // When no session is saved under the token, only the in-memory flag changes.
        preference.getSession(config.token)?.let {
            it.isAuthorizationFailed = isAuthorizationFailed
            preference.saveSession(it)
        }
    }
}
