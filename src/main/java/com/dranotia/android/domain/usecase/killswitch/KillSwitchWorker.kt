/*
 * Runs one fetch of the kill-switch config and then schedules the next run of itself, so the
 * worker keeps fetching in a chain. doWork only enqueues an asynchronous Retrofit call and returns
 * at once. The HTTP response or failure then arrives in one of two callbacks. On a successful
 * response with a body, the config is saved to shared preferences, and the result goes to the
 * static callback in the companion object. Both callback paths then read the stored config back,
 * to choose the delay before the next one-time request.
 */
package com.dranotia.android.domain.usecase.killswitch

import android.content.Context
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.dranotia.android.data.model.response.KillSwitch
import com.dranotia.android.data.source.remote.rest.KillSwitchClient
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.service.KillSwitchCallback
import com.dranotia.android.utils.SharedPrefUtils
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class KillSwitchWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    /**
     * Both callbacks reassign this from the stored config just before rescheduling, so the value
     * set from a fresh response is replaced by whatever was saved.
     */
    private var DEFAULT_INTERVAL_IN_MINUTES: Long = 1
    private var cachedKillSwitch: KillSwitch? = null

    companion object {
        /**
         * Static, so it is shared by every worker instance in the process; while it is null,
         * results are dropped because every call site uses a safe call.
         */
        var killSwitchCallback: KillSwitchCallback? = null
        const val EXTRA_SECONDS_ADDITION_RANGE =
            101 // Exclusive upper bound of the random seconds added to the delay of the next fetch
    }

    override fun doWork(): Result {
        // enqueue does not block, so doWork returns before any result arrives, and rescheduling
        // happens only inside the callbacks below.
        KillSwitchClient.getInstance(applicationContext).apiService.getKillSwitchData()
            .enqueue(object : Callback<KillSwitch> {
                override fun onResponse(
                    call: Call<KillSwitch>,
                    response: Response<KillSwitch>
                ) {
                    val url = response.raw().request.url.toUrl().toString()

                    when (response.isSuccessful) {
                        true -> {
                            // A 2xx response with a null body falls through to the run block and
                            // is reported as a missing config, like a non-2xx status.
                            response.body()?.let { killSwitch ->
                                DEFAULT_INTERVAL_IN_MINUTES = killSwitch.intervalInMinutes

                                SharedPrefUtils.saveKillSwitchConfig(
                                    applicationContext,
                                    killSwitch
                                )
                                killSwitchCallback?.onSuccess(killSwitch, url)

                                MistLogger.debug(url, arrayOf())
                            } ?: run {
                                killSwitchCallback?.onError(
                                    KillSwitchError.KILL_SWITCH_FAILED.getErrorMessage(
                                        KillSwitchError.NO_KILL_SWITCH_CONFIG.errorMessage
                                    ), url
                                )
                            }
                        }

                        false -> {
                            killSwitchCallback?.onError(
                                KillSwitchError.KILL_SWITCH_FAILED.getErrorMessage(
                                    KillSwitchError.NO_KILL_SWITCH_CONFIG.errorMessage
                                ), url
                            )
                        }
                    }
                    // Reading back from preferences means a failed fetch still reuses the last
                    // saved interval; with nothing saved the interval is 1 minute.
                    cachedKillSwitch = SharedPrefUtils.getKillSwitchConfig(applicationContext)
                    DEFAULT_INTERVAL_IN_MINUTES = cachedKillSwitch?.intervalInMinutes ?: 1
                    scheduleNextFetch(DEFAULT_INTERVAL_IN_MINUTES)
                }

                override fun onFailure(call: Call<KillSwitch>, t: Throwable) {
                    // Retrofit calls onFailure for transport or conversion errors; an unknown host
                    // goes to onError with the missing-config message, while any other throwable
                    // goes to onFailure with the corrupted-file message.
                    val url = call.request().url.toString()
                    when (t) {
                        is UnknownHostException -> killSwitchCallback?.onError(
                            KillSwitchError.KILL_SWITCH_FAILED.getErrorMessage(
                                KillSwitchError.NO_KILL_SWITCH_CONFIG.errorMessage
                            ), url
                        )

                        else -> killSwitchCallback?.onFailure(
                            KillSwitchError.KILL_SWITCH_FAILED.getErrorMessage(
                                KillSwitchError.KILL_SWITCH_FILE_CORRUPTED.errorMessage
                            ), url
                        )
                    }
                    cachedKillSwitch = SharedPrefUtils.getKillSwitchConfig(applicationContext)
                    DEFAULT_INTERVAL_IN_MINUTES = cachedKillSwitch?.intervalInMinutes ?: 1
                    scheduleNextFetch(DEFAULT_INTERVAL_IN_MINUTES)
                }
            })
        // Success is reported whatever the fetch outcome, so repeats come from the self-chaining,
        // not from WorkManager retry or backoff.
        return Result.success()
    }


    private fun scheduleNextFetch(minutes: Long) {
        // Random adds 0 to 100 seconds; for example, an interval of 15 minutes gives a delay
        // between 900 and 1000 seconds.
        val delayInSeconds = minutes * 60 + Random.nextInt(EXTRA_SECONDS_ADDITION_RANGE)
        val oneTimeWorkRequest =
            OneTimeWorkRequestBuilder<KillSwitchWorker>().setInitialDelay(
                delayInSeconds,
                TimeUnit.SECONDS
            ).build()
        // A plain enqueue with no unique work name, so each run that reaches a callback adds one
        // more request, and two starting runs would keep two chains going.
        WorkManager.getInstance(applicationContext).enqueue(oneTimeWorkRequest)
    }
}
