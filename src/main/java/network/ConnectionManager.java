/*
 * Keeps the client's view of server connections and relays requests as messages to the network
 * manager. Each request carries its NetworkListener in the attachment. The reply comes back to
 * executeMessage with the request as its original message, so the listener that asked can be
 * found. Status replies also update the map of live connections that later getConnection calls
 * reuse. Replies to a request that named no listener go to every registered listener.
 */
package network;

import data.URL;

import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import messaging.AbstractManager;
import messaging.Message;
import messaging.MessageKeys;

import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import pipeline.Userdata;

/**
 * The client side of connections. It asks NetworkManager to connect, ping, find, list and close
 * connections, keeps the live ones, and hands every reply to the NetworkListener that asked for
 * it. Status changes also go to every registered listener.
 */
public class ConnectionManager extends AbstractManager {

    /** Listeners take a one-character communicator ID as "no such connection". */
    private static final String NO_CONNECTION = "-";

    /**
     * Set by the constructor, so getConnectionManager returns null until one instance has been
     * built.
     */
    private static volatile ConnectionManager connectionManager = null;

    /**
     * A copy-on-write list, so replies can be dispatched while listeners are added or removed on
     * other threads.
     */
    private final List<NetworkListener> listeners = new CopyOnWriteArrayList<NetworkListener>();
    /** live connections by communicator ID */
    private final Map<String, PLConnection> connections = new ConcurrentHashMap<String, PLConnection>();

    public ConnectionManager(String[] args) {
        super(Message.MANAGER_CONNECTION);
        connectionManager = this;
    }

    public static ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * @return the IP address of the host, or null when it cannot be resolved
     */
    public static String getHostAddress(String host) {
        try {
            // A DNS lookup, which can block; any failure, including an unknown host, gives null.
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception ex) {
            return null;
        }
    }

    public void addNetworkListener(NetworkListener listener) {
        // The contains check keeps a listener from being added twice and so getting every
        // broadcast twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeNetworkListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    /**
     * Finds out whether a server answers at address:port; the status goes to the registered
     * listeners.
     */
    public void pingConnection(String address, int port) {
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.ServerName, address);
        attachment.put(MessageKeys.Port, port);
        // No listener is attached, so the reply reaches every registered listener.
        broadcastMessage(createMessage(Message.MANAGER_NETWORK, "ping", attachment));
    }

    /**
     * With a user name and password: logs in, or reuses this user's live connection, and tells the
     * listener the status. Without: looks for a live connection to host:port and tells the
     * listener its ID, or a one-character ID when there is none.
     */
    public void getConnection(String host, int port, String user, String password, NetworkListener listener) {
        // Looked up before the branch; a null user matches a live connection of any user.
        PLConnection live = findLiveConnection(host, port, user);
        if (user != null && password != null) {
            // A live connection is reused only when the stored password matches. Its status then
            // goes straight to this listener alone, not to the registered ones; otherwise a new
            // login is requested.
            if (live != null && password.equals(live.password)) {
                listener.netConnectionStatus(new ConnectionStatus("Connected", live.communicatorID, user, host, port));
                return;
            }
            Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
            attachment.put(MessageKeys.ServerName, host);
            attachment.put(MessageKeys.Port, port);
            attachment.put(MessageKeys.Username, user);
            attachment.put(MessageKeys.Password, password);
            // Carried in the request so the reply's original message leads back to this listener.
            attachment.put(MessageKeys.NetworkListener, listener);
            broadcastMessage(createMessage(Message.MANAGER_NETWORK, "connect", attachment));
        } else {
            if (live == null) {
                // Answered at once, without a message round trip.
                listener.netFoundConnection(NO_CONNECTION, null);
                return;
            }
            Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
            // Sends the stored host name and user of the live connection rather than the host as
            // given, which may be an IP address that matched through findLiveConnection.
            attachment.put(MessageKeys.ServerName, live.fqdn);
            attachment.put(MessageKeys.Port, port);
            attachment.put(MessageKeys.Username, live.username);
            attachment.put(MessageKeys.NetworkListener, listener);
            broadcastMessage(createMessage(Message.MANAGER_NETWORK, "findConnection", attachment));
        }
    }

