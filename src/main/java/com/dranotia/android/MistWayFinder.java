package com.dranotia.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Find the path between two location.
 */
class MistWayFinder {


    /**
     * Holds every node by name; the two virtual nodes for the current request are kept here under
     * the fixed names below.
     */
    private HashMap<String, WPNode> nodesMap = new HashMap<>();
    private WPGraph wpGraph;
    private WPNode startNode = new WPNode(), destinationNode = new WPNode();
    private static final String START_NODE_NAME = "StartNode";
    private static final String DESTINATION_NODE_NAME = "DestinationNode";
    private HashSet<WPSegment> segmentsChecked;

    /**
     * Implementation of dijkstra algorithm to find shortest path between two nodes.
     */
    private static List<Node> calculateShortestPathFromSource(WPNode source, WPNode destination) {
        // Only the source is reset here. Relaxation only ever lowers a distance, so every other
        // node must start above any real path length or it is never reached;
        // getWayFindingPathBetween resets them before each search.
        source.setDistanceFromSource(0.0);
        Set<WPNode> settledNodes = new HashSet<>();
        Set<WPNode> unsettledNodes = new HashSet<>();
        WPNode dest = destination;
        List<Node> shortestPath = new ArrayList<>();
        unsettledNodes.add(source);
        while (unsettledNodes.size() != 0) {
            WPNode currentNode = getLowestDistanceNode(unsettledNodes);
            unsettledNodes.remove(currentNode);
            for (Map.Entry<WPNode, Double> adjacencyPair : currentNode.getAdjacentNodes().entrySet()) {
                WPNode adjacentNode = adjacencyPair.getKey();
                Double edgeWeight = adjacencyPair.getValue();
                // Settled nodes already hold their final distance; re-adding a node that is still
                // unsettled is harmless because the set keeps one copy.
                if (!settledNodes.contains(adjacentNode)) {
                    calculateMinimumDistance(adjacentNode, edgeWeight, currentNode);
                    unsettledNodes.add(adjacentNode);
                }
            }
            settledNodes.add(currentNode);
            if (destination.equals(currentNode))
                dest = currentNode;
        }
        // A stored path holds only the predecessors from the source on, so the destination is
        // appended last, into that node's own list. If the destination was never reached, the
        // result is whatever that list already held plus the destination.
        dest.getShortestPath().add(destination);


        for (WPNode wpNode : dest.getShortestPath()) {
            shortestPath.add(Node.getNodeFromWPNode(wpNode));
        }


        return shortestPath;
    }

    /**
     * Linear scan; on a tie the node the hash set yields first wins. Returns null when no node has
     * a distance below Double.MAX_VALUE.
     */
    private static WPNode getLowestDistanceNode(Set<WPNode> unsettledNodes) {
        WPNode lowestDistanceNode = null;
        double lowestDistance = Double.MAX_VALUE;
        for (WPNode node : unsettledNodes) {
            double nodeDistance = node.getDistanceFromSource();
            if (nodeDistance < lowestDistance) {
                lowestDistance = nodeDistance;
                lowestDistanceNode = node;
            }
        }
        return lowestDistanceNode;
    }

    private static void calculateMinimumDistance(WPNode evaluationNode, Double edgeWeight, WPNode sourceNode) {
        Double sourceDistance = sourceNode.getDistanceFromSource();
        if (sourceDistance + edgeWeight < evaluationNode.getDistanceFromSource()) {
            evaluationNode.setDistanceFromSource(sourceDistance + edgeWeight);
            // Copy of the predecessor's path, so each node owns its list and later changes to
            // sourceNode's path leave this one unchanged.
            LinkedList<WPNode> shortestPath = new LinkedList<>(sourceNode.getShortestPath());
            shortestPath.add(sourceNode);
            evaluationNode.setShortestPath(shortestPath);
        }
    }

