/*
 * Runs real workflows end to end through ExecutionManager. The manager gets a fake subscriber that
 * stores every message sent to the client in a shared list; helpers poll that list, or the
 * database, until an expected reply or state appears. Each test writes small shell scripts as
 * modules, builds workflow XML from them, submits it with the key-request, register and execute
 * messages in that order, then checks files, instance states and errors. Sessions run on real
 * processes and all tests share one manager, one database and one reply list, so replies are
 * matched by body and session and removed once taken.
 */
package execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import data.PreferencesConstants;
import data.loaders.Loader;
import data.module.ModuleGroup;

import entity.EntityRequest;
import entity.ExecutionStatus;
import entity.dao.InstanceDAO;
import entity.dao.SessionDAO;
import entity.dao.jdbc.JDBCConnection;
import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;
import entity.ram.SessionRAM;

import execution.message.ExecutionMessageFactory;
import execution.message.ExecutionStatusUpdateMessage;
import execution.message.OutputFilesQueryMessage;
import execution.runtime.RuntimeEngine;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import messaging.AbstractManager;
import messaging.Message;

import nu.xom.Builder;
import nu.xom.Element;

import org.junit.BeforeClass;
import org.junit.Test;

import pipeline.Preferences;

import util.xml.XOMUtils;

/**
 * Drives ExecutionManager with the messages a client sends, as they arrive at its handler, and
 * reads the replies the client receives.
 */
public class ExecutionManagerTest {

