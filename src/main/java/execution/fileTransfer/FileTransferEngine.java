/*
 * Queues file transfers for nodes onto the scheduler inherited from AbstractScheduler. execute
 * either fires a CANCEL event when the node says the iterator should be cancelled, or bundles the
 * node, iterator, listener, execution manager and privilege flag into a
 * FileTransferExecuteNodeCommand and hands it to putCommand. A failure to build or queue that
 * command is reported as a node error event and logged rather than thrown. shutdown just stops the
 * scheduler.
 */
package execution.fileTransfer;

import data.LoopIterator;

import execution.AbstractScheduler;
import execution.ExecutionManager;
import execution.command.FileTransferExecuteNodeCommand;
import execution.event.ExecutionListener;
import execution.event.NodeEvent;
import execution.node.ExecutionNode;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FileTransferEngine extends AbstractScheduler {

    private ExecutionManager executionManager;
    private final boolean usePrivilegeEscalation;

    public FileTransferEngine(ExecutionManager executionManager, boolean usePrivilegeEscalation) {
        // Refused up front because every queued command is given this manager.
        if (executionManager == null) {
            throw new IllegalArgumentException("ExecutionManager can't be null");
        }
        this.executionManager = executionManager;
        this.usePrivilegeEscalation = usePrivilegeEscalation;
        
        setName("FileTransferEngine");
    }

    public void execute(ExecutionNode node, LoopIterator iterator, ExecutionListener executionListener) {
        
        if (node.shouldNodeBeCancelled(iterator)) {
            node.fireEvent(NodeEvent.TYPE.CANCEL, iterator);
            return;
        }
        
        try {
            FileTransferExecuteNodeCommand ftec = new FileTransferExecuteNodeCommand(node, iterator,
                    this, executionListener, executionManager, usePrivilegeEscalation);
            putCommand(ftec);
        }
        catch (Exception ex) {
            node.fireErrorEvent(iterator, "Unable to issue FileTransferNode to the FileTransferEngine", ex);
            logger.log(Level.SEVERE, "Unable to issue FileTransferNode to the FileTransferEngine", ex);
        }
        
    }

    public void shutdown() {
        shutdownScheduler();
    }

    private static final Logger logger = Logger.getLogger(FileTransferEngine.class.getName());
}
