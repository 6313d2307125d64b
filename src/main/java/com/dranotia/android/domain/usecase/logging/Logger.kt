/*
 * Five leveled logging methods, each taking an already formatted message.
 */
package com.dranotia.android.domain.usecase.logging

interface Logger {

    fun error(message: String)

    fun warn(message: String)

    fun info(message: String)

    fun debug(message: String)

    fun verbose(message: String)
}
