/*
 * Starts one server.Main JVM for the whole class with a prepared home and drives it through
 * network.NetworkTerminal processes. The startServer method writes accounts, an RSA key pair and
 * preferences into the per-port folder, then polls until the port accepts connections. Terminal
 * feeds lines to a terminal's standard input, collects its merged output on a daemon thread, and
 * expect consumes that output in order. The tests run in name order because they share the server:
 * d_ stops it and must come last, and cc_ needs it still listening.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import data.PreferencesConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A server started as the README starts it (server.Main on 127.0.0.1 and a free port), with the
 * console terminal (network.NetworkTerminal) run as its own process against it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {

    private static int port;
    /**
     * The per-port folder .pipeline/<port> under the temporary user.home, where the tests find the
     * server's log and database files.
     */
    private static File home;
    private static Process server;

    /**
     * The java launcher of the JVM running the tests; with java.class.path passed along, child
     * processes run the same runtime and classes.
     */
    static String java() {
        return new File(System.getProperty("java.home"), "bin/java").getPath();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        File userHome = Files.createTempDirectory("server-home").toFile();
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        home = new File(userHome, ".pipeline" + File.separator + port);
        home.mkdirs();
        Files.write(new File(home, "accounts.properties").toPath(), "admin=secret\nbob=pw\n".getBytes("UTF-8"));
        // A fresh 2048-bit RSA pair for each run is written in encoded form as public.der and
        // private.der, and the preferences point the server at both files.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keys = kpg.generateKeyPair();
        File publicKey = new File(home, "public.der");
        File privateKey = new File(home, "private.der");
        Files.write(publicKey.toPath(), keys.getPublic().getEncoded());
        Files.write(privateKey.toPath(), keys.getPrivate().getEncoded());
        Properties prefs = new Properties();
        prefs.setProperty(PreferencesConstants.KEY_ServerAdmins, "admin");
        prefs.setProperty(PreferencesConstants.KEY_Hostname, "127.0.0.1");
        prefs.setProperty(PreferencesConstants.KEY_PublicKeyLocation, publicKey.getPath());
        prefs.setProperty(PreferencesConstants.KEY_PrivateKeyLocation, privateKey.getPath());
        try (OutputStream out = new FileOutputStream(new File(home, "preferences.xml"))) {
            prefs.storeToXML(out, null);
        }

        ProcessBuilder pb = new ProcessBuilder(java(), "-Duser.home=" + userHome, "-Dpipeline.serverPort=" + port,
                "-cp", System.getProperty("java.class.path"), "server.Main");
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(userHome, "server.out"));
        server = pb.start();
        // Polls for up to 30 seconds and fails early if the server process exits before it
        // listens.
        long end = System.currentTimeMillis() + 30000;
        while (!listening()) {
            assertTrue("the server does not listen on " + port, System.currentTimeMillis() < end && server.isAlive());
            Thread.sleep(200);
        }
    }

    /**
     * Forcible kill in case d_ did not stop the server; on a process that has already exited it
     * does nothing.
     */
    @AfterClass
    public static void stopServerIfLeft() {
        server.destroyForcibly();
    }

    /**
     * A connection that opens is closed at once; an IOException, such as a refused connection,
     * means nothing is listening.
     */
    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /** The console terminal in its own process, fed line by line. */
    static class Terminal {
        final Process process;
        final Writer in;
        /**
         * Appended to by the reader thread and searched by expect on the test thread; a
         * StringBuffer synchronises the two.
         */
        final StringBuffer out = new StringBuffer();
        /**
         * Index in out up to which expect has consumed the output; later searches start here.
         */
        int mark = 0;
        final int port;

        Terminal(int port) throws IOException {
            this.port = port;
            ProcessBuilder pb = new ProcessBuilder(java(),
                    "-Duser.home=" + Files.createTempDirectory("terminal-home"),
                    "-cp", System.getProperty("java.class.path"), "network.NetworkTerminal");
            pb.redirectErrorStream(true);
            process = pb.start();
            in = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
            final InputStream is = process.getInputStream();
            // Appends each byte as a char until end of stream. The thread is a daemon, so it
            // cannot keep the test JVM alive.
            Thread reader = new Thread() {
                @Override
                public void run() {
                    try {
                        int c;
                        while ((c = is.read()) != -1) {
                            out.append((char) c);
                        }
                    } catch (IOException ex) {
                        // process ended
                    }
                }
            };
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits for text to appear after what earlier calls consumed; returns what came before it. */
        String expect(String text) throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            int i;
            while ((i = out.indexOf(text, mark)) < 0) {
                assertTrue("expected \"" + text + "\" in:\n" + out.substring(mark), System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
            String before = out.substring(mark, i);
            mark = i + text.length();
            return before;
        }

        void type(String line) throws IOException {
            in.write(line + "\n");
            in.flush();
        }

        /**
         * Answers the connect command's prompts in the order the terminal asks them; the caller
         * then expects the outcome.
         */
        void connect(String user, String password) throws Exception {
            type("connect");
            expect("Server Address: ");
            type("127.0.0.1");
            expect("Port: ");
            type(String.valueOf(port));
            expect("Username: ");
            type(user);
            expect("Password: ");
            type(password);
        }
    }

    @Test
    public void a_theServerListensAndKeepsItsLogInItsHome() {
        assertTrue(new File(home, "pipeline.log.0").exists());
    }

    @Test
    public void b_theTerminalIsAnsweredByTheServer() throws Exception {
        Terminal t = new Terminal(port);
        try {
            t.expect("NOT CONNECTED -> ");
            // A wrong password is refused and the unconnected prompt returns, so the next connect
            // starts from a clean state.
            t.connect("admin", "wrong");
            t.expect("-> Authentication failed");
            t.expect("NOT CONNECTED -> ");

            t.connect("admin", "secret");
            t.expect("admin@127.0.0.1:" + port + " -> Connected");
            // Each admin command's output ends with a blank line; expecting "\n\n" consumes the
            // rest, so the next expect starts after it.
            t.type("mem");
            assertTrue(t.expect("Max:").contains("Used:"));
            t.expect("\n\n");
            t.type("thread");
            t.expect("Peak Thread Count:");
            t.expect("\n\n");
            t.type("gc");
            t.type("con");
            t.expect("ID\tUsername\tDNS Name(IP)\tPort\n");
            // Text between the connection table header and the blank line. The admin row gives
            // this terminal's own connection ID, the text before the first tab.
            String connections = t.expect("\n\n");
            String ownConnection = null;
            for (String row : connections.split("\n")) {
                if (row.contains("\tadmin\t")) {
                    ownConnection = row.substring(0, row.indexOf('\t'));
                }
            }
            assertNotNull(connections, ownConnection);
            t.type("active");
            t.expect("ID\tUsername\tFile Name\tStart Time\n");
            t.expect("\n\n");
            // Session 0 is entered without awaiting any answer; the help output then shows that
            // the terminal still responds.
            t.type("stop");
            t.expect("Session ID: ");
            t.type("0");
            t.type("help");
            t.expect("stops an active workflow");

            // The certificate is fetched while logged in; the own connection is then broken, and
            // useCertificate reconnects asking only for address and port.
            t.type("getCertificate");
            t.expect("Got Encrypted Certificate Back");
            // the server drops the terminal's own connection
            t.type("break");
            t.expect("Connection ID: ");
            t.type(ownConnection);
            t.expect("-> Not Connected");
            t.type("useCertificate");
            t.expect("Server Address: ");
            t.type("127.0.0.1");
            t.expect("Port: ");
            t.type(String.valueOf(port));
            t.expect("-> Connected");
            // the certificate logs in as the user it was made for, who may use the admin commands
            t.type("thread");
            t.expect("Peak Thread Count:");
            t.type("disconnect");
            t.expect("-> Not Connected");
            t.type("exit");
            t.expect("Exiting Pipeline");
            // exit must end the terminal process with status 0.
            assertEquals(0, t.process.waitFor());
        } finally {
            t.process.destroyForcibly();
        }
    }

    @Test
    public void c_aTerminalOfAnotherUserIsRefusedTheAdministratorsRequests() throws Exception {
        Terminal t = new Terminal(port);
        try {
            // Logged in as a user outside the administrator list; each admin command is refused
            // with a message naming the request.
            t.connect("bob", "pw");
            t.expect("-> Connected");
            t.type("mem");
            t.expect("The server refused getMemoryFootprint: you are not a server administrator");
            t.type("active");
            t.expect("The server refused listSessions: you are not a server administrator");
            // the terminal is still usable
            t.type("help");
            t.expect("stops an active workflow");
            t.type("exit");
            t.expect("Exiting Pipeline");
            // Checks the whole output, not only the unconsumed part: neither the memory figures
            // nor the session table ever appeared.
            assertFalse(t.out.toString(), t.out.indexOf("Max:") >= 0 || t.out.indexOf("Start Time") >= 0);
        } finally {
            t.process.destroyForcibly();
        }
    }

    @Test
    public void cc_aServerStartedOnATakenPortSaysWhyAndExitsNonZero() throws Exception {
        // A second server with its own home but the same port, so only the port clashes.
        ProcessBuilder pb = new ProcessBuilder(java(), "-Duser.home=" + Files.createTempDirectory("taken-home"),
                "-Dpipeline.serverPort=" + port, "-cp", System.getProperty("java.class.path"), "server.Main");
        pb.redirectErrorStream(true);
        Process second = pb.start();
        try {
            // It must exit by itself within 30 seconds with status 1 and a message naming the port
            // and the BindException, while the first server keeps listening.
            assertTrue(second.waitFor(30, TimeUnit.SECONDS));
            String out = new String(second.getInputStream().readAllBytes(), "UTF-8");
            assertTrue(out, out.contains("Unable to listen on port " + port + ": java.net.BindException"));
            assertEquals(1, second.exitValue());
        } finally {
            second.destroyForcibly();
        }
        assertTrue(listening());
    }

    @Test
    public void d_theServerStopsCleanlyOnStopAndKeepsItsDatabaseInItsHome() throws Exception {
        // The database lock file exists while the server runs.
        assertTrue(new File(home, "persistenceDB_v80.lck").exists());
        // destroy requests a normal termination rather than a forcible kill; the lock and script
        // checks below depend on that shutdown.
        server.destroy();
        assertTrue(server.waitFor(20, TimeUnit.SECONDS));
        assertFalse(listening());
        // the database was shut down: its lock is released and its script written
        assertFalse(new File(home, "persistenceDB_v80.lck").exists());
        assertTrue(new File(home, "persistenceDB_v80.script").exists());
    }
}
