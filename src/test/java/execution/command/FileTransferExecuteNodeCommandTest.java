/*
 * Checks that client files are staged to a server through a FileTransferNode, with both ends
 * running in this JVM. setUp starts a server-side NetworkManager and ExecutionManager and opens a
 * server on a free port. It then starts a client-side NetworkManager and ConnectionManager, logs
 * in as alice and keeps the communicator id. Each test gets a session the client is subscribed to,
 * maps server cache URLs to client URLs, runs the node through an ExecutionBridge and drains the
 * Events queue until a COMPLETE event arrives or 15 seconds pass.
 */
package execution.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import data.URL;

import entity.EntityRequest;
import entity.dao.SessionDAO;

import execution.ExecutionBridge;
import execution.ExecutionGraph;
import execution.ExecutionManager;
import execution.event.ExecutionListener;
import execution.event.NodeEvent;
import execution.event.TransferEvent;
import execution.message.ExecutionMessageFactory;
import execution.node.FileTransferNode;
import execution.status.StatusSubscriberManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import messaging.Message;
import messaging.MessageKeys;
import messaging.TestProcess;
import messaging.TestProcess.Probe;

import network.ConnectionManager;
import network.NetworkAdapter;
import network.NetworkManager;
import network.net.Communicator;
import network.net.ConnectionStatus;
import network.net.FileCheck;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pipeline.Preferences;

import signin.SignIn;

/**
 * Staging between a client and a server: a server-side NetworkManager and ExecutionManager and a
 * client-side NetworkManager and ConnectionManager in this process, each wired by a router. Files
 * of the client are staged to the server by a FileTransferNode over the client's connection.
 */
public class FileTransferExecuteNodeCommandTest {

    /**
     * As a class rule the folder exists before setUp runs and is removed after the last test, so
     * the home folder, accounts file and caches last for the whole class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ExecutionManager em;
    private static Probe clientProbe;
    private static String commId;

    /** Records what the node fires. */
    static class Events implements ExecutionListener {
        /**
         * Events come in from the node's threads; the unbounded queue never blocks them, and the
         * tests take them out with a timed poll.
         */
        final BlockingQueue<NodeEvent> events = new LinkedBlockingQueue<NodeEvent>();

        @Override
        public void executionEvent(NodeEvent event) {
            events.add(event);
        }

        /**
         * Left empty because the tests detect completion by a COMPLETE NodeEvent instead.
         */
        @Override
        public void nodeComplete(EntityRequest request) {
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // Set before any manager is built, so code that reads user.home while starting up sees the
        // temporary folder.
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        File accounts = tmp.newFile("accounts.properties");
        // The login used by the client below, alice with secret, has to match this entry; SignIn
        // finds the file through the preference set on the next line.
        Files.write(accounts.toPath(), "alice=secret\n".getBytes(StandardCharsets.UTF_8));
        Preferences.getPreferences().setPref(SignIn.KEY_AccountsFile, accounts.getPath());

        Probe serverProbe = new Probe(Message.MANAGER_SERVER);
        // Kept static because every test hands its node to this server-side manager through an
        // ExecutionBridge.
        em = new ExecutionManager(new String[0]);
        // a size check answers a little late, after a small file has arrived, as it may over a
        // real connection
        TestProcess.start(new NetworkManager() {
            @Override
            public void communicatorFileCheck(final Communicator c, final String uuid, final FileCheck fileCheck) {
                // The delayed answer runs on its own daemon thread so the caller returns at once;
                // an interrupted sleep is ignored so the check is still passed on.
                TestProcess.daemon(() -> {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    super.communicatorFileCheck(c, uuid, fileCheck);
                });
            }
        }, em, serverProbe);
        int port;
        // Binding port 0 lets the system choose a free port; the socket is closed again so the
        // server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.Port, port);
        serverProbe.send(serverProbe.createMessage(Message.MANAGER_NETWORK, "startServer", (Serializable) attachment));
        // Blocks until the server reports it is up, so the client below never connects before
        // anything listens.
        serverProbe.await("serverBirth");

        clientProbe = new Probe("StagingClient");
        ConnectionManager cm = new ConnectionManager(null);
        TestProcess.start(new NetworkManager(), cm, clientProbe);
        final BlockingQueue<ConnectionStatus> statuses = new LinkedBlockingQueue<ConnectionStatus>();
        // The outcome arrives asynchronously through the adapter; the queue hands the first status
        // to this thread, and a null after 15 seconds fails assertNotNull.
        cm.getConnection("127.0.0.1", port, "alice", "secret", new NetworkAdapter() {
            @Override
            public void netConnectionStatus(ConnectionStatus cs) {
                statuses.add(cs);
            }
        });
        ConnectionStatus cs = statuses.poll(15, TimeUnit.SECONDS);
        assertNotNull(cs);
        assertEquals("Connected", cs.getCurrentStatus());
        // Used by subscribedSession to send messages to the server over this connection.
        commId = cs.getCommunicatorID();
    }

