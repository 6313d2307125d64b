/*
 * Holds fixed strings for building log lines: a default tag, a notice shown when logging is off,
 * per-level prefixes, and labels for thread and method names.
 */
package com.dranotia.android.utils.constant

object LoggerConstant {
    const val DEFAULT_TAG = "MistCoreSDK"
    const val LOGGING_DISABLED =
        "Logging is disabled or level is not correct, if you want logging please enable logging by setting MistConfig in IndoorLocationManager.config"
    /**
     * Each level prefix starts with a space and ends with ": ", so it can sit between other text
     * and the message without extra separators.
     */
    const val LOG_VERBOSE_MESSAGE_IDENTIFIER = " \ud83d\udd2c VERBOSE: "
    const val LOG_DEBUG_MESSAGE_IDENTIFIER = " \ud83d\ude80 DEBUG: "
    const val LOG_INFO_MESSAGE_IDENTIFIER = " \u2705 INFO: "
    const val LOG_WARNING_MESSAGE_IDENTIFIER = " \u26a0\ufe0f WARNING: "
    const val LOG_ERROR_MESSAGE_IDENTIFIER = " \u274c ERROR: "
    const val THREAD_NAME_MAIN = "main"
    const val THREAD_NAME_BACKGROUND = "background"
    const val THREAD_CONSTANT = "Thread:"
    const val METHOD_BRACES = "():"
}
