/*
 * Runs ExecutableNode instances as jobs through a GridEngine and a GridManager backed by
 * LocalGridPlugin or a subclass of it. It checks each job's lifecycle from the node's events, the
 * plugin's job list, the DAOs and the processes left behind. startGrid gives each test a fresh
 * GridManager with SLOTS slots, array jobs and user management off and the global SubmitLock
 * released. newNode then creates a session, a node and a started GridEngine, which stopGrid shuts
 * down together with the manager. Recorder, the node's listener, writes the QUEUED and COMPLETE
 * columns the grid sync reads and collects every event, so tests can wait for a number of
 * instances per event type.
 */
package execution.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import data.PreferencesConstants;

import entity.EntityRequest;
import entity.dao.InstanceDAO;
import entity.dao.KilledJobsDAO;
import entity.dao.SessionDAO;
import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;
import entity.ram.SessionRAM;

import execution.ExecutionGraph;
import execution.SubmitLock;
import execution.event.ExecutionListener;
import execution.event.InstanceCompleteEvent;
import execution.event.InstanceEvent;
import execution.event.JobEvent;
import execution.event.NodeEvent;
import execution.node.ExecutableNode;
import execution.userManagement.UserManagement;
import execution.userManagement.UserUsageItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import messaging.AbstractManager;
import messaging.GenericMessage;
import messaging.Message;
import messaging.MessageKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pipeline.Preferences;

import plgrid.GridJobInfo;
import plgrid.GridJobSubmitInfo;
import plgrid.local.LocalGridPlugin;

import server.ServerManager;

/**
 * Instances of a node run as grid jobs on the local stand-in plugin, through GridEngine, the
 * submit command, GridManager and the plugin's events.
 */
public class GridExecutionTest {

    /**
     * Written as the maximum thread pool size. After jobs end, the tests expect all SLOTS permits
     * back on the submit lock, and with a 50 percent user limit they expect at most SLOTS / 2 = 2
     * jobs running at once.
     */
    private static final int SLOTS = 4;
    /**
     * Parent of every node's base path, with one subfolder per session id.
     */
    private static File work;

    /**
     * The preferences are a single global object, so settings outlive a test unless startGrid sets
     * them again; it does so only for the three keys it writes.
     */
    private final Preferences prefs = Preferences.getPreferences();
    private GridManager gridManager;
    private GridEngine engine;

    @BeforeClass
    public static void pointHomeAtTempFolder() throws Exception {
        // Redirects paths derived from user.home into a temp folder for the whole class.
        System.setProperty("user.home", Files.createTempDirectory("grid-home").toString());
        work = Files.createTempDirectory("grid-work").toFile();
    }

    @Before
    public void startGrid() {
        prefs.setPref(PreferencesConstants.KEY_MaximumThreadPoolSize, String.valueOf(SLOTS));
        prefs.setPref(PreferencesConstants.KEY_GridUseArrayJobs, "false");
        prefs.setPref(PreferencesConstants.KEY_EnableUserManagement, "false");
        // The lock is shared across tests, so it is released here to give each test a released
        // lock even if an earlier one left it held.
        SubmitLock.getSubmitLock().releaseSubmitLock();
        // Created after the preferences are set, since the manager reads them when it starts.
        gridManager = new GridManager();
    }

    @After
    public void stopGrid() {
        // Null when a test never reached newNode; only the engine from the latest newNode call is
        // shut down here.
        if (engine != null) {
            engine.shutdown(false);
        }
        gridManager.shutdown();
    }

    /** Records the node's events and keeps the job columns the grid sync reads, as the controller does. */
    private static class Recorder implements ExecutionListener {
        /**
         * Guarded by its own monitor; executionEvent notifies on it so that await wakes.
         */
        final List<NodeEvent> events = new ArrayList<NodeEvent>();

