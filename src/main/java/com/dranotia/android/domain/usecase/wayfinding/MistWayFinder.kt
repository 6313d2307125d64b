/*
 * Finds a shortest route over a waypoint graph between two free points. updateDistance loads the
 * graph's nodes into a name-keyed map and links each one to its listed neighbours by straight-line
 * distance. getWayFindingPathBetween then projects both points onto their nearest segments,
 * inserts temporary start and destination nodes there, resets the search state and runs a Dijkstra
 * search. The temporary nodes are written into the adjacency maps of real graph nodes and are
 * removed at the start of the next query. setWpGraph empties the map, so updateDistance must run
 * after it before any query can find a segment.
 */
package com.dranotia.android.domain.usecase.wayfinding

import com.dranotia.android.Position

import java.util.LinkedList

import kotlin.math.hypot

class MistWayFinder {
    /**
     * Graph nodes keyed by name, plus the two temporary nodes under START_NODE_NAME and
     * DESTINATION_NODE_NAME while a query's result stands.
     */
    private val nodesMap: HashMap<String, WPNode> = HashMap()
    private var wpGraph: WPGraph? = null
    private var startNode: WPNode = WPNode()
    private var destinationNode: WPNode = WPNode()
    /**
     * Segments already measured in the current query; a new set is made at each call of
     * updateStartAndDestinationNode.
     */
    private var segmentsChecked: HashSet<WPSegment>? = null

    companion object {
        private const val START_NODE_NAME = "StartNode"
        private const val DESTINATION_NODE_NAME = "DestinationNode"

        /**
         * Dijkstra search: it takes the unsettled node of least distance, relaxes each neighbour
         * not yet settled, then settles that node, until no unsettled node remains. The
         * destination's stored path holds the nodes from the source up to its predecessor; the
         * destination is appended, and each entry is converted to a Node, skipping entries equal
         * by name. Every node must start at MAX_VALUE with an empty path, which the caller sets.
         */
        private fun calculateShortestPathFromSource(source: WPNode, destination: WPNode): List<Node> {
            source.distanceFromSource = 0.0
            val settledNodes = HashSet<WPNode?>()
            val unsettledNodes = HashSet<WPNode?>()
            var dest = destination
            unsettledNodes.add(source)
            val shortestPath = ArrayList<Node>()
            while (unsettledNodes.size != 0) {
                val currentNode: WPNode? = getLowestDistanceNode(unsettledNodes)
                unsettledNodes.remove(currentNode)
                for (entry in currentNode?.adjacentNodes!!) {
                    val adjacentNode = entry.key
                    val edgeWeight = entry.value
                    if (!settledNodes.contains(adjacentNode)) {
                        calculateMinimumDistance(adjacentNode, edgeWeight, currentNode)
                        unsettledNodes.add(adjacentNode)
                    }
                }
                settledNodes.add(currentNode)
                if (destination == currentNode) dest = currentNode
            }


            // A node's own path never contains itself, so the destination is added as the last
            // step; if it was never reached, its path is empty and the result holds only the
            // destination.
            if (!dest.shortestPath.contains(destination)) {
                dest.shortestPath.add(destination)
            }
            for (wpNode: WPNode in dest.shortestPath) {
                if (!shortestPath.contains(getNodeFromWPNode(wpNode))) {
                    shortestPath.add(getNodeFromWPNode(wpNode))
                }
            }

            return shortestPath
        }

        /**
         * Linear scan of the set; on a tie, the first node met in set iteration order is kept.
         */
        private fun getLowestDistanceNode(unsettledNodes: Set<WPNode?>): WPNode? {
            var lowestDistanceNode: WPNode? = null
            var lowestDistance = Double.MAX_VALUE
            for (node in unsettledNodes) {
                val nodeDistance = node?.distanceFromSource
                if (nodeDistance != null) {
                    if (nodeDistance < lowestDistance) {
                        lowestDistance = nodeDistance
                        lowestDistanceNode = node
                    }
                }
            }
            return lowestDistanceNode
        }

        /**
         * Relaxation step. Example: a source at distance 3 with an edge of 4 to a node at distance
         * 10 gives that node 7, and a path made of the source's path followed by the source.
         */
        private fun calculateMinimumDistance(
            evaluationNode: WPNode, edgeWeight: Double,
            sourceNode: WPNode
        ) {
            val sourceDistance: Double = sourceNode.distanceFromSource
            if (sourceDistance + edgeWeight < evaluationNode.distanceFromSource) {
                evaluationNode.distanceFromSource = sourceDistance + edgeWeight
                // The path is copied, so later changes to the source's list do not reach this
                // node.
                val shortestPath: MutableList<WPNode> = LinkedList(sourceNode.shortestPath)
                if (!shortestPath.contains(sourceNode)) {
                    shortestPath.add(sourceNode)
                }
                evaluationNode.shortestPath = shortestPath
            }
        }

        // Projects the point onto the segment between the two nodes, clamped to its end points.
        private fun getClosestPointOnSegment(
            node1: WPNode, node2: WPNode,
            point: Position
        ): Position {
            // A missing end position is taken as the origin (0,0).
            val sx1: Double = node1.position?.x ?: 0.0
            val sy1: Double = node1.position?.y ?: 0.0
            val sx2: Double = node2.position?.x ?: 0.0
            val sy2: Double = node2.position?.y ?: 0.0
            val px: Double = point.x
            val py: Double = point.y
            val xDelta = sx2 - sx1
            val yDelta = sy2 - sy1
            // u is where the projection falls along the segment: 0 at node1, 1 at node2. Example:
            // for segment (0,0)-(10,0), point (4,3) gives u = 40/100 = 0.4 and returns (4,0);
            // point (-2,5) gives u = -0.2, which is clamped to (0,0).
            val u = ((px - sx1) * xDelta + (py - sy1) * yDelta) / (xDelta * xDelta + yDelta * yDelta)
            return when {
                (u < 0.0) -> {
                    Position(sx1, sy1)
                }

                (u > 1.0) -> {
                    Position(sx2, sy2)
                }

                else -> {
                    Position(sx1 + u * xDelta, sy1 + u * yDelta)
                }
            }
        }


    }

