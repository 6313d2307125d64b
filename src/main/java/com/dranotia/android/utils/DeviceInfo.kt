/*
 * Gathers device, network, battery and app details from the Android platform as display strings.
 * Each method queries the platform when called, except getModelInfo, which keeps model and
 * manufacturer in the object after first use. Most methods that take a context return a
 * placeholder such as "Unknown", "" or "No connection" when the lookup cannot be made.
 */
package com.dranotia.android.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.BatteryManager
import android.os.Build
import android.text.TextUtils
import com.dranotia.android.R

object DeviceInfo {

    private var model: String = ""

    private var manufacturer: String = ""

    const val WIFI = "Wifi"

    const val CELLULAR = "Cellular"

    const val NO_CONNECTION = "No connection"

    const val EMPTY = ""

    val version: String = Build.VERSION.RELEASE

    fun getModelInfo(): String {
        if (model.isEmpty()) {
            model = Build.MODEL
        }
        if (manufacturer.isEmpty()) {
            manufacturer = Build.MANUFACTURER
        }
        // Spaces are removed from the model only, e.g. manufacturer Maker and model "Tab 7" give
        // "Maker-Tab7".
        return (manufacturer + "-" + model.replace(" ", ""))
    }

    fun getOSInfo(): String {
        return "Android"
    }

    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Avoids repeating the manufacturer when the model string already begins with it. In the
        // else branch only the manufacturer is capitalized.
        return if (model.startsWith(manufacturer)) {
            model.capitalize()
        } else {
            manufacturer.capitalize() + " " + model
        }
    }

    /**
     * Uppercases the first letter at the start and after any whitespace. Non-letters keep the flag
     * set, so "4g lite" becomes "4G Lite".
     */
    private fun String.capitalize(): String {
        if (TextUtils.isEmpty(this)) {
            return this
        }
        val arr = this.toCharArray()
        var capitalizeNext = true

        val phrase = StringBuilder()
        for (c in arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c))
                capitalizeNext = false
                continue
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true
            }
            phrase.append(c)
        }

        return phrase.toString()
    }

    fun getConnectionType(context: Context?): String {
        val cm = context?.getSystemService(ConnectivityManager::class.java)
        val activeNetwork: NetworkInfo? = cm?.activeNetworkInfo
        // Connected networks of another type map to EMPTY. A null context or no active network
        // gives NO_CONNECTION.
        return if (activeNetwork?.isConnected == true && activeNetwork.type == ConnectivityManager.TYPE_MOBILE) {
            CELLULAR
        } else if (activeNetwork?.isConnected == true && activeNetwork.type == ConnectivityManager.TYPE_WIFI) {
            WIFI
        } else if (activeNetwork?.isConnected == true) {
            EMPTY
        } else {
            NO_CONNECTION
        }
    }

    fun getBatteryLevel(context: Context?): Int {
        val bm = context?.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Remaining charge as an integer percentage.
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    fun getAppName(context: Context?): String {
        val packageManager = context?.packageManager
        var appInfo: ApplicationInfo? = null
        if (packageManager != null) {
            try {
                appInfo = packageManager.getApplicationInfo(context.applicationInfo.packageName, 0)
            } catch (e: Exception) {
            }
        }
        // "Unknown" when the context is null or the lookup threw.
        return if (appInfo != null) packageManager!!.getApplicationLabel(appInfo) as String else "Unknown"
    }

    fun getAppVersion(context: Context?): String {
        val packageManager = context?.packageManager
        var pInfo: PackageInfo? = null
        if (packageManager != null) {
            try {
                pInfo = packageManager.getPackageInfo(context.packageName, 0)
            } catch (e: Exception) {
            }
        }
        // Example: versionName 1.4 with versionCode 14 gives "1.4(14)".
        return if (pInfo != null) pInfo.versionName + "(" + pInfo.versionCode + ")" else "Unknown"
    }

    fun getAppVersionName(context: Context?): String {
        val packageManager = context?.packageManager
        var pInfo: PackageInfo? = null
        if (packageManager != null) {
            try {
                pInfo = packageManager.getPackageInfo(context.packageName, 0)
            } catch (e: Exception) {
            }
        }
        return pInfo?.versionName ?: "Unknown"
    }

    fun getSDKVersion(context: Context?): String {
        // Read from the app's string resources, and empty when there is no context.
        val sdkVersion = context?.applicationContext?.getString(R.string.mist_sdk_version)
        return sdkVersion ?: ""
    }
}
