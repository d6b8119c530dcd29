/*
 * A named node whose edges are read from its graph's edge tables by its name; it also tracks which
 * parents have reported completion. Callers mark parents done or undone under a lock on the mark
 * set. areParentsDone compares those marks with the current parent names.
 * getChildrenNamesRecursive walks the descendants breadth-first.
 */
package util.graph;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named node of a {@link Graph}. Its edges live in the graph; the node keeps which of its
 * parents have finished, so that it can tell when it is ready to run.
 */
public class Node {

    protected final String name;
    protected final Graph graph;
    /**
     * Holds names, not nodes; a mark for a name that is no longer a parent is simply ignored by
     * areParentsDone.
     */
    private final Set<String> parentsDone = new HashSet<String>();

    public Node(String name, Graph graph) {
        this.name = name;
        this.graph = graph;
    }

    public String getName() {
        return name;
    }

    public Graph getGraph() {
        return graph;
    }

    /**
     * Names of the direct children; null when the node is not in a graph.
     */
    public Collection<String> getChildrenNames() {
        // A node whose graph has no edge entry for its name, such as one never added to it, also
        // gets null.
        if (graph == null || !graph.childrenEdges.containsKey(name)) {
            return null;
        }
        return new LinkedList<String>(((Map<String, ?>) graph.childrenEdges.get(name)).keySet());
    }

    /**
     * Names of the direct parents; null when the node is not in a graph.
     */
    public Collection<String> getParentNames() {
        if (graph == null || !graph.parentEdges.containsKey(name)) {
            return null;
        }
        return new LinkedList<String>(((Map<String, ?>) graph.parentEdges.get(name)).keySet());
    }

    /**
     * Names of all descendants, each once, nearest first.
     */
    public Collection<String> getChildrenNamesRecursive() {
        Set<String> ret = new LinkedHashSet<String>();
        List<String> queue = new LinkedList<String>();
        Collection<String> first = getChildrenNames();
        if (first != null) {
            queue.addAll(first);
        }
        while (!queue.isEmpty()) {
            String n = queue.remove(0);
            // Set.add returns false for a name already seen, which stops repeat visits and loops
            // in a cyclic graph.
            if (ret.add(n)) {
                // Children are looked up through getNode, so a name found only in an enclosing
                // graph still expands; an unknown name is kept but not expanded.
                Node child = graph.getNode(n);
                Collection<String> more = child == null ? null : child.getChildrenNames();
                if (more != null) {
                    queue.addAll(more);
                }
            }
        }
        return ret;
    }

    public void setParentAsDone(String parentName) {
        synchronized (parentsDone) {
            parentsDone.add(parentName);
        }
    }

    public void unsetParentAsDone(String parentName) {
        synchronized (parentsDone) {
            parentsDone.remove(parentName);
        }
    }

    /**
     * True when every parent has been marked done (always for a root).
     */
    public boolean areParentsDone() {
        Collection<String> parents = getParentNames();
        if (parents == null) {
            return true;
        }
        synchronized (parentsDone) {
            // A root has an empty parent list, which containsAll accepts, so a root is ready at
            // once.
            return parentsDone.containsAll(parents);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