    /**
     * Drops every node, including the temporary ones; updateDistance must be called again to
     * rebuild the map from the new graph.
     */
    fun setWpGraph(wpGraph: WPGraph?) {
        this.wpGraph = wpGraph
        nodesMap.clear()
    }

    /**
     * Finds, separately for the current location and for the destination, the segment whose
     * nearest point lies closest, then inserts a temporary node at that point. Strict less-than
     * keeps the first segment met on a tie, in map iteration order.
     */
    private fun updateStartAndDestinationNode(currentLocation: Position, destination: Position) {
        deleteStartAndDestinationNode()
        var closestPointToCurrentLocation: Position = Position(Double.MAX_VALUE, Double.MAX_VALUE)
        var closestPointToDestination: Position = Position(Double.MAX_VALUE, Double.MAX_VALUE)
        var distanceBetweenCurrentLocationAndClosestPoint = Double.MAX_VALUE
        var distanceBetweenDestinationAndClosestPoint = Double.MAX_VALUE

        var firstNodeForStartNode: WPNode? = null
        var secondNodeForStartNode: WPNode? = null

        var firstNodeForDestinationNode: WPNode? = null
        var secondNodeForDestinationNode: WPNode? = null
        segmentsChecked = HashSet()
        // Only real graph nodes are scanned here, since the earlier temporary nodes were removed
        // above.
        for ((_, firstNode) in nodesMap) {
            for (secondNode in firstNode.adjacentNodes.keys) {
                // Names are ordered ignoring case and joined with a NUL character, so A–B and B–A
                // give the same key and each undirected segment is measured once.
                val wpSegment: WPSegment =
                    if ((firstNode.name?.compareTo(secondNode.name!!,true)!! < 0))
                        WPSegment(firstNode.name + "\u0000" + secondNode.name)
                    else
                        WPSegment(secondNode.name + "\u0000" + firstNode.name)

                if (segmentsChecked?.contains(wpSegment)!!){
                    continue
                }else{
                    segmentsChecked?.add(wpSegment)
                }

                val currentDistanceBetweenCurrentLocationAndClosestPoint: Double = getDistance(
                    currentLocation, getClosestPointOnSegment
                        (firstNode, secondNode, currentLocation)
                )

                val currentDistanceBetweenDestinationAndClosestPoint: Double = getDistance(
                    destination,
                    getClosestPointOnSegment
                        (firstNode, secondNode, destination)
                )

                if (currentDistanceBetweenCurrentLocationAndClosestPoint < distanceBetweenCurrentLocationAndClosestPoint) {
                    distanceBetweenCurrentLocationAndClosestPoint = getDistance(
                        currentLocation,
                        getClosestPointOnSegment
                            (firstNode, secondNode, currentLocation)
                    )

                    closestPointToCurrentLocation = getClosestPointOnSegment(
                        firstNode,
                        secondNode,
                        currentLocation
                    )

                    firstNodeForStartNode = firstNode
                    secondNodeForStartNode = secondNode

                }
                if (currentDistanceBetweenDestinationAndClosestPoint < distanceBetweenDestinationAndClosestPoint) {
                    distanceBetweenDestinationAndClosestPoint = getDistance(
                        destination,
                        getClosestPointOnSegment
                            (firstNode, secondNode, destination)
                    )

                    closestPointToDestination = getClosestPointOnSegment(firstNode, secondNode, destination)

                    firstNodeForDestinationNode = firstNode
                    secondNodeForDestinationNode = secondNode

                }
            }
        }

        // If no segment was found, startNode stays the nameless, unlinked node set by
        // deleteStartAndDestinationNode.
        if (firstNodeForStartNode != null && secondNodeForStartNode != null)
            startNode =
                getStartNode(closestPointToCurrentLocation, firstNodeForStartNode, secondNodeForStartNode)

        if (firstNodeForDestinationNode != null && secondNodeForDestinationNode != null)
            destinationNode = getDestinationNode(closestPointToDestination, firstNodeForDestinationNode, secondNodeForDestinationNode)

        // On one segment the two nodes are also linked directly, so the path need not go by an end.
        val startPosition = startNode.position
        val destinationPosition = destinationNode.position
        if (firstNodeForStartNode === firstNodeForDestinationNode && secondNodeForStartNode === secondNodeForDestinationNode
            && startPosition != null && destinationPosition != null) {
            val distance = getDistance(startPosition, destinationPosition)
            startNode.addAdjacentNode(destinationNode, distance)
            destinationNode.addAdjacentNode(startNode, distance)
        }

        // The temporary nodes are stored in the map so that the reset loop in
        // getWayFindingPathBetween and the removal in deleteStartAndDestinationNode reach them.
        nodesMap[START_NODE_NAME] = startNode
        nodesMap[DESTINATION_NODE_NAME] = destinationNode
    }

