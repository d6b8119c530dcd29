/*
 * Runs the command-line client against two server processes started once for the whole class.
 * Server A holds a saved login to server B, and B has no user data. `startServer` writes each
 * server's accounts and preferences under a fresh home, starts `server.Main` and blocks until its
 * port accepts connections. Every server process goes into `servers`, so `stopServers` also kills
 * the extra servers that single tests start. Tests build workflow XML with `module`, `text` and
 * `write`, run clients through `client` and `end`, and use `await` to follow output files while a
 * run is still going. `cacheA`, A's temporary-file location, is searched for staged files.
 */
package ui.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line client against servers on 127.0.0.1, each program in its own process as the
 * README starts it: server A, which the client logs in to, and server B, which A reaches with the
 * login saved in its user data.
 */
public class CLIServerRunsTest {

    /**
     * A class rule keeps one folder for all tests, so the servers' homes and caches outlive each
     * single test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static int portA;
    private static int portB;
    /**
     * Server A's `TempFileLocation`, walked by the staging test to find the files A received.
     */
    private static File cacheA;
    private static final List<Process> servers = new ArrayList<Process>();

    private static String java() {
        return System.getProperty("java.home") + "/bin/java";
    }

    /**
     * The port is free when chosen but released before the server binds it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A server of user alice (an administrator), with its files under cache, the given user data and more preferences. */
    private static Process startServer(int port, File cache, String userdata, String entries) throws Exception {
        // Every server gets its own home, with its data in `.pipeline/<port>`, so several servers
        // can run side by side.
        File home = tmp.newFolder();
        File data = new File(home, ".pipeline/" + port);
        data.mkdirs();
        Files.write(new File(data, "accounts.properties").toPath(), "alice=secret\n".getBytes(StandardCharsets.UTF_8));
        // The preferences use the Java Properties XML format: alice is the only admin, and `cache`
        // becomes `TempFileLocation`. `entries` is spliced in as raw XML, which is how the grid
        // test adds `UseGrid`.
        Files.write(new File(data, "preferences.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties>"
                + "<entry key=\"ServerAdmins\">alice</entry><entry key=\"Hostname\">127.0.0.1</entry>"
                + "<entry key=\"TempFileLocation\">" + cache + "</entry>" + entries + "</properties>").getBytes(StandardCharsets.UTF_8));
        // With `null` no `userdata.xml` is written, as for server B.
        if (userdata != null) {
            Files.write(new File(data, "userdata.xml").toPath(), userdata.getBytes(StandardCharsets.UTF_8));
        }
        Process p = new ProcessBuilder(java(), "-Duser.home=" + home, "-Dpipeline.serverPort=" + port, "-cp",
                System.getProperty("java.class.path"), "server.Main").redirectErrorStream(true)
                .redirectOutput(new File(home, "server.out")).start();
        // The process is recorded before the wait, so one that never listens is still killed after
        // the class.
        servers.add(p);
        // The assertion fails once 30 seconds have passed or as soon as the process has exited.
        long end = System.currentTimeMillis() + 30000;
        while (!listening(port)) {
            assertTrue("the server does not listen on " + port, System.currentTimeMillis() < end && p.isAlive());
            Thread.sleep(200);
        }
        return p;
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        // Both ports are picked before either server starts; A's user data names B's port.
        portA = freePort();
        portB = freePort();
        cacheA = tmp.newFolder("cacheA");
        startServer(portB, tmp.newFolder("cacheB"), null, "");
        startServer(portA, cacheA, "<userdata><connection name=\"B\" address=\"127.0.0.1:" + portB
                + "\" username=\"alice\" hasPassword=\"true\" password=\"secret\"/></userdata>", "");
    }

    @AfterClass
    public static void stopServers() {
        // This also kills servers that single tests started, including ones a test already
        // destroyed.
        for (Process p : servers) {
            p.destroyForcibly();
        }
    }

