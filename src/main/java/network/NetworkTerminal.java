/*
 * A command-line client for administering a server: a background thread reads commands from
 * standard input and turns them into requests sent through the nested manager, and the manager's
 * callbacks print the answers. Requests that expect a reply block the reading thread on a fair
 * semaphore that starts with no permits, and the matching display or status callback releases it,
 * so those callbacks must arrive on a thread other than the command loop. communicatorID is the
 * shared connection state: netConnectionStatus sets it on success and clears it on disconnection,
 * and gc, mem, thread, con, break, active and stop do nothing while it is null. The certificate
 * commands store a certificate returned by the server so a later useCertificate can connect with
 * it instead of a password.
 */
package network;

import entity.ram.SessionRAM;

import execution.userManagement.UserUsageItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import messaging.Message;
import messaging.MessageKeys;

import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;

import security.EncryptedCertificate;
import security.InvalidCertificateFormatException;

import server.terminal.PasswordField;
import server.terminal.ServerMemoryUsage;
import server.terminal.ServerTerminalManager;
import server.terminal.TerminalInterface;

/**
 * Command line terminal that connects to a server over the network.
 *
 * Connection results are reported through netConnectionStatus, which tells
 * whether we are connected and gives the communicator ID.
 */
public class NetworkTerminal extends NetworkAdapter implements TerminalInterface, Runnable {

    /**
     * Bytes in a megabyte as 2^20 (1,048,576); the float literal is widened to double and holds
     * this power of two exactly.
     */
    public final static double megaByte = 1.048576e6f;
    /**
     * Formats session start times as year, full month name and day, then hours, minutes, seconds
     * and milliseconds, each followed by its quoted unit letters as literal text.
     */
    public final static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMMMMdd_HH'h'mm'm'ss's'SSS'ms'");
    /**
     * Fair, with no initial permits: mem, thread, con and active acquire it after sending their
     * request, and the matching display callback or displayRefusal releases one permit so the
     * command loop can go on.
     */
    private Semaphore commandSemaphore = new Semaphore(0, true);
    private static final String GARBAGE_COLLECTION = "gc";
    private static final String MEMORY_USAGE = "mem";
    private static final String THREAD_COUNT = "thread";
    private static final String CONNECTION_LIST = "con";
    private static final String BREAK_CONNECTION = "break";
    private static final String ACTIVE_WORKFLOW_LIST = "active";
    private static final String STOP_WORKFLOW = "stop";
    private static final String HELP = "help";
    /**
     * Shared reader over standard input for commands, addresses, ports, usernames and IDs;
     * passwords are read through PasswordField instead.
     */
    private BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
    /**
     * Non-null means connected; it is the ID sent with each server request and shown in the
     * prompt.
     */
    private String communicatorID = null;
    private final NetworkServerTerminalManager serverTerminal;
    /**
     * Released by netConnectionStatus once an attempt succeeds or fails with one of its listed
     * failure statuses; acquired by connectToServer and the c shortcut so the prompt waits for the
     * outcome.
     */
    private Semaphore connectionSemaphore = new Semaphore(0, true);
    /**
     * Created fresh for each disconnect and released when "Not Connected" arrives; while null,
     * netConnectionStatus skips the release.
     */
    private Semaphore disconnectSemaphore = null;
    private static final String DISCONNECT_TERMINAL = "disconnect";
    private static final String CONNECT_TERMINAL = "connect";
    private static final String USE_CERTIFICATE = "useCertificate";
    private static final String GET_CERTIFICATE = "getCertificate";
    private static final String EXIT = "exit";
    /**
     * Set by certificateCallback and sent by connectUsingCertificate; null until a getCertificate
     * reply has been received.
     */
    private EncryptedCertificate encryptedCertificate;
    /** The address of the server connected to, the issuer of a certificate asked for. */
    private String serverAddress;

    /**
     * Sets pipeline.interface to the CLI manager class name before running the manager, whose
     * getTerminalInterface builds a NetworkTerminal that starts its own command thread.
     */
    public static void main(String[] args) {

        NetworkServerTerminalManager nstm = new NetworkServerTerminalManager();
        System.setProperty("pipeline.interface", "ui.cli.CLIManager");
        nstm.run();
    }

    /**
     * The command loop starts on its own thread here, so the constructor returns at once while
     * input is read in the background.
     */
    public NetworkTerminal(NetworkServerTerminalManager serverTerminal) {
        this.serverTerminal = serverTerminal;
        Thread selfThread = new Thread(this);
        selfThread.start();
    }

