package com.dranotia.android.domain.usecase.service

/**
 * The client's enrolment session.
 */
interface SessionService {
    /**
     * The id this device enrols and connects with: the configuration's, else the one kept in the
     * SDK's preferences.
     */
    val clientUUID: String?

    /**
     * Marks the session as refused by the cloud, so the next start enrols again.
     */
    fun setAuthorizationFailed(isAuthorizationFailed: Boolean)
}