    /** The client as alice, running in its own process with its output in a file. */
    private static Process client(File workflow, File out) throws IOException {
        // Each client gets a new home folder, so no client database carries over from one run to
        // the next.
        return new ProcessBuilder(java(), "-Duser.home=" + tmp.newFolder(), "-cp", System.getProperty("java.class.path"),
                "pipeline.Main", workflow.getPath(), "-username", "alice", "-password", "secret")
                .redirectErrorStream(true).redirectOutput(out).start();
    }

    /**
     * Same contract as `run` in the other CLI test, but with a 90-second limit; `exitValue` is
     * only reached after the ended assertion.
     */
    private static String[] end(Process p, File out) throws Exception {
        boolean ended = p.waitFor(90, TimeUnit.SECONDS);
        p.destroyForcibly();
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue("the client ended: " + text, ended);
        return new String[] { String.valueOf(p.exitValue()), text };
    }

    private static String[] run(String workflow) throws Exception {
        File out = tmp.newFile();
        return end(client(write(workflow), out), out);
    }

    private static File write(String workflow) throws IOException {
        // `System.nanoTime` keeps the names distinct, because `TemporaryFolder.newFile` fails if
        // the name already exists.
        File f = tmp.newFile("w" + System.nanoTime() + ".pipe");
        Files.write(f.toPath(), ("<pipeline version=\".2\"><moduleGroup id=\"wf\" name=\"wf\">" + workflow
                + "</moduleGroup></pipeline>").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static final String FILE = "type=\"File\" required=\"true\" enabled=\"true\" cardinality=\"1\">"
            + "<filetype extension=\"txt\" description=\"Text\"/>";

    private static String module(String id, String location, String inputs) {
        return "<module id=\"" + id + "\" name=\"" + id + "\" location=\"" + location + "\">" + inputs + "</module>";
    }

    /**
     * The input name is the part of the id after the first dot, so "Sleep_1.Seconds" gives
     * "Seconds"; an id without a dot is used whole.
     */
    private static String text(String id, String value) {
        return "<input id=\"" + id + "\" name=\"" + id.substring(id.indexOf('.') + 1) + "\" type=\"String\" required=\"true\" "
                + "enabled=\"true\" order=\"0\" cardinality=\"1\"><value>" + value + "</value></input>";
    }

    /** Waits for a pattern in a file a process writes; returns its first group. */
    private static String await(File out, String regex) throws Exception {
        // The whole file is re-read every 100 ms for up to 30 s. A pattern with a group returns
        // group 1, otherwise the whole match; on timeout the file's text goes into the error.
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Matcher m = p.matcher(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
            if (m.find()) {
                return m.groupCount() > 0 ? m.group(1) : m.group();
            }
            Thread.sleep(100);
        }
        throw new AssertionError(regex + " not in " + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * A 30-second sleep keeps the instance running while the test acts on it.
     */
    private String sleepOn(int port) {
        return module("Sleep_1", "pipeline://127.0.0.1:" + port + "/bin/sleep", text("Sleep_1.Seconds", "30"));
    }

    @Test
    public void anUnreachableServerAndAStopFromTheTerminalEndWithTheErrorOrStoppedAndStatusOne() throws Exception {
        // `Far_1` points at a newly picked free port where nothing listens, so only `Echo_1` on A
        // completes: 1 of 2, with one module failed.
        String[] r = run(module("Echo_1", "pipeline://127.0.0.1:" + portA + "/bin/echo", text("Echo_1.Text", "here"))
                + module("Far_1", "pipeline://127.0.0.1:" + freePort() + "/bin/cp", "<input id=\"Far_1.Source\" name=\"Source\" "
                        + "order=\"0\" " + FILE + "<value>/etc/passwd</value></input><output id=\"Far_1.Destination\" "
                        + "name=\"Destination\" order=\"1\" " + FILE + "</output>"));
        assertEquals(r[1], "1", r[0]);
        assertTrue(r[1], r[1].contains("Far_1 error: Unable to reach") && !r[1].contains("Output Far_1")
                && r[1].contains("Workflow failed: 1 of 2 instances completed, 0 failed, 0 cancelled, 1 module failed"));

        File out = tmp.newFile();
        // the module that has finished stays completed
        Process cli = client(write(sleepOn(portA)
                + module("Echo_1", "pipeline://127.0.0.1:" + portA + "/bin/echo", text("Echo_1.Text", "here"))), out);
        // The session number the client prints is what the terminal's stop command is given.
        String session = await(out, "Session (\\d+)");
        // Waiting for both states means `Echo_1` is already completed and `Sleep_1` is still
        // running when the stop arrives, so one completes and one is cancelled.
        await(out, "Sleep_1: 1 running");
        await(out, "Echo_1: 1 completed");
        File said = tmp.newFile();
        // The network terminal runs in its own process and home and is driven through its standard
        // input; its answers go to `said`.
        Process terminal = new ProcessBuilder(java(), "-Duser.home=" + tmp.newFolder(), "-cp",
                System.getProperty("java.class.path"), "network.NetworkTerminal").redirectErrorStream(true)
                .redirectOutput(said).start();
        String[] misspelt;
        try {
            Writer in = new OutputStreamWriter(terminal.getOutputStream(), StandardCharsets.UTF_8);
            // The scripted answers are fed in order after `connect`; the empty line gets a longer
            // 2-second pause.
            for (String line : new String[] { "connect", "127.0.0.1", String.valueOf(portA), "alice", "secret", "", "stop", session }) {
                // the terminal reads each answer after its prompt; the pause keeps them apart
                Thread.sleep(line.isEmpty() ? 2000 : 500);
                in.write(line + "\n");
                in.flush();
            }
            // Stopping the session must end the client; `end` waits up to 90 s for it.
            r = end(cli, out);
            // a client file on a host that is not there ends the run, and its session
            misspelt = run("<dataModule id=\"Files_1\" name=\"Files\" source=\"true\" dirMode=\"false\" parameterType=\"File\">"
                    + "<value>pipeline://pipelineclent/etc/hostname</value><output id=\"Files_1.Output\" name=\"Output\" order=\"0\" "
                    + FILE + "</output></dataModule>" + module("Count_1", "pipeline://127.0.0.1:" + portA + "/usr/bin/wc",
                    "<input id=\"Count_1.Input\" name=\"Input\" order=\"0\" " + FILE + "</input>")
                    + "<connections><connection source=\"Files_1.Output\" sink=\"Count_1.Input\"/></connections>");
            // Listing the active sessions happens after the misspelt run has ended. The pattern
            // waits for the whole listing: the header, the `==` line, any entry lines and the
            // blank line after them.
            in.write("active\n");
            in.flush();
            await(said, "File Name\tStart Time\n==[^\n]*\n(?:[^\n]+\n)*\n");
        } finally {
            terminal.destroyForcibly();
        }
        assertEquals(r[1], "1", r[0]);
        assertTrue(r[1], r[1].contains("Sleep_1 [1] cancelled") && r[1].contains("Echo_1 [1] completed")
                && r[1].contains("Workflow stopped: 1 of 2 instances completed, 0 failed, 1 cancelled"));
        assertEquals(misspelt[1], "1", misspelt[0]);
        // The host in the data source is spelt "pipelineclent", so staging the file fails under
        // the name `Count_1_staging`.
        assertTrue(misspelt[1], misspelt[1].contains("Count_1_staging error: Unable to reach pipelineclent"));
        String active = new String(Files.readAllBytes(said.toPath()), StandardCharsets.UTF_8);
        Matcher id = Pattern.compile("Session (\\d+)").matcher(misspelt[1]);
        assertTrue(misspelt[1], id.find());
        // The ended run's session number must not begin any line of the listing.
        assertTrue(active, !active.contains("\n" + id.group(1) + "\t"));
    }

    @Test
    public void aServerKilledDuringARunEndsTheClientWithTheConnectionLost() throws Exception {
        // This test kills its own server, so A and B stay up for the other tests.
        int port = freePort();
        Process server = startServer(port, tmp.newFolder(), null, "");
        File out = tmp.newFile();
        Process cli = client(write(sleepOn(port)), out);
        await(out, "Sleep_1: 1 running");
        // The kill comes while `Sleep_1` is running, so the client loses its connection in the
        // middle of the run.
        server.destroyForcibly();
        String[] r = end(cli, out);
        assertEquals(r[1], "1", r[0]);
        assertTrue(r[1], r[1].contains("The connection to 127.0.0.1:" + port + " was lost"));
    }

    @Test
    public void theFilesOfADataSourceOnTheClientAreStagedAndAMissingOneFailsTheRun() throws Exception {
        File one = tmp.newFile("one.txt");
        File two = tmp.newFile("two.txt");
        Files.write(one.toPath(), "1\n".getBytes(StandardCharsets.UTF_8));
        Files.write(two.toPath(), "2 2\n".getBytes(StandardCharsets.UTF_8));
        String count = module("Count_1", "pipeline://127.0.0.1:" + portA + "/usr/bin/wc",
                "<input id=\"Count_1.Input\" name=\"Input\" order=\"0\" " + FILE + "</input>")
                + "<connections><connection source=\"Files_1.Output\" sink=\"Count_1.Input\"/></connections>";
        String source = "<dataModule id=\"Files_1\" name=\"Files\" source=\"true\" dirMode=\"false\" parameterType=\"File\">"
                + "<value>pipeline://pipelineclient" + one + "</value><value>pipeline://pipelineclient%s</value>"
                + "<output id=\"Files_1.Output\" name=\"Output\" order=\"0\" " + FILE + "</output></dataModule>";
        // the server waits for a missing file to appear before it gives up: that run goes alongside
        File missingOut = tmp.newFile();
        // This run is started first and left going while the other one finishes; it is collected
        // at the end.
        Process missing = client(write(String.format(source, new File(tmp.getRoot(), "none.txt")) + count), missingOut);

        String[] r = run(String.format(source, two) + count);
        assertEquals(r[1], "0", r[0]);
        assertTrue(r[1], r[1].contains("Count_1 [1] completed") && r[1].contains("Count_1 [2] completed"));
        assertTrue(r[1], r[1].contains("Workflow completed: 2 of 2 instances completed"));
        List<String> staged = new ArrayList<String>();
        // A staged file lies two levels below a `Count_1_staged` directory. `containsAll` is used
        // because `cacheA` is shared, so other tests' runs may have left files there too.
        for (File f : Files.walk(cacheA.toPath()).map(p -> p.toFile()).toArray(File[]::new)) {
            if (f.isFile() && f.getParentFile().getParentFile().getName().equals("Count_1_staged")) {
                staged.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        assertTrue(staged.toString(), staged.containsAll(Arrays.asList("1\n", "2 2\n")));

        // The run with the missing file must end only with the staging error and status 1.
        r = end(missing, missingOut);
        assertEquals(r[1], "1", r[0]);
        assertTrue(r[1], r[1].contains("Count_1_staging error: Unable to transfer file") && r[1].contains("Workflow failed"));
    }

    @Test
    public void modulesWithAFileOutputOnTheClientAndOnASecondServerComplete() throws Exception {
        // `%1$s` is the module id, used for both the input and the output id.
        String copy = "<input id=\"%1$s.Source\" name=\"Source\" order=\"0\" " + FILE + "<value>/etc/passwd</value></input>"
                + "<output id=\"%1$s.Destination\" name=\"Destination\" order=\"1\" " + FILE + "</output>";
        // the client's module comes first: the client still logs in to server A
        String[] r = run(module("Client_1", "pipeline://pipelineclient/bin/cp", String.format(copy, "Client_1"))
                + module("Echo_1", "pipeline://127.0.0.1:" + portA + "/bin/echo", text("Echo_1.Text", "here"))
                + module("OnB_1", "pipeline://127.0.0.1:" + portB + "/bin/cp", String.format(copy, "OnB_1")));
        assertEquals(r[1], "0", r[0]);
        // Even though the first module runs on the client, the client connects to A. `OnB_1` runs
        // on B, which A reaches with the login saved in its user data.
        assertTrue(r[1], r[1].contains("Connecting to 127.0.0.1:" + portA) && r[1].contains("Workflow completed: 3 of 3"));
        // Both copies, made on the client and on B, must match `/etc/passwd`.
        for (String id : new String[] { "Client_1", "OnB_1" }) {
            Matcher m = Pattern.compile("Output " + id + ".Destination \\[1\\]: (\\S+)").matcher(r[1]);
            assertTrue(r[1], m.find());
            assertEquals(new String(Files.readAllBytes(new File("/etc/passwd").toPath())),
                    new String(Files.readAllBytes(new File(m.group(1)).toPath())));
        }
    }

    @Test
    public void aServerThatUsesTheGridRunsEachInstanceAsAGridJob() throws Exception {
        int port = freePort();
        // `UseGrid` is set only on this new server, so A and B keep running jobs with their own
        // engine.
        startServer(port, tmp.newFolder(), null, "<entry key=\"UseGrid\">true</entry>");
        // the grid stand-in starts each job with /bin/sh -c, the server's own engine starts it alone
        File copy = tmp.newFile("copy.sh");
        // The script copies its first argument into its second, then appends the command name of
        // its parent process. A grid job therefore ends in "sh".
        Files.write(copy.toPath(), "#!/bin/sh\n{ cat \"$1\"; cat /proc/$PPID/comm; } > \"$2\"\n".getBytes(StandardCharsets.UTF_8));
        // The server runs the script as its executable, so it needs the execute bit.
        copy.setExecutable(true);
        String values = "";
        for (String word : new String[] { "one", "two", "three" }) {
            File f = tmp.newFile("grid-" + word + ".txt");
            Files.write(f.toPath(), (word + "\n").getBytes(StandardCharsets.UTF_8));
            // These values are plain local paths, so the server reads them directly without
            // staging.
            values += "<value>" + f + "</value>";
        }
        String[] r = run("<dataModule id=\"Files_1\" name=\"Files\" source=\"true\" dirMode=\"false\" parameterType=\"File\">"
                + values + "<output id=\"Files_1.Output\" name=\"Output\" order=\"0\" " + FILE + "</output></dataModule>"
                + module("Copy_1", "pipeline://127.0.0.1:" + port + copy, "<input id=\"Copy_1.Source\" name=\"Source\" order=\"0\" "
                        + FILE + "</input><output id=\"Copy_1.Destination\" name=\"Destination\" order=\"1\" " + FILE + "</output>")
                + "<connections><connection source=\"Files_1.Output\" sink=\"Copy_1.Source\"/></connections>");
        assertEquals(r[1], "0", r[0]);
        assertTrue(r[1], r[1].contains("Workflow completed: 3 of 3 instances completed"));
        List<String> results = new ArrayList<String>();
        // A single `\d` covers the instance numbers 1 to 3.
        for (Matcher m = Pattern.compile("Output Copy_1.Destination \\[\\d\\]: (\\S+)").matcher(r[1]); m.find();) {
            results.add(new String(Files.readAllBytes(new File(m.group(1)).toPath()), StandardCharsets.UTF_8));
        }
        // The instances can finish in any order, so results are sorted: "one", "three", "two".
        results.sort(null);
        assertEquals(Arrays.asList("one\nsh\n", "three\nsh\n", "two\nsh\n"), results);
    }
}
