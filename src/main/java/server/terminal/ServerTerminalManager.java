/*
 * Base manager of the server terminal. On start it creates a NetworkManager, subscribes it, runs
 * it on a daemon thread and gets the front end from the subclass. Each request becomes a message.
 * Connect and disconnect go to the network manager, and the others are addressed to the server
 * connection's communicator ID for the server's ServerManager. Replies return through
 * executeMessage, which dispatches on the message body and passes the attachment's values to the
 * TerminalInterface. username comes from the Connected status and later names the requester of the
 * sessions list.
 */
package server.terminal;

import entity.ram.SessionRAM;

import execution.message.ExecutionMessageFactory;
import execution.message.ListExecutionSessionsReplyMessage;
import execution.userManagement.UserUsageItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import messaging.AbstractManager;
import messaging.Message;
import messaging.MessageKeys;

import network.NetworkListener;
import network.NetworkManager;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.ProblemReply;

/**
 * The manager of a server terminal ("ServerUtil"). It runs without a CommandManager: it owns its
 * NetworkManager, connects to a server as an administrator, sends the terminal requests to the
 * server's ServerManager and hands each reply to the terminal's front end.
 */
public abstract class ServerTerminalManager extends AbstractManager {

    /**
     * Assigned in preRun after the network thread has started.
     */
    protected TerminalInterface terminalInterface;
    private NetworkManager networkManager;
    /**
     * Written while handling a connection status and read when sessions are requested, possibly
     * from another thread, hence volatile.
     */
    private volatile String username;

    public ServerTerminalManager() {
        super(Message.MANAGER_SERVER_UTIL);
    }

    /**
     * The front end, made once when the manager starts.
     */
    protected abstract TerminalInterface getTerminalInterface();

    /**
     * The NetworkManager is made here, on start, so that the terminal's interface setting is in
     * force when it reads the preferences.
     */
    @Override
    protected void preRun() {
        networkManager = new NetworkManager();
        // Subscribed both ways: the network manager receives this manager's broadcasts, and this
        // manager receives the network manager's replies.
        networkManager.addSubscriber(this);
        addSubscriber(networkManager);
        Thread t = new Thread(networkManager, networkManager.getName());
        // Daemon, so the network thread does not keep the JVM running once the terminal ends.
        t.setDaemon(true);
        t.start();
        // Called last; GUITerminal's version blocks until its window has been built.
        terminalInterface = getTerminalInterface();
    }

