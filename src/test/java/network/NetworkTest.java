/*
 * Runs a server side and a client side in one JVM, each a group of managers joined by
 * TestProcess's router. The server side has a NetworkManager, a probe named as the server manager
 * and a Receiver probe. The client side has another NetworkManager, a ConnectionManager and a
 * Sender probe. The server starts once for the class on a free port with a two-account accounts
 * file. After the tests it is stopped along with every general communicator CommunicatorCollector
 * still holds. Tests either message the client's NetworkManager and wait on the probe for a reply
 * body, or build communicators directly to reach failure paths. Server and collector are shared,
 * so a test that counts entries uses its own account.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import data.PreferencesConstants;
import data.URL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import messaging.Message;
import messaging.MessageKeys;
import messaging.TestProcess;
import messaging.TestProcess.Probe;

import network.net.Communicator;
import network.net.CommunicatorCollector;
import network.net.CommunicatorFactory;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DataObject;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferCommunicator;
import network.net.FileTransferProgress;
import network.net.ProblemReply;
import network.net.sender.FileTransferSender;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pipeline.Preferences;

import server.util.DirAccessRestriction;
import server.util.TimeoutConnectionThread;

import signin.SignIn;

/**
 * A server-side NetworkManager on a free 127.0.0.1 port and client-side managers in the same
 * process, each side wired through a small router in place of CommandManager.
 */