    /**
     * Get the closest point on the segment between two nodes
     *
     * @param node1 the first node
     * @param node2 the second node
     * @param point the point to project onto the segment
     * @return return the closest point on the segment
     */
    private static Position getClosestPointOnSegment(WPNode node1, WPNode node2, Position point) {

        double sx1 = node1.getPosition().x;
        double sy1 = node1.getPosition().y;
        double sx2 = node2.getPosition().x;
        double sy2 = node2.getPosition().y;
        double px = point.x;
        double py = point.y;
        double xDelta = sx2 - sx1;
        double yDelta = sy2 - sy1;
        Position closestPoint;
        // A zero-length segment is only logged, not rejected; the division below still runs with a
        // zero denominator.
        if ((xDelta == 0) && (yDelta == 0)) {
            Log.v("MistWayFinder", "Segment start equals segment end");
        }

        // u is the point's projection along the segment as a fraction of its length; segment
        // (0,0)-(10,0) and point (4,3) give u = 40 / 100 = 0.4, so the closest point is (4,0).
        double u = ((px - sx1) * xDelta + (py - sy1) * yDelta) / (xDelta * xDelta + yDelta * yDelta);

        // Outside 0..1 the projection lies past an endpoint, so it is clamped; point (-2,5) gives
        // u = -0.2 and returns (0,0).
        if (u < 0) {
            closestPoint = new Position(sx1, sy1);
        } else if (u > 1) {
            closestPoint = new Position(sx2, sy2);
        } else {
            closestPoint = new Position(sx1 + u * xDelta, sy1 + u * yDelta);
        }


        return closestPoint;
    }

    /**
     * Delete the node start and destination node form the graph and update this two nodes.
     * All the segment in the graph is checked.
     *
     * @param currentLocation current location user specify
     * @param destination     destination user specify
     */
    void updateStartAndDestinationNode(Position currentLocation, Position destination) {
        // The previous request's virtual nodes leave the map first, so the scan below does not
        // start from them.
        deleteStartAndDestinationNode();
        Position closestPointToCurrentLocation = new Position(Double.MAX_VALUE, Double.MAX_VALUE), closestPointToDestination = new Position(Double.MAX_VALUE, Double.MAX_VALUE);
        double distanceBetweenCurrentLocationAndClosetPoint = Double.MAX_VALUE, distanceBetweenDestinationAndClosetPoint = Double.MAX_VALUE;
        WPNode firstNodeForStartNode = null, secondNodeForStartNode = null, firstNodeForDestinationNode = null, secondNodeForDestinationNode = null;

        segmentsChecked = new HashSet<>();
        for (Map.Entry<String, WPNode> nodeEntry : nodesMap.entrySet()) {
            WPNode firstNode = nodeEntry.getValue();
            for (WPNode secondNode : nodeEntry.getValue().getAdjacentNodes().keySet()) {
                WPSegment wpSegment;
                // Each edge appears in both endpoints' adjacency maps; joining the names in
                // case-insensitive order gives A-B and B-A the same key, so each segment is
                // measured once.
                if (firstNode.getName().compareToIgnoreCase(secondNode.getName()) < 0) {
                    wpSegment = new WPSegment(firstNode.getName().concat(secondNode.getName()));
                } else {
                    wpSegment = new WPSegment(secondNode.getName().concat(firstNode.getName()));
                }
                if (!segmentsChecked.contains(wpSegment)) {
                    segmentsChecked.add(wpSegment);
                } else {
                    continue;
                }
                double currentDistanceBetweenCurrentLocationAndClosetPoint = getDistance(currentLocation, getClosestPointOnSegment(firstNode, secondNode, currentLocation));
                double currentDistanceBetweenDestinationAndClosetPoint = getDistance(destination, getClosestPointOnSegment(firstNode, secondNode, destination));
                // Strict less-than keeps the first segment found on a tie. Start and destination
                // are chosen independently and may lie on the same segment.
                if (currentDistanceBetweenCurrentLocationAndClosetPoint < distanceBetweenCurrentLocationAndClosetPoint) {
                    distanceBetweenCurrentLocationAndClosetPoint = getDistance(currentLocation, getClosestPointOnSegment(firstNode, secondNode, currentLocation));
                    closestPointToCurrentLocation = getClosestPointOnSegment(firstNode, secondNode, currentLocation);
                    firstNodeForStartNode = firstNode;
                    secondNodeForStartNode = secondNode;
                }
                if (currentDistanceBetweenDestinationAndClosetPoint < distanceBetweenDestinationAndClosetPoint) {
                    distanceBetweenDestinationAndClosetPoint = getDistance(destination, getClosestPointOnSegment(firstNode, secondNode, destination));
                    closestPointToDestination = getClosestPointOnSegment(firstNode, secondNode, destination);
                    firstNodeForDestinationNode = firstNode;
                    secondNodeForDestinationNode = secondNode;
                }
            }
        }
        // Both segments are chosen before either virtual node is attached, so the destination
        // never snaps onto a link to the start node. With no segment found, the node arguments are
        // null and bare nodes come back.
        startNode = getStartNode(closestPointToCurrentLocation, firstNodeForStartNode, secondNodeForStartNode);
        destinationNode = getDestinationNode(closestPointToDestination, firstNodeForDestinationNode, secondNodeForDestinationNode);
        // On one segment the two nodes are also linked directly, so the path need not go by an end.
        if (firstNodeForStartNode != null && firstNodeForStartNode == firstNodeForDestinationNode
                && secondNodeForStartNode == secondNodeForDestinationNode) {
            double distance = getDistance(startNode.getPosition(), destinationNode.getPosition());
            startNode.getAdjacentNodes().put(destinationNode, distance);
            destinationNode.getAdjacentNodes().put(startNode, distance);
        }
        nodesMap.put(START_NODE_NAME, startNode);
        nodesMap.put(DESTINATION_NODE_NAME, destinationNode);
    }

