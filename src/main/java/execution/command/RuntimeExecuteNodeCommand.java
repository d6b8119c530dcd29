/*
 * Lists the instances to run, either 1 to the node's cardinality or the one given. For each it
 * takes a SubmitLock permit, skips instances the node no longer needs, and starts a process.
 * runInstance builds the command line, prefixed by sudo -u with the mapped user when privilege
 * escalation is on, and starts it in the node's base path. It then registers a RuntimeJob with the
 * engine and starts two stream readers and a RuntimeJobObserver. The permit passes to the observer
 * on success and is released directly on every other path; stop sets a flag and interrupts the
 * thread in execute.
 */
package execution.command;

import data.LoopIterator;
import data.parameter.Parameter;

import entity.ram.InstanceRAM;

import execution.SchedulerCommand;
import execution.SubmitLock;
import execution.event.ExecutionListener;
import execution.event.NodeEvent;
import execution.node.ExecutableNode;
import execution.runtime.RuntimeEngine;
import execution.runtime.RuntimeJob;
import execution.runtime.RuntimeJobObserver;
import execution.runtime.RuntimeStreamReader;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Constants;

import translation.ParameterArgument;

import util.NativeCalls;

/**
 * Runs the instances of a node as processes on this machine. Each instance waits for a permit of
 * the process-wide SubmitLock, is started, and is then watched by a RuntimeJobObserver, which
 * frees the permit and reports the completion.
 */
public class RuntimeExecuteNodeCommand extends SchedulerCommand {

    private static final Logger logger = Logger.getLogger(RuntimeExecuteNodeCommand.class.getName());

    private final ExecutableNode node;
    private final RuntimeEngine engine;
    private final boolean usePrivilegeEscalation;
    private final int instance;
    private volatile boolean stopped;
    /**
     * The thread currently inside execute, so stop can interrupt a wait for a permit; cleared in
     * the finally block.
     */
    private volatile Thread runner;

    /**
     * @param instance the instance to run, or -1 for every instance of the node
     */
    public RuntimeExecuteNodeCommand(ExecutableNode node, RuntimeEngine engine, ExecutionListener listener,
            boolean usePrivilegeEscalation, LoopIterator iterator, int instance) {
        super(node, listener, null, iterator);
        this.node = node;
        this.engine = engine;
        this.usePrivilegeEscalation = usePrivilegeEscalation;
        this.instance = instance;
    }

    @Override
    public void execute() {
        runner = Thread.currentThread();
        List<Integer> instances = new LinkedList<Integer>();
        if (instance == -1) {
            // Example: cardinality 3 gives instances 1, 2 and 3.
            for (int i = 1; i <= node.getCardinality(); i++) {
                instances.add(i);
            }
        } else {
            instances.add(instance);
        }

        SubmitLock submitLock = SubmitLock.getSubmitLock();
        try {
            for (int i : instances) {
                // A false return from the lock, or a stop, ends the command without holding a
                // permit.
                if (stopped || !submitLock.acquireExecutionLock()) {
                    return;
                }
                // Checked again because stop may have come while waiting; the permit just taken
                // must go back.
                if (stopped) {
                    submitLock.releaseExecutionLock();
                    return;
                }
                if (!node.needsRunning(i)) {
                    // completed before a restart, or cancelled while it waited
                    submitLock.releaseExecutionLock();
                    continue;
                }
                runInstance(i, submitLock);
            }
        } finally {
            runner = null;
        }
    }

