/*
 * Global logging front end that filters, formats and forwards messages to the console logger. Each
 * level method first checks the shared mutable switches loggable and logLevel. It then fills the
 * message's format arguments and appends any attributes as JSON. Finally it adds a level prefix
 * and, only at VERBOSE, the caller's thread, file, method and line taken from the stack trace.
 * Every method returns the text it wrote, or the logging-disabled constant when nothing was
 * written.
 */
package com.dranotia.android.domain.usecase.logging

import android.os.Looper
import com.dranotia.android.domain.model.LoggerInfo
import com.dranotia.android.external.config.LogLevel
import com.dranotia.android.utils.constant.LoggerConstant
import org.json.JSONObject

object MistLogger {

    private val logger = ConsoleLogger

    /**
     * Master switch, off by default; while false, every level, error included, writes nothing and
     * returns the logging-disabled constant.
     */
    var loggable = false

    /**
     * Compared by its numeric level: warn needs a level above ERROR, info above WARNING, debug
     * above INFO, and verbose above DEBUG; so INFO lets error, warn and info through but not
     * debug.
     */
    var logLevel = LogLevel.INFO

    fun error(
        message: String,
        args: Array<Any?> = emptyArray(),
        attributes: HashMap<String, Any>? = null
    ): String {
        var finalFormattedMessage =
            LoggerConstant.LOGGING_DISABLED
        // Unlike the other levels, error checks only loggable, so it is written at any logLevel.
        if (loggable) {
            val formattedMessage = attributes?.let {
                // Attributes are serialized as JSON and appended after the message. For example,
                // "a=%d" with args [1] and {k=v} gives "a=1, {"k":"v"}." The merged text is not
                // formatted again.
                mergeMessage(message, args) + ", " + JSONObject(it).toString() + "."

            } ?: mergeMessage(message, args)

            // The index picks the caller's frame in the stack trace; one extra frame is skipped
            // when attributes is null, since such calls usually go through Kotlin's generated
            // default-argument method.
            finalFormattedMessage = formatMessage(
                LogLevelString.ERROR, getLoggerInfoData(
                    if (attributes == null) 5 else 4
                ), formattedMessage
            )
            logger.error(finalFormattedMessage)
        }
        // The returned string lets callers see exactly what was logged.
        return finalFormattedMessage
    }

    fun warn(
        message: String,
        args: Array<Any?> = emptyArray(),
        attributes: HashMap<String, Any>? = null
    ): String {
        var finalFormattedMessage =
            LoggerConstant.LOGGING_DISABLED
        if (loggable && logLevel.level > LogLevel.ERROR.level) {
            val formattedMessage = attributes?.let {
                mergeMessage(message, args) + ", " + JSONObject(it).toString() + "."

            } ?: mergeMessage(message, args)

            finalFormattedMessage = formatMessage(
                LogLevelString.WARNING, getLoggerInfoData(
                    if (attributes == null) 5 else 4
                ), formattedMessage
            )
            logger.warn(finalFormattedMessage)
        }
        return finalFormattedMessage
    }

    fun info(
        message: String,
        args: Array<Any?> = emptyArray(),
        attributes: HashMap<String, Any>? = null
    ): String {
        var finalFormattedMessage =
            LoggerConstant.LOGGING_DISABLED
        if (loggable && logLevel.level > LogLevel.WARNING.level) {
            val formattedMessage = attributes?.let {
                mergeMessage(message, args) + ", " + JSONObject(it).toString() + "."

            } ?: mergeMessage(message, args)

            finalFormattedMessage = formatMessage(
                LogLevelString.INFO, getLoggerInfoData(
                    if (attributes == null) 5 else 4
                ), formattedMessage
            )
            logger.info(finalFormattedMessage)
        }
        return finalFormattedMessage
    }

    fun debug(
        message: String,
        args: Array<Any?> = emptyArray(),
        attributes: HashMap<String, Any>? = null
    ): String {
        var finalFormattedMessage =
            LoggerConstant.LOGGING_DISABLED
        if (loggable && logLevel.level > LogLevel.INFO.level) {
            val formattedMessage = attributes?.let {
                mergeMessage(message, args) + ", " + JSONObject(it).toString() + "."

            } ?: mergeMessage(message, args)

            finalFormattedMessage = formatMessage(
                LogLevelString.DEBUG, getLoggerInfoData(
                    if (attributes == null) 5 else 4
                ), formattedMessage
            )
            logger.debug(finalFormattedMessage)
        }
        return finalFormattedMessage
    }

    fun verbose(
        message: String,
        args: Array<Any?> = emptyArray(),
        attributes: HashMap<String, Any>? = null
    ): String {
        var finalFormattedMessage =
            LoggerConstant.LOGGING_DISABLED
        if (loggable && logLevel.level > LogLevel.DEBUG.level) {
            val formattedMessage = attributes?.let {
                mergeMessage(message, args) + ", " + JSONObject(it).toString() + "."

            } ?: mergeMessage(message, args)

            finalFormattedMessage = formatMessage(
                LogLevelString.VERBOSE, getLoggerInfoData(
                    if (attributes == null) 5 else 4
                ), formattedMessage
            )
            logger.verbose(finalFormattedMessage)
        }
        return finalFormattedMessage
    }

    /**
     * The message itself is the format string, so a literal percent sign must be written as %%.
     */
    private fun mergeMessage(message: String, args: Array<Any?>): String =
        String.format(message, *args)

    /**
     * Returns null below VERBOSE, so location details appear only at the most detailed level.
     */
    private fun getLoggerInfoData(stackTraceIndex: Int): LoggerInfo? =
        if (logLevel == LogLevel.VERBOSE) {
            // An empty thread name is replaced by a main or background label, chosen by comparing
            // with the main looper's thread.
            val threadName = Thread.currentThread().name.ifEmpty {
                if (Thread.currentThread() == Looper.getMainLooper().thread) LoggerConstant.THREAD_NAME_MAIN else LoggerConstant.THREAD_NAME_BACKGROUND
            }
            val stackTraceElement = Thread.currentThread().stackTrace[stackTraceIndex]
            LoggerInfo(
                threadName = threadName,
                fileName = stackTraceElement.fileName,
                methodName = stackTraceElement.methodName,
                lineNumber = stackTraceElement.lineNumber
            )
        } else null

    internal fun formatMessage(
        logLevelString: LogLevelString,
        loggerInfo: LoggerInfo?,
        message: String
    ): String =
        loggerInfo?.let { "Thread:${it.threadName}, ${it.fileName}.${it.methodName}():${it.lineNumber}${logLevelString.levelString}$message" }
            ?: "${logLevelString.levelString}$message"

    /**
     * Each level is tied to the prefix constant that formatMessage puts before the message.
     */
    enum class LogLevelString(val levelString: String) {
        VERBOSE(LoggerConstant.LOG_VERBOSE_MESSAGE_IDENTIFIER),
        DEBUG(LoggerConstant.LOG_DEBUG_MESSAGE_IDENTIFIER),
        INFO(LoggerConstant.LOG_INFO_MESSAGE_IDENTIFIER),
        WARNING(LoggerConstant.LOG_WARNING_MESSAGE_IDENTIFIER),
        ERROR(LoggerConstant.LOG_ERROR_MESSAGE_IDENTIFIER)
    }
}