    /**
     * Fill the node map from the graph and add each edge as an adjacent node with its distance.
     */
    public void updateDistance() {
        // put the nodes in the graph
        for (WPNode node : wpGraph.getNodes()) {
            // A later node with the same name replaces an earlier one. setWpGraph must be called
            // first.
            nodesMap.put(node.getName(), node);
        }

        // update the distance
        for (Map.Entry<String, WPNode> nodeEntry : nodesMap.entrySet()) {
            WPNode currentNode = nodeEntry.getValue();
            // Edge keys are neighbour names and the values are not read; the weight is the
            // straight-line distance between the two positions.
            for (Map.Entry<String, String> edgeEntry : currentNode.getEdges().entrySet()) {
                WPNode node = nodesMap.get(edgeEntry.getKey());
                double distance = 0;
                if (node != null) {
                    Position start = currentNode.getPosition();
                    Position end = node.getPosition();

                    distance = getDistance(start, end);
                }
                currentNode.addAdjacentNode(node, distance);
            }
        }

    }


    public void setWpGraph(WPGraph wpGraph) {
        this.wpGraph = wpGraph;
    }

    /**
     * Get the path
     *
     * @param currentLocation start location of the path
     * @param destination     end location of the path
     * @return A list of node for the path between the two location
     */
    List<Node> getWayFindingPathBetween(Position currentLocation, Position destination) {
        // The virtual nodes are rebuilt on every call, so this must run before the search.
        updateStartAndDestinationNode(currentLocation, destination);
        // The search state of an earlier query is cleared from every node.
        for (WPNode node : nodesMap.values()) {
            node.setDistanceFromSource(Double.MAX_VALUE);
            node.setShortestPath(new LinkedList<>());
        }
        return calculateShortestPathFromSource(startNode, destinationNode);
    }

    /**
     * Get the distance between two points
     *
     * @param start first point
     * @param end   second point
     * @return the distance between two point
     */
    double getDistance(Position start, Position end) {
        // Euclidean distance; Math.hypot avoids intermediate overflow. Points 3 and 4 apart on the
        // two axes give 5.
        return Math.hypot(start.x - end.x, start.y - end.y);
    }

    /**
     * Delete the start node and the destination node
     */
    void deleteStartAndDestinationNode() {
        // The map entries go, and so do the links that getStartNode and getDestinationNode put into
        // neighbouring nodes' adjacency maps.
        nodesMap.remove(START_NODE_NAME);
        nodesMap.remove(DESTINATION_NODE_NAME);
        for (WPNode node : nodesMap.values()) {
            node.getAdjacentNodes().remove(startNode);
            node.getAdjacentNodes().remove(destinationNode);
        }
    }