    /**
     * The client name is used both as the fake subscriber's name and as the sender in every
     * generated message, so replies are addressed to it.
     */
    private static final String CLIENT = "TestClient";
    private static final String USER = "alice";
    /**
     * Iterating a synchronized list needs a lock on the list itself, which await takes.
     */
    private static final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());
    private static ExecutionManager em;
    private static ExecutionMessageFactory factory;
    private static File work;
    /**
     * Counts submissions so that each key request carries a new key.
     */
    private static int keys;

    @BeforeClass
    public static void setUp() throws Exception {
        File home = Files.createTempDirectory("execution-home").toFile();
        // user.home is set before the manager is built, so its database and work folders lie under
        // the temporary folder.
        System.setProperty("user.home", home.getPath());
        work = new File(home, "work");
        work.mkdirs();
        Preferences.getPreferences().setPref(PreferencesConstants.KEY_TempFileLocation, new File(home, "cache").getPath());
        em = new ExecutionManager(new String[0]);
        // The subscriber stores each message instead of queueing it, so tests can read replies
        // from received.
        em.addSubscriber(new AbstractManager(CLIENT) {
            @Override
            public void enqueueMessage(Message m) {
                received.add(m);
            }

            @Override
            protected void executeMessage(Message m) {
            }
        });
        factory = new ExecutionMessageFactory(CLIENT);
    }

    // helpers

    private static File script(String name, String body) throws Exception {
        File f = new File(work, name);
        // Each script starts with a /bin/sh line and is made executable, so it can be run by its
        // path alone.
        Files.write(f.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
        f.setExecutable(true);
        return f;
    }

    private static String module(String id, File script, String input, String output) {
        // Parameter ids are the module id plus ".in" or ".out"; the connection in twoModules
        // refers to them, and a missing value is left out so the input can come from that
        // connection.
        return "<module id=\"" + id + "\" name=\"" + id + "\" location=\"" + script.getPath() + "\">"
                + "<input id=\"" + id + ".in\" name=\"in\" type=\"File\" order=\"0\">"
                + (input == null ? "" : "<value>" + input + "</value>") + "</input>"
                + "<output id=\"" + id + ".out\" name=\"out\" type=\"File\" order=\"1\">"
                + (output == null ? "" : "<value>" + output + "</value>") + "</output></module>";
    }

    /** step1 then step2; each reads its input and writes it to its output followed by its own word. */
    private static String twoModules(File dir, File step1, File step2) throws Exception {
        // Both modules share the folder: step1 reads input.txt and writes a.txt, step2 takes a.txt
        // over the connection and writes b.txt.
        dir.mkdirs();
        Files.write(new File(dir, "input.txt").toPath(), "hello\n".getBytes(StandardCharsets.UTF_8));
        return "<pipeline version=\".2\"><moduleGroup id=\"wf\" name=\"wf\">"
                + module("step1", step1, new File(dir, "input.txt").getPath(), new File(dir, "a.txt").getPath())
                + module("step2", step2, null, new File(dir, "b.txt").getPath())
                + "<connections><connection source=\"step1.out\" sink=\"step2.in\"/></connections>"
                + "</moduleGroup></pipeline>";
    }

    private static File appender(String name, String word) throws Exception {
        // Writes the first argument's contents followed by the word: from "hello\n" with word r1
        // the output is "hello\nr1\n".
        return script(name, "{ cat \"$1\"; echo " + word + "; } > \"$2\"");
    }

    private static Message await(String body, String sessionId, long timeoutMs) throws Exception {
        // Checks every 50 ms until the deadline and returns null if nothing matched.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                for (Message m : received) {
                    // A message matches when its body is equal, its recipients include the client,
                    // and, when a session id is given, it is a status update for that session.
                    if (m.getMessage().equals(body) && m.getTo().contains(CLIENT)
                            && (sessionId == null || sessionOf(m).equals(sessionId))) {
                        // The loop returns right after removing, so iteration never continues over
                        // the changed list; removal keeps a reply from being matched twice.
                        received.remove(m);
                        return m;
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static String sessionOf(Message m) {
        // Only status updates carry a session id; every other message yields "", which no real
        // session id equals.
        return m instanceof ExecutionStatusUpdateMessage ? ((ExecutionStatusUpdateMessage) m).getSessionId() : "";
    }

    /** Asks for a session id, subscribes to it and submits the workflow. */
    private static String submit(String xml) throws Exception {
        String key = "key" + (++keys);
        em.executeMessage(factory.generateKeyRequestMessage(key, USER));
        // The first session id reply is taken; tests submit one at a time, so it belongs to this
        // request.
        Message reply = await("sessionIdResponse", null, 5000);
        String sessionId = ((execution.message.ExecutionSessionIdResponseMessage) reply).getSessionId();
        // Registration comes before the workflow is sent, so status updates from the very start
        // reach the subscriber.
        em.executeMessage(factory.generateRegisterWorkflowForStatusUpdateMessage(sessionId, USER));
        em.executeMessage(factory.generateExecutionWorkflowOnServerMessage(xml, xml, sessionId, USER, "test.pipe", null));
        return sessionId;
    }

    private static SessionRAM awaitCompleted(String sessionId, long timeoutMs) throws Exception {
        // Reads the session from the database every 100 ms and returns once a completion time is
        // set, failing after the timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            SessionRAM s = SessionDAO.get(sessionId);
            if (s != null && s.getTime_completed() > 0) {
                return s;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("session " + sessionId + " did not complete");
    }

    private static void awaitStarted(String sessionId, String node) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Only instance 1 is checked; a start time above 0 means the module began running.
            if (InstanceDAO.getTime_started(new EntityRequest(sessionId, node, NodeRAM.TYPE_CONCRETE, 1)) > 0) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(node + " did not start");
    }

    private static InstanceRAM instance(String sessionId, String node, int number) {
        return InstanceDAO.get(new EntityRequest(sessionId, node, NodeRAM.TYPE_CONCRETE, number), true);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The state of the one instance a status counts. */
    private static int stateOf(ExecutionStatus es) {
        int[][] counts = { { es.getNumSuccess(), InstanceRAM.STATE_SUCCESS }, { es.getNumRunning(), InstanceRAM.STATE_RUNNING },
            { es.getNumQueued(), InstanceRAM.STATE_QUEUED }, { es.getNumSubmitting(), InstanceRAM.STATE_SUBMITTING },
            { es.getNumBacklogged(), InstanceRAM.STATE_BACKLOGGED }, { es.getNumInitialized(), InstanceRAM.STATE_INITIALIZED } };
        for (int[] c : counts) {
            if (c[0] == 1) {
                return c[1];
            }
        }
        return InstanceRAM.STATE_WAITING;
    }

    private static int rank(int state) {
        // States are ranked by their place in this list; a state not in it, such as waiting, gets
        // -1 from indexOf and so ranks before initialized.
        List<Integer> order = Arrays.asList(InstanceRAM.STATE_INITIALIZED, InstanceRAM.STATE_BACKLOGGED,
                InstanceRAM.STATE_SUBMITTING, InstanceRAM.STATE_QUEUED, InstanceRAM.STATE_RUNNING,
                InstanceRAM.STATE_SUCCESS);
        return order.indexOf(state);
    }

    // jobs

    /** What an instance wrote to its output stream. */
    private static String stdout(String sessionId, String node, int instance) throws Exception {
        // The stream file is found from the session's base path, the node name and the instance
        // number.
        File f = new File(InstanceRAM.getStreamPath(SessionDAO.get(sessionId).getBasepath(), node, null, instance,
                InstanceRAM.EXTENSION_OUT));
        long end = System.currentTimeMillis() + 3000;
        // Waits up to 3 s for the file to exist and hold something; if it never appears, reading
        // it throws.
        while ((!f.exists() || f.length() == 0) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return read(f);
    }

    @Test
    public void twoModuleExampleRunsBothModulesInOrderAndTheSubscriberSeesTheStates() throws Exception {
        String sessionId = submit(read(new File("examples/copy-and-count.pipe")));

        SessionRAM session = awaitCompleted(sessionId, 20000);
        assertFalse(session.hasErrors());
        EntityRequest copy = new EntityRequest(sessionId, "Copy_1", NodeRAM.TYPE_CONCRETE, 1);
        File copied = new File(InstanceDAO.getOutputStrings(copy, "Copy_1.Destination").get(0));
        // The copy module's output file must match its source byte for byte.
        assertEquals(read(new File("/etc/passwd")), read(copied));
        int lines = read(new File("/etc/passwd")).split("\n").length;
        // The count module prints the line count, two more numbers and the path of the file it
        // counted.
        assertTrue(stdout(sessionId, "Count_1", 1).trim().matches(lines + "\\s+\\d+\\s+\\d+\\s+" + copied.getPath()));
        // Count must not start before Copy has finished.
        assertTrue(instance(sessionId, "Count_1", 1).getTime_started() >= instance(sessionId, "Copy_1", 1).getTime_completed());

        // the subscriber received node states that only move forward and end in success
        Thread.sleep(1500);
        List<Integer> copyStates = new ArrayList<Integer>();
        boolean sessionCompletedSeen = false;
        Message m;
        // Takes this session's status updates one at a time and stops once none arrives within 100
        // ms.
        while ((m = await("statusUpdate", sessionId, 100)) != null) {
            Element root = new Builder().build(new StringReader(((ExecutionStatusUpdateMessage) m).getWorkflowStatusXML())).getRootElement();
            if (root.getLocalName().equals("session")) {
                sessionCompletedSeen |= XOMUtils.xmlToSessionRAM(root).getTime_completed() > 0;
            } else if (root.getLocalName().equals("node")) {
                NodeRAM node = XOMUtils.xmlToNodeRAM(root);
                // Only node updates for Copy_1 that count exactly one instance are kept, so
                // stateOf can read a single state from each.
                if (node.getName().equals("Copy_1") && node.getExecStatus().getNumAll() == 1) {
                    copyStates.add(stateOf(node.getExecStatus()));
                }
            }
        }
        assertTrue(sessionCompletedSeen);
        assertFalse(copyStates.isEmpty());
        // Each state must rank no lower than the one before it.
        for (int i = 1; i < copyStates.size(); i++) {
            assertTrue("states out of order: " + copyStates, rank(copyStates.get(i - 1)) <= rank(copyStates.get(i)));
        }
        assertEquals(InstanceRAM.STATE_SUCCESS, (int) copyStates.get(copyStates.size() - 1));
    }

    @Test
    public void severalFileExampleRunsOneInstancePerFile() throws Exception {
        String sessionId = submit(read(new File("examples/count-several-files.pipe")));
        awaitCompleted(sessionId, 20000);

        List<String> counted = new ArrayList<String>();
        for (int i = 1; i <= 3; i++) {
            assertEquals(InstanceRAM.STATE_SUCCESS, instance(sessionId, "Count_1", i).getStatus());
            String[] words = stdout(sessionId, "Count_1", i).trim().split("\\s+");
            // The file path is the last word the instance printed; sorting the paths makes the
            // check independent of instance order.
            counted.add(words[words.length - 1]);
        }
        // Three input files give exactly three instances, so instance 4 must not exist.
        assertNull(instance(sessionId, "Count_1", 4));
        Collections.sort(counted);
        assertEquals(Arrays.asList("/etc/group", "/etc/os-release", "/etc/passwd"), counted);
    }

    @Test
    public void failingModuleEndsInErrorWithItsStderrAndItsChildrenDoNotRun() throws Exception {
        File dir = new File(work, "fail");
        // The script writes "boom" to its error stream and exits with code 3; both must show up in
        // the instance's error.
        File failing = script("fail.sh", "echo boom >&2; exit 3");
        String sessionId = submit(twoModules(dir, failing, appender("never.sh", "never")));

        SessionRAM session = awaitCompleted(sessionId, 20000);
        InstanceRAM failed = instance(sessionId, "step1", 1);
        assertEquals(InstanceRAM.STATE_FAILED, failed.getStatus());
        String error = failed.getErrors().iterator().next().getMsg() + failed.getErrors().iterator().next().getStackTrace();
        assertTrue(error, error.contains("exited with code 3") && error.contains("boom"));
        // Because step1 failed, step2 never got an instance and never wrote its output.
        assertNull(instance(sessionId, "step2", 1));
        assertFalse(new File(dir, "b.txt").exists());
        assertTrue(SessionDAO.getSessionsByUser(USER, false).stream()
                .filter(s -> s.getId().equals(sessionId)).findFirst().get().hasErrors());
        assertTrue(session.getTime_completed() > 0);
    }

    @Test
    public void restartOfAFailedModuleRerunsItAndItsDependents() throws Exception {
        File dir = new File(work, "restart");
        File flag = new File(dir, "fixed");
        // The script exits with 2 until the flag file exists, so the first run fails and the
        // restart succeeds.
        File flaky = script("flaky.sh", "if [ -f " + flag.getPath() + " ]; then cp \"$1\" \"$2\"; else exit 2; fi");
        String sessionId = submit(twoModules(dir, flaky, appender("after.sh", "after")));
        awaitCompleted(sessionId, 20000);
        assertEquals(InstanceRAM.STATE_FAILED, instance(sessionId, "step1", 1).getStatus());

        Files.write(flag.toPath(), new byte[0]);
        // Replies left from the first run are cleared, so await sees only what the restart sends.
        received.clear();
        em.executeMessage(factory.generateRestartModuleMessage(sessionId, "step1", null, USER));
        assertNotNull(await("restartModuleResponse", null, 5000));
        long end = System.currentTimeMillis() + 20000;
        // Both the final output and a completion time are required, since either one could appear
        // first.
        while (!new File(dir, "b.txt").exists() || SessionDAO.get(sessionId).getTime_completed() == 0) {
            assertTrue("restart did not finish", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        assertEquals("hello\nafter\n", read(new File(dir, "b.txt")));
        assertEquals(InstanceRAM.STATE_SUCCESS, instance(sessionId, "step1", 1).getStatus());
        assertEquals(InstanceRAM.STATE_SUCCESS, instance(sessionId, "step2", 1).getStatus());
    }

    @Test
    public void restartOfARunningModuleEndsTheProcessesItStarted() throws Exception {
        File dir = new File(work, "restart-running");
        File child = new File(dir, "child");
        File again = new File(dir, "again");
        // the first run starts a child and waits for it; the rerun copies its input
        File parent = script("parent.sh", "if [ -f " + again.getPath() + " ]; then cp \"$1\" \"$2\"; exit 0; fi; "
                + "sleep 30 & echo $! > " + child.getPath() + "; wait");
        String sessionId = submit(twoModules(dir, parent, appender("rr.sh", "rr")));
        awaitStarted(sessionId, "step1");
        long end = System.currentTimeMillis() + 5000;
        while (!(child.exists() && child.length() > 0)) {
            assertTrue("the module did not start its child", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // The handle is null if the process has already ended.
        ProcessHandle process = ProcessHandle.of(Long.parseLong(read(child).trim())).orElse(null);

        Files.write(again.toPath(), new byte[0]);
        received.clear();
        em.executeMessage(factory.generateRestartModuleMessage(sessionId, "step1", null, USER));
        assertNotNull(await("restartModuleResponse", null, 5000));
        // Gives the child up to 2 s (100 checks, 20 ms apart) to end after the restart.
        for (int wait = 0; process != null && process.isAlive() && wait < 100; wait++) {
            Thread.sleep(20);
        }
        assertFalse("the module's child outlived the restart", process != null && process.isAlive());
        awaitCompleted(sessionId, 20000);
        assertEquals("hello\nrr\n", read(new File(dir, "b.txt")));
    }

    @Test
    public void aModuleWritingMuchToItsOutputStreamIsNotHeldBack() throws Exception {
        File dir = new File(work, "chatty");
        // The script prints 300000 "x" characters before copying, and the test expects the run to
        // succeed with all of them captured.
        File chatty = script("chatty.sh", "head -c 300000 /dev/zero | tr '\\0' x; cp \"$1\" \"$2\"");
        String sessionId = submit(twoModules(dir, chatty, appender("quiet.sh", "quiet")));
        awaitCompleted(sessionId, 20000);
        assertEquals(InstanceRAM.STATE_SUCCESS, instance(sessionId, "step1", 1).getStatus());
        assertEquals(300000, stdout(sessionId, "step1", 1).length());
    }

    @Test
    public void pauseKillsTheRunningModuleAndResumeRunsTheRest() throws Exception {
        File dir = new File(work, "pause");
        File started = new File(dir, "started");
        // Each run adds a line to "started", so the line count shows how many times the script
        // ran.
        File slow = script("slow.sh", "echo x >> " + started.getPath() + "; sleep 2; cp \"$1\" \"$2\"");
        String sessionId = submit(twoModules(dir, slow, appender("last.sh", "last")));
        awaitStarted(sessionId, "step1");

        em.executeMessage(factory.generatePauseWorkflowMessage(sessionId));
        assertTrue(SessionDAO.isPaused(sessionId));
        // The wait is longer than the script's 2 s sleep, so a run that was not stopped would have
        // written a.txt by now.
        Thread.sleep(2500);
        assertFalse("the paused module ran on", new File(dir, "a.txt").exists());
        assertEquals(0, SessionDAO.get(sessionId).getTime_completed());

        em.executeMessage(factory.generateResumeWorkflowMessage(sessionId));
        awaitCompleted(sessionId, 20000);
        assertEquals("hello\nlast\n", read(new File(dir, "b.txt")));
        // Two lines: the run that the pause ended, and the rerun after resume.
        assertEquals(2, read(started).split("\n").length);
    }

    @Test
    public void stopEndsTheSessionAndCancelsWhatDidNotRun() throws Exception {
        File dir = new File(work, "stop");
        String sessionId = submit(twoModules(dir, script("long.sh", "sleep 5; cp \"$1\" \"$2\""), appender("no.sh", "no")));
        awaitStarted(sessionId, "step1");

        em.executeMessage(factory.generateExecutionStopWorkflowMessage(sessionId));
        // The completion time is checked right after the stop message, with no wait.
        assertTrue(SessionDAO.get(sessionId).getTime_completed() > 0);
        assertEquals(InstanceRAM.STATE_CANCELLED, instance(sessionId, "step1", 1).getStatus());
        Thread.sleep(1500);
        assertFalse(new File(dir, "a.txt").exists());
        // step2 never got an instance, because its input was never produced.
        assertNull(instance(sessionId, "step2", 1));

        // a paused session has no controller, and is stopped all the same
        String paused = submit(twoModules(new File(work, "stop-paused"), script("long2.sh", "sleep 5; cp \"$1\" \"$2\""),
                appender("no2.sh", "no")));
        awaitStarted(paused, "step1");
        em.executeMessage(factory.generatePauseWorkflowMessage(paused));
        em.executeMessage(factory.generateExecutionStopWorkflowMessage(paused));
        assertTrue(SessionDAO.get(paused).getTime_completed() > 0);
        assertEquals(InstanceRAM.STATE_CANCELLED, instance(paused, "step1", 1).getStatus());
    }

    @Test
    public void resetMovesTheSessionToTheHistoryAndReconnectSendsItsWorkflowBack() throws Exception {
        File dir = new File(work, "reset");
        String xml = twoModules(dir, appender("r1.sh", "r1"), appender("r2.sh", "r2"));
        String sessionId = submit(xml);
        awaitCompleted(sessionId, 20000);

        em.executeMessage(factory.generateResetWorkflowMessage(sessionId));
        // After the reset the session is gone from the live table and must appear in the user's
        // history list.
        assertFalse(SessionDAO.exists(sessionId));
        Thread.sleep(500);
        em.executeMessage(factory.generateListExecutionSessionHistoryMessage(USER, null, false));
        List<SessionRAM> history = ((execution.message.ListExecutionSessionsReplyMessage) await("listSessionsReply", null, 5000)).getSessions();
        assertTrue(history.stream().anyMatch(s -> s.getId().equals(sessionId)));

        em.executeMessage(factory.generateGetReconnectWorkflowXMLMessage(sessionId, null, USER, "test.pipe"));
        Message reply = await("reconnectXMLReply", null, 5000);
        // The reconnect reply returns the workflow XML exactly as submitted, apart from
        // surrounding whitespace.
        assertEquals(xml, ((execution.message.GetReconnectWorkflowXMLReplyMessage) reply).getWorkflowXML().trim());
    }

    @Test
    public void commandLogsStatusAndOutputFilesOfAnInstanceComeFromTheDatabase() throws Exception {
        File dir = new File(work, "query");
        File noisy = script("noisy.sh", "echo to-out; echo to-err >&2; cp \"$1\" \"$2\"");
        String sessionId = submit(twoModules(dir, noisy, appender("q2.sh", "q2")));
        awaitCompleted(sessionId, 20000);
        Thread.sleep(1200);
        EntityRequest eReq = new EntityRequest(sessionId, "step1", NodeRAM.TYPE_CONCRETE, 1);

        em.executeMessage(factory.generateCommandQueryMessage(eReq, USER));
        String command = ((execution.message.CommandQueryResultMessage) await("commandQueryResult", null, 5000)).getCommand();
        // The command is the script path followed by the input and output paths, separated by
        // single spaces.
        assertEquals(noisy.getPath() + " " + new File(dir, "input.txt").getPath() + " " + new File(dir, "a.txt").getPath(), command);

        em.executeMessage(factory.generateLogsQueryMessage(eReq, USER));
        String logs = ((execution.message.LogsQueryResultMessage) await("logsQueryResult", null, 5000)).getLogs();
        // The logs combine both streams, so the text from standard output and from standard error
        // are both present.
        assertTrue(logs, logs.contains("to-out") && logs.contains("to-err"));

        em.executeMessage(factory.generateExecutionStatusQueryMessage(eReq, USER));
        String statusXML = ((execution.message.ExecutionStatusQueryResponseMessage) await("execStatusQueryResponse", null, 5000)).getExecStatusXML();
        NodeRAM node = XOMUtils.xmlToNodeRAM(new Builder().build(new StringReader(statusXML)).getRootElement());
        assertEquals(1, node.getExecStatus().getNumSuccess());

        // The message is built directly, naming parameter step1.out, and asks for the files that
        // parameter produced.
        em.executeMessage(new OutputFilesQueryMessage(CLIENT, "ExecutionManager", eReq, "step1.out", CLIENT,
                OutputFilesQueryMessage.REQUESTER_POPUP_MANAGER));
        List<data.URL> files = ((execution.message.OutputFilesQueryResultMessage) await("outputFilesQueryResult", null, 5000)).getOutputFiles();
        assertEquals(new File(dir, "a.txt").getPath(), files.get(0).getPath());
    }

    @Test
    public void aWorkflowSentAsAModuleGroupRunsAndItsSessionIsListedAfterTheDatabaseReopens() throws Exception {
        File dir = new File(work, "list");
        ModuleGroup workflow = Loader.loadWorkflow(twoModules(dir, appender("l1.sh", "l1"), appender("l2.sh", "l2")));
        em.executeMessage(factory.generateExecuteWorkflowMessage(workflow, "group-key", USER, "test.pipe", null));
        Message reply = await("sessionIdResponse", null, 5000);
        // The reply echoes the temporary key sent with the group, which is how a client pairs it
        // with its request.
        assertEquals("group-key", ((execution.message.ExecutionSessionIdResponseMessage) reply).getTempKey());
        String sessionId = ((execution.message.ExecutionSessionIdResponseMessage) reply).getSessionId();
        awaitCompleted(sessionId, 20000);
        assertEquals("hello\nl1\nl2\n", read(new File(dir, "b.txt")));

        // the completion time is cached before it is written
        Thread.sleep(500);
        // The listing after shutdown must still find the session and its completion time.
        JDBCConnection.shutdown();
        em.executeMessage(factory.generateListExecutionSessionStatusMessage(USER, null));
        List<SessionRAM> sessions = ((execution.message.ListExecutionSessionsReplyMessage) await("listSessionsReply", null, 5000)).getSessions();
        SessionRAM listed = sessions.stream().filter(s -> s.getId().equals(sessionId)).findFirst().get();
        assertEquals("test.pipe", listed.getFilename());
        assertTrue(listed.getTime_completed() > 0);
    }

    // rules the jobs rest on

    @Test
    public void stoppingOneSessionsRuntimeEngineKeepsTheProcessWideJobLimit() throws Exception {
        // The submit lock is shared by the whole process: getSubmitLock must return the same
        // instance before and after an engine is started and shut down.
        SubmitLock lock = SubmitLock.getSubmitLock();
        assertTrue(lock.acquireExecutionLock());
        int available = lock.getAvailablePermits();
        RuntimeEngine engine = new RuntimeEngine(false, "999");
        engine.start();
        engine.shutdown(false);
        assertTrue(lock == SubmitLock.getSubmitLock());
        // Shutting down one engine must leave the number of free permits unchanged.
        assertEquals(available, lock.getAvailablePermits());
        // The permit taken above is returned, so later submissions are not blocked.
        lock.releaseExecutionLock();
    }
}
