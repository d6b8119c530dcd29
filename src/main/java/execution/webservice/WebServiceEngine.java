/*
 * Queues web-service execution of a node's unfinished instances on the scheduler's command queue.
 * execute asks InstanceDAO for the node's instances that are not yet finished. When fewer
 * unfinished instances exist than the node's cardinality, it reports the finished ones back to the
 * node. It then fires an INIT event for the instances to run and puts a single
 * WebServiceExecuteNodeCommand carrying the node, this engine, the listener and the iterator. The
 * continueToRun flag, which only shutdown clears, stops new commands from being queued and is what
 * isRunning reports.
 */
package execution.webservice;

import data.LoopIterator;

import entity.EntityRequest;
import entity.dao.InstanceDAO;
import entity.ram.InstanceRAM;

import execution.AbstractScheduler;
import execution.command.WebServiceExecuteNodeCommand;
import execution.event.ExecutionListener;
import execution.event.NodeEvent;
import execution.node.ExecutableNode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebServiceEngine extends AbstractScheduler {

    /**
     * Only shutdown assigns this, and it sets it to false, so once stopped the engine never
     * resumes.
     */
    private boolean continueToRun = true;

    public WebServiceEngine(boolean privilegeEscalation) {
        setName("WebServiceEngine");
    }

    /**
     * Puts a WebServiceExecuteNodeCommand on the processing queue when the node
     * has instances to run, and returns immediately.
     */
    public void execute(ExecutableNode node, LoopIterator iterator, ExecutionListener executionListener) {
        try {
            boolean executeNeeded = false;

            // do I have to run anything?
            EntityRequest eReq = node.createEntityRequest();

            // The request is narrowed to unfinished instances for this query only and cleared
            // right after, because the same request object is reused for later queries and handed
            // to the listener.
            eReq.setState(InstanceRAM.STATE_NOTFINISHED);
            List<InstanceRAM> instances = InstanceDAO.getInstances(eReq, false);
            eReq.setState(null);

            // A null result ends the node at once: the listener gets nodeComplete and nothing is
            // queued.
            if (instances == null) {
                executionListener.nodeComplete(eReq);
                return;
            }
            int cardinality = node.getCardinality();
            int notCompletedSize = instances.size();
            //handle incomplete, but that have a state of complete
            if (cardinality > notCompletedSize) {
                eReq.setState(InstanceRAM.STATE_FINISHED);
                List<InstanceRAM> completedInstances = InstanceDAO.getInstances(eReq, false);
                List<Integer> completedInstanceNumbers = new LinkedList<Integer>();
                for (InstanceRAM i : completedInstances) {
                    completedInstanceNumbers.add(i.getNumber());
                }
                if (!completedInstanceNumbers.isEmpty()) {
                    node.fireInstancesCompleteEvent(iterator, completedInstanceNumbers);
                } else if (completedInstances.isEmpty() && instances.isEmpty()) {
                    //this indicates that there are no completed instances, so we need to queue the remaining instances
                    eReq.setState(null);
                    // Reached only when both queries came back empty; the request is rerun with
                    // its state filter cleared, and whatever it returns is what the loop below
                    // queues.
                    instances = InstanceDAO.getInstances(eReq, false);
                }
            }

            List<Integer> initializingInstances = new ArrayList<Integer>();

            node.getName();
            node.getSessionId();

            for (InstanceRAM instance : instances) {
                // After shutdown the loop stops and executeNeeded is forced to false, so this call
                // queues no command.
                if (!continueToRun) {
                    executeNeeded = false;
                    break;
                }
                initializingInstances.add(instance.getNumber());
                executeNeeded = true;
            }
            if (!initializingInstances.isEmpty()) {
                node.fireInstancesEvent(NodeEvent.TYPE.INIT, iterator, initializingInstances);
            }

            if (executeNeeded) {
                //execute involves putting the command on the event queue
                putCommand(new WebServiceExecuteNodeCommand(node, this, executionListener, iterator, -1));
            }

        } catch (InterruptedException ex) {
            // The interruption goes both to the node as an error event and to this class's logger,
            // and no command is queued.
            node.fireErrorEvent(iterator, "Interrupted while trying to put WebServiceExecuteNodeCommand for "
                    + node.getName(), ex);
            logger.log(Level.SEVERE, "Interrupted while trying to put WebServiceExecuteNodeCommand for " + node.getName(), ex);
        }
    }

    public void removeJobsByNode(String nodeName) {
    }

    public void shutdown(boolean isPause) {
        // The flag is cleared before the scheduler shuts down, so execute calls made afterwards
        // queue nothing and isRunning reports false.
        continueToRun = false;
        shutdownScheduler();
    }

    @Override
    public boolean isRunning() {
        return continueToRun;
    }

    private static final Logger logger = Logger.getLogger(WebServiceEngine.class.getName());
}