    /**
     * Builds directed links: a node is linked only to names that are keys of its own edges and
     * exist in the map, so the reverse link needs the other node to list it. Edge values are not
     * read. If either node lacks a position, the link gets distance 0.0. Nodes with the same name
     * overwrite each other in the map.
     */
    fun updateDistance() {
        for (wpNode in wpGraph?.nodes.orEmpty()) {
            nodesMap[wpNode.name!!] = wpNode
        }

        for ((_, currentNode) in nodesMap) {
            val edgesMap: Map<String, String>? = currentNode.edges
            if (edgesMap != null) {
                for ((key) in edgesMap) {
                    if (nodesMap[key] != null) {
                        val neighboringNode = nodesMap[key]!!
                        var distance = 0.0
                        if (currentNode.position != null && neighboringNode.position != null) {
                            distance = getDistance(currentNode.position!!, (neighboringNode.position)!!)
                        }
                        currentNode.addAdjacentNode(neighboringNode, distance)
                    }
                }
            }


        }

    }

    /**
     * Returns the nodes from the temporary start to the temporary destination as Node objects; the
     * two ends sit at the projected points, not at the given positions.
     */
    fun getWayFindingPathBetween(currentLocation: Position, destination: Position): List<Node> {
        updateStartAndDestinationNode(currentLocation, destination)
        // The search state of an earlier query is cleared from every node.
        for (node in nodesMap.values) {
            node.distanceFromSource = Double.MAX_VALUE
            node.shortestPath = LinkedList()
        }
        return calculateShortestPathFromSource(startNode, destinationNode)
    }

