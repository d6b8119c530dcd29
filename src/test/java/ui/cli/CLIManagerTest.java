/*
 * Runs the command-line client as a child JVM and checks its exit status and printed lines. That
 * covers local runs, runs against a server started in another process, failing modules, web
 * service and transformer modules, and conditional routing. `run` builds the command, captures
 * combined output to a temporary file and returns the status and text. Workflows are either
 * `examples/copy-and-count.pipe` edited with string replacement, or XML built inline;
 * `conditional` builds a condition-routed workflow. Every client uses the test's temporary root as
 * `user.home`, so its `.pipeline` database persists between runs within one test.
 */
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

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import webservice.LocalWebService;

/** Runs the command-line client as a user does: java pipeline.Main WORKFLOW in its own process. */
public class CLIManagerTest {

    /**
     * A new folder is made for each test; its root is the client's home, so each test starts with
     * no client database.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the exit status as a string and the whole output. The process is always
     * force-destroyed after the 60-second wait, which is a no-op if it ended. The assertion comes
     * before `exitValue`, which would throw on a process still running.
     */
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

    /**
     * The path is relative to the working directory, so tests must run from the project root.
     */
    private String example() throws Exception {
        return new String(Files.readAllBytes(Paths.get("examples/copy-and-count.pipe")), StandardCharsets.UTF_8);
    }

    @Test
    public void runsTheTwoModuleExampleHere() throws Exception {
        String[] r = run("examples/copy-and-count.pipe");
        assertEquals(r[1], "0", r[0]);
        assertTrue(r[1], r[1].contains("Copy_1 [1] completed") && r[1].contains("Count_1 [1] completed"));
        assertTrue(r[1], r[1].contains("Workflow completed: 2 of 2 instances completed"));
        // The captured path is the run's copy, which must equal `/etc/passwd`; `\S+` stops at the
        // first space, so a path with spaces would be cut short.
        Matcher m = Pattern.compile("Output Copy_1.Destination \\[1\\]: (\\S+)").matcher(r[1]);
        assertTrue(r[1], m.find());
        assertEquals(new String(Files.readAllBytes(Paths.get("/etc/passwd"))),
                new String(Files.readAllBytes(Paths.get(m.group(1)))));
    }

    @Test
    public void runsTheExampleOnAServerAndRefusesAWrongPassword() throws Exception {
        // The port comes from binding port 0 and closing the socket, then is handed to the server
        // through `-Dpipeline.serverPort`.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File home = tmp.newFolder("server");
        // The server reads its accounts from `.pipeline/<port>` under its own home.
        File data = new File(home, ".pipeline/" + port);
        data.mkdirs();
        Files.write(new File(data, "accounts.properties").toPath(), "alice=secret\n".getBytes(StandardCharsets.UTF_8));
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-Dpipeline.serverPort=" + port, "-cp", System.getProperty("java.class.path"), "server.Main")
                .redirectErrorStream(true).redirectOutput(new File(home, "server.out")).start();
        try {
            // Polls for up to 100 × 200 ms = 20 s; if the server never listens the loop just ends
            // and the run below fails.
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
            // Waiting after `destroy` lets the server end before the temporary folder is deleted.
            server.destroy();
            server.waitFor(20, TimeUnit.SECONDS);
        }
    }

