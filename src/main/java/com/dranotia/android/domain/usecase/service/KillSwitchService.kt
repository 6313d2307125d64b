/*
 * Starts a fetch whose result is reported through the passed callback, never returned.
 */
package com.dranotia.android.domain.usecase.service

/**
 * Fetches the operational (kill-switch) configuration; the outcome comes to the callback.
 */
interface KillSwitchService {
    fun fetchKillSwitchData(killSwitchCallback: KillSwitchCallback)
}