        @Override
        public void executionEvent(NodeEvent evt) {
            // Mirrors the controller. A QUEUED event with a single job id stores that job id and
            // the queue time for the instance, and COMPLETE stores the exit code. QUEUED events
            // that carry only a list of ids are recorded as events but write no row.
            if (evt.getType() == NodeEvent.TYPE.QUEUED && ((JobEvent) evt).getJobId() != null) {
                JobEvent je = (JobEvent) evt;
                InstanceDAO.setQueued(evt.getNode().createEntityRequest(evt.getIterator()), je.getInstance(), je.getJobId(), evt.getTime());
            } else if (evt.getType() == NodeEvent.TYPE.COMPLETE) {
                InstanceCompleteEvent ice = (InstanceCompleteEvent) evt;
                InstanceDAO.setComplete(evt.getNode().createEntityRequest(ice.getInstance(), null), ice.getExitCode(), evt.getTime());
            }
            // The DAO writes come before the event is added, so a test woken by await already sees
            // the stored columns.
            synchronized (events) {
                events.add(evt);
                events.notifyAll();
            }
        }

        @Override
        public void nodeComplete(EntityRequest request) {
        }

        /**
         * An event for one instance carries its number, while -1 marks an event that covers
         * several instances listed in getInstances. A Set collapses instances reported more than
         * once.
         */
        Set<Integer> instances(NodeEvent.TYPE type) {
            Set<Integer> ret = new HashSet<Integer>();
            synchronized (events) {
                for (NodeEvent e : events) {
                    if (e.getType() == type) {
                        InstanceEvent ie = (InstanceEvent) e;
                        if (ie.getInstance() != -1) {
                            ret.add(ie.getInstance());
                        } else {
                            ret.addAll(ie.getInstances());
                        }
                    }
                }
            }
            return ret;
        }

        /**
         * Unlike instances, this keeps duplicates and the arrival order; one test turns it into a
         * Set itself.
         */
        List<String> jobIds() {
            List<String> ret = new ArrayList<String>();
            synchronized (events) {
                for (NodeEvent e : events) {
                    if (e.getType() == NodeEvent.TYPE.QUEUED) {
                        JobEvent je = (JobEvent) e;
                        if (je.getJobId() != null) {
                            ret.add(je.getJobId());
                        } else {
                            ret.addAll(je.getJobIds());
                        }
                    }
                }
            }
            return ret;
        }

        /**
         * Exit codes in arrival order, so three clean instances read as "[0, 0, 0]".
         */
        List<Integer> exitCodes() {
            List<Integer> ret = new ArrayList<Integer>();
            synchronized (events) {
                for (NodeEvent e : events) {
                    if (e.getType() == NodeEvent.TYPE.COMPLETE) {
                        ret.add(((InstanceCompleteEvent) e).getExitCode());
                    }
                }
            }
            return ret;
        }

        /**
         * Waits in 100 ms slices while holding the monitor that instances re-enters, which is
         * allowed because monitors are reentrant. The final assertion needs the exact count, so
         * more instances than count also fail.
         */
        void await(NodeEvent.TYPE type, int count, long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            synchronized (events) {
                while (instances(type).size() < count && System.currentTimeMillis() < end) {
                    events.wait(100);
                }
            }
            assertEquals(type + " events", count, instances(type).size());
        }
    }

