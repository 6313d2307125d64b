/*
 * Reports each of the three outcomes together with the URL that was fetched, so the receiver can
 * tell which source answered. Success carries the parsed KillSwitch, and the other two carry only
 * a message.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.data.model.response.KillSwitch

/**
 * The outcome of a kill-switch fetch, with the URL it came from: the configuration, an error (no
 * configuration: HTTP error, empty body, unknown host) or a failure (e.g. a corrupted file).
 */
interface KillSwitchCallback {
    fun onSuccess(killSwitch: KillSwitch, killSwitchUrl: String)
    fun onError(errorMessage: String, killSwitchUrl: String)
    fun onFailure(failureMessage: String, killSwitchUrl: String)
}
