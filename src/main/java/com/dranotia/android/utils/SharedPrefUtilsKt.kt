@file:JvmName("SharedPrefUtilsKt")

package com.dranotia.android.utils

import android.content.SharedPreferences

/**
 * gets a value for the given [key].
 * only String, Int, Long, Set<String>, Boolean and Float types are handled by default.
 * for any other type the [getStringSet] method is used if [defaultValue] is a Set,
 * otherwise [defaultValue] is returned.
 * @param key key to get
 * @param defaultValue value to return if this preference does not exist
 */
inline operator fun <reified T> SharedPreferences.get(key: String, defaultValue: T): T {
    // T is reified, so the branch follows the declared type at the call site. A String? call
    // therefore still takes the String branch.
    return when (T::class) {
        Boolean::class -> getBoolean(key, defaultValue as Boolean) as T
        Float::class -> getFloat(key, defaultValue as Float) as T
        Int::class -> getInt(key, defaultValue as Int) as T
        Long::class -> getLong(key, defaultValue as Long) as T
        String::class -> getString(key, defaultValue as String) as T
        else -> if (defaultValue is Set<*>) getStringSet(key, defaultValue as Set<String>) as T
        else defaultValue
    }
}

/**
 * puts a value for the given [key].
 * only String, Int, Long, Set<String>, Boolean and Float types are handled by default.
 * for any other type the [putStringSet] method is used if [value] is a Set,
 * otherwise nothing is stored.
 * @param key key to put
 * @param value new value for the preference
 */
inline fun <reified T> SharedPreferences.put(key: String, value: T) {
    val editor = edit()

    // Values of any other type that are not a Set are dropped, but the editor is still applied.
    when (T::class) {
        Boolean::class -> editor.putBoolean(key, value as Boolean)
        Float::class -> editor.putFloat(key, value as Float)
        Int::class -> editor.putInt(key, value as Int)
        Long::class -> editor.putLong(key, value as Long)
        String::class -> editor.putString(key, value as String)
        else -> if (value is Set<*>) editor.putStringSet(key, value as Set<String>)
    }

    // apply updates memory at once and writes to disk in the background, so a read right after put
    // already sees the new value.
    editor.apply()
}
