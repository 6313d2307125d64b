/*
 * Two roles, each holding a string value equal to its own name.
 */
package com.dranotia.android.data.model.request

enum class Entity(val value: String) {
    SERVER("SERVER"),
    CLIENT("CLIENT")
}
