/*
 * Reads and writes ClientSession values through SharedPrefUtils, keyed by token, and passes on the
 * session service's device id for enrolment. Both directions use the same Gson, with HTML escaping
 * off, so text that is saved is read back unchanged.
 */
package com.dranotia.android.data.source.local

import com.dranotia.android.domain.model.ClientSession
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.service.SessionService
import com.dranotia.android.domain.usecase.service.gsonDisabledHtmlEscapingInstance
import com.dranotia.android.utils.SharedPrefUtils

/**
 * The enrolment's local source: the saved session per token in the SDK's preferences, and the
 * device id from the session service. SharedPrefUtils.saveSession encodes the session JSON once
 * more as a JSON string, so reading decodes twice.
 */
internal class SDKSharedPreference(private val sessionService: SessionService) {
    private val gson = gsonDisabledHtmlEscapingInstance()

    val clientUUID: String?
        get() = sessionService.clientUUID

    /**
     * Null when nothing is saved for the token or the saved text is unreadable.
     */
    fun getSession(token: String): ClientSession? {
        val saved = SharedPrefUtils.getSession(token)
        // Blank text means nothing is saved for this token, so Gson is not called at all.
        if (saved.isBlank()) return null
        return try {
            // The inner fromJson yields the session's JSON text and the outer one binds that text
            // to ClientSession; a failure in either step lands in the catch.
            gson.fromJson(gson.fromJson(saved, String::class.java), ClientSession::class.java)
        } catch (e: Exception) {
            MistLogger.error("Saved client session unreadable: ${e.message}")
            null
        }
    }

    fun saveSession(session: ClientSession) {
        // A session without a token is quietly not saved, since the token is the preference key.
        SharedPrefUtils.saveSession(session.token ?: return, gson.toJson(session))
    }
}