    /**
     * Connects to each server; a connection given without credentials uses the ones saved for
     * that server in the user data.
     */
    public void getConnections(List<PLConnection> servers, NetworkListener listener) {
        for (PLConnection plc : servers) {
            String user = plc.username;
            String password = plc.password;
            // A server given without full credentials takes both from the matching saved entry.
            // With none saved, the nulls stay, and getConnection only searches for a live
            // connection instead of logging in.
            if (user == null || password == null) {
                ConnectionInfo saved = findSavedConnection(plc);
                if (saved != null) {
                    user = saved.username;
                    password = saved.password;
                }
            }
            getConnection(plc.fqdn, plc.port, user, password, listener);
        }
    }

    /**
     * Asks for the list of this process's connections; it goes to the listener, or to every
     * registered listener when none is given.
     */
    public void listConnections(NetworkListener listener) {
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        if (listener != null) {
            attachment.put(MessageKeys.NetworkListener, listener);
        }
        broadcastMessage(createMessage(Message.MANAGER_NETWORK, "listConnections", attachment));
    }

    /**
     * Closes a connection; the listeners then get its "Not Connected" status.
     */
    public void disconnect(String communicatorID) {
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.CommunicatorID, communicatorID);
        broadcastMessage(createMessage(Message.MANAGER_NETWORK, "bye", attachment));
    }

    /**
     * @return the live connections
     */
    public Set<PLConnection> getListOfConnections() {
        // A copy, so callers can iterate it while replies change the live map.
        return new LinkedHashSet<PLConnection>(connections.values());
    }

    private PLConnection findLiveConnection(String host, int port, String user) {
        String ip = getHostAddress(host);
        for (PLConnection plc : connections.values()) {
            // Matches the name ignoring case, or the resolved IP address; a host that does not
            // resolve matches by name only.
            boolean hostMatch = plc.fqdn.equalsIgnoreCase(host) || (ip != null && ip.equals(plc.IPAddress));
            if (hostMatch && plc.port == port && (user == null || user.equals(plc.username))) {
                return plc;
            }
        }
        return null;
    }

    private ConnectionInfo findSavedConnection(PLConnection plc) {
        Userdata userdata = Userdata.getUserdata();
        if (userdata == null || userdata.getConnections() == null) {
            return null;
        }
        for (ConnectionInfo ci : userdata.getConnections()) {
            if (ci.address == null) {
                continue;
            }
            // "host" gives one part and keeps the default port. An address of only colons splits
            // to nothing and is skipped.
            String[] hostAndPort = ci.address.split(":");
            if (hostAndPort.length == 0) {
                continue;
            }
            int port = URL.DEFAULT_PORT;
            if (hostAndPort.length == 2) {
                try {
                    port = Integer.parseInt(hostAndPort[1]);
                } catch (NumberFormatException ex) {
                    // An entry with a port that is not a number is skipped rather than matched on
                    // the default port.
                    continue;
                }
            }
            // Resolved per saved entry, so each entry costs a DNS lookup.
            String ip = getHostAddress(hostAndPort[0]);
            boolean hostMatch = hostAndPort[0].equalsIgnoreCase(plc.fqdn) || (ip != null && ip.equals(plc.IPAddress));
            if (hostMatch && port == plc.port) {
                return ci;
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void executeMessage(Message message) {
        String body = message.getMessage();
        if (body.equals("stop")) {
            // A stop is acknowledged right away; no connection is closed here.
            broadcastMessage(createMessage(Message.MANAGER_COMMAND, "readyToStop"));
            return;
        }
        // All other messages must carry a Map attachment; anything else is dropped.
        if (!(message.getObject() instanceof Map)) {
            return;
        }
        Map<MessageKeys, Object> attachment = (Map<MessageKeys, Object>) message.getObject();
        // The request this message answers. Its attachment gives the listener that asked and, for
        // a login, the host, user and password.
        Message original = (Message) attachment.get(MessageKeys.OriginalMessage);
        NetworkListener asked = null;
        Map<MessageKeys, Object> request = null;
        if (original != null && original.getObject() instanceof Map) {
            request = (Map<MessageKeys, Object>) original.getObject();
            asked = (NetworkListener) request.get(MessageKeys.NetworkListener);
        }

        if (body.equals("connectionStatus")) {
            ConnectionStatus cs = (ConnectionStatus) attachment.get(MessageKeys.ConnectionStatus);
            // The live map is updated before listeners run, so getListOfConnections already shows
            // the change inside a listener.
            updateConnections(cs, original, request);
            for (NetworkListener l : receivers(asked, true)) {
                l.netConnectionStatus(cs);
            }
        } else if (body.equals("findConnectionReply")) {
            String communicatorID = (String) attachment.get(MessageKeys.CommunicatorID);
            // A missing or empty ID is turned into the one-character "no such connection" ID that
            // listeners expect.
            if (communicatorID == null || communicatorID.isEmpty()) {
                communicatorID = NO_CONNECTION;
            }
            CommunicatorInfo info = (CommunicatorInfo) attachment.get(MessageKeys.CommunicatorInfo);
            for (NetworkListener l : receivers(asked, false)) {
                l.netFoundConnection(communicatorID, info);
            }
        } else if (body.equals("listConnections")) {
            List<CommunicatorInfo> list = (List<CommunicatorInfo>) attachment.get(MessageKeys.CommunicatorInfoList);
            for (NetworkListener l : receivers(asked, false)) {
                l.netConnectionsList(list);
            }
        } else if (body.equals("networkOperationFailed")) {
            ProblemReply problemReply = (ProblemReply) attachment.get(MessageKeys.ProblemReply);
            for (NetworkListener l : receivers(asked, false)) {
                l.netOpFailed(problemReply);
            }
        } else if (body.equals("fileCheck")) {
            FileCheck fileCheck = (FileCheck) attachment.get(MessageKeys.FileCheck);
            for (NetworkListener l : receivers(asked, false)) {
                l.netFileCheckResponse(fileCheck);
            }
        } else if (body.equals("fileTransferProgress")) {
            FileTransferProgress progress = (FileTransferProgress) attachment.get(MessageKeys.FileTransferProgress);
            for (NetworkListener l : receivers(asked, false)) {
                l.netTransferProgress(progress);
            }
        } else if (body.equals("dirListing")) {
            DirListing dirListing = (DirListing) attachment.get(MessageKeys.DirListing);
            for (NetworkListener l : receivers(asked, false)) {
                l.netDirListing(dirListing);
            }
        } else {
            logger.log(Level.FINE, "ConnectionManager ignores {0}", body);
        }
    }

    /**
     * The listener that asked; for statuses, or when none asked, also every registered one.
     */
    private Collection<NetworkListener> receivers(NetworkListener asked, boolean status) {
        // The listener that asked comes first. The registered ones are added only for statuses or
        // when nobody asked, skipping the one that asked so it is not told twice.
        Collection<NetworkListener> receivers = new LinkedList<NetworkListener>();
        if (asked != null) {
            receivers.add(asked);
        }
        if (status || asked == null) {
            for (NetworkListener l : listeners) {
                if (l != asked) {
                    receivers.add(l);
                }
            }
        }
        return receivers;
    }

    private void updateConnections(ConnectionStatus cs, Message original, Map<MessageKeys, Object> request) {
        String status = cs.getCurrentStatus();
        // Only a successful reply to "connect" adds an entry, keyed by communicator ID and holding
        // the request's host, user and password for reuse by getConnection.
        if (status.equals("Connected") && original != null && original.getMessage().equals("connect")) {
            PLConnection plc = new PLConnection((String) request.get(MessageKeys.ServerName), cs.getPort(),
                    (String) request.get(MessageKeys.Username), (String) request.get(MessageKeys.Password),
                    cs.getCommunicatorID());
            connections.put(cs.getCommunicatorID(), plc);
        } else if (status.equals("Not Connected")) {
            connections.remove(cs.getCommunicatorID());
        }
    }
}
