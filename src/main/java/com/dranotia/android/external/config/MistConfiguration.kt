package com.dranotia.android.external.config

import android.content.Context
import com.dranotia.android.BatteryUsage
import java.lang.ref.WeakReference

/**
 * MistConfiguration hosts the necessary information
 * for proper initialisation of the MIST SDK.
 *
 * @property context the application context.
 * @property token the token.
 * @property orgId the organisation id.
 * @constructor Creates an instance of MistConfiguration
 * All parameters are present in the constructor.
 */
class MistConfiguration (context: Context, token: String,
                         orgId: String,
                         clientUUID: String? = "",
                         logLevel: LogLevel? = LogLevel.INFO,
                         enableLog: Boolean? = false,
                         batteryUsage: BatteryUsage? = BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY) {
    internal var token: String = token

    internal var orgId: String = orgId

    internal var clientUUID: String? = null

    var logLevel: LogLevel? = null

    var enableLog: Boolean? = null

    internal var batteryUsage: BatteryUsage? = null

    /**
     * Held weakly so the configuration does not keep the Context alive. get() may return null once
     * it is collected.
     */
    internal var context: WeakReference<Context> = WeakReference(context)

    /**
     * Plain let is not null-safe, so each argument is copied as given. An explicit null leaves the
     * property null, and the defaults apply only when an argument is omitted.
     */
    init {
        clientUUID.let { this.clientUUID = it }
        logLevel.let { this.logLevel = it }
        enableLog.let { this.enableLog = it }
        batteryUsage.let { this.batteryUsage = it }
    }

}