    /**
     * A node of a new session whose instance i (from 1) runs the command with %d replaced by i and
     * %b by the node's base path.
     */
    private ExecutableNode newNode(String name, final int cardinality, final String command, Recorder recorder) {
        // The session row is saved with its user before the node exists, so everything keyed by
        // this session id can find it.
        String sessionId = SessionDAO.createNew();
        SessionRAM s = new SessionRAM(sessionId);
        s.setUsername("alice");
        SessionDAO.update(s);
        ExecutionGraph graph = new ExecutionGraph();
        graph.setSessionID(sessionId);
        graph.setUsername("alice");
        // A concrete node whose command comes from the template. For "echo out%d > %bout_%d",
        // instance index 0 gets "echo out1 > " followed by the base path and "out_1".
        ExecutableNode node = new ExecutableNode(name, graph) {
            @Override
            public byte getNodeType() {
                return NodeRAM.TYPE_CONCRETE;
            }

            @Override
            public String getCommand(int index) {
                return command.replace("%d", String.valueOf(index + 1)).replace("%b", getBasePath());
            }
        };
        node.setCardinality(cardinality);
        // The trailing separator lets %b be followed directly by a file name.
        node.setBasePath(work.getPath() + File.separator + sessionId + File.separator);
        node.setExecutionListener(recorder);
        // Instance rows must exist before execute so the DAO updates from Recorder have rows to
        // change.
        InstanceDAO.insertInstances(node.createEntityRequest(), cardinality);
        // Each node gets an engine bound to its session, started here and kept in the field for
        // stopGrid.
        engine = new GridEngine(false, "", sessionId);
        engine.start();
        return node;
    }

    private static String read(String path) throws Exception {
        // Trimmed, because echo ends its output with a newline.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void instancesRunAsOneArrayJobWhenArrayJobsAreOn() throws Exception {
        prefs.setPref(PreferencesConstants.KEY_GridUseArrayJobs, "true");
        // the manager reads the preference when it starts
        gridManager.shutdown();
        gridManager = new GridManager();
        Recorder recorder = new Recorder();
        // Each instance sleeps 0.3 s so all three are active at once. It then prints run%d to its
        // stdout stream and writes out%d to its own file.
        ExecutableNode node = newNode("Copy", 3, "sleep 0.3; echo run%d; echo out%d > %bout_%d", recorder);
        engine.execute(node, null, recorder, -1);
        recorder.await(NodeEvent.TYPE.COMPLETE, 3, 15000);

        // Equal sets show that every instance was queued, started and completed.
        assertEquals(recorder.instances(NodeEvent.TYPE.QUEUED), recorder.instances(NodeEvent.TYPE.COMPLETE));
        assertEquals(recorder.instances(NodeEvent.TYPE.START), recorder.instances(NodeEvent.TYPE.COMPLETE));
        assertEquals("[0, 0, 0]", recorder.exitCodes().toString());
        for (int i = 1; i <= 3; i++) {
            // getStreamPath gives the file where the instance's stdout was captured.
            assertEquals("run" + i, read(InstanceRAM.getStreamPath(node.getBasePath(), node.getName(), null, i, InstanceRAM.EXTENSION_OUT)));
            assertEquals("out" + i, read(node.getBasePath() + "out_" + i));
        }
        // Once jobs finish, the manager must forget them and give every slot back.
        assertTrue(gridManager.getActiveJobs().isEmpty());
        assertEquals(SLOTS, gridManager.getSubmitLock().getAvailablePermits());
        Set<String> jobs = new HashSet<String>();
        // Ids of one array job share the part before the first dot, so ids such as 7.1, 7.2 and
        // 7.3 all reduce to 7 and the set holds one entry.
        for (String id : recorder.jobIds()) {
            jobs.add(id.substring(0, id.indexOf('.')));
        }
        assertEquals(1, jobs.size());
    }

    /** A grid engine that cannot be reached: every submission throws. */
    public static class UnreachablePlugin extends LocalGridPlugin {
        @Override
        public String submitJob(GridJobSubmitInfo info) {
            throw new IllegalStateException("the scheduler does not answer");
        }
    }

    @Test
    public void aSubmissionThePluginFailsErrorsTheInstanceAndFreesItsSlot() throws Exception {
        gridManager.shutdown();
        // The property is set only around the constructor and cleared in finally, so later
        // managers load the default plugin again.
        System.setProperty(GridManager.PLUGIN_PROPERTY, UnreachablePlugin.class.getName());
        try {
            gridManager = new GridManager();
        } finally {
            System.clearProperty(GridManager.PLUGIN_PROPERTY);
        }
        Recorder recorder = new Recorder();
        ExecutableNode node = newNode("Unreachable", 1, "echo never", recorder);
        engine.execute(node, null, recorder, -1);
        recorder.await(NodeEvent.TYPE.ERROR, 1, 10000);

        // A submission that throws never yields a job id, so no QUEUED event appears, and the slot
        // taken for it must be back.
        assertTrue(recorder.instances(NodeEvent.TYPE.QUEUED).isEmpty());
        assertEquals(SLOTS, gridManager.getSubmitLock().getAvailablePermits());
    }

