/*
 * Key for an undirected segment: equality and hash come only from the joined name string, so a
 * HashSet holds each segment once.
 */
package com.dranotia.android.domain.usecase.wayfinding

class WPSegment(private val segmentName: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if ((other == null) || (javaClass != other.javaClass)) return false
        other as WPSegment

        if (segmentName != other.segmentName) return false

        return true
    }

    override fun hashCode(): Int {
        return segmentName.hashCode()
    }
}
