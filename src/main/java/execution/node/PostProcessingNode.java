/*
 * Holds a post-processing node's destination-to-source copy map and whether the node is linked to
 * its parents; the map starts empty and callers fill it through the returned live map.
 */
package execution.node;

import data.URL;

import entity.ram.NodeRAM;

import execution.ExecutionGraph;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node that runs after its parents to copy their results to their destinations (destination
 * to source). A linked node belongs to the parents it follows and completes with them even when
 * it has nothing to copy.
 */
public class PostProcessingNode extends ExecutionNode {

    private final Map<URL, URL> fileTransferMap = new LinkedHashMap<URL, URL>();
    private final boolean linked;

    public PostProcessingNode(String name, ExecutionGraph graph, boolean linked) {
        super(name, graph);
        this.linked = linked;
    }

    @Override
    public byte getNodeType() {
        // Reports the same node type as FileTransferNode.
        return NodeRAM.TYPE_PPN;
    }

    /**
     * destination to source; the live map, filled as the parents produce their files
     */
    public Map<URL, URL> getFileTransferMap() {
        return fileTransferMap;
    }

    public boolean isLinked() {
        return linked;
    }
}
