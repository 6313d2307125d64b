/*
 * Plain value holder with no serialization annotations; every field but password must be supplied.
 */
package com.dranotia.android.data.model.request

data class OCRARequest(
    val key: String,
    val counter: Long,
    val question1: String,
    val question2: String,
    val password: String = "",
    val sessionInformation: String,
    val timeStamp: Long
)