    private void runInstance(int i, SubmitLock submitLock) {
        node.fireInstanceEvent(NodeEvent.TYPE.SUBMIT, iterator, i);
        Process process;
        try {
            // instance numbers start at 1, command indexes at 0
            String command = node.getCommand(i - 1);
            makeOutputDirectories(node, i - 1, usePrivilegeEscalation);
            List<String> commandLine = new LinkedList<String>();
            if (usePrivilegeEscalation) {
                commandLine.add("sudo");
                commandLine.add("-u");
                commandLine.add(Constants.getMappedUser(node.getUsername()));
            }
            // the command line is split at white space, as Runtime.exec does
            StringTokenizer st = new StringTokenizer(command);
            while (st.hasMoreTokens()) {
                commandLine.add(st.nextToken());
            }
            ProcessBuilder pb = new ProcessBuilder(commandLine);
            // The base path becomes the working directory only if it names an existing directory;
            // otherwise the process inherits this one's.
            if (node.getBasePath() != null && new File(node.getBasePath()).isDirectory()) {
                pb.directory(new File(node.getBasePath()));
            }
            process = pb.start();
        } catch (Exception ex) {
            // Any failure to build the command or start the process frees the permit at once,
            // since no observer will exist to free it.
            submitLock.releaseExecutionLock();
            logger.log(Level.WARNING, "Unable to start " + node.getName() + " instance " + i, ex);
            node.fireErrorEvent(iterator, i, "Unable to start the process of " + node.getName() + " instance " + i
                    + ": " + ex.getMessage(), ex);
            return;
        }

        // Both events carry the process id as the job id; the job is registered with the engine
        // between them.
        node.fireJobEvent(NodeEvent.TYPE.QUEUED, iterator, i, String.valueOf(process.pid()));
        RuntimeJob job = new RuntimeJob(node, iterator, process, i);
        engine.addActiveJob(job);
        node.fireJobEvent(NodeEvent.TYPE.START, iterator, i, String.valueOf(process.pid()));

        // The same stream paths as the grid command uses, under the base path or the empty string.
        String basePath = node.getBasePath() != null ? node.getBasePath() : "";
        new RuntimeStreamReader(job, RuntimeStreamReader.Stream.STDOUT,
                InstanceRAM.getStreamPath(basePath, node.getName(), iterator, i, InstanceRAM.EXTENSION_OUT),
                engine, execListener).start();
        new RuntimeStreamReader(job, RuntimeStreamReader.Stream.STDERR,
                InstanceRAM.getStreamPath(basePath, node.getName(), iterator, i, InstanceRAM.EXTENSION_ERROR),
                engine, execListener).start();
        // RuntimeJob counts three readers; only two exist.
        job.streamReaderDone();
        // Takes over the permit: from here this command no longer releases it.
        new RuntimeJobObserver(job, execListener, engine, submitLock).start();
    }

    /**
     * The folders the instance's output files go to must exist before it runs (the grid command
     * uses this too).
     */
    static void makeOutputDirectories(ExecutableNode node, int index, boolean usePrivilegeEscalation) {
        List<ParameterArgument> outputs = new LinkedList<ParameterArgument>();
        for (Parameter p : node.getParameters()) {
            if (!p.isInput() && Parameter.TYPE_FILE.equals(p.getParameterType())) {
                // Index is zero-based, so callers fetch instance i's arguments with i - 1.
                outputs.addAll(node.getInstanceArguments(p, index));
            }
        }
        if (node.getModule() == null) {
            // a node rebuilt from XML (run for another server) has its arguments but no
            // parameters: the folders of all its file arguments are made
            for (String id : node.getParameterArgumentMatrix().getParameterIds()) {
                for (ParameterArgument pa : node.getParameterArguments(id)) {
                    if (Parameter.TYPE_FILE.equals(pa.getParameterType())) {
                        outputs.add(pa);
                    }
                }
            }
        }
        for (ParameterArgument pa : outputs) {
            // A URL argument contributes its path part, any other its string value.
            String path = pa.isURL() ? pa.getURL().getPath() : pa.getString();
            File parent = path == null ? null : new File(path).getParentFile();
            // Example: a path out.txt has no parent and is skipped; /data/run/out.txt makes
            // /data/run if missing.
            if (parent == null || parent.exists()) {
                continue;
            }
            if (usePrivilegeEscalation) {
                // With escalation the folder is made through NativeCalls for the mapped user;
                // otherwise by this process, parents included.
                NativeCalls.makeDir(parent.getPath(), Constants.getMappedUser(node.getUsername()));
            } else {
                parent.mkdirs();
            }
        }
    }

    @Override
    public void stop() {
        // The interrupt reaches a thread waiting for a permit; stop does not touch processes
        // already started.
        stopped = true;
        Thread t = runner;
        if (t != null) {
            t.interrupt();
        }
    }
}
