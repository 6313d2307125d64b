/*
 * Builds one Retrofit service that fetches kill-switch.json, choosing the base URL once from the
 * staging preference read at construction.
 */
package com.dranotia.android.data.source.remote.rest

import android.content.Context
import com.dranotia.android.data.model.response.KillSwitch
import com.dranotia.android.utils.SharedPrefUtils
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

/**
 * The operational (kill-switch) file on the CDN, production or, when the staging setting is on,
 * staging. One client per process.
 */
internal class KillSwitchClient private constructor(context: Context) {

    enum class UrlType(val url: String) {
        PRODUCTION("https://cdn.vendor.example/mobile-sdk/"),
        STAGING("https://cdn.vendorlab.example/mobile-sdk/")
    }

    interface ApiService {
        @GET("kill-switch.json")
        fun getKillSwitchData(): Call<KillSwitch>
    }

    /**
     * The staging choice is fixed when the single instance is built, so changing the preference
     * later does not affect this client.
     */
    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(if (SharedPrefUtils.isStagingKSEnabled(context)) UrlType.STAGING.url else UrlType.PRODUCTION.url)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    companion object {
        @Volatile
        private var instance: KillSwitchClient? = null

        fun getInstance(context: Context): KillSwitchClient =
            instance ?: synchronized(this) { instance ?: KillSwitchClient(context).also { instance = it } }
    }
}
