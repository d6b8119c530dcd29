/*
 * Runs workflows whose modules are spread over two servers. startLocal makes this JVM a server
 * with NetworkManager, ConnectionManager and ExecutionManager under a temporary home. startServer
 * launches server.Main as a child JVM with its own home, preferences and bob/pw account, and
 * connect logs in to it; setUp does all this once and tearDown kills the child. run submits a
 * workflow here whose second module points at another server and waits for the session to
 * complete. The client-hosted tests instead send key request, status registration and execution to
 * the other server over otherCommId, so that server is home and this process the client.
 */
package execution.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import data.PreferencesConstants;
import entity.EntityRequest;
import entity.dao.InstanceDAO;
import entity.dao.SessionDAO;
import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;
import entity.ram.SessionRAM;
import execution.ExecutionManager;
import execution.message.ExecutionMessageFactory;
import execution.message.ExecutionSessionIdResponseMessage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import messaging.TestProcess;
import messaging.TestProcess.Probe;
import network.ConnectionManager;
import network.NetworkAdapter;
import network.NetworkManager;
import network.net.ConnectionStatus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import pipeline.Preferences;

/**
 * Nodes run away from their home server. This process runs ExecutionManager, NetworkManager and
 * ConnectionManager wired by a router in place of CommandManager; another server runs as its own
 * process (server.Main on 127.0.0.1, login bob/pw). For a workflow with modules on two servers
 * this process is the home server and the other runs its module for it; for a client-hosted node
 * the other server is the home and this process is the client that submitted the workflow.
 */
public class RemoteNodesTest {


    /**
     * Both the probe's name and the sender given to ExecutionMessageFactory; the tests await
     * replies such as sessionIdResponse on the probe under this name.
     */
    static final String PROBE = "RemoteTestProbe";
    static Probe probe;
    static ConnectionManager cm;
    static File work;

    /** Sets up this process: its home, its managers. */
    static void startLocal(String name) throws Exception {
        // Each call gets a fresh temporary home, and user.home points to it before any manager
        // starts. work holds the scripts and outputs, and the cache preference places this
        // process's temporary files under home/cache.
        File home = Files.createTempDirectory(name).toFile();
        System.setProperty("user.home", home.getPath());
        work = new File(home, "work");
        work.mkdirs();
        Preferences.getPreferences().setPref(PreferencesConstants.KEY_TempFileLocation, new File(home, "cache").getPath());
        probe = new Probe(PROBE);
        cm = new ConnectionManager(null);
        // All four parts are wired to one router in this process, so the probe reaches the
        // ExecutionManager locally and the other server through the ConnectionManager.
        TestProcess.start(new NetworkManager(), cm, new ExecutionManager(new String[0]), probe);
    }

