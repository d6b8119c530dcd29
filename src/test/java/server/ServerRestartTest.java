/*
 * Runs server.Main, the command-line client pipeline.Main and network.NetworkTerminal as separate
 * JVMs against one port. The server is stopped while a workflow's shell job sleeps, then started
 * again on the same home. The startServer method launches a server and waits until the port
 * accepts connections. The processesWith method finds the job by text unique to its command line,
 * and waitFor polls for marker files the job writes. The test checks two things: no job process
 * outlives the stopped server, and the restarted server reruns the job until the session leaves
 * the administrator's active list.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import data.PreferencesConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A server stopped while a module runs, and started again: server.Main, the command-line client
 * and the console terminal each in their own process.
 */
public class ServerRestartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int port;
    private File home;

    /**
     * Output goes to a file named after the run, so the two server runs keep separate logs. The
     * loop fails after 30 seconds, or as soon as the process dies before listening.
     */
    private Process startServer(String name) throws Exception {
        Process server = new ProcessBuilder(ServerTest.java(), "-Duser.home=" + home, "-Dpipeline.serverPort=" + port,
                "-cp", System.getProperty("java.class.path"), "server.Main").redirectErrorStream(true)
                .redirectOutput(new File(home, name + ".out")).start();
        long end = System.currentTimeMillis() + 30000;
        while (!listening()) {
            assertTrue("the server does not listen", System.currentTimeMillis() < end && server.isAlive());
            Thread.sleep(200);
        }
        return server;
    }

    private boolean listening() {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private static long processesWith(String text) {
        // Processes whose command line cannot be read count as not matching.
        return ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().map(c -> c.contains(text)).orElse(false)).count();
    }

    private static void waitFor(File f) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!f.exists()) {
            assertTrue("no " + f, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test
    public void aStoppedServerLeavesNoProcessAndTakesTheSessionUpWhenStartedAgain() throws Exception {
        // Binding port 0 makes the system pick a free port; it is released at once so the server
        // can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        home = tmp.newFolder("home");
        // The server keeps accounts and preferences in .pipeline/<port> under user.home, so this
        // folder must match the port passed to the server.
        File data = new File(home, ".pipeline" + File.separator + port);
        data.mkdirs();
        Files.write(new File(data, "accounts.properties").toPath(), "admin=secret\n".getBytes(StandardCharsets.UTF_8));
        Properties prefs = new Properties();
        prefs.setProperty(PreferencesConstants.KEY_ServerAdmins, "admin");
        try (OutputStream out = new FileOutputStream(new File(data, "preferences.xml"))) {
            prefs.storeToXML(out, null);
        }
        // the first run sleeps for a minute; a run taken up again finds its mark and ends at once
        File work = tmp.newFolder("work");
        // Sixty seconds plus a fraction unique to this run, for example 60.123456, so
        // processesWith can tell this job's sleep from any other process.
        String sleep = "60." + System.nanoTime() % 1000000;
        // The script gets the mark path as $1. On the first run it creates $1.started and sleeps;
        // on a rerun it finds that file, skips the sleep and creates $1.done at once.
        File script = new File(work, "job.sh");
        Files.write(script.toPath(), ("#!/bin/sh\nif [ ! -f \"$1.started\" ]; then touch \"$1.started\"; sleep " + sleep
                + "; fi\ntouch \"$1.done\"\n").getBytes(StandardCharsets.UTF_8));
        script.setExecutable(true);
        File mark = new File(work, "mark");
        File workflow = new File(work, "wait.pipe");
        // The module's location points at the script on this server's host and port, and its only
        // input passes the mark path.
        Files.write(workflow.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pipeline version=\".2\">"
                + "<moduleGroup id=\"Wait_1\" name=\"Wait\" description=\"\" package=\"test\" version=\"1\" posX=\"0\" posY=\"0\" annotationsVisible=\"true\">"
                + "<module id=\"Job_1\" name=\"Job\" description=\"\" package=\"test\" version=\"\" posX=\"60\" posY=\"40\" location=\"pipeline://127.0.0.1:"
                + port + script.getPath() + "\">"
                + "<input id=\"Job_1.Mark\" name=\"Mark\" description=\"\" type=\"String\" required=\"true\" enabled=\"true\" order=\"0\" cardinality=\"1\">"
                + "<value>" + mark.getPath() + "</value></input></module></moduleGroup></pipeline>\n").getBytes(StandardCharsets.UTF_8));

        Process server = startServer("server1");
        Process client = null;
        ServerTest.Terminal t = null;
        try {
            client = new ProcessBuilder(ServerTest.java(), "-Duser.home=" + tmp.newFolder("client"), "-cp",
                    System.getProperty("java.class.path"), "pipeline.Main", workflow.getPath(), "-username", "admin",
                    "-password", "secret").redirectErrorStream(true).redirectOutput(new File(home, "client.out")).start();
            // The job has started once .started appears; its sleep process may take a moment
            // longer to show up, hence the five-second poll.
            waitFor(new File(mark.getPath() + ".started"));
            long end = System.currentTimeMillis() + 5000;
            while (processesWith(sleep) == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals(1, processesWith(sleep));

            // destroy requests a normal termination, which gives the server the chance to end its
            // child processes; the assertion checks that neither the sleep nor the script remains.
            server.destroy();
            assertTrue(server.waitFor(20, TimeUnit.SECONDS));
            assertEquals("the module's processes outlived the server", 0, processesWith(sleep) + processesWith(script.getPath()));
            // With the client gone, only the restarted server can run the job again, and the wait
            // for .done checks that it does.
            client.destroyForcibly();

            server = startServer("server2");
            waitFor(new File(mark.getPath() + ".done"));
            // the session completes: the administrator's list of active workflows empties
            t = new ServerTest.Terminal(port);
            t.connect("admin", "secret");
            t.expect("-> Connected");
            end = System.currentTimeMillis() + 15000;
            String rows;
            do {
                // Polls every 300 ms for up to 15 seconds. Each time, rows holds the text between
                // the table header and the blank line, and the loop ends once no row belongs to
                // the administrator.
                assertTrue("the session stays active", System.currentTimeMillis() < end);
                Thread.sleep(300);
                t.type("active");
                t.expect("==\t========\t=========\t==========");
                rows = t.expect("\n\n");
            } while (rows.contains("\tadmin\t"));
        } finally {
            // Every process is ended whatever failed, so no JVM outlives the test.
            if (t != null) {
                t.process.destroyForcibly();
            }
            if (client != null) {
                client.destroyForcibly();
            }
            server.destroy();
            server.waitFor(20, TimeUnit.SECONDS);
        }
    }
}
