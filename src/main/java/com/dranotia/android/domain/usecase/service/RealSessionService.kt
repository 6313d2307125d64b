package com.dranotia.android.domain.usecase.service

import com.dranotia.android.domain.model.ClientSession
import com.dranotia.android.external.config.MistConfiguration

/**
 * Holds the session of the configured token.
 */
class RealSessionService(config: MistConfiguration) : SessionService {
    internal val session = ClientSession(token = config.token)

    override fun setAuthorizationFailed(isAuthorizationFailed: Boolean) {
        session.isAuthorizationFailed = isAuthorizationFailed
    }
}