    /** A server process on a free 127.0.0.1 port, with the login bob/pw; its scripts see SERVER_NAME. */
    static Process startServer(String serverName, int[] portOut) throws Exception {
        // The child gets its own user.home, so its files never mix with this process's.
        File userHome = Files.createTempDirectory("server-" + serverName).toFile();
        int port;
        // A free port is found by binding port 0 and closing the socket; it is then passed to the
        // child as pipeline.serverPort.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The account and preferences are written under userHome/.pipeline/<port> before launch;
        // the child's cache folder is named cache, which the staging test looks for in paths.
        File home = new File(userHome, ".pipeline" + File.separator + port);
        home.mkdirs();
        Files.write(new File(home, "accounts.properties").toPath(), "bob=pw\n".getBytes(StandardCharsets.UTF_8));
        Properties prefs = new Properties();
        prefs.setProperty(PreferencesConstants.KEY_Hostname, "127.0.0.1");
        prefs.setProperty(PreferencesConstants.KEY_TempFileLocation, new File(userHome, "cache").getPath());
        try (OutputStream out = new FileOutputStream(new File(home, "preferences.xml"))) {
            prefs.storeToXML(out, null);
        }
        // Uses the same java executable and classpath as this test, so the child runs server.Main
        // from the same build.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + userHome, "-Dpipeline.serverPort=" + port, "-cp", System.getProperty("java.class.path"),
                "server.Main");
        pb.environment().put("SERVER_NAME", serverName);
        pb.redirectErrorStream(true);
        // Output and errors go to one server.out file in the child's home and can be read after a
        // failure.
        pb.redirectOutput(new File(userHome, "server.out"));
        Process server = pb.start();
        // Polls every 200 ms for up to 30 seconds; the assertion also fails at once if the child
        // has exited.
        long end = System.currentTimeMillis() + 30000;
        while (!listening(port)) {
            assertTrue("the server does not listen on " + port, System.currentTimeMillis() < end && server.isAlive());
            Thread.sleep(200);
        }
        // The port comes back through the one-element array because the method returns the
        // Process.
        portOut[0] = port;
        return server;
    }

    private static boolean listening(int port) {
        // Any successful connect counts as listening; the socket is closed straight away by
        // try-with-resources.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /** Logs this process in to a server; returns the communicator id. */
    static String connect(int port) throws InterruptedException {
        // Same pattern as the in-process login: the first status, or a null after 15 seconds,
        // decides.
        final BlockingQueue<ConnectionStatus> statuses = new LinkedBlockingQueue<ConnectionStatus>();
        cm.getConnection("127.0.0.1", port, "bob", "pw", new NetworkAdapter() {
            @Override
            public void netConnectionStatus(ConnectionStatus cs) {
                statuses.add(cs);
            }
        });
        ConnectionStatus cs = statuses.poll(15, TimeUnit.SECONDS);
        assertNotNull("no connection status", cs);
        assertEquals("Connected", cs.getCurrentStatus());
        return cs.getCommunicatorID();
    }

    static File script(String name, String body) throws Exception {
        File f = new File(work, name);
        // Each script starts with a sh shebang and is made executable so it can be a module
        // location.
        Files.write(f.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
        f.setExecutable(true);
        return f;
    }

    /**
     * id serves as module id and name, and the ports are id.in and id.out, which the connection
     * elements refer to. The output's value is fixed. The scripts expect file arguments in order
     * attribute order: with an input, $1 is the input and $2 the output; without one, $1 is the
     * output.
     */
    static String module(String id, String location, boolean hasInput, String output) {
        return "<module id=\"" + id + "\" name=\"" + id + "\" location=\"" + location + "\">"
                + (hasInput ? "<input id=\"" + id + ".in\" name=\"in\" type=\"File\" order=\"0\"/>" : "")
                + "<output id=\"" + id + ".out\" name=\"out\" type=\"File\" order=\"1\"><value>" + output
                + "</value></output></module>";
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Waits for a non-empty file, since the file can exist before its content is written; checks
     * every 100 ms until the timeout.
     */
    static void awaitFile(File f, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!(f.exists() && f.length() > 0)) {
            assertTrue(f + " was not written", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }


    private static Process other;
    private static int otherPort;
    /**
     * The communicator id of this process's connection to the child server, used to submit
     * workflows there.
     */
    private static String otherCommId;
    /**
     * Counts calls to run and gives each one a distinct session key and second-script name.
     */
    private static int keys;

    @BeforeClass
    public static void setUp() throws Exception {
        startLocal("home-server");
        int[] port = new int[1];
        other = startServer("other", port);
        otherPort = port[0];
        otherCommId = connect(otherPort);
    }

    @AfterClass
    public static void tearDown() {
        // Kills the child at once; its temporary folders stay on disk.
        other.destroyForcibly();
    }

    /** first runs here, second on the server at port; second writes the server's name after its input. */
    private static String run(String dir, int port, String secondBody) throws Exception {
        new File(dir).mkdirs();
        File first = script("first.sh", "echo hello > \"$1\"");
        // first.sh is rewritten on every run, while second gets a name from the next key, for
        // example second-1.sh on the first call.
        File second = script("second-" + (keys + 1) + ".sh", secondBody);
        String xml = "<pipeline version=\".2\"><moduleGroup id=\"wf\" name=\"wf\">"
                + module("first", first.getPath(), false, dir + "/a.txt")
                + module("second", "pipeline://127.0.0.1:" + port + second.getPath(), true, dir + "/b.txt")
                + "<connections><connection source=\"first.out\" sink=\"second.in\"/></connections>"
                + "</moduleGroup></pipeline>";
        ExecutionMessageFactory f = new ExecutionMessageFactory(PROBE);
        // Pre-increment makes the first key net1, matching second-1.sh, which was named from keys
        // + 1 before this line.
        String key = "net" + (++keys);
        probe.send(f.generateKeyRequestMessage(key, "alice"));
        String sessionId = ((ExecutionSessionIdResponseMessage) probe.await("sessionIdResponse")).getSessionId();
        probe.send(f.generateExecutionWorkflowOnServerMessage(xml, xml, sessionId, "alice", "net.pipe", null));
        // Polls SessionDAO every 100 ms for up to 20 seconds until time_completed is set; the
        // failing tests rely on this also happening for failed sessions.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            SessionRAM s = SessionDAO.get(sessionId);
            if (s != null && s.getTime_completed() > 0) {
                return sessionId;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("session " + sessionId + " did not complete");
    }

    private static InstanceRAM second(String sessionId) {
        return InstanceDAO.get(new EntityRequest(sessionId, "second", NodeRAM.TYPE_CONCRETE, 1), true);
    }

    @Test
    public void theOtherServerRunsItsModuleAndTheWorkflowCompletes() throws Exception {
        String dir = new File(work, "two").getPath();
        // Expects "hello\nother\n": cat passes on "hello" from a.txt, then the other server's
        // SERVER_NAME adds "other".
        String sessionId = run(dir, otherPort, "{ cat \"$1\"; echo \"$SERVER_NAME\"; } > \"$2\"");

        assertEquals("hello\nother\n", read(new File(dir, "b.txt")));
        assertEquals(InstanceRAM.STATE_SUCCESS, second(sessionId).getStatus());
    }

    @Test
    public void aModuleFailingOnTheOtherServerFailsHere() throws Exception {
        String dir = new File(work, "fails").getPath();
        // A non-zero exit on the other server must mark the instance failed here, and the script
        // never writes b.txt.
        String sessionId = run(dir, otherPort, "exit 4");

        assertEquals(InstanceRAM.STATE_FAILED, second(sessionId).getStatus());
        assertFalse(new File(dir, "b.txt").exists());
    }

    @Test
    public void aServerThatCanNotBeReachedIsTheNodeError() throws Exception {
        // The port is free and closed again, so nothing listens there and the second module's
        // server cannot be reached; run still returns because the session completes.
        int nobody;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            nobody = s.getLocalPort();
        }
        String sessionId = run(new File(work, "unreachable").getPath(), nobody, "exit 0");

        assertTrue(SessionDAO.getSessionsByUser("alice", false).stream()
                .filter(s -> s.getId().equals(sessionId)).findFirst().get().hasErrors());
    }

    @Test
    public void aClientFileIsStagedToTheServerAndTheOutputComesBackToTheClient() throws Exception {
        File dir = new File(work, "staging");
        dir.mkdirs();
        File in = new File(dir, "in.txt");
        Files.write(in.toPath(), "from the client\n".getBytes(StandardCharsets.UTF_8));
        // the module writes what it read and the paths it was given
        String xml = "<pipeline version=\".2\"><moduleGroup id=\"wf\" name=\"wf\">"
                + "<module id=\"m\" name=\"m\" location=\"" + script("staged.sh", "{ cat \"$1\"; echo \"$1\"; echo \"$2\"; } > \"$2\"").getPath() + "\">"
                + "<input id=\"m.in\" name=\"in\" type=\"File\" order=\"0\"><value>pipeline://pipelineclient" + in.getPath() + "</value></input>"
                + "<output id=\"m.out\" name=\"out\" type=\"File\" order=\"1\"><value>pipeline://pipelineclient" + dir.getPath()
                + "/out.txt</value></output></module></moduleGroup></pipeline>";
        ExecutionMessageFactory f = new ExecutionMessageFactory(PROBE);
        // Sent over the connection as bob, so the other server is home for this session; its reply
        // still comes back to the probe.
        probe.sendRemote(otherCommId, f.generateKeyRequestMessage("staging", "bob"));
        String sessionId = ((ExecutionSessionIdResponseMessage) probe.await("sessionIdResponse")).getSessionId();
        // Registered before execution so status for the session reaches this process from the
        // start.
        probe.sendRemote(otherCommId, f.generateRegisterWorkflowForStatusUpdateMessage(sessionId, "bob"));
        probe.sendRemote(otherCommId, f.generateExecutionWorkflowOnServerMessage(xml, xml, sessionId, "bob", "staging.pipe", null));

        File out = new File(dir, "out.txt");
        // out.txt appears at the client path only once the output has been sent back.
        awaitFile(out, 20000);
        String[] lines = read(out).split("\n");
        assertEquals("from the client", lines[0]);
        // A path in a cache folder ending in in.txt shows the module read a staged copy rather
        // than the client file.
        assertTrue(lines[1], lines[1].contains(File.separator + "cache" + File.separator) && lines[1].endsWith("in.txt"));
        // it wrote its output there too, and the file was sent back to where the workflow names it
        assertTrue(lines[2], lines[2].contains(File.separator + "cache" + File.separator) && lines[2].endsWith("out.txt"));
    }

    @Test
    public void aClientHostedNodeIsRunByTheSubmittingClientAndTheWorkflowGoesOn() throws Exception {
        String dir = new File(work, "client").getPath();
        new File(dir).mkdirs();
        // With format, on-client.sh echoes "client$SERVER_NAME" and after.sh echoes
        // "$SERVER_NAME".
        String body = "{ cat \"$1\"; echo \"%s$SERVER_NAME\"; } > \"$2\"";
        String xml = "<pipeline version=\".2\"><moduleGroup id=\"wf\" name=\"wf\">"
                + module("onServer", script("on-server.sh", "echo hello > \"$1\"").getPath(), false, dir + "/a.txt")
                + module("onClient", "pipeline://pipelineclient" + script("on-client.sh", String.format(body, "client")).getPath(),
                        true, dir + "/b.txt")
                + module("after", script("after.sh", String.format(body, "")).getPath(), true, dir + "/c.txt")
                + "<connections><connection source=\"onServer.out\" sink=\"onClient.in\"/>"
                + "<connection source=\"onClient.out\" sink=\"after.in\"/></connections>"
                + "</moduleGroup></pipeline>";
        ExecutionMessageFactory f = new ExecutionMessageFactory(PROBE);
        probe.sendRemote(otherCommId, f.generateKeyRequestMessage("client", "bob"));
        String sessionId = ((ExecutionSessionIdResponseMessage) probe.await("sessionIdResponse")).getSessionId();
        probe.sendRemote(otherCommId, f.generateRegisterWorkflowForStatusUpdateMessage(sessionId, "bob"));
        probe.sendRemote(otherCommId, f.generateExecutionWorkflowOnServerMessage(xml, xml, sessionId, "bob", "client.pipe", null));

        // c.txt is written only by the last module, so its presence means the whole chain has run.
        awaitFile(new File(dir, "c.txt"), 20000);
        // the client ran its node (no SERVER_NAME here), the server the module after it
        assertEquals("hello\nclient\nother\n", read(new File(dir, "c.txt")));
    }
}
