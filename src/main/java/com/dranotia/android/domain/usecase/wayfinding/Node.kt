/*
 * Route step handed to callers, holding a name and a position. Equality and hash use only the
 * name, which the path builder relies on to drop repeated entries. toString gives, for example,
 * "StartNode (X:4.0 , Y:0.0)".
 */
package com.dranotia.android.domain.usecase.wayfinding

import com.dranotia.android.Position

class Node {
    var name: String? = null
    var position: Position? = null
    override fun toString(): String {
        return "$name (X:${position?.x} , Y:${position?.y})"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Node

        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        return name?.hashCode() ?: 0
    }

}

fun getNodeFromWPNode(wpNode: WPNode): Node {
    val node = Node()
    node.name = wpNode.name
    node.position = wpNode.position
    return node
}
