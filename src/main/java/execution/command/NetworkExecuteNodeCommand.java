/*
 * Builds the executeNode message first, so a node that cannot be serialised fails at once, then
 * asks the ConnectionManager for a connection to the node's host on the port from getPort. The
 * anonymous NetworkAdapter reacts to the manager's callbacks: a usable communicator ID or a
 * Connected status sends the message, while a second failed lookup or any other status fires an
 * error. applyRemoteEvent is the separate return path that replays the remote server's events on
 * the local node.
 */
package execution.command;

import data.LoopIterator;
import data.PreferencesConstants;
import data.URL;
import data.module.ConcreteModule;

import execution.ExecutionManager;
import execution.SchedulerCommand;
import execution.event.InstanceCompleteEvent;
import execution.event.NodeEvent;
import execution.message.ExecutionMessageFactory;
import execution.node.ExecutableNode;
import execution.node.ExecutionNode;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import messaging.Message;

import network.ConnectionManager;
import network.NetworkAdapter;
import network.PLConnection;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;

import pipeline.Preferences;

/**
 * Sends a node to the server that hosts it (executeNode, with this server as its home). That
 * server runs it and sends each of its events back (executionEvent), which applyRemoteEvent
 * hands to the node here as if it had run at home. The connection is a live one to that server,
 * or one made with the login saved for it.
 */
public class NetworkExecuteNodeCommand extends SchedulerCommand {

    private static final Logger logger = Logger.getLogger(NetworkExecuteNodeCommand.class.getName());

    private final ExecutionManager executionManager;

    public NetworkExecuteNodeCommand(ExecutionManager executionManager, ExecutionNode node, LoopIterator iterator) {
        super(node, null, null, iterator);
        this.executionManager = executionManager;
    }

    @Override
    public void execute() {
        final Message m;
        try {
            String homeHost = Preferences.getPreferences().getPref(PreferencesConstants.KEY_Hostname);
            m = new ExecutionMessageFactory(Message.MANAGER_EXECUTION).generateExecuteNodeMessage(
                    ((ExecutableNode) execNode).toXML(), iterator == null ? null : iterator.toString(), homeHost,
                    Preferences.getServerPort());
        } catch (Exception ex) {
            execNode.fireErrorEvent(iterator, "Unable to send " + execNode.getName() + " to " + execNode.getHostName(), ex);
            return;
        }
        final String host = execNode.getHostName();
        // The port is fixed here so that the retry with the saved login uses the same host and
        // port.
        final int port = getPort(host);
        final ConnectionManager cm = ConnectionManager.getConnectionManager();
        cm.getConnection(host, port, null, null, new NetworkAdapter() {
            // Shared by send and fail under the adapter's lock: whichever runs first wins and
            // every later callback is ignored, so the node is sent at most once and never both
            // sent and failed.
            private boolean sent;
            private boolean triedSavedLogin;

            @Override
            public void netFoundConnection(String communicatorID, CommunicatorInfo info) {
                // An ID of any length other than one is sent to at once; a one-character ID leads
                // to one retry with a PLConnection built from host and port alone, after which it
                // is a failure.
                if (communicatorID.length() != 1) {
                    send(communicatorID);
                } else if (!triedSavedLogin) {
                    // no live connection: log in with the login saved for that server
                    triedSavedLogin = true;
                    cm.getConnections(Collections.singletonList(new PLConnection(host, port, null, null, null)), this);
                } else {
                    fail("no connection and no saved login");
                }
            }

            @Override
            public void netConnectionStatus(ConnectionStatus cs) {
                // Any status text other than Connected is reported as the failure reason.
                if ("Connected".equals(cs.getCurrentStatus())) {
                    send(cs.getCommunicatorID());
                } else {
                    fail(cs.getCurrentStatus());
                }
            }

            private synchronized void send(String communicatorID) {
                if (!sent) {
                    sent = true;
                    executionManager.sendToCommunicator(communicatorID, m);
                }
            }

            private synchronized void fail(String why) {
                if (!sent) {
                    sent = true;
                    execNode.fireErrorEvent(iterator, "Unable to reach " + host + ":" + port + " to run "
                            + execNode.getName() + ": " + why, null);
                }
            }
        });
    }

    /**
     * The port of the node's host, as its module's location names it (pipeline://host[:port]/...).
     */
    private int getPort(String host) {
        if (execNode instanceof ExecutableNode && ((ExecutableNode) execNode).getModule() instanceof ConcreteModule) {
            URL url = URL.makeURL(((ConcreteModule) ((ExecutableNode) execNode).getModule()).getLocation());
            if (url != null && host.equals(url.getHost())) {
                return url.getPort();
            }
        }
        return Preferences.getServerPort();
    }

    /**
     * Applies an event that the server running the node sent back. Its translation was done here,
     * so a translate event is dropped; a completion goes through the node so that it records its
     * finished instances.
     */
    public static void applyRemoteEvent(ExecutionNode node, NodeEvent evt) {
        // Attached to the local node before anything else, so listeners and later handling see
        // this node.
        evt.setNode(node);
        if (evt.getType() == NodeEvent.TYPE.TRANSLATE) {
            return;
        }
        if (evt instanceof InstanceCompleteEvent) {
            InstanceCompleteEvent ice = (InstanceCompleteEvent) evt;
            // An instance of -1 means the event carries a list of instances; each one is completed
            // separately with the same exit code.
            List<Integer> instances = ice.getInstance() == -1 ? ice.getInstances()
                    : Collections.singletonList(ice.getInstance());
            for (int instance : instances) {
                node.fireInstanceCompleteEvent(evt.getIterator(), instance, ice.getExitCode());
            }
            return;
        }
        if (node.getExecutionListener() != null) {
            node.getExecutionListener().executionEvent(evt);
        } else {
            // Without a listener the event is only logged and otherwise lost.
            logger.log(Level.WARNING, "No listener for the remote event {0}", evt);
        }
    }
}
