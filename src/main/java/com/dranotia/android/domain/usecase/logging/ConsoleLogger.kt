/*
 * Writes each level's already formatted message to Android Log at the matching priority, all under
 * one fixed tag.
 */
package com.dranotia.android.domain.usecase.logging

import android.util.Log

object ConsoleLogger : Logger {
    private const val TAG = "MistCoreSDK"

    override fun error(message: String) {
        Log.e(TAG, message)
    }

    override fun warn(message: String) {
        Log.w(TAG, message)
    }

    override fun info(message: String) {
        Log.i(TAG, message)
    }

    override fun debug(message: String) {
        Log.d(TAG, message)
    }

    override fun verbose(message: String) {
        Log.v(TAG, message)
    }
}