    /**
     * Straight-line distance; for example, (0,0) to (3,4) gives 5.
     */
    private fun getDistance(start: Position, end: Position): Double {
        return hypot(start.x - end.x, start.y - end.y)
    }

    /**
     * Removal from the adjacency maps matches by name, since WPNode equality uses only the name.
     */
    private fun deleteStartAndDestinationNode() {
        nodesMap.remove(START_NODE_NAME)
        nodesMap.remove(DESTINATION_NODE_NAME)
        // The links the segment ends got to the earlier temporary nodes go too.
        for (node in nodesMap.values) {
            node.adjacentNodes.remove(startNode)
            node.adjacentNodes.remove(destinationNode)
        }
        startNode = WPNode()
        destinationNode = WPNode()
    }

    /**
     * Creates a node at the projected point, linked in both directions to both segment ends.
     * Example: point (4,0) on segment (0,0)-(10,0) gets links of 4 and 6. The ends' adjacency maps
     * belong to the graph, so the graph stays changed until deleteStartAndDestinationNode runs. If
     * either end lacks a position, an unnamed, unlinked node is returned.
     */
    private fun getStartNode(closestPointToCurrentLocation: Position, firstNodeForStartNode: WPNode, secondNodeForStartNode: WPNode): WPNode {
        val startNode = WPNode()
        if (firstNodeForStartNode.position != null && secondNodeForStartNode.position != null) {
            startNode.name = START_NODE_NAME
            startNode.position = closestPointToCurrentLocation
            val tempDistances: MutableMap<WPNode, Double> = HashMap()
            val firstDistance: Double = getDistance(closestPointToCurrentLocation, firstNodeForStartNode.position!!)
            val secondDistance: Double = getDistance(closestPointToCurrentLocation, secondNodeForStartNode.position!!)
            tempDistances[firstNodeForStartNode] = firstDistance
            tempDistances[secondNodeForStartNode] = secondDistance
            var adjacencyNeighbourTempMap: MutableMap<WPNode, Double> =
                firstNodeForStartNode.adjacentNodes
            adjacencyNeighbourTempMap[startNode] = firstDistance
            firstNodeForStartNode.adjacentNodes = adjacencyNeighbourTempMap
            adjacencyNeighbourTempMap = secondNodeForStartNode.adjacentNodes
            adjacencyNeighbourTempMap[startNode] = secondDistance
            secondNodeForStartNode.adjacentNodes = adjacencyNeighbourTempMap
            startNode.adjacentNodes = tempDistances
        }

        return startNode
    }

    /**
     * Works the same as getStartNode, but the node is named DESTINATION_NODE_NAME and placed at
     * the destination's projected point.
     */
    private fun getDestinationNode(
        closestPointToDestination: Position,
        firstNodeForDestinationNode: WPNode, secondNodeForDestinationNode: WPNode
    ): WPNode {
        val destinationNode: WPNode = WPNode()
        if (firstNodeForDestinationNode.position != null && secondNodeForDestinationNode.position != null) {
            destinationNode.name = DESTINATION_NODE_NAME
            destinationNode.position = closestPointToDestination
            val tempDistances: MutableMap<WPNode, Double> = java.util.HashMap()
            val firstDistance: Double = getDistance(closestPointToDestination, firstNodeForDestinationNode.position!!)
            val secondDistance: Double = getDistance(closestPointToDestination, secondNodeForDestinationNode.position!!)
            tempDistances[firstNodeForDestinationNode] = firstDistance
            tempDistances[secondNodeForDestinationNode] = secondDistance
            var adjacencyNeighbourTempMap: MutableMap<WPNode, Double> =
                firstNodeForDestinationNode.adjacentNodes
            adjacencyNeighbourTempMap[destinationNode] = firstDistance
            firstNodeForDestinationNode.adjacentNodes = adjacencyNeighbourTempMap
            adjacencyNeighbourTempMap = secondNodeForDestinationNode.adjacentNodes
            adjacencyNeighbourTempMap[destinationNode] = secondDistance
            secondNodeForDestinationNode.adjacentNodes = adjacencyNeighbourTempMap
            destinationNode.adjacentNodes = tempDistances
        }

        return destinationNode
    }
}
