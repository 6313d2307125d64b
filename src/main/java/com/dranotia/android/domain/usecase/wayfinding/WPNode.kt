/*
 * Waypoint holding its outgoing weighted links and the per-query search state that the
 * shortest-path search writes. Equality and hash use only the name, so maps and sets keyed by
 * WPNode treat same-named nodes as one key.
 */
package com.dranotia.android.domain.usecase.wayfinding

import com.dranotia.android.Position

import java.util.LinkedList

class WPNode {
    var name: String? = null
    var position: Position? = null
    var edges: Map<String, String>? = null
    /**
     * MAX_VALUE marks a node not yet reached; getWayFindingPathBetween resets it before each
     * search.
     */
    var distanceFromSource: Double = Double.MAX_VALUE
    var adjacentNodes: MutableMap<WPNode, Double> = HashMap()
    var shortestPath: MutableList<WPNode> = LinkedList()
    fun addAdjacentNode(node: WPNode, distance: Double) {
        adjacentNodes[node] = distance
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as WPNode

        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        return name?.hashCode() ?: 0
    }

}
