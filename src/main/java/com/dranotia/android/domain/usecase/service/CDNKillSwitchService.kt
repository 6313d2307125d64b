/*
 * Fetches kill-switch data by enqueuing a one-time KillSwitchWorker with WorkManager, and hands
 * the caller's callback to the worker through a field on the worker class. If the configured
 * context is gone, the callback gets an error at once and nothing is scheduled.
 */
package com.dranotia.android.domain.usecase.service

import android.content.Context
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.dranotia.android.domain.usecase.killswitch.KillSwitchWorker
import com.dranotia.android.external.config.MistConfiguration
import java.util.concurrent.TimeUnit

class CDNKillSwitchService(private val config: MistConfiguration) : KillSwitchService {
    override fun fetchKillSwitchData(killSwitchCallback: KillSwitchCallback) {
        val context = config.context.get()
        context?.let {
            scheduleInitialFetch(it, killSwitchCallback)
        } ?: run {
            killSwitchCallback.onError("Context is null", "")
        }
    }

    private fun scheduleInitialFetch(context: Context, killSwitchCallback: KillSwitchCallback) {
        // The callback is stored on the worker class before enqueueing, so a later fetch replaces
        // the callback of any earlier request still pending.
        KillSwitchWorker.killSwitchCallback = killSwitchCallback
        val workRequest = OneTimeWorkRequestBuilder<KillSwitchWorker>()
            .setInitialDelay(0, TimeUnit.SECONDS)
            .build()

        WorkManager.getInstance(context).enqueue(workRequest)
    }
}
