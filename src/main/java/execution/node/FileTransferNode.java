/*
 * Describes a transfer-only node of an execution graph: the constructor copies the
 * destination-to-source map, and setting the done flag reports the node's single instance complete
 * through the base class event.
 */
package execution.node;

import data.URL;

import entity.ram.NodeRAM;

import execution.ExecutionGraph;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node that only moves files: each destination URL maps to its source URL (a null source means
 * the file is already there). The file-transfer engine runs it as a single instance.
 */
public class FileTransferNode extends ExecutionNode {

    private final Map<URL, URL> fileTransferMap;
    private final boolean viewer;
    /**
     * Volatile so a flag set by the transfer thread is seen at once by threads calling
     * getTransferringDone.
     */
    private volatile boolean transferringDone;

    public FileTransferNode(String name, ExecutionGraph graph, Map<URL, URL> fileTransferMap, boolean viewer) {
        super(name, graph);
        // Copied into a LinkedHashMap so the caller's order is kept and later changes to the
        // caller's map do not reach the node; a null map leaves it empty.
        this.fileTransferMap = new LinkedHashMap<URL, URL>();
        if (fileTransferMap != null) {
            this.fileTransferMap.putAll(fileTransferMap);
        }
        this.viewer = viewer;
    }

    @Override
    public byte getNodeType() {
        return NodeRAM.TYPE_PPN;
    }

    /**
     * destination to source
     */
    public Map<URL, URL> getFileTransferMap() {
        return fileTransferMap;
    }

    public boolean isViewer() {
        return viewer;
    }

    public boolean getTransferringDone() {
        return transferringDone;
    }

    /**
     * Finishing the transfers completes the node's one instance.
     */
    public void setTransferringDone(boolean transferringDone) {
        boolean wasDone = this.transferringDone;
        this.transferringDone = transferringDone;
        // Fires only on a change from false to true, so setting true twice sends one completion;
        // clearing to false and setting true again fires again.
        if (transferringDone && !wasDone) {
            fireInstanceCompleteEvent(null, 0, 0);
        }
    }
}
