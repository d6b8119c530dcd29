package execution.status;

import data.LoopIterator;

import entity.EntityRequest;
import entity.dao.NodeDAO;
import entity.dao.SessionDAO;
import entity.ram.NodeRAM;
import entity.ram.SessionRAM;

import execution.ExecutionManager;

import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

import util.xml.XOMUtils;

/**
 * Thread that sends status updates while buffering fast changes. Updates with the same
 * id that arrive while one is scheduled are merged into it; the send is delayed by
 * UPDATE_DELAY_MS unless all nodes are included.
 * 
 */
public class StatusUpdateRunnable implements Runnable {

    /**
     * Delay in milliseconds before reading state: 1000 ms = 1 s.
     */
    private static final int UPDATE_DELAY_MS = 1000;

    private final StatusSubscriberManager ssManager;

    private final EntityRequest eReq;

    private final Boolean includeAllNodes;

    private final Boolean prerun;

    private final Boolean postreset;

    /**
     * Create the specific context update to run on the worker pool.
     * 
     */
    public StatusUpdateRunnable(StatusSubscriberManager ssManager,
            EntityRequest eReq, Boolean includeAllNodes, Boolean prerun,
            Boolean postreset) {
        this.ssManager = ssManager;
        this.eReq = eReq;
        // Null becomes false so unboxing in run() cannot throw; prerun and postreset stay nullable
        // and are null-checked where used.
        this.includeAllNodes = (includeAllNodes != null) ? includeAllNodes : false;
        this.prerun = prerun;
        this.postreset = postreset;
    }

    /**
     * Get the ID that differentiates this update from other possible updates. Updates
     * for the same session, node name and iteration share an ID.
     * 
     * @return The ID of this update
     */
    public String getID() {
        // Null parts concatenate as "null". For example, session "s1" with no node and no
        // iteration gives "s1:null:null", so all session-level updates for s1 share one id.
        return eReq.getSessionId() + ":" + eReq.getNodeName() + ":"
                + eReq.getIteration();
    }

    @Override
    public void run() {
        try {
            // The thread is renamed for the duration of the update and reset in finally.
            Thread.currentThread().setName(
                    getClass().getSimpleName() + "::" + getID());
            Set<StatusSubscriber> subscribers = ssManager
                    .getSubscribers(eReq.getSessionId());

            if (subscribers == null || subscribers.isEmpty()) {
                // Freeing the id right away lets a later update for this id be scheduled.
                ssManager.removeScheduledUpdate(getID());
                return;
            }

            Element element = null;

            // Only delay when not all nodes are included
            if (!includeAllNodes) {
                try {
                    // The id stays scheduled during the sleep, so repeated requests collapse into
                    // this update.
                    Thread.sleep(UPDATE_DELAY_MS);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Remove this update from the mapping so we can add another later
            ssManager.removeScheduledUpdate(getID());

            if (eReq.getNodeName() != null) {
                eReq.setInstance(null);
                NodeRAM node = NodeDAO.get(eReq, true, true,
                        ssManager.hasNodeListener(eReq));
                if (node != null) {
                    element = XOMUtils.toXML(node);
                } else {
                    System.err
                            .println("ERROR: Failed to send status update for node "
                                    + eReq.getNodeName()
                                    + " iteration "
                                    + eReq.getIteration()
                                    + " session " + eReq.getSessionId());
                }
            } else {

                SessionRAM session = SessionDAO.get(eReq.getSessionId());
                // If this happens the session has ended and there is nothing
                // else to do
                if (session == null) {
                    // Returns without sending; the id has already been freed.
                    return;
                }
                // After a reset, report the completion time as unset
                if (postreset != null && postreset) {
                    session.setTime_completed(-1L);
                }
                element = XOMUtils.toXML(session);

                // Include every node, using its first iteration
                if (includeAllNodes != null && includeAllNodes) {
                    // Maps node name to node type.
                    Map<String, Byte> nodes = NodeDAO.getNodeMap(eReq
                            .getSessionId());
                    for (Map.Entry<String, Byte> entry : nodes.entrySet()) {
                        eReq.setNodeName(entry.getKey());
                        eReq.setNodeType(entry.getValue());
                        Set<String> iterations = NodeDAO.getIterations(
                                eReq.getSessionId(), eReq.getNodeName());
                        if (!iterations.isEmpty()) {
                            String iteration = iterations.iterator().next();
                            if (iteration != null) {
                                // Reset the innermost loop index to 1
                                LoopIterator iterator = new LoopIterator(
                                        iteration);
                                // Only the innermost index is set to 1; outer indices keep the
                                // values of the first iteration returned.
                                iterator.getLeaf().setIndex(1);
                                eReq.setIteration(iterator.toString());
                            } else {
                                eReq.setIteration(null);
                            }
                            NodeRAM node = NodeDAO.get(eReq, true, true);
                            if (node != null) {
                                element.appendChild(XOMUtils.toXML(node));
                            }
                        }
                    }
                    // Cleared so the request appended to the XML describes the session, not the
                    // last node visited.
                    eReq.setNodeName(null);
                } else if (prerun != null && prerun) {
                    Map<String, Byte> nodes = NodeDAO.getNodeMap(eReq
                            .getSessionId());
                    for (Map.Entry<String, Byte> entry : nodes.entrySet()) {
                        // Skip nodes of type 1
                        if (entry.getValue().byteValue() == 1) {
                            continue;
                        }
                        eReq.setNodeName(entry.getKey());
                        eReq.setNodeType(entry.getValue());
                        Set<String> iterations = NodeDAO.getIterations(
                                eReq.getSessionId(), eReq.getNodeName());
                        // Unlike includeAllNodes, every iteration of each node is included.
                        for (String iteration : iterations) {
                            eReq.setIteration(iteration);
                            NodeRAM node = NodeDAO.get(eReq, true, true);
                            if (node != null) {
                                element.appendChild(XOMUtils.toXML(node));
                            }
                        }
                    }
                    eReq.setNodeName(null);
                }
            }
            // element stays null when the node lookup failed or no branch built one; then nothing
            // is sent.
            if (element != null) {
                element.addAttribute(new Attribute("timestamp", Long
                        .toString(System.currentTimeMillis())));
                element.appendChild(XOMUtils.toXML(eReq));
                String xml = new Document(element).toXML();
                // Every subscriber receives the same XML string. The copy-on-write set is iterated
                // as it stood when the loop began.
                for (StatusSubscriber ss : subscribers) {
                    ExecutionManager.getExecutionManager().sendStatusUpdateTo(
                            ss, eReq.getSessionId(), xml);
                }
            }
        } catch (Exception ex) {
            // Failures are printed and swallowed, so the pool worker stays alive.
            ex.printStackTrace();
        } finally {
            Thread.currentThread().setName(
                    getClass().getSimpleName() + " (idle)");
        }
    }
}
