/*
 * Holds the waypoint nodes that updateDistance copies into its name-keyed map.
 */
package com.dranotia.android.domain.usecase.wayfinding

class WPGraph {
    var nodes: ArrayList<WPNode> = arrayListOf()
    var name: String? = null
}
