/*
 * Queues nodes bound for another server as NetworkExecuteNodeCommand objects on the scheduler
 * inherited from AbstractScheduler. The session id is checked and used only in the thread name,
 * and each command receives the manager, node and iterator.
 */
package execution;

import data.LoopIterator;

import execution.command.NetworkExecuteNodeCommand;
import execution.event.ExecutionListener;
import execution.node.ExecutionNode;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkEngine extends AbstractScheduler {

    private ExecutionManager executionManager;

    public NetworkEngine(ExecutionManager executionManager, String sessionId) {

        if (executionManager == null) {

            throw new IllegalArgumentException("ExecutionManager can not be null");
        }

        if (sessionId == null) {

            throw new IllegalArgumentException("Session id can not be null");
        }

        this.executionManager = executionManager;

        setName("NetworkEngine:" + sessionId);
    }

    public void execute(ExecutionNode en, LoopIterator iterator, ExecutionListener executionListener) {
        try {

            // If creating or queueing the command throws, the failure is logged and reported on
            // the node through fireErrorEvent instead of reaching the caller.
            putCommand(new NetworkExecuteNodeCommand(executionManager, en, iterator));

        } catch (Exception ex) {

            Logger.getLogger(NetworkEngine.class.getName()).log(Level.SEVERE, "Error occured while trying to submit " + en.getName() + " to the NetworkEngine", ex);
            String errMsg = "An error occurred while trying to submit " + en.getName() + " to the NetworkEngine";

            en.fireErrorEvent(null, -1, errMsg, ex);
        }
    }

    public void reset() {
    }

    public void shutdown() {
        // The unprocessed commands returned by shutdownScheduler are discarded.
        shutdownScheduler();
    }
}