    public void connectTo(String server, int port, String user, String password, NetworkListener nl) {
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.ServerName, server);
        attachment.put(MessageKeys.Port, port);
        attachment.put(MessageKeys.Username, user);
        attachment.put(MessageKeys.Password, password);
        attachment.put(MessageKeys.NetworkListener, nl);
        // Addressed to the network manager, not to a server. The listener rides in the attachment
        // and is found again in executeMessage through the status's original message.
        broadcastMessage(createMessage(Message.MANAGER_NETWORK, "connect", attachment));
    }

    /**
     * The "Not Connected" status comes back to the listener of the connect request.
     */
    public void disconnectFrom(String communicatorID, NetworkListener nl) {
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.CommunicatorID, communicatorID);
        attachment.put(MessageKeys.NetworkListener, nl);
        broadcastMessage(createMessage(Message.MANAGER_NETWORK, "bye", attachment));
    }

    public void getMemoryFootprint(String communicatorID) {
        sendToServer(communicatorID, "getMemoryFootprint", null);
    }

    public void getThreadUsage(String communicatorID) {
        sendToServer(communicatorID, "threadUsage", null);
    }

    public void gc(String communicatorID) {
        sendToServer(communicatorID, "doGarbageCollection", null);
    }

    public void getConnectionList(String communicatorID) {
        sendToServer(communicatorID, "serverConnectionList", null);
    }

    public void breakConnection(String communicatorID, String idToBreak) {
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        // This ID names the connection to break, while the communicatorID argument addresses the
        // server that breaks it.
        attachment.put(MessageKeys.CommunicatorID, idToBreak);
        sendToServer(communicatorID, "serverBreakAConnection", attachment);
    }

    /**
     * Asks for the unfinished sessions of all users.
     */
    public void getActiveSessions(String communicatorID) {
        // Falls back to this manager's own name while username is null or empty, that is, before a
        // login has set it.
        String requestor = username == null || username.isEmpty() ? getName() : username;
        // Sent over the server connection like sendToServer, but built by the execution message
        // factory; its reply arrives as a ListExecutionSessionsReplyMessage.
        broadcastMessage(communicatorID, new ExecutionMessageFactory(getName())
                .generateListExecutionSessionStatusMessage(requestor, communicatorID, true, false, true));
    }

    public void stopWorkflow(String communicatorID, String sessionId) {
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.SessionKey, sessionId);
        sendToServer(communicatorID, "stopWorkflow", attachment);
    }

    private void sendToServer(String communicatorID, String body, Map<MessageKeys, Object> attachment) {
        // Without an attachment the message is created with no object.
        Message m = attachment == null ? createMessage(Message.MANAGER_SERVER, body)
                : createMessage(Message.MANAGER_SERVER, body, attachment);
        broadcastMessage(communicatorID, m);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void executeMessage(Message m) {
        String body = m.getMessage();
        if ("stop".equals(body)) {
            // A stop request is answered to the command manager with readyToStop, and nothing else
            // runs for it.
            broadcastMessage(createMessage(Message.MANAGER_COMMAND, "readyToStop"));
            return;
        }
        // Tested before the Map check because this reply carries its sessions itself rather than
        // in an attachment map.
        if (m instanceof ListExecutionSessionsReplyMessage) {
            List<SessionRAM> sessions = ((ListExecutionSessionsReplyMessage) m).getSessions();
            terminalInterface.displaySessions(sessions);
            return;
        }
        // Every remaining case reads an attachment map, so replies without one are ignored.
        if (!(m.getObject() instanceof Map)) {
            return;
        }
        Map<MessageKeys, Object> attachment = (Map<MessageKeys, Object>) m.getObject();
        if ("connectionStatus".equals(body)) {
            ConnectionStatus cs = (ConnectionStatus) attachment.get(MessageKeys.ConnectionStatus);
            String status = cs.getCurrentStatus();
            // Only the exact strings Connected and Not Connected change the connected state; any
            // other status still reaches the listener.
            if ("Connected".equals(status)) {
                username = cs.getUsername();
                terminalInterface.setConnected(true);
            } else if ("Not Connected".equals(status)) {
                terminalInterface.setConnected(false);
            }
            Message original = (Message) attachment.get(MessageKeys.OriginalMessage);
            // The listener comes from the attachment of the request that caused this status, where
            // connectTo or disconnectFrom put it; a status without such a request reaches no
            // listener.
            if (original != null && original.getObject() instanceof Map) {
                NetworkListener nl = (NetworkListener) ((Map<MessageKeys, Object>) original.getObject())
                        .get(MessageKeys.NetworkListener);
                if (nl != null) {
                    nl.netConnectionStatus(cs);
                }
            }
        } else if ("networkOperationFailed".equals(body)) {
            ProblemReply pr = (ProblemReply) attachment.get(MessageKeys.ProblemReply);
            // Failures are only logged; the front end is not told.
            logger.log(Level.WARNING, "Network operation failed: {0}", pr);
        } else if ("getMemoryFootprint".equals(body)) {
            terminalInterface.displayMemoryFootprint((ServerMemoryUsage) attachment.get(MessageKeys.ServerMemoryUsage));
        } else if ("threadUsage".equals(body)) {
            terminalInterface.displayThreadUsage((Integer) attachment.get(MessageKeys.ThreadCount),
                    (Integer) attachment.get(MessageKeys.ThreadPeak));
        } else if ("serverConnectionList".equals(body)) {
            terminalInterface.displayConnectionList((List<CommunicatorInfo>) attachment.get(MessageKeys.CommunicatorInfoList));
        } else if ("userUsage".equals(body)) {
            terminalInterface.displayUserUsage((List<UserUsageItem>) attachment.get(MessageKeys.SerializableObject));
        } else if ("SERVER_UPDATE_LOGS".equals(body)) {
            terminalInterface.displayServerLogs((List<String>) attachment.get(MessageKeys.SerializableObject));
        } else if ("getServerPreferences".equals(body)) {
            terminalInterface.displayServerPreferences((Map<String, String>) attachment.get(MessageKeys.Preferences),
                    (String) attachment.get(MessageKeys.Token));
        } else if ("serverIsUserAdmin".equals(body) && Boolean.FALSE.equals(attachment.get(MessageKeys.SerializableObject))) {
            terminalInterface.displayRefusal((String) attachment.get(MessageKeys.Command));
        } else if ("jobReport".equals(body)) {
            // The report is a list in fixed order: plugin jobs, grid manager jobs, then the
            // database jobs set, matching displayJobReport's parameters.
            List<Object> report = (List<Object>) attachment.get(MessageKeys.SerializableObject);
            terminalInterface.displayJobReport((List<String>) report.get(0), (List<String>) report.get(1),
                    (Set<String>) report.get(2));
        }
    }
}
