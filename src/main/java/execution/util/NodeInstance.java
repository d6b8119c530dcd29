/*
 * Identifies a node instance by node name and instance number, with its type and depth as extra
 * data. Sorting uses depth alone, while equality and hashing use name and instance alone.
 */
package execution.util;

/**
 * One instance of one node, with its depth below the instance a restart starts from. Sorting puts
 * the shallower instances first.
 */
public class NodeInstance implements Comparable<NodeInstance> {

    private final String node;
    private final byte nodeType;
    private final int instance;
    private final int depth;

    public NodeInstance(String node, byte nodeType, int instance, int depth) {
        this.node = node;
        this.nodeType = nodeType;
        this.instance = instance;
        this.depth = depth;
    }

    public String getNode() {
        return node;
    }

    public byte getNodeType() {
        return nodeType;
    }

    public int getInstance() {
        return instance;
    }

    public int getDepth() {
        return depth;
    }

    @Override
    public int compareTo(NodeInstance other) {
        // Equal depths compare as 0 even for different instances, so their order is left to the
        // sort, and a sorted set keeps only one of them.
        return Integer.compare(depth, other.depth);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NodeInstance)) {
            return false;
        }
        NodeInstance other = (NodeInstance) obj;
        // Type and depth are left out, so the same instance reached at two depths counts once in a
        // hash set.
        return instance == other.instance && node.equals(other.node);
    }

    @Override
    public int hashCode() {
        return node.hashCode() * 31 + instance;
    }

    @Override
    public String toString() {
        return node + ":" + instance;
    }
}