    /**
     * Same prompts and port check as connectToServer, disconnecting first, but authenticates with
     * the stored certificate instead of a username and password, and returns right after sending
     * without waiting on connectionSemaphore.
     */
    private void connectUsingCertificate() {
        if (isConnected()) {
            disconnect();
        }
        print("Server Address: ");
        String address = readLine();
        print("Port: ");
        String port = readLine();
        Integer portNumber = null;
        try {
            portNumber = Integer.parseInt(port);
            // parseInt returns a primitive int, so the null test never holds; the range check
            // sends values such as 70000 or -1 to the same handler that catches non-numeric input
            // like "abc".
            if (portNumber == null || 0 > portNumber || portNumber > 65535) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException ex) {
            print(port + " is not a valid port number. Please use a number (0 - 65535)\n");
            return;
        }
        serverTerminal.connectTo(address, portNumber, encryptedCertificate, this);
    }

    /**
     * Asks for a certificate issued for the address of the current connection; before any
     * successful connection both arguments are null. The reply comes back through executeMessage
     * and certificateCallback, not through this call.
     */
    private void getCertificate() {
        serverTerminal.getCertificate(communicatorID, serverAddress);
    }

    @Override
    public void run() {
        String userInput = null;
        // Runs until exit or end of input; each pass prints the prompt, reads one line and
        // dispatches it, and commands that wait on a semaphore hold back the next prompt until
        // their answer is printed.
        while (true) {
            displayPrompt();
            userInput = readLine();

            // shortcut: connect to a fixed test server
            if ("c".equals(userInput)) {
                // Only the password is asked for; address, port 9876 and user are fixed, and the
                // loop then waits on connectionSemaphore just as connectToServer does.
                String password = PasswordField.readPassword("Password: ");
                serverTerminal.connectTo("pipeline.example", 9876, "demo_user", password, this);
                try {
                    connectionSemaphore.acquire();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                print("\n");
                continue;
            }
            // readLine gives null at end of input or after a read error, and that exits the
            // program just like the exit command.
            if (null == userInput || userInput.equals(EXIT)) {
                System.out.println("Exiting Pipeline");
                System.exit(0);
            } else if (userInput.equals(CONNECT_TERMINAL)) {
                connectToServer();
            } else if (userInput.equals(DISCONNECT_TERMINAL)) {
                disconnect();
            } else if (userInput.equals(USE_CERTIFICATE)) {
                connectUsingCertificate();
            } else if (userInput.equals(GET_CERTIFICATE)) {
                getCertificate();
            } else if (userInput.equals(GARBAGE_COLLECTION)) {
                garbageCollection();
            } else if (userInput.equals(MEMORY_USAGE)) {
                memoryUsage();
            } else if (userInput.equals(THREAD_COUNT)) {
                threadUsage();
            } else if (userInput.equals(CONNECTION_LIST)) {
                connectionList();
            } else if (userInput.equals(BREAK_CONNECTION)) {
                breakConnection();
            } else if (userInput.equals(ACTIVE_WORKFLOW_LIST)) {
                activeWorkflows();
            } else if (userInput.equals(STOP_WORKFLOW)) {
                stopWorkflow();
            } else if (userInput.equals(HELP)) {
                displayHelp();
            } else {
                print("Invalid Command\n");
            }
        }
    }

    @Override
    public void netConnectionStatus(ConnectionStatus status) {
        // Prints a line such as "admin@host:9876 -> Connected"; statuses are matched by exact text
        // below.
        String currentStatus = status.getCurrentStatus();
        StringBuilder sb = new StringBuilder();
        sb.append(status.getUsername());
        sb.append("@");
        sb.append(status.getAddress());
        sb.append(":");
        sb.append(status.getPort());
        sb.append(" -> ");
        sb.append(currentStatus);
        sb.append("\n");
        print(sb.toString());
        // Success stores the ID and address used by later commands and getCertificate, then wakes
        // the waiting connect.
        if (currentStatus.equals("Connected")) {
            communicatorID = status.getCommunicatorID();
            serverAddress = status.getAddress();
            connectionSemaphore.release();
        } else if (currentStatus.equals("Not Connected")) {
            communicatorID = null;
            if (disconnectSemaphore != null) {
                disconnectSemaphore.release();
            }
        } else if (currentStatus.equals("Authentication failed")
                || currentStatus.equals("Authentication rejected")
                || currentStatus.equals("Handshake failed")
                || currentStatus.equals("Incompatible versions")
                || currentStatus.equals("Server not found")
                || currentStatus.equals("Bad hostname")) {
            connectionSemaphore.release();
        }
    }

    /**
     * Keeps the parsed certificate for a later useCertificate and prints its XML form.
     */
    public void certificateCallback(EncryptedCertificate encryp) {
        this.encryptedCertificate = encryp;
        System.out.println("Got Encrypted Certificate Back");
        System.out.println(encryp.toXML());
    }

    public boolean isConnected() {
        return communicatorID != null;
    }

    /**
     * Synchronized so text from callbacks and from the command loop is written and flushed one
     * call at a time; the flush matters because prompts end without a newline.
     */
    protected synchronized void print(String text) {
        System.out.print(text);
        System.out.flush();
    }

    /**
     * Sends the disconnect request and blocks until netConnectionStatus reports "Not Connected";
     * does nothing when not connected. connectToServer and connectUsingCertificate call it before
     * opening a new connection.
     */
    protected void disconnect() {
        if (isConnected()) {
            disconnectSemaphore = new Semaphore(0, true);
            try {
                print("Disconnecting from " + communicatorID + "\n");
                serverTerminal.disconnectFrom(communicatorID, this);
                disconnectSemaphore.acquire();
                print("\n");
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                // Dropping the semaphore after an interrupted wait means a later "Not Connected"
                // has nothing to release.
                disconnectSemaphore = null;
            }
        }
    }

    /**
     * Asks for address, port, username and password, disconnecting any current connection first;
     * an invalid port returns before anything is sent.
     */
    protected void connectToServer() {
        if (isConnected()) {
            disconnect();
        }
        print("Server Address: ");
        String address = readLine();
        print("Port: ");
        String port = readLine();
        Integer portNumber = null;
        try {
            portNumber = Integer.parseInt(port);
            if (portNumber == null || 0 > portNumber || portNumber > 65535) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException ex) {
            print(port + " is not a valid port number. Please use a number (0 - 65535)\n");
            return;
        }
        print("Username: ");
        String userName = readLine();
        String password = PasswordField.readPassword("Password: ");
        serverTerminal.connectTo(address, portNumber, userName, password, this);
        // wait until netConnectionStatus reports the outcome
        try {
            connectionSemaphore.acquire();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        print("\n");
    }

    /**
     * Returns null both at end of input and after an IOException; run treats that as exit, and
     * parseInt in the port prompts rejects it with NumberFormatException.
     */
    protected String readLine() {

        try {
            return reader.readLine();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the request and waits until displayMemoryFootprint, or a matching refusal, releases
     * commandSemaphore; when not connected nothing is sent and nothing waits.
     */
    protected void memoryUsage() {
        if (isConnected()) {
            serverTerminal.getMemoryFootprint(communicatorID);
            try {
                commandSemaphore.acquire();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same send-and-wait pattern, released by displayThreadUsage.
     */
    protected void threadUsage() {
        if (isConnected()) {
            serverTerminal.getThreadUsage(communicatorID);
            try {
                commandSemaphore.acquire();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    protected void connectionList() {
        if (isConnected()) {
            serverTerminal.getConnectionList(communicatorID);
            try {
                // Released by displayConnectionList.
                commandSemaphore.acquire();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    protected void activeWorkflows() {
        if (isConnected()) {
            serverTerminal.getActiveSessions(communicatorID);
            try {
                // Released by displaySessions.
                commandSemaphore.acquire();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends the session ID as typed, an empty line included, and does not wait for a reply.
     */
    protected void stopWorkflow() {
        if (isConnected()) {
            print("Session ID: ");
            String sessionID = readLine();
            serverTerminal.stopWorkflow(communicatorID, sessionID);
        }
    }

    /**
     * No reply is awaited, so the next prompt appears at once.
     */
    protected void garbageCollection() {
        if (isConnected()) {
            serverTerminal.gc(communicatorID);
        }
    }

    /**
     * Server commands are listed only while connected; connect, help and exit are always listed.
     */
    protected void displayHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append("Commands\n");
        if (isConnected()) {
            sb.append("\t").append(GARBAGE_COLLECTION).append(" -> run garbage collection\n");
            sb.append("\t").append(MEMORY_USAGE).append(" -> display memory usage\n");
            sb.append("\t").append(THREAD_COUNT).append(" -> display thread count\n");
            sb.append("\t").append(CONNECTION_LIST).append(" -> display the current connections\n");
            sb.append("\t").append(BREAK_CONNECTION).append(" -> breaks a connection to the server\n");
            sb.append("\t").append(ACTIVE_WORKFLOW_LIST).append(" -> display the active workflows\n");
            sb.append("\t").append(STOP_WORKFLOW).append(" -> stops an active workflow\n");
            sb.append("\t").append("-\n");
            sb.append("\t").append(DISCONNECT_TERMINAL).append("\n");
        }
        sb.append("\t").append(CONNECT_TERMINAL).append("\n");
        sb.append("\t").append(HELP).append("\n");
        sb.append("\t").append(EXIT).append("\n");
        sb.append("\n");
        print(sb.toString());
    }

    /**
     * Printed without a newline so the typed command follows on the same line, e.g. "NOT CONNECTED
     * -> ".
     */
    protected void displayPrompt() {
        StringBuilder sb = new StringBuilder();
        if (isConnected()) {
            sb.append(communicatorID);
        } else {
            sb.append("NOT CONNECTED");
        }
        sb.append(" -> ");
        print(sb.toString());
    }

    @Override
    public void displayMemoryFootprint(ServerMemoryUsage smu) {
        Double percentage = null;
        Double usedDouble = Double.longBitsToDouble(smu.used);
        Double committedDouble = Double.longBitsToDouble(smu.committed);
        Double maxDouble = Double.longBitsToDouble(smu.max);
        StringBuilder sb = new StringBuilder();

        sb.append("Init:\t\t").append((int) (smu.init / megaByte)).append("MB\n");
        sb.append("Used:\t\t").append((int) (smu.used / megaByte)).append("MB\t\t");
        percentage = (usedDouble / committedDouble) * 100;
        sb.append(percentage.intValue()).append("% of commited\t\t");
        percentage = (usedDouble / maxDouble) * 100;
        sb.append(percentage.intValue()).append("% of the max\n");
        sb.append("Commited:\t").append((int) (smu.committed / megaByte)).append("MB\t\t");
        percentage = (committedDouble / maxDouble) * 100;
        sb.append((percentage).intValue()).append("% of the max\n");
        sb.append("Max:\t\t").append((int) (smu.max / megaByte)).append("MB\n");
        sb.append("\n");
        print(sb.toString());
        commandSemaphore.release();
    }

    @Override
    public void displayServerPreferences(Map<String, String> prefs,
            String token) {
    }

    @Override
    public void displayThreadUsage(Integer threadCount, Integer threadPeak) {
        StringBuilder sb = new StringBuilder();
        sb.append("Current Thread Count:\t").append(threadCount).append("\n");
        sb.append("Peak Thread Count:\t").append(threadPeak).append("\n");
        sb.append("\n");
        print(sb.toString());
        commandSemaphore.release();
    }

    @Override
    public void displayJobReport(List<String> pluginJobs, List<String> gridManagerJobs, Set<String> dbJobs) {
    }

    @Override
    public void displayConnectionList(List<CommunicatorInfo> connections) {
        StringBuilder sb = new StringBuilder();
        sb.append("ID\tUsername\tDNS Name(IP)\tPort\n");
        sb.append("==\t========\t============\t====\n");
        for (CommunicatorInfo ci : connections) {
            sb.append(ci.getId());
            sb.append("\t");
            sb.append(ci.getUsername());
            sb.append("\t");
            sb.append(ci.getRemoteName());
            sb.append("(");
            sb.append(ci.getRemoteIP());
            sb.append(")");
            sb.append("\t");
            sb.append(ci.getRemotePort());
            sb.append("\n");
        }
        sb.append("\n");
        print(sb.toString());
        commandSemaphore.release();
    }

    @Override
    public void displayUserUsage(List<UserUsageItem> uuil) {
        StringBuilder sb = new StringBuilder();
        sb.append("Username\tSessionID\tNodeName\tInstance\n");
        sb.append("========\t=========\t=========\t=======\n");
        for (UserUsageItem ci : uuil) {
            sb.append(ci.username);
            sb.append("\t");
            sb.append(ci.sessionId);
            sb.append("\t");
            sb.append(ci.nodeName);
            sb.append("\t");
            sb.append(ci.instance);
            sb.append("\n");
        }
        sb.append("\n");
        print(sb.toString());
        commandSemaphore.release();
    }

    @Override
    public void displayServerLogs(List<String> logs) {
        StringBuilder sb = new StringBuilder();
        sb.append("======== Logs received from server ========\n");
        for (String log : logs) {
            sb.append(log);
            sb.append("\n");
        }
        sb.append("\n");
        print(sb.toString());
        commandSemaphore.release();
    }

    /**
     * Reads the ID of the connection to break and sends it without waiting for a reply.
     */
    protected void breakConnection() {
        if (isConnected()) {
            print("Connection ID: ");
            String breakID = readLine();
            serverTerminal.breakConnection(communicatorID, breakID);
        }
    }

    @Override
    public void displaySessions(List<SessionRAM> sessions) {
        StringBuilder sb = new StringBuilder();
        sb.append("ID\tUsername\tFile Name\tStart Time\n");
        sb.append("==\t========\t=========\t==========\n");
        for (SessionRAM session : sessions) {
            sb.append(session.getId());
            sb.append("\t");
            sb.append(session.getUsername());
            sb.append("\t");
            sb.append(session.getFilename());
            sb.append("\t");
            sb.append(simpleDateFormat.format(new Date(session.getTime_started())));
            sb.append("\n");
        }
        sb.append("\n");
        print(sb.toString());
        commandSemaphore.release();
    }

    @Override
    public void getWorkflowXMLCallback(String sessionToken, String xml, String fileName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setConnected(boolean connected) {
    }

    /**
     * A refused request that a command is waiting on gets no display callback, so without the
     * release below the command loop would stay blocked on commandSemaphore.
     */
    @Override
    public void displayRefusal(String request) {
        print("The server refused " + request + ": you are not a server administrator\n\n");
        // the commands that wait for an answer get this one
        if ("getMemoryFootprint".equals(request) || "threadUsage".equals(request)
                || "serverConnectionList".equals(request) || "listSessions".equals(request)) {
            commandSemaphore.release();
        }
    }

    /**
     * Manager subclass that adds the certificate requests and passes certificate replies to its
     * terminal.
     */
    private static class NetworkServerTerminalManager extends ServerTerminalManager {

        /**
         * Each request carries a new random UUID as its session key and goes out through
         * broadcastMessage addressed by the communicator ID.
         */
        public void getCertificate(String communID, String issuerIP) {
            Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
            attachment.put(MessageKeys.SessionKey, UUID.randomUUID().toString());
            attachment.put(MessageKeys.IssuerIP, issuerIP);

            Message messageToServer = createMessage("ServerManager", "generateCertificate", (Serializable) attachment);
            broadcastMessage(communID, messageToServer);
        }

        @Override
        protected TerminalInterface getTerminalInterface() {
            return new NetworkTerminal(this);
        }

        @Override
        protected void executeMessage(Message m) {
            super.executeMessage(m);
            String messageCommand = m.getMessage();
            if ("generateCertificate".equals(messageCommand)) {
                @SuppressWarnings("unchecked")
                Map<MessageKeys, Object> attachment = (Map<MessageKeys, Object>) m.getObject();
                try {
                    EncryptedCertificate encryptedCertificate;
                    String encryptedCertificateXML = (String) attachment.get(MessageKeys.EncryptedCertificate);
                    encryptedCertificate = EncryptedCertificate.fromXML(encryptedCertificateXML);
                    // certificateCallback exists only on NetworkTerminal, so the inherited
                    // terminalInterface field is cast to it.
                    NetworkTerminal networkTerminal = (NetworkTerminal) terminalInterface;
                    networkTerminal.certificateCallback(encryptedCertificate);
                } catch (InvalidCertificateFormatException ex) {
                    Logger.getLogger(NetworkTerminal.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        /**
         * Connect request that carries the certificate in place of credentials, along with the
         * listener passed in; it is broadcast without a communicator ID.
         */
        public void connectTo(String server, int port, EncryptedCertificate encryptedCertificate,
                NetworkListener nl) {
            Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
            attachment.put(MessageKeys.ServerName, server);
            attachment.put(MessageKeys.Port, new Integer(port));
            attachment.put(MessageKeys.EncryptedCertificate, encryptedCertificate);
            attachment.put(MessageKeys.NetworkListener, nl);

            Message m = createMessage("NetworkManager", "connect", attachment);
            broadcastMessage(m);
        }
    }
}