    @Test
    public void aJobThePluginLostIsFoundBySyncAndResubmitted() throws Exception {
        Recorder recorder = new Recorder();
        ExecutableNode node = newNode("Lost", 1, "sleep 0.2", recorder);
        EntityRequest first = node.createEntityRequest(1, null);
        // submitted in an earlier run of the server, unknown to this plugin
        InstanceDAO.setQueued(first, 1, "999999999", System.currentTimeMillis() - 60000);
        engine.execute(node, null, recorder, -1);
        // One job under the recorded id shows that execute took up the existing job rather than
        // only submitting a new one.
        assertEquals(1, gridManager.getJobs("999999999").size());

        // Without the waker, each sync pass would wait out its full sleep; the finally block stops
        // the waker even if await fails.
        Thread waker = wake(gridManager.getGridJobSyncThread());
        try {
            recorder.await(NodeEvent.TYPE.COMPLETE, 1, 30000);
        } finally {
            waker.interrupt();
        }
        assertEquals("[0]", recorder.exitCodes().toString());
        Set<String> jobIds = new HashSet<String>(recorder.jobIds());
        assertEquals(1, jobIds.size());
        // The replacement job has a new id, the instance counts one resubmission and the manager
        // no longer tracks the old id.
        assertFalse(jobIds.contains("999999999"));
        assertEquals(1, InstanceDAO.getNumResubmissions(first));
        assertTrue(gridManager.getJobs("999999999").isEmpty());
    }

