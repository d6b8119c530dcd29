/*
 * Builds the executeNode message from the node's XML, its iteration and this server's host and
 * port, then registers as a status-subscriber listener for the session. The first remote
 * subscriber reported gets the message, and the command then removes itself as a listener. The
 * sent flag, guarded by the object's lock, makes the send happen at most once however many
 * subscribers arrive together.
 */
package execution.command;

import data.LoopIterator;
import data.PreferencesConstants;

import execution.ExecutionManager;
import execution.SchedulerCommand;
import execution.message.ExecutionMessageFactory;
import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.status.StatusSubscriber;
import execution.status.StatusSubscriberListener;
import execution.status.StatusSubscriberManager;

import messaging.Message;

import pipeline.Preferences;

/**
 * Hands a node whose host is the client (data.URL.CLIENT) to the client that submitted the
 * workflow: executeNode goes to the first remote subscriber of the session's status, as soon as
 * there is one. The client runs the node and sends its events back (executionEvent); its
 * completion completes the node here.
 */
public class ClientExecuteNodeCommand extends SchedulerCommand implements StatusSubscriberListener {

    private final ExecutionManager executionManager;
    private final String sessionId;
    /**
     * Built in execute before the listener is registered, so every statusSubscriberAdded call sees
     * it set.
     */
    private Message message;
    private boolean sent;

    public ClientExecuteNodeCommand(ExecutionManager executionManager, ExecutionNode node, LoopIterator iterator,
            String sessionId) {
        super(node, null, null, iterator);
        this.executionManager = executionManager;
        this.sessionId = sessionId;
    }

    @Override
    public void execute() {
        try {
            // A failure here ends the command with an error event on the node and without
            // registering, so no subscriber can ever get the node.
            message = new ExecutionMessageFactory(Message.MANAGER_EXECUTION).generateExecuteNodeMessage(
                    ((ExecutableNode) execNode).toXML(), iterator == null ? null : iterator.toString(),
                    Preferences.getPreferences().getPref(PreferencesConstants.KEY_Hostname),
                    Preferences.getServerPort());
        } catch (Exception ex) {
            execNode.fireErrorEvent(iterator, "Unable to send " + execNode.getName() + " to the client", ex);
            return;
        }
        // called back at once for every subscriber already registered
        StatusSubscriberManager.getStatusSubscriberManager().addListener(this, sessionId);
    }

    @Override
    public void statusSubscriberAdded(StatusSubscriber subscriber) {
        synchronized (this) {
            // Checked and set under the lock so that two subscribers added at the same time cannot
            // both be sent the node; local subscribers are passed over and the command keeps
            // waiting.
            if (sent || !subscriber.isCallerRemote()) {
                return;
            }
            sent = true;
        }
        executionManager.sendToCommunicator(subscriber.communicatorId, message);
        // the manager may be iterating its listeners right now: leave them from another thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }, "ClientExecuteNodeCommand:" + execNode.getName()).start();
    }

    @Override
    public void statusSubscriberRemoved(StatusSubscriber subscriber) {
    }

    @Override
    public void stop() {
        StatusSubscriberManager.getStatusSubscriberManager().removeListener(this, sessionId);
    }
}
