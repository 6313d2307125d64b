package com.dranotia.android.domain.usecase.service

/**
 * The client's enrolment session.
 */
interface SessionService {
    /**
     * Marks the session as refused by the cloud, so the next start enrols again.
     */
    fun setAuthorizationFailed(isAuthorizationFailed: Boolean)
}
