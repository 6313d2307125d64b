/*
 * Bundles a thread name, file name, method name and line number into one immutable value.
 */
package com.dranotia.android.domain.model

internal data class LoggerInfo(
    val threadName: String,
    val fileName: String,
    val methodName: String,
    val lineNumber: Int,
)