    /** Cuts short each sleep of the sync thread, so its passes run one after another. */
    private static Thread wake(final Thread sync) {
        Thread waker = new Thread() {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    // Only the top three frames are checked, so the sync thread is interrupted
                    // only while it is inside a Thread.sleep and not during other work.
                    StackTraceElement[] stack = sync.getStackTrace();
                    for (int i = 0; i < Math.min(3, stack.length); i++) {
                        if (stack[i].getClassName().equals(Thread.class.getName()) && stack[i].getMethodName().startsWith("sleep")) {
                            sync.interrupt();
                            break;
                        }
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ex) {
                        // Thread.sleep clears the interrupt flag when it throws, so the loop
                        // condition alone would not end the thread; returning here does.
                        return;
                    }
                }
            }
        };
        waker.setDaemon(true);
        waker.start();
        return waker;
    }

    @Test
    public void aStoppedSessionKillsItsJobs() throws Exception {
        Recorder recorder = new Recorder();
        // $$ is the shell's pid, and exec makes sleep replace the shell under that same pid, so
        // the pid file names the process that has to die.
        ExecutableNode node = newNode("Long", 2, "echo $$ > %bpid_%d; exec sleep 30", recorder);
        engine.execute(node, null, recorder, -1);
        recorder.await(NodeEvent.TYPE.START, 2, 10000);
        List<String> jobIds = recorder.jobIds();
        Thread.sleep(200); // the shells write their pids

        engine.shutdown(false);

        // Each killed job must be unknown to the plugin and listed by KilledJobsDAO.
        for (String jobId : jobIds) {
            assertEquals(null, gridManager.getPlugin().getJobInfo(jobId));
            assertTrue(KilledJobsDAO.getIDs(System.currentTimeMillis()).containsKey(jobId));
        }
        for (int i = 1; i <= 2; i++) {
            // ProcessHandle.of is empty once the process is gone. Otherwise the loop allows up to
            // 100 × 20 ms = 2 s for it to exit.
            ProcessHandle process = ProcessHandle.of(Long.parseLong(read(node.getBasePath() + "pid_" + i))).orElse(null);
            for (int wait = 0; process != null && process.isAlive() && wait < 100; wait++) {
                Thread.sleep(20);
            }
            assertFalse(process != null && process.isAlive());
        }
        // Killed jobs send no COMPLETE, and their slots come back anyway.
        assertTrue(recorder.instances(NodeEvent.TYPE.COMPLETE).isEmpty());
        assertEquals(SLOTS, gridManager.getSubmitLock().getAvailablePermits());
    }

    @Test
    public void aUsersRunningJobsNeverExceedTheUserLimit() throws Exception {
        prefs.setPref(PreferencesConstants.KEY_EnableUserManagement, "true");
        // 50 percent of SLOTS is 2, the most running jobs this user may have.
        prefs.setPref(PreferencesConstants.KEY_UserManagementLimitPercent, "50");
        Recorder recorder = new Recorder();
        ExecutableNode node = newNode("Quota", 5, "sleep 0.4", recorder);
        engine.execute(node, null, recorder, -1);

        int most = 0;
        long end = System.currentTimeMillis() + 20000;
        // Samples the plugin's running jobs every 20 ms until all five complete or 20 s pass,
        // keeping the peak in most.
        while (recorder.instances(NodeEvent.TYPE.COMPLETE).size() < 5 && System.currentTimeMillis() < end) {
            int running = 0;
            for (GridJobInfo info : gridManager.getPlugin().getJobList(null)) {
                if (info.getState() == GridJobInfo.STATE_RUNNING) {
                    running++;
                }
            }
            most = Math.max(most, running);
            Thread.sleep(20);
        }
        assertEquals(5, recorder.instances(NodeEvent.TYPE.COMPLETE).size());
        // Equality also checks that the limit was actually reached, not only that it was
        // respected.
        assertEquals(SLOTS / 2, most);
        // Once all jobs finish, user management keeps no usage item for the session.
        for (UserUsageItem item : UserManagement.getUserManagement().getUserUsageItems()) {
            assertNotEquals(node.getSessionId(), item.sessionId);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theServersJobReportListsThePluginsTheManagersAndTheDatabasesJobs() throws Exception {
        Recorder recorder = new Recorder();
        // sleep 30 keeps the job running while the report is taken.
        ExecutableNode node = newNode("Report", 1, "sleep 30", recorder);
        engine.execute(node, null, recorder, -1);
        recorder.await(NodeEvent.TYPE.START, 1, 10000);
        String jobId = recorder.jobIds().get(0);

        // The request below is sent as this admin user.
        prefs.setPref(PreferencesConstants.KEY_ServerAdmins, "admin");
        final BlockingQueue<Message> replies = new LinkedBlockingQueue<Message>();
        // The instance initializer runs inside the ServerManager constructor. It subscribes the
        // collector and calls the protected executeMessage directly on the test thread, and
        // replies go into the queue.
        new ServerManager(new String[0]) {
            {
                addSubscriber(new AbstractManager("Terminal") {
                    @Override
                    public void enqueueMessage(Message m) {
                        replies.add(m);
                    }

                    @Override
                    protected void executeMessage(Message message) {
                    }
                });
                Message request = new GenericMessage("NetworkManager@t1&ServerTerminalManager", getName(), "jobReport",
                        new HashMap<MessageKeys, Object>());
                request.setUsername("admin");
                executeMessage(request);
            }
        };
        // Waits up to 5 s for the reply; a missing reply is null and fails the test on the next
        // line.
        Message reply = replies.poll(5, TimeUnit.SECONDS);
        // The report is a list of three collections of job ids stored under SerializableObject;
        // the message says which source each one comes from.
        List<Object> report = (List<Object>) ((Map<MessageKeys, Object>) reply.getObject()).get(MessageKeys.SerializableObject);
        assertEquals("plugin, manager and database jobs", 3, report.size());
        for (Object jobs : report) {
            assertTrue(((java.util.Collection<String>) jobs).contains(jobId));
        }
    }
}
