package ui.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the command-line client as a user does: java pipeline.Main WORKFLOW in its own process. */
public class CLIManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String[] run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + tmp.getRoot(), "-cp", System.getProperty("java.class.path"), "pipeline.Main"));
        cmd.addAll(Arrays.asList(args));
        File log = tmp.newFile();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue("the client ended: " + out, ended);
        return new String[] { String.valueOf(p.exitValue()), out };
    }

    private String example() throws Exception {
        return new String(Files.readAllBytes(Paths.get("examples/copy-and-count.pipe")), StandardCharsets.UTF_8);
    }

    @Test
    public void runsTheTwoModuleExampleHere() throws Exception {
        String[] r = run("examples/copy-and-count.pipe");
        assertEquals(r[1], "0", r[0]);
        assertTrue(r[1], r[1].contains("Copy_1 [1] completed") && r[1].contains("Count_1 [1] completed"));
        assertTrue(r[1], r[1].contains("Workflow completed: 2 of 2 instances completed"));
        Matcher m = Pattern.compile("Output Copy_1.Destination \\[1\\]: (\\S+)").matcher(r[1]);
        assertTrue(r[1], m.find());
        assertEquals(new String(Files.readAllBytes(Paths.get("/etc/passwd"))),
                new String(Files.readAllBytes(Paths.get(m.group(1)))));
    }

    @Test
    public void runsTheExampleOnAServerAndRefusesAWrongPassword() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File home = tmp.newFolder("server");
        File data = new File(home, ".pipeline/" + port);
        data.mkdirs();
        Files.write(new File(data, "accounts.properties").toPath(), "alice=secret\n".getBytes(StandardCharsets.UTF_8));
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-Dpipeline.serverPort=" + port, "-cp", System.getProperty("java.class.path"), "server.Main")
                .redirectErrorStream(true).redirectOutput(new File(home, "server.out")).start();
        try {
            for (int i = 0; i < 100 && !listening(port); i++) {
                Thread.sleep(200);
            }
            File f = tmp.newFile("remote.pipe");
            Files.write(f.toPath(), example().replace("location=\"/", "location=\"pipeline://127.0.0.1:" + port + "/")
                    .getBytes(StandardCharsets.UTF_8));
            String[] r = run(f.getPath(), "-username", "alice", "-password", "secret");
            assertEquals(r[1], "0", r[0]);
            assertTrue(r[1], r[1].contains("Connected") && r[1].contains("Workflow completed: 2 of 2"));
            r = run(f.getPath(), "-username", "alice", "-password", "wrong");
            assertEquals(r[1], "1", r[0]);
            assertTrue(r[1], r[1].contains("Authentication"));
        } finally {
            server.destroy();
            server.waitFor(20, TimeUnit.SECONDS);
        }
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void aFailingModuleEndsTheClientWithAnError() throws Exception {
        File f = tmp.newFile("fail.pipe");
        Files.write(f.toPath(), example().replace("/bin/cp", "/bin/false").getBytes(StandardCharsets.UTF_8));
        String[] r = run(f.getPath());
        assertEquals(r[1], "1", r[0]);
        assertTrue(r[1], r[1].contains("Copy_1 [1] failed"));
        assertTrue(r[1], r[1].contains("Workflow failed"));
        assertTrue(r[1], !r[1].contains("Count_1: ") && !r[1].contains("Count_1 [1] completed"));
    }

    @Test
    public void aMissingOrUnreadableFileOrWrongArgumentsEndWithStatusOne() throws Exception {
        String[] r = run(new File(tmp.getRoot(), "none.pipe").getPath());
        assertEquals("1", r[0]);
        assertTrue(r[1], r[1].contains("Cannot read the workflow file"));
        File bad = tmp.newFile("bad.pipe");
        Files.write(bad.toPath(), "<pipeline><moduleGroup".getBytes(StandardCharsets.UTF_8));
        assertEquals("1", run(bad.getPath())[0]);
        assertNotEquals("0", run()[0]);
    }
}
