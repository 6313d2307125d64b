/*
 * Ranks log verbosity, from ERROR at 0 up to VERBOSE at 4.
 */
package com.dranotia.android.external.config

enum class LogLevel(val level: Int) {
    VERBOSE(4),
    DEBUG(3),
    INFO(2),
    WARNING(1),
    ERROR(0)
}
