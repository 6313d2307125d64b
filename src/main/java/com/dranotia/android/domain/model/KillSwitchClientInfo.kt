/*
 * Gathers OS, SDK and app details from the configuration's context, plus the current environment,
 * into one mutable record, all filled in at construction.
 */
package com.dranotia.android.domain.model

import android.content.Context
import android.os.Build
import com.dranotia.android.IndoorLocationManager
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.DeviceInfo
import com.dranotia.android.utils.constant.Environment

/**
 *@hide
 */
data class KillSwitchClientInfo(var config: MistConfiguration) {

    var orgId: String = "EMPTY"

    var osVersion: String = Build.VERSION.RELEASE

    /**
     * These three reads cast the context reference's value to Context, so a null value throws
     * during construction.
     */
    var sdkVersion: String = DeviceInfo.getSDKVersion(config.context.get() as Context)

    var appVersion: String = DeviceInfo.getAppVersion(config.context.get() as Context)

    var appName: String = DeviceInfo.getAppName(config.context.get() as Context)

    /**
     * The non-null assertion throws during construction if the manager's environment is unset.
     */
    var env: Environment = IndoorLocationManager.environment!!
}
