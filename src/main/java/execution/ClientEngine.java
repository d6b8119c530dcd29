/*
 * Queues nodes bound for the client as ClientExecuteNodeCommand objects on the scheduler inherited
 * from AbstractScheduler, which runs them on its pool; the session id labels the thread and is
 * passed into every command.
 */
package execution;

import data.LoopIterator;

import execution.command.ClientExecuteNodeCommand;
import execution.event.ExecutionListener;
import execution.node.ExecutionNode;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientEngine extends AbstractScheduler {

    private ExecutionManager executionManager;
    private String sessionId;

    public ClientEngine(ExecutionManager executionManager, String sessionId) {

        if (executionManager == null) {

            throw new IllegalArgumentException("ExecutionManager can't be null");
        }

        if (sessionId == null) {

            throw new IllegalArgumentException("Session id can't be null");
        }

        this.executionManager = executionManager;

        this.sessionId = sessionId;

        setName("ClientEngine:" + sessionId);
    }

    public void execute(ExecutionNode execNode, LoopIterator iterator, ExecutionListener executionListener) {
        if (execNode == null) {
            throw new IllegalArgumentException("ExecutionNode can't be null");
        }

        try {
            ClientExecuteNodeCommand cenc = new ClientExecuteNodeCommand(executionManager, execNode, iterator, sessionId);
            putCommand(cenc);

        } catch (Exception ex) {
            // A queueing failure is reported on the node itself through fireErrorEvent, with null
            // and -1 as its first two arguments, and is also logged, so the caller gets no
            // exception.
            String errMsg = "There was an error when trying to queue node " + execNode.getName() + " for execution";

            execNode.fireErrorEvent(null, -1, errMsg, ex);

            Logger logger = Logger.getLogger(ClientEngine.class.getName());
            logger.log(Level.SEVERE, "Unable to queue event into ClientEngine scheduler for node " + execNode.getName(), ex);
        }
    }

    public void reset() {
    }

    public void shutdown() {

        // The unprocessed commands returned by shutdownScheduler are discarded here.
        shutdownScheduler();
    }
}