public class NetworkTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static int port;
    private static Probe serverProbe;
    private static Probe receiver;
    private static Probe clientProbe;
    private static ConnectionManager cm;

    /**
     * Turns listener callbacks into queues the test can wait on; next() fails the test if no
     * status arrives within ten seconds.
     */
    static class Rec extends NetworkAdapter {
        final BlockingQueue<ConnectionStatus> statuses = new LinkedBlockingQueue<ConnectionStatus>();
        final BlockingQueue<List<CommunicatorInfo>> lists = new LinkedBlockingQueue<List<CommunicatorInfo>>();

        @Override
        public void netConnectionStatus(ConnectionStatus cs) {
            statuses.add(cs);
        }

        final BlockingQueue<String> found = new LinkedBlockingQueue<String>();

        @Override
        public void netConnectionsList(List<CommunicatorInfo> infos) {
            lists.add(infos);
        }

        @Override
        public void netFoundConnection(String communicatorID, CommunicatorInfo info) {
            found.add(communicatorID);
        }

        ConnectionStatus next() throws InterruptedException {
            ConnectionStatus cs = statuses.poll(10, TimeUnit.SECONDS);
            assertNotNull("no connection status", cs);
            return cs;
        }
    }

    /**
     * Addresses the client's or server's NetworkManager; the attachment map is passed as the
     * Serializable payload.
     */
    private static void send(Probe probe, String body, Map<MessageKeys, Object> attachment) {
        probe.send(probe.createMessage(Message.MANAGER_NETWORK, body, (Serializable) attachment));
    }

    @SuppressWarnings("unchecked")
    private static Map<MessageKeys, Object> await(Probe probe, String body) throws InterruptedException {
        return (Map<MessageKeys, Object>) probe.await(body).getObject();
    }

    /**
     * The socket is closed on return, so the port is free to bind or, as several tests use it, a
     * port where nothing listens.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Set first, before Preferences is obtained below.
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        File accounts = tmp.newFile("accounts.properties");
        // Two accounts, one per line as name=password; the file's path is given to sign-in through
        // Preferences.
        Files.write(accounts.toPath(), "alice=secret\nbob=pw\n".getBytes(StandardCharsets.UTF_8));
        Preferences.getPreferences().setPref(SignIn.KEY_AccountsFile, accounts.getPath());

        // Named as the server manager, this probe receives the serverBirth reply the setup waits
        // for.
        serverProbe = new Probe(Message.MANAGER_SERVER);
        receiver = new Probe("Receiver");
        TestProcess.start(new NetworkManager(), serverProbe, receiver);
        port = freePort();
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.Port, port);
        send(serverProbe, "startServer", attachment);
        // The client side starts only after the server reports it is up, so the first connect
        // finds a listener.
        await(serverProbe, "serverBirth");

        clientProbe = new Probe("Sender");
        cm = new ConnectionManager(null);
        TestProcess.start(new NetworkManager(), cm, clientProbe);
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.Port, port);
        // Asks the server to stop listening on the port the setup chose.
        send(serverProbe, "stopServer", attachment);
        // leave no connection behind for other tests of this JVM
        CommunicatorCollector cc = CommunicatorCollector.getCommunicatorCollector();
        // Stops each general communicator; the null check covers one that leaves the collector
        // between the key set and the lookup.
        for (String id : cc.generalCommunicatorKeySet()) {
            Communicator c = cc.getGeneralCommunicator(id);
            if (c != null) {
                c.stopCommunicator();
            }
        }
        long end = System.currentTimeMillis() + 5000;
        // Re-reads the key set every 50 ms for up to five seconds until the collector is empty.
        while (!cc.generalCommunicatorKeySet().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    private static String connect(String user, String password) throws InterruptedException {
        // A new listener per call, so statuses of other connections never land in this one's
        // queue.
        Rec rec = new Rec();
        cm.getConnection("127.0.0.1", port, user, password, rec);
        ConnectionStatus cs = rec.next();
        // The first status must be Connected; its communicator ID is what the operations below
        // address.
        assertEquals("Connected", cs.getCurrentStatus());
        return cs.getCommunicatorID();
    }

    private static URL url(File file) {
        // Only the path is set; the transfers here address local files by path.
        URL url = new URL();
        url.setPath(file.getPath());
        return url;
    }

    @Test
    public void loginOutcomes() throws Exception {
        assertNotNull(connect("alice", "secret"));

        Rec wrong = new Rec();
        // A right account with a wrong password must give Authentication failed.
        cm.getConnection("127.0.0.1", port, "alice", "nope", wrong);
        assertEquals("Authentication failed", wrong.next().getCurrentStatus());

        // A plain socket accepts one connection and closes it, so the client's handshake cannot
        // finish.
        try (final ServerSocket plain = new ServerSocket(0)) {
            TestProcess.daemon(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The exception is ignored: closing the socket at the end of the block
                        // also ends a pending accept.
                        plain.accept().close();
                    } catch (Exception ex) {
                    }
                }
            });
            Rec noTLS = new Rec();
            cm.getConnection("127.0.0.1", plain.getLocalPort(), "alice", "secret", noTLS);
            assertEquals("Handshake failed", noTLS.next().getCurrentStatus());
        }

        Rec noServer = new Rec();
        // A just-freed port has no listener, giving Server not found.
        cm.getConnection("127.0.0.1", freePort(), "alice", "secret", noServer);
        assertEquals("Server not found", noServer.next().getCurrentStatus());

        // a connect without credentials still gets a status
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.ServerName, "127.0.0.1");
        attachment.put(MessageKeys.Port, port);
        send(clientProbe, "connect", attachment);
        Map<MessageKeys, Object> reply = await(clientProbe, "connectionStatus");
        assertEquals("Authentication rejected",
                ((ConnectionStatus) reply.get(MessageKeys.ConnectionStatus)).getCurrentStatus());

        final BlockingQueue<ConnectionStatus> statuses = new LinkedBlockingQueue<ConnectionStatus>();
        // Overrides the status callback to capture the status rather than handle it.
        NetworkManager acceptor = new NetworkManager() {
            @Override
            public void communicatorConnectionStatus(Communicator c, String uuid, ConnectionStatus cs) {
                statuses.add(cs);
            }
        };
        // This client passes 112 where every other client here passes 113, and the server answers
        // Incompatible versions.
        new CommunicatorFactory(acceptor, 112, 4096)
                .createCommunicator("u", null, "127.0.0.1", port, "alice", "secret").start();
        assertEquals("Incompatible versions", statuses.poll(10, TimeUnit.SECONDS).getCurrentStatus());
    }

    @Test(timeout = 10000)
    public void fileLinkWhoseLoginFailsIsGivenUp() throws Exception {
        // The general communicator is created but not started; it only gives the file link its
        // parent.
        Communicator general = new CommunicatorFactory(new NetworkManager(), 113, 4096)
                .createCommunicator("g", null, "127.0.0.1", port, "alice", "secret");
        // The file link logs in with a wrong password to a port with no listener. Its thread must
        // end by itself within five seconds, and the test timeout stops a hang.
        FileTransferCommunicator link = new FileTransferCommunicator(general, "f", null, "127.0.0.1", freePort(),
                "alice", "nope", 113, 4096, new LinkedBlockingQueue<Runnable>(), null) {
        };
        link.join(5000);
        assertFalse(link.isAlive());
    }

    @Test(timeout = 20000)
    public void aFileOfThreeGigabytesGoesOutInWholePackets() throws Exception {
        // sparse: longer than 2^31 bytes, yet it takes no room on disk
        File big = tmp.newFile("big.bin");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // 3L << 30 is 3,221,225,472 bytes, past Integer.MAX_VALUE of 2,147,483,647, so offsets
            // beyond the int range are exercised.
            raf.setLength(3L << 30);
        }
        final FileTransferSender[] sender = new FileTransferSender[1];
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Every byte the sender writes lands in sent. Once more than 3 × 4096 = 12,288 bytes are
        // in, the transfer is asked to stop.
        final DataOutputStream out = new DataOutputStream(new OutputStream() {
            @Override
            public void write(int b) {
                sent.write(b);
                // a few packets show the sizes; the sender then stops
                if (sent.size() > 3 * 4096) {
                    sender[0].stopFileTransfer();
                }
            }
        });
        // One-slot arrays let the anonymous classes refer to objects that are made after them.
        final FileTransferCommunicator[] link = new FileTransferCommunicator[1];
        Communicator general = new Communicator("g", null, "127.0.0.1", port, new NetworkManager(), "alice", "secret", 113,
                4096, null) {
            @Override
            public FileTransferCommunicator getFileCommunicator() {
                return link[0];
            }
        };
        link[0] = new FileTransferCommunicator(general, "f", null, "127.0.0.1", freePort(), "alice", "secret", 113, 4096,
                new LinkedBlockingQueue<Runnable>(), null) {
            @Override
            public DataOutputStream getDataOutputStream() {
                return out;
            }
        };
        sender[0] = new FileTransferSender(general, "g", 4096, big.getPath(), "/nowhere/big.bin", null, "u", false);
        sender[0].send();

        // The stream is read back as a length-prefixed block that is skipped, then packets of an
        // int length and that many bytes. It must end with a length of -1, or readInt hits the end
        // and throws EOFException.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
        in.skipBytes(in.readInt());
        int packets = 0;
        for (int length = in.readInt(); length != -1; length = in.readInt()) {
            // Every packet must be full at 4096 bytes; a short one would show a broken offset or
            // length.
            assertEquals(4096, length);
            in.skipBytes(length);
            packets++;
        }
        // The stop comes only after 12,288 bytes, past two packets of 4,100 bytes each with their
        // length field, so at least three are expected.
        assertTrue(packets >= 3);
    }

    @Test
    public void messageArrivesWithAuthenticatedUser() throws Exception {
        String commID = connect("alice", "secret");
        // The client sets a user name of its own on the message.
        Message hello = clientProbe.createMessage("Receiver", "hello", "payload");
        hello.setUsername("mallory");
        clientProbe.sendRemote(commID, hello);

        Message got = receiver.await("hello");
        assertEquals("payload", got.getObject());
        // The receiver sees the account the connection logged in with, not the name the client
        // set.
        assertEquals("alice", got.getUsername());
        // The sender is rewritten to NetworkManager@communicator&Sender, the form CommandManager
        // routes remote replies by.
        assertTrue(got.getFrom().startsWith("NetworkManager@"));
        assertTrue(got.getFrom().endsWith("&Sender"));
    }

    @Test
    public void pingAnsweredAndIdleConnectionTimedOut() throws Exception {
        Rec rec = new Rec();
        cm.addNetworkListener(rec);
        // A ping carries no account, so the listener reports Authentication rejected; it is
        // removed at once so later statuses stay out.
        cm.pingConnection("127.0.0.1", port);
        assertEquals("Authentication rejected", rec.next().getCurrentStatus());
        cm.removeNetworkListener(rec);

        String liveID = connect("alice", "secret");
        Communicator live = CommunicatorCollector.getCommunicatorCollector().getGeneralCommunicator(liveID);
        // An authenticated connection answers a ping.
        assertTrue(live.ping());

        final BlockingQueue<ConnectionStatus> idleStatuses = new LinkedBlockingQueue<ConnectionStatus>();
        NetworkManager acceptor = new NetworkManager() {
            @Override
            public void communicatorConnectionStatus(Communicator c, String uuid, ConnectionStatus cs) {
                idleStatuses.add(cs);
            }
        };
        // This client logs in but ignores every command, so it never answers the server.
        Communicator idle = new IdleCommunicator(acceptor, port);
        idle.start();
        assertEquals("Connected", idleStatuses.poll(10, TimeUnit.SECONDS).getCurrentStatus());
        // one frame each, so the server sees both as having made contact
        idle.send_mkdir(new File(tmp.getRoot(), "idle").getPath());
        live.send_mkdir(new File(tmp.getRoot(), "live").getPath());
        // Gives both frames time to reach the server before the timeout check starts.
        Thread.sleep(300);

        // Started as a daemon and stopped in finally. The asserts expect it to drop the silent
        // client and keep the live link, which answers.
        TimeoutConnectionThread timeout = new TimeoutConnectionThread(1, 1);
        timeout.setDaemon(true);
        timeout.start();
        try {
            ConnectionStatus cs = idleStatuses.poll(15, TimeUnit.SECONDS);
            assertEquals("Not Connected", cs.getCurrentStatus());
            assertEquals(idle.getID(), cs.getCommunicatorID());
            assertTrue(CommunicatorCollector.getCommunicatorCollector().containsGeneralCommunicator(liveID));
        } finally {
            timeout.setContinueToRun(false);
        }
    }

    /** A client that logs in and then answers nothing. */
    static class IdleCommunicator extends Communicator {
        IdleCommunicator(NetworkManager acceptor, int port) {
            // Passes the same 113 as the other clients, so the login succeeds.
            super("idle", null, "127.0.0.1", port, acceptor, "alice", "secret", 113, 4096, null);
        }

        @Override
        protected void receiveCommand(String command, Map<String, DataObject> parameters) {
        }
    }

    @Test
    public void fileOperations() throws Exception {
        String commID = connect("alice", "secret");
        File remoteDir = tmp.newFolder("remote");
        File remoteFile = new File(remoteDir, "data.txt");
        byte[] content = new byte[200000];
        for (int i = 0; i < content.length; i++) {
            // Byte values run 0 to 255 and wrap, so a shifted or lost block changes the content
            // compared later.
            content[i] = (byte) i;
        }
        Files.write(remoteFile.toPath(), content);
        Files.write(new File(remoteDir, "b.txt").toPath(), "bee".getBytes(StandardCharsets.UTF_8));
        File local = tmp.newFolder("local");

        Map<MessageKeys, Object> check = new HashMap<MessageKeys, Object>();
        check.put(MessageKeys.CommunicatorID, commID);
        check.put(MessageKeys.PathURL, url(remoteDir));
        send(clientProbe, "fileCheck", check);
        FileCheck fc = (FileCheck) await(clientProbe, "fileCheck").get(MessageKeys.FileCheck);
        assertTrue(fc.exists());
        assertTrue(fc.isDirectory());
        // For a directory the length is the sum of its files: 200,000 + 3 = 200,003.
        assertEquals(200003, fc.length());

        // fetch a file, with progress
        File fetched = new File(local, "fetched.txt");
        // UpdateFlag asks for progress reports, which awaitDone waits on.
        send(clientProbe, "getFile", transfer(commID, remoteFile, fetched));
        awaitDone(clientProbe, content.length);
        assertTrue(Arrays.equals(content, Files.readAllBytes(fetched.toPath())));

        // fetch a directory: the listing comes back, then each file is fetched
        File copy = new File(local, "copy");
        send(clientProbe, "getFile", transfer(commID, remoteDir, copy));
        // A directory fetch answers with a listing of source and sink paths and makes the sink
        // directory. Each file is then fetched by its own request; -1 skips the size check.
        DirListing dl = (DirListing) await(clientProbe, "dirListing").get(MessageKeys.DirListing);
        assertEquals(2, dl.source.size());
        assertTrue(copy.isDirectory());
        for (int i = 0; i < dl.source.size(); i++) {
            send(clientProbe, "getFile", transfer(commID, new File(dl.source.get(i)), new File(dl.sink.get(i))));
            awaitDone(clientProbe, -1);
        }
        assertEquals("bee", new String(Files.readAllBytes(new File(copy, "b.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(content.length, new File(copy, "data.txt").length());

        // send a file
        File sent = new File(remoteDir, "sent.txt");
        // The sent copy must match the original, so fetched and sent should hold the same bytes.
        send(clientProbe, "putFile", transfer(commID, fetched, sent));
        // the progress comes from this side, which sends
        assertEquals(fetched.getPath(), awaitDone(clientProbe, content.length).getSrcPath());
        long end = System.currentTimeMillis() + 10000;
        // The last progress report can come before the server has written every byte, so the
        // file's length is polled for up to ten seconds.
        while (sent.length() < content.length && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(Arrays.equals(content, Files.readAllBytes(sent.toPath())));

        // make a remote directory
        File made = new File(remoteDir, "made/deeper");
        Map<MessageKeys, Object> mkdir = new HashMap<MessageKeys, Object>();
        mkdir.put(MessageKeys.CommunicatorID, commID);
        mkdir.put(MessageKeys.Path, made.getPath());
        send(clientProbe, "mkdir", mkdir);
        end = System.currentTimeMillis() + 10000;
        // The mkdir sends no reply, so the directory's appearance is polled.
        while (!made.isDirectory() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(made.isDirectory());
    }

    private static Map<MessageKeys, Object> transfer(String commID, File source, File sink) {
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.CommunicatorID, commID);
        attachment.put(MessageKeys.SourceURL, url(source));
        attachment.put(MessageKeys.SinkURL, url(sink));
        attachment.put(MessageKeys.UpdateFlag, true);
        return attachment;
    }

    /** Waits for the progress report that says the whole file has arrived. */
    private static FileTransferProgress awaitDone(Probe probe, long length) throws InterruptedException {
        while (true) {
            FileTransferProgress p = (FileTransferProgress) await(probe, "fileTransferProgress")
                    .get(MessageKeys.FileTransferProgress);
            if (p.getBytesTransfered().equals(p.getTotalSize()) && p.getBytesTransfered() > 0) {
                if (length >= 0) {
                    assertEquals(length, (long) p.getTotalSize());
                }
                return p;
            }
        }
    }

    @Test
    public void listsAndDisconnectsReachListeners() throws Exception {
        Rec rec = new Rec();
        cm.addNetworkListener(rec);
        try {
            // Uses bob so that connections other tests made for alice do not change the count
            // below.
            String commID = connect("bob", "pw");
            // The connect has its own listener, and this registered one also hears Connected.
            assertEquals("Connected", rec.next().getCurrentStatus());

            cm.listConnections(null);
            // listConnections(null) answers through the listeners' list callback.
            List<CommunicatorInfo> list = rec.lists.poll(10, TimeUnit.SECONDS);
            int bobs = 0;
            boolean found = false;
            for (CommunicatorInfo info : list) {
                if ("bob".equals(info.getUsername())) {
                    bobs++;
                }
                found |= info.getId().equals(commID);
            }
            assertTrue(found);
            // the client's link and the server's; the file link's login leaves no entry
            assertEquals(2, bobs);

            // without credentials a live connection is found, or a one-character ID says none
            Rec finder = new Rec();
            // With no account, the manager looks for a live connection to localhost at the
            // server's port; the ID found must be held in the collector.
            cm.getConnection("localhost", port, null, null, finder);
            String foundID = finder.found.poll(10, TimeUnit.SECONDS);
            assertTrue(CommunicatorCollector.getCommunicatorCollector().containsGeneralCommunicator(foundID));
            // Asking for the same at a port with no server gives a one-character ID, as the
            // existing comment says.
            cm.getConnection("127.0.0.1", freePort(), null, null, finder);
            assertEquals(1, finder.found.poll(10, TimeUnit.SECONDS).length());

            // Disconnecting must report Not Connected for that ID and drop it from the manager's
            // list.
            cm.disconnect(commID);
            ConnectionStatus cs = rec.next();
            assertEquals("Not Connected", cs.getCurrentStatus());
            assertEquals(commID, cs.getCommunicatorID());
            for (PLConnection plc : cm.getListOfConnections()) {
                assertFalse(commID.equals(plc.communicatorID));
            }
        } finally {
            // Removed in finally so this listener does not collect statuses from later tests.
            cm.removeNetworkListener(rec);
        }
    }

    @Test
    public void aClosedDirectoryIsNotListed() throws Exception {
        String commID = connect("alice", "secret");
        File closed = tmp.newFolder("closedDir");
        Files.write(new File(closed, "in.txt").toPath(), "four".getBytes(StandardCharsets.UTF_8));
        // A directory rule for the new folder that names only bob, while the request comes over
        // alice's connection.
        DirAccessRestriction rule = new DirAccessRestriction("closed", DirAccessRestriction.DAR_TYPE_DIR);
        rule.setDirs(Arrays.asList(closed.getPath()));
        rule.setUsers(Arrays.asList("bob"));
        Preferences prefs = Preferences.getPreferences();
        prefs.setPref(PreferencesConstants.KEY_DirAccessRestrictions, Preferences.toDARXMLString(Arrays.asList(rule)));
        try {
            send(clientProbe, "getFile", transfer(commID, closed, new File(tmp.newFolder("closedCopy"), "c")));
            // The refusal arrives as networkOperationFailed with a ProblemReply rather than as a
            // listing.
            ProblemReply reply = (ProblemReply) await(clientProbe, "networkOperationFailed").get(MessageKeys.ProblemReply);
            assertEquals(ProblemReply.INSUFFICIENT_PERMISSIONS, reply.getProblem());
        } finally {
            // Cleared in finally so the rule does not reach later tests in this JVM.
            prefs.setPref(PreferencesConstants.KEY_DirAccessRestrictions, "");
        }
    }
}
