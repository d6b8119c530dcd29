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
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pipeline.Preferences;

import server.util.DirAccessRestriction;

/**
 * The configuration tool's limits applied when a workflow is submitted: a server allowing two
 * active workflows per user and files in one directory only, part of which is closed to all but
 * one user, and command-line clients, each in their own process.
 */
public class AccessRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int port;

    /** A client run of the workflow; its output goes to the returned file's sibling ".out". */
    private Process client(File workflow, String user, String password) throws IOException {
        return new ProcessBuilder(ServerTest.java(), "-Duser.home=" + tmp.newFolder(), "-cp",
                System.getProperty("java.class.path"), "pipeline.Main", workflow.getPath(), "-username", user,
                "-password", password).redirectErrorStream(true).redirectOutput(new File(workflow.getPath() + ".out"))
                .start();
    }

    private static String output(File workflow) throws IOException {
        return new String(Files.readAllBytes(Paths.get(workflow.getPath() + ".out")), StandardCharsets.UTF_8);
    }

    /** Runs a client to its end; returns its exit status and output. */
    private String[] run(File workflow, String user, String password) throws Exception {
        Process p = client(workflow, user, password);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return new String[] { String.valueOf(p.exitValue()), output(workflow) };
    }

    private File workflow(String name, String xml) throws IOException {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), xml.replace("location=\"/", "location=\"pipeline://127.0.0.1:" + port + "/")
                .getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private boolean listening() {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    @Test
    public void aThirdActiveWorkflowAndAFileOutsideTheAllowedOrInAClosedDirectoryAreRefused() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File home = tmp.newFolder("home");
        File data = new File(home, ".pipeline" + File.separator + port);
        data.mkdirs();
        Files.write(new File(data, "accounts.properties").toPath(), "bob=pw\ncarol=pw\ndave=pw\n".getBytes(StandardCharsets.UTF_8));
        File allowed = tmp.newFolder("allowed");
        File inside = new File(allowed, "in.txt");
        Files.write(inside.toPath(), "one two three\n".getBytes(StandardCharsets.UTF_8));
        Properties prefs = new Properties();
        prefs.setProperty(PreferencesConstants.KEY_MaximumActiveWorkflowsPerUser, "2");
        prefs.setProperty(PreferencesConstants.KEY_ValidationAllowedPaths, allowed.getPath());
        // only dave may read the folder "private"
        File closed = new File(allowed, "private");
        closed.mkdirs();
        Files.write(new File(closed, "in.txt").toPath(), "four\n".getBytes(StandardCharsets.UTF_8));
        DirAccessRestriction rule = new DirAccessRestriction("private", DirAccessRestriction.DAR_TYPE_DIR);
        rule.setDirs(Arrays.asList(closed.getPath()));
        rule.setUsers(Arrays.asList("dave"));
        prefs.setProperty(PreferencesConstants.KEY_DirAccessRestrictions, Preferences.toDARXMLString(Arrays.asList(rule)));
        try (OutputStream out = new FileOutputStream(new File(data, "preferences.xml"))) {
            prefs.storeToXML(out, null);
        }
        Process server = new ProcessBuilder(ServerTest.java(), "-Duser.home=" + home, "-Dpipeline.serverPort=" + port,
                "-cp", System.getProperty("java.class.path"), "server.Main").redirectErrorStream(true)
                .redirectOutput(new File(home, "server.out")).start();
        Process[] sleeping = new Process[2];
        try {
            long end = System.currentTimeMillis() + 30000;
            while (!listening()) {
                assertTrue("the server does not listen", System.currentTimeMillis() < end && server.isAlive());
                Thread.sleep(200);
            }
            String echo = new String(Files.readAllBytes(Paths.get("examples/echo-variable.pipe")), StandardCharsets.UTF_8);
            String sleep = echo.replace("/bin/echo", "/bin/sleep").replace("{$greeting} from the workflow", "25");
            for (int i = 0; i < 2; i++) {
                File f = workflow("sleep" + i + ".pipe", sleep);
                sleeping[i] = client(f, "bob", "pw");
                end = System.currentTimeMillis() + 30000;
                while (!output(f).contains("Echo_1: 1 running")) {
                    assertTrue(output(f), System.currentTimeMillis() < end);
                    Thread.sleep(100);
                }
            }
            String[] r = run(workflow("third.pipe", sleep), "bob", "pw");
            assertEquals(r[1], "1", r[0]);
            assertTrue(r[1], r[1].contains("The workflow was refused: bob already has 2 active workflows"));

            String copy = new String(Files.readAllBytes(Paths.get("examples/copy-and-count.pipe")), StandardCharsets.UTF_8);
            r = run(workflow("outside.pipe", copy), "carol", "pw");
            assertEquals(r[1], "1", r[0]);
            assertTrue(r[1], r[1].contains("The workflow was refused: The file /etc/passwd is outside"));
            r = run(workflow("closed.pipe", copy.replace("/etc/passwd", closed.getPath() + "/in.txt")), "carol", "pw");
            assertEquals(r[1], "1", r[0]);
            assertTrue(r[1], r[1].contains("The workflow was refused: The file " + closed.getPath() + "/in.txt is in a directory closed to carol"));
            // through a folder beside it, and for dave, whom the rule lets in
            new File(allowed, "x").mkdirs();
            File dotdot = workflow("dotdot.pipe", copy.replace("/etc/passwd", allowed.getPath() + "/x/../private/in.txt"));
            r = run(dotdot, "carol", "pw");
            assertEquals(r[1], "1", r[0]);
            assertTrue(r[1], r[1].contains("The workflow was refused: The file " + closed.getPath() + "/in.txt is in a directory closed to carol"));
            r = run(dotdot, "dave", "pw");
            assertEquals(r[1], "0", r[0]);
            assertTrue(r[1], r[1].contains("Workflow completed: 2 of 2"));
            r = run(workflow("inside.pipe", copy.replace("/etc/passwd", inside.getPath())), "carol", "pw");
            assertEquals(r[1], "0", r[0]);
            assertTrue(r[1], r[1].contains("Workflow completed: 2 of 2"));
        } finally {
            for (Process p : sleeping) {
                if (p != null) {
                    p.destroyForcibly();
                }
            }
            server.destroy();
            server.waitFor(20, TimeUnit.SECONDS);
        }
    }
}