    /**
     * Get start node.
     *
     * @param closestPointToCurrentLocation the coordinate of closest point in original graph to the current location
     * @param firstNodeForStartNode         the first node of segment which start node is belong to
     * @param secondNodeForStartNode        the second node of segment which start node is belong to
     * @return WPNode start node
     */
    WPNode getStartNode(Position closestPointToCurrentLocation, WPNode firstNodeForStartNode, WPNode secondNodeForStartNode) {
        WPNode startNode = new WPNode();
        // The closest point starts at (MAX_VALUE, MAX_VALUE) in the caller and is never null
        // there, so the two segment ends decide this branch.
        if (closestPointToCurrentLocation != null && firstNodeForStartNode != null && secondNodeForStartNode != null) {
            startNode.setName(START_NODE_NAME);
            startNode.setPosition(closestPointToCurrentLocation);
            HashMap<WPNode, Double> startNodeAdjacentNodes = new HashMap<>();
            Double firstDistance = getDistance(closestPointToCurrentLocation, firstNodeForStartNode.getPosition());
            Double secondDistance = getDistance(closestPointToCurrentLocation, secondNodeForStartNode.getPosition());
            startNodeAdjacentNodes.put(firstNodeForStartNode, firstDistance);
            startNodeAdjacentNodes.put(secondNodeForStartNode, secondDistance);

            // The back links use the same weights as the outgoing ones, so the new edges are
            // symmetric and the segment ends can route through the start node.
            Map<WPNode, Double> firstNodeForStartNodeAdjacentNodes = firstNodeForStartNode.getAdjacentNodes();
            firstNodeForStartNodeAdjacentNodes.put(startNode, firstDistance);
            firstNodeForStartNode.setAdjacentNodes(firstNodeForStartNodeAdjacentNodes);

            Map<WPNode, Double> secondNodeForStartNodeAdjacentNodes = secondNodeForStartNode.getAdjacentNodes();
            secondNodeForStartNodeAdjacentNodes.put(startNode, secondDistance);
            secondNodeForStartNode.setAdjacentNodes(secondNodeForStartNodeAdjacentNodes);

            startNode.setAdjacentNodes(startNodeAdjacentNodes);
        }
        return startNode;
    }

    /**
     * Get the destination node.
     *
     * @param closestPointToDestination     the coordinate of closest point in original graph to the destination
     * @param firstNodeForDestinationNode   the first node of segment which destination node is belong to
     * @param secondNodeForDestinationNode  the second node of segment which destination node is belong to
     * @return WPNode destination node
     */
    WPNode getDestinationNode(Position closestPointToDestination, WPNode firstNodeForDestinationNode, WPNode secondNodeForDestinationNode) {
        WPNode destinationNode = new WPNode();
        if (closestPointToDestination != null && firstNodeForDestinationNode != null && secondNodeForDestinationNode != null) {
            destinationNode.setName(DESTINATION_NODE_NAME);
            destinationNode.setPosition(closestPointToDestination);
            HashMap<WPNode, Double> destinationNodeAdjacentNodes = new HashMap<>();
            Double firstDistance = getDistance(closestPointToDestination, firstNodeForDestinationNode.getPosition());
            Double secondDistance = getDistance(closestPointToDestination, secondNodeForDestinationNode.getPosition());
            destinationNodeAdjacentNodes.put(firstNodeForDestinationNode, firstDistance);
            destinationNodeAdjacentNodes.put(secondNodeForDestinationNode, secondDistance);

            // These back links are the only way the search can enter the destination; without them
            // it has no incoming edge.
            Map<WPNode, Double> firstNodeForDestinationNodeAdjacentNodes = firstNodeForDestinationNode.getAdjacentNodes();
            firstNodeForDestinationNodeAdjacentNodes.put(destinationNode, firstDistance);
            firstNodeForDestinationNode.setAdjacentNodes(firstNodeForDestinationNodeAdjacentNodes);

            Map<WPNode, Double> secondNodeForDestinationNodeAdjacentNodes = secondNodeForDestinationNode.getAdjacentNodes();
            secondNodeForDestinationNodeAdjacentNodes.put(destinationNode, secondDistance);
            secondNodeForDestinationNode.setAdjacentNodes(secondNodeForDestinationNodeAdjacentNodes);

            destinationNode.setAdjacentNodes(destinationNodeAdjacentNodes);
        }
        return destinationNode;
    }

}
