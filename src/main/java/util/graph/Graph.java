/*
 * Keeps a directed graph in name-keyed tables: nodes, roots, leaves, and for each node a map of
 * its parents and a map of its children. Adding a node registers it everywhere as both root and
 * leaf. Adding an edge then removes the child from the roots and the parent from the leaves, so
 * those two tables always reflect the edges added so far. Lookups of a single node fall through to
 * enclosing graphs, while children and parents are resolved only within this graph.
 */
package util.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A directed graph of named nodes. Every node name keys one entry in the node table and one map
 * in each edge table; a node without parents is also in the root table, one without children in
 * the leaf table. A graph may be a sub-graph of a parent graph (for example the body of a loop).
 */
public class Graph<T extends Node> {

    /**
     * Linked maps keep nodes, roots and leaves in insertion order, and the collection getters pass
     * that order on.
     */
    protected Map<String, T> nodeTable = new LinkedHashMap<String, T>();
    protected Map<String, T> rootTable = new LinkedHashMap<String, T>();
    protected Map<String, T> leafTable = new LinkedHashMap<String, T>();
    /** node name to its parents, by name */
    protected Map<String, Map<String, T>> parentEdges = new HashMap<String, Map<String, T>>();
    /** node name to its children, by name */
    protected Map<String, Map<String, T>> childrenEdges = new HashMap<String, Map<String, T>>();

    private final Graph parentGraph;

    public Graph() {
        this(null);
    }

    public Graph(Graph parent) {
        this.parentGraph = parent;
    }

    public Graph getParentGraph() {
        return parentGraph;
    }

    /**
     * The outermost graph; a graph without a parent is its own root.
     */
    public Graph getRootGraph() {
        Graph g = this;
        while (g.getParentGraph() != null) {
            g = g.getParentGraph();
        }
        return g;
    }

    /**
     * Subclasses decide what kind of node a bare name becomes.
     */
    protected T createNode(String name) {
        // The base graph has no node factory, so addNode(String) throws here for any new name
        // unless a subclass overrides this method.
        throw new UnsupportedOperationException("This graph can't create nodes by name");
    }

    /**
     * Returns the node of that name, creating it with createNode when it is new.
     */
    public T addNode(String name) {
        T node = nodeTable.get(name);
        if (node == null) {
            node = createNode(name);
            // Going through addNode(T) gives the new node its root, leaf and edge entries.
            addNode(node);
        }
        return node;
    }

    /**
     * Adds a node as root and leaf with empty edge maps; a name already present is ignored.
     */
    public void addNode(T node) {
        String name = node.getName();
        // A second node with a name already taken is dropped silently, and the first node keeps
        // its edges.
        if (!nodeTable.containsKey(name)) {
            nodeTable.put(name, node);
            rootTable.put(name, node);
            leafTable.put(name, node);
            parentEdges.put(name, new HashMap<String, T>());
            childrenEdges.put(name, new HashMap<String, T>());
        }
    }

    /**
     * Adds an edge between two nodes already in the graph. The child is no longer a root and the
     * parent no longer a leaf.
     */
    public void addEdge(String parentName, String childName) {
        T parent = nodeTable.get(parentName);
        T child = nodeTable.get(childName);
        if (parent == null || child == null) {
            // Both ends must be in this graph's own node table; enclosing graphs are not searched
            // here, unlike in getNode.
            throw new IllegalArgumentException("No such node: " + (parent == null ? parentName : childName));
        }
        // Edge maps are keyed by name, so adding the same edge twice changes nothing.
        childrenEdges.get(parentName).put(childName, child);
        parentEdges.get(childName).put(parentName, parent);
        rootTable.remove(childName);
        leafTable.remove(parentName);
    }

    /**
     * The node of that name in this graph or, for a sub-graph, in the graphs around it.
     */
    public T getNode(String name) {
        T node = nodeTable.get(name);
        if (node == null && parentGraph != null) {
            return (T) parentGraph.getNode(name);
        }
        return node;
    }

    public Collection<T> getNodes() {
        // The getters return copies, so callers may change the result without touching the tables.
        return new ArrayList<T>(nodeTable.values());
    }

    public Collection<T> getRootNodes() {
        return new ArrayList<T>(rootTable.values());
    }

    /**
     * The direct children of a node; empty for an unknown name.
     */
    public Collection<T> getChildren(String name) {
        Map<String, T> children = childrenEdges.get(name);
        return children == null ? new ArrayList<T>() : new ArrayList<T>(children.values());
    }

    /**
     * The direct parents of a node; empty for an unknown name.
     */
    public Collection<T> getParents(String name) {
        Map<String, T> parents = parentEdges.get(name);
        return parents == null ? new ArrayList<T>() : new ArrayList<T>(parents.values());
    }

    public int size() {
        return nodeTable.size();
    }
}
