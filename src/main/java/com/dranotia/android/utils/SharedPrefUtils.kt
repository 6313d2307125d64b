/*
 * Keeps the SDK's state in one private SharedPreferences store: a client UUID, session values per
 * token, kill switch configs cached per UUID and endpoint, password checks for staging and
 * internal-app modes, and change listeners per key. init must run first; until then getters return
 * "", false or null and writes are dropped. getClientUUID creates and saves an ID on first use and
 * prefixes the session and kill switch keys, so replacing it through setClientUUID hides values
 * stored under the old ID.
 */
package com.dranotia.android.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.dranotia.android.R
import com.dranotia.android.data.model.response.KillSwitch
import com.dranotia.android.data.source.remote.rest.KillSwitchClient
import com.dranotia.android.domain.usecase.service.gsonDisabledHtmlEscapingInstance
import com.dranotia.android.utils.constant.SDK
import java.util.UUID

internal object SharedPrefUtils {
    private var sharedPref: SharedPreferences? = null

    /**
     * Holds the one listener registered per key, so unregisterListenerForKey can pass the same
     * instance back to the store.
     */
    private val listenersMap = mutableMapOf<String, SharedPreferences.OnSharedPreferenceChangeListener>()

    fun init(context: Context) {
        // Only the first call opens the store; later calls are ignored, even with another context.
        if (sharedPref == null) {
            sharedPref = context.applicationContext.getSharedPreferences(
                SDK.SHARED_PREFERENCE_KEY.value,
                Context.MODE_PRIVATE
            )
        }
    }

    val isInitialized: Boolean
        get() = sharedPref != null

    fun getSession(token: String): String {
        return sharedPref?.let { preferences ->
            preferences[getClientUUID().plus(".").plus(token), ""]
        } ?: ""
    }

    fun saveSession(token: String, value: String) {
        sharedPref?.put(
            getClientUUID()
                .plus(".").plus(token), gsonDisabledHtmlEscapingInstance().toJson(value)
        )
    }

    fun getClientUUID(): String {
        return sharedPref?.let { preferences ->
            var clientUUID: String =
                preferences[SDK.CLIENT_UUID_KEY.value, ""]
            // A missing or blank ID is replaced by a random UUID, which is then saved for later
            // calls.
            if (clientUUID.isBlank()) {
                clientUUID = UUID.randomUUID().toString()
                preferences.put(SDK.CLIENT_UUID_KEY.value, clientUUID)
            }
            clientUUID
        } ?: ""
    }

    fun setClientUUID(clientUUID: String) {
        sharedPref?.put(
            SDK.CLIENT_UUID_KEY.value,
            clientUUID
        )
    }

    fun saveKillSwitchConfig(context: Context, killSwitch: KillSwitch) {
        sharedPref?.let { preferences ->
            val killSwitchUrl: String = if (isStagingKSEnabled(context)) {
                KillSwitchClient.UrlType.STAGING.url
            } else {
                KillSwitchClient.UrlType.PRODUCTION.url
            }
            val key = "kill_switch_config.".plus(getClientUUID()).plus(".").plus(killSwitchUrl)
            preferences.put(key, Gson().toJson(killSwitch))
        }
    }

    fun getKillSwitchConfig(context: Context?): KillSwitch? {
        return sharedPref?.let { preferences ->
            context?.let { notNullContext ->
                val killSwitchUrl: String = if (isStagingKSEnabled(notNullContext)) {
                    KillSwitchClient.UrlType.STAGING.url
                } else {
                    KillSwitchClient.UrlType.PRODUCTION.url
                }
                val key = "kill_switch_config.".plus(getClientUUID()).plus(".").plus(killSwitchUrl)
                val killSwitchString = preferences.getString(key, null)
                // A missing or empty entry gives null, as does a null context.
                if (!killSwitchString.isNullOrEmpty()) {
                    Gson().fromJson(killSwitchString, KillSwitch::class.java)
                } else null
            }
        }
    }

    fun isStagingKSEnabled(context: Context): Boolean {
        return sharedPref?.let { preferences ->
            val actualPassword =
                preferences.getString(SDK.STAGING_PASSWORD_KEY.value, "")
            val password: String =
                getClientUUID().substring(0, 5).plus(SDK.STAGING_PASSWORD_MIDDLE_CONSTANT.value)
                    .plus(DeviceInfo.getAppVersionName(context))
            actualPassword.equals(password, false)
        } ?: false
    }

    fun isMistInternalAppIsRunning(context: Context): Boolean {
        return sharedPref?.let { preferences ->
            val actualPassword =
                preferences.getString(SDK.MIST_INTERNAL_APP_KEY.value, "")
            // The expected value is the password constant followed by the SDK version string
            // resource, matched exactly.
            val password =
                SDK.MIST_INTERNAL_APP_PASSWORD.value.plus(context.getString(R.string.mist_sdk_version))
            actualPassword.equals(password, false)
        } ?: false
    }

    fun registerListenerForKey(key: String, callback: (String?) -> Unit) {
        sharedPref?.let {
            // A second registration for a key already in the map is ignored, and the first
            // callback stays.
            if (!listenersMap.containsKey(key)) {
                val listener = SharedPreferences.OnSharedPreferenceChangeListener { sp, changedKey ->
                    if (changedKey == key)
                        callback(sp.getString(key, null))
                }

                it.registerOnSharedPreferenceChangeListener(listener)
                listenersMap[key] = listener
            }
        }
    }

    fun unregisterListenerForKey(key: String) {
        sharedPref?.let {
            listenersMap[key]?.let { listener ->
                it.unregisterOnSharedPreferenceChangeListener(listener)
                // Removing the entry lets the key be registered again later.
                listenersMap.remove(key)
            }
        }
    }
}