    /** A session of the server whose status the client subscribed to. */
    private static String subscribedSession() throws Exception {
        // Creates a session and registers the client for its status. It then waits in 50 ms steps,
        // for at most 10 seconds, until the server's StatusSubscriberManager lists a subscriber,
        // which puts the subscription in place before a node starts. Both the null and the empty
        // case count as not yet subscribed.
        String sessionId = SessionDAO.createNew();
        Message register = new ExecutionMessageFactory("StagingClient").generateRegisterWorkflowForStatusUpdateMessage(sessionId, "alice");
        clientProbe.sendRemote(commId, register);
        long end = System.currentTimeMillis() + 10000;
        while (StatusSubscriberManager.getStatusSubscriberManager().getSubscribers(sessionId) == null
                || StatusSubscriberManager.getStatusSubscriberManager().getSubscribers(sessionId).isEmpty()) {
            assertTrue("the client did not subscribe", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        return sessionId;
    }

    /**
     * In the tests the map key uses host localhost, a target in the server cache, and the value
     * uses URL.CLIENT, a file on the client.
     */
    private static URL url(String host, File f) {
        URL u = new URL();
        u.setProtocol("pipeline");
        u.setHost(host);
        u.setPath(f.getPath());
        return u;
    }

    @Test
    public void theStagingTotalIsTheSizeOfTheFiles() throws Exception {
        String sessionId = subscribedSession();
        // a small file that arrives before its size is known, then one of many packets
        File small = tmp.newFile("client-small.txt");
        Files.write(small.toPath(), "small\n".getBytes(StandardCharsets.UTF_8));
        File big = tmp.newFile("client-big.bin");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // 64 << 20 is 67,108,864 bytes; setLength only extends the file, so no data is
            // written, yet the transfer spans many packets.
            raf.setLength(64 << 20);
        }
        // For example 6 bytes of "small\n" plus 67,108,864 gives an expected total of 67,108,870.
        long size = small.length() + big.length();
        File cache = tmp.newFolder("server-cache-sizes");
        ExecutionGraph graph = new ExecutionGraph();
        graph.setSessionID(sessionId);
        // Insertion order is kept, so anything iterating the map meets the small file before the
        // big one.
        Map<URL, URL> in = new LinkedHashMap<URL, URL>();
        in.put(url("localhost", new File(cache, "small.txt")), url(URL.CLIENT, small));
        in.put(url("localhost", new File(cache, "big.bin")), url(URL.CLIENT, big));
        FileTransferNode node = new FileTransferNode("stage-sizes", graph, in, false);
        Events events = new Events();
        node.setExecutionListener(events);
        new ExecutionBridge(em, false, false, "", sessionId, tmp.getRoot().getPath()).execute(node, null, events);

        boolean whole = false;
        long end = System.currentTimeMillis() + 15000;
        // Each pass waits up to 100 ms; a null poll just loops again, and the deadline assertion
        // fails the test after 15 seconds without COMPLETE.
        for (NodeEvent e = null; e == null || e.getType() != NodeEvent.TYPE.COMPLETE;) {
            assertTrue("the node did not complete", System.currentTimeMillis() < end);
            e = events.events.poll(100, TimeUnit.MILLISECONDS);
            if (e instanceof TransferEvent) {
                TransferEvent t = (TransferEvent) e;
                // No TransferEvent may report a total above the combined size, and whole becomes
                // true once one event reports 67,108,870 of 67,108,870 bytes.
                assertTrue(t.getTransferred() + " of " + t.getTotal(), t.getTotal() <= size);
                whole |= t.getTransferred() == size && t.getTotal() == size;
            }
        }
        assertTrue("no event for all the files", whole);
    }

    @Test
    public void aProvenanceFileThatCanNotBeStagedDoesNotHoldTheNodeBack() throws Exception {
        String sessionId = subscribedSession();
        // Never created, so staging this provenance file fails.
        File missing = new File(tmp.getRoot(), "client-missing.prov");
        File cache = tmp.newFolder("server-cache-prov");
        ExecutionGraph graph = new ExecutionGraph();
        graph.setSessionID(sessionId);
        Map<URL, URL> in = new LinkedHashMap<URL, URL>();
        in.put(url("localhost", new File(cache, "missing.prov")), url(URL.CLIENT, missing));
        FileTransferNode node = new FileTransferNode("stage-prov", graph, in, false);
        Events events = new Events();
        node.setExecutionListener(events);
        new ExecutionBridge(em, false, false, "", sessionId, tmp.getRoot().getPath()).execute(node, null, events);

        long end = System.currentTimeMillis() + 15000;
        for (NodeEvent e = null; e == null || e.getType() != NodeEvent.TYPE.COMPLETE;) {
            assertTrue("the node did not complete", System.currentTimeMillis() < end);
            e = events.events.poll(100, TimeUnit.MILLISECONDS);
        }
        // Passing needs both a COMPLETE event despite the failed staging and no file left at the
        // target in the cache.
        assertFalse(new File(cache, "missing.prov").exists());
    }
}