    /**
     * A successful TCP connect counts as listening; any exception counts as not.
     */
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
        // `/bin/false` always exits with a failure, so `Copy_1` fails and `Count_1`, which follows
        // it, must neither report progress nor complete.
        Files.write(f.toPath(), example().replace("/bin/cp", "/bin/false").getBytes(StandardCharsets.UTF_8));
        String[] r = run(f.getPath());
        assertEquals(r[1], "1", r[0]);
        assertTrue(r[1], r[1].contains("Copy_1 [1] failed"));
        assertTrue(r[1], r[1].contains("Workflow failed"));
        assertTrue(r[1], !r[1].contains("Count_1: ") && !r[1].contains("Count_1 [1] completed"));
        // a condition that cannot be read fails its module with the reason
        for (String condition : new String[] { "fil.length() &gt; 100000", "file.length() &gt;" }) {
            // With `source` false the file path goes straight into the conditional's input, with
            // no data module before it.
            r = conditional(false, condition, new File("/etc/hostname"));
            assertEquals(r[1], "1", r[0]);
            assertTrue(r[1], r[1].contains("If_1 error: Unable to translate If_1: ") && r[1].contains(", 1 module failed"));
        }
    }

    @Test
    public void aFailedWebServiceCallEndsTheClientWithItsErrorAndAWebServiceAndATransformerListTheirValues() throws Exception {
        LocalWebService service = new LocalWebService(0);
        try {
            File f = tmp.newFile("ws.pipe");
            String xml = "<pipeline version=\".2\"><moduleGroup id=\"wf\" name=\"wf\">"
                    + "<webServiceModule id=\"ws\" name=\"ws\"><input id=\"ws.text\" name=\"text\" type=\"String\" order=\"0\">"
                    + "<value>hello verifier</value></input><output id=\"ws.result\" name=\"result\" type=\"String\" order=\"1\"/>"
                    + "<output id=\"ws.length\" name=\"length\" type=\"String\" order=\"2\"/>"
                    + "<outputPreference name=\"result\" value=\"Root,upperCaseResponse,result\"/>"
                    + "<outputPreference name=\"length\" value=\"Root,upperCaseResponse,length\"/>"
                    + "<webService wsdl=\"" + service.getWsdlLocation() + "\" interface=\"TextPortType\" operation=\"upperCase\"/>"
                    + "</webServiceModule><transformerModule id=\"Tr\" name=\"Tr\"><input id=\"Tr.name\" name=\"name\" type=\"String\" order=\"0\">"
                    + "<value>alpha</value></input><output id=\"Tr.result\" name=\"result\" type=\"String\" order=\"1\"/><stringTransformations>"
                    + "<stringTransformation type=\"Append\"><argument type=\"Custom value\" value=\"_x\"/></stringTransformation>"
                    + "</stringTransformations></transformerModule></moduleGroup></pipeline>";
            // the call fails on a new database with no module before it: the reason is the module's error
            Files.write(f.toPath(), xml.replace(service.getWsdlLocation(), "http://127.0.0.1:1/text?wsdl").getBytes(StandardCharsets.UTF_8));
            // Nothing listens on port 1 of the loopback address, so the WSDL cannot be fetched.
            // The run must fail with that reason and not with a cast error or a SEVERE log line.
            String[] r = run(f.getPath());
            assertEquals(r[1], "1", r[0]);
            assertTrue(r[1], r[1].contains("ws [1] failed") && r[1].contains("ws error: The web service call failed: Unable to read the WSDL"));
            assertTrue(r[1], r[1].contains("Workflow failed") && !r[1].contains("ClassCastException") && !r[1].contains("SEVERE"));
            // values set on the modules themselves, on a new database
            FileUtils.deleteDirectory(new File(tmp.getRoot(), ".pipeline"));
            Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
            r = run(f.getPath());
            assertEquals(r[1], "0", r[0]);
            // The output preferences pick the fields under `upperCaseResponse`: "hello verifier"
            // becomes "HELLO VERIFIER", and its length is 5 + 1 + 8 = 14.
            assertTrue(r[1], r[1].contains("Output ws.result [1]: HELLO VERIFIER") && r[1].contains("Output ws.length [1]: 14"));
            // The Append transformation adds the custom value "_x", so "alpha" becomes "alpha_x".
            assertTrue(r[1], r[1].contains("Output Tr.result [1]: alpha_x") && !r[1].contains("SEVERE"));
        } finally {
            service.stop();
        }
    }

    /** Runs the files (from a data source, or as the condition's values) through a condition on their length: true to wc, false to ls. */
    private String[] conditional(boolean source, String condition, File... files) throws Exception {
        // One `<value>` per file; these go either into the data module or straight into the
        // conditional's input.
        StringBuilder values = new StringBuilder();
        for (File data : files) {
            values.append("<value>").append(data.getPath()).append("</value>");
        }
        // This attribute suffix closes the opening tag, so each use is followed by the element's
        // own end tag.
        String file = "type=\"File\" required=\"true\" enabled=\"true\" cardinality=\"1\"><filetype extension=\"\" description=\"File\"/>";
        // The same `cond.pipe` is overwritten on each call, so repeated calls in one test reuse
        // the name.
        File f = new File(tmp.getRoot(), "cond.pipe");
        // With `source` true, a data module feeds `If_1.file` through a connection and the input
        // has no values; otherwise the values sit in the input itself.
        Files.write(f.toPath(), ("<pipeline version=\".2\"><moduleGroup id=\"wf\" name=\"wf\">"
                + (source ? "<dataModule id=\"Files_1\" name=\"Files\" source=\"true\" dirMode=\"false\" parameterType=\"File\">" + values
                + "<output id=\"Files_1.Output\" name=\"Output\" order=\"0\" " + file + "</output></dataModule>" : "")
                + "<conditionalModule id=\"If_1\" name=\"If\"><condition>" + condition + "</condition>"
                + "<input id=\"If_1.file\" name=\"file\" order=\"0\" " + file + (source ? "" : values) + "</input>"
                + "<output id=\"If_1.True\" name=\"True\" order=\"1\" " + file + "</output>"
                + "<output id=\"If_1.False\" name=\"False\" order=\"2\" " + file + "</output></conditionalModule>"
                + "<module id=\"Big_1\" name=\"Big\" location=\"/usr/bin/wc\"><input id=\"Big_1.Input\" name=\"Input\" order=\"0\" " + file + "</input></module>"
                + "<module id=\"Small_1\" name=\"Small\" location=\"/bin/ls\"><input id=\"Small_1.Input\" name=\"Input\" order=\"0\" " + file + "</input></module>"
                + "<connections>" + (source ? "<connection source=\"Files_1.Output\" sink=\"If_1.file\"/>" : "")
                + "<connection source=\"If_1.True\" sink=\"Big_1.Input\"/><connection source=\"If_1.False\" sink=\"Small_1.Input\"/></connections>"
                + "</moduleGroup></pipeline>").getBytes(StandardCharsets.UTF_8));
        return run(f.getPath());
    }

    @Test
    public void aConditionalModuleRoutesEachFileAndPrintsWhatItEvaluatedTo() throws Exception {
        // The three files are 18, 6 and 18 bytes long, so "length() > 10" gives true, false, true.
        List<File> files = new ArrayList<>();
        for (String text : new String[] { "a long first line\n", "short\n", "another long line\n" }) {
            files.add(tmp.newFile());
            Files.write(files.get(files.size() - 1).toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        String[] r = conditional(true, "file.length() &gt; 10", files.toArray(new File[0]));
        assertEquals(r[1], "0", r[0]);
        assertTrue(r[1], r[1].contains("If_1 [1] true") && r[1].contains("If_1 [2] false") && r[1].contains("If_1 [3] true"));
        // each instance lists the file it routed, on its branch
        assertTrue(r[1], r[1].contains("Output If_1.True [1]: " + files.get(0)) && r[1].contains("Output If_1.False [2]: "
                + files.get(1)) && r[1].contains("Output If_1.True [3]: " + files.get(2)) && !r[1].contains("Output If_1.False [1]"));
        // Two files are routed to true, so `Big_1` has a second instance; only one is routed to
        // false, so `Small_1` has none.
        assertTrue(r[1], r[1].contains("Big_1 [2] completed") && r[1].contains("Small_1 [1] completed") && !r[1].contains("Small_1 [2]"));
        // Six is 3 `If_1` instances + 2 `Big_1` + 1 `Small_1`.
        assertTrue(r[1], r[1].contains("Workflow completed: 6 of 6 instances completed"));
        assertTrue(r[1], !r[1].contains("Exception"));
    }

    @Test
    public void aConditionThatRoutesNothingToABranchCompletesWithoutAnError() throws Exception {
        // on a new database, then on the same
        for (int run = 0; run < 2; run++) {
            // `/etc/hostname` is expected to be under 100000 bytes, so everything goes to False
            // and `Big_1` gets no input and must not appear at all. Two of two is `If_1` and
            // `Small_1`.
            String[] r = conditional(false, "file.length() &gt; 100000", new File("/etc/hostname"));
            assertEquals(r[1], "0", r[0]);
            assertTrue(r[1], r[1].contains("If_1 [1] false") && r[1].contains("Small_1 [1] completed") && !r[1].contains("Big_1"));
            assertTrue(r[1], r[1].contains("Output If_1.False [1]: /etc/hostname"));
            assertTrue(r[1], r[1].contains("Workflow completed: 2 of 2 instances completed"));
            assertTrue(r[1], !r[1].contains("SEVERE") && !r[1].contains("ERROR"));
        }
    }

    @Test
    public void aMissingOrUnreadableFileOrWrongArgumentsEndWithStatusOne() throws Exception {
        // The file does not exist in the temporary root.
        String[] r = run(new File(tmp.getRoot(), "none.pipe").getPath());
        assertEquals("1", r[0]);
        assertTrue(r[1], r[1].contains("Cannot read the workflow file"));
        File bad = tmp.newFile("bad.pipe");
        // The XML is cut off mid-element, so it cannot be parsed.
        Files.write(bad.toPath(), "<pipeline><moduleGroup".getBytes(StandardCharsets.UTF_8));
        assertEquals("1", run(bad.getPath())[0]);
        // With no arguments, only a nonzero status is required.
        assertNotEquals("0", run()[0]);
    }
}
