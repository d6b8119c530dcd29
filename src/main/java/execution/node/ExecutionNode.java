/*
 * Base for the runnable nodes of an execution graph. Each node reads its session and, by default,
 * its username from the owning ExecutionGraph, and returns null or empty values when it has no
 * graph. A controller asks for a SchedulerCommand, which hands the node to an ExecutionBridge. The
 * node keeps the last command built so that stop() can halt it. Status changes become NodeEvent
 * objects passed to one listener. The listener must be set before events fire, or they are only
 * logged and dropped. Completion events run the instancesCompleted hook before the listener sees
 * them.
 */
package execution.node;

import data.LoopIterator;

import entity.EntityRequest;

import execution.ExecutionBridge;
import execution.ExecutionGraph;
import execution.SchedulerCommand;
import execution.controllers.ExecutionController;
import execution.event.ExecutionListener;
import execution.event.InstanceCompleteEvent;
import execution.event.InstanceErrorEvent;
import execution.event.InstanceEvent;
import execution.event.JobEvent;
import execution.event.NodeEvent;
import execution.event.TransferEvent;
import execution.event.TranslateEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import util.graph.Node;

/**
 * A node of an execution graph: something the engines run for a session, with its placement,
 * paths, listener and the events it fires.
 */
public abstract class ExecutionNode extends Node {

    /**
     * Overrides the graph's username when set; while null, getUsername falls back to the graph's
     * value.
     */
    private String username;
    private String basePath;
    private String localBasePath;
    /** null: runs on this host */
    protected String hostName;
    protected String submissionQueue;
    protected boolean cancelled;
    /**
     * Marked transient, so a serialized copy of the node has no listener and no current command;
     * they stay null until set again.
     */
    protected transient ExecutionListener listener;
    /**
     * Holds only the most recent command from getControllerCommand; each call replaces the one
     * before.
     */
    private transient SchedulerCommand currentCommand;

    public ExecutionNode(String name, ExecutionGraph graph) {
        super(name, graph);
    }

    public abstract byte getNodeType();

    @Override
    public ExecutionGraph getGraph() {
        // Narrows the inherited graph field to the ExecutionGraph type that the constructor takes.
        return (ExecutionGraph) graph;
    }

    public String getSessionId() {
        return graph == null ? null : getGraph().getSessionID();
    }

    public String getUsername() {
        // For example, with no username set and a graph whose user is "u", this returns "u"; with
        // no graph it returns null.
        if (username == null && graph != null) {
            return getGraph().getUsername();
        }
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getLocalBasePath() {
        return localBasePath;
    }

    public void setLocalBasePath(String localBasePath) {
        this.localBasePath = localBasePath;
    }

    public boolean isLocal() {
        return hostName == null;
    }

    public String getHostName() {
        return hostName;
    }

    public String getSubmissionQueue() {
        return submissionQueue;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * True when the node must not run in this iteration: it was cancelled, or a parent was.
     */
    public boolean shouldNodeBeCancelled(LoopIterator iterator) {
        // A node's own flag wins at once; otherwise only its direct parents are looked at, not
        // nodes further up the graph.
        if (cancelled) {
            return true;
        }
        if (graph != null) {
            for (ExecutionNode parent : getGraph().getParents(name)) {
                if (parent.isCancelled()) {
                    return true;
                }
            }
        }
        return false;
    }

    public Iterable<ExecutionNode> getChildren() {
        if (graph == null) {
            // A detached node has no children, so this returns a new empty list rather than null.
            return new ArrayList<ExecutionNode>();
        }
        return getGraph().getChildren(name);
    }

    /**
     * Stops the command this node is running, if any.
     */
    public void stop() {
        // Reads the field once, so a command swapped or cleared by another thread between the null
        // check and the call cannot cause a NullPointerException.
        SchedulerCommand sc = currentCommand;
        if (sc != null) {
            sc.stop();
        }
    }

    public void setExecutionListener(ExecutionListener listener) {
        this.listener = listener;
    }

    public ExecutionListener getExecutionListener() {
        return listener;
    }

    /**
     * The command a controller queues for this node: it prepares the node and hands it to the
     * bridge, which picks the engine.
     */
    public SchedulerCommand getControllerCommand(LoopIterator iterator, ExecutionController controller,
            ExecutionListener listener, ExecutionBridge bridge) {
        // The iterator is captured from the argument, while execute reads execListener and
        // execBridge from the SchedulerCommand it was built with.
        SchedulerCommand sc = new SchedulerCommand(this, listener, bridge, iterator) {
            @Override
            public void execute() {
                runCommand(iterator, execListener, execBridge);
            }
        };
        currentCommand = sc;
        return sc;
    }

    /**
     * What the controller command does; nodes that need preparing override it.
     */
    protected void runCommand(LoopIterator iterator, ExecutionListener execListener, ExecutionBridge execBridge) {
        // The default only forwards to the bridge; overrides can do their own work first and then
        // call this.
        execBridge.execute(this, iterator, execListener);
    }

    // entity requests

    public EntityRequest createEntityRequest() {
        // The overloads build the same session, name and type key and differ only in how the
        // iteration or instance is identified.
        return EntityRequest.create(getSessionId(), getName(), getNodeType());
    }

    public EntityRequest createEntityRequest(LoopIterator iterator) {
        return EntityRequest.create(getSessionId(), getName(), getNodeType(), iterator);
    }

    public EntityRequest createEntityRequest(int instance) {
        return EntityRequest.create(getSessionId(), getName(), getNodeType(), instance);
    }

    public EntityRequest createEntityRequest(int instance, String iteration) {
        return EntityRequest.create(getSessionId(), getName(), getNodeType(), instance, iteration);
    }

    // events

    protected void fire(NodeEvent evt) {
        // Reads the field once, for the same reason as stop(), so a listener cleared by another
        // thread mid-call is not dereferenced.
        ExecutionListener l = listener;
        if (l != null) {
            l.executionEvent(evt);
        } else {
            // Logged at FINE, which is below the default INFO level, so events without a listener
            // pass silently unless fine logging is on.
            Logger.getLogger(ExecutionNode.class.getName()).log(Level.FINE, "No listener for " + evt);
        }
    }

    public void fireEvent(NodeEvent.TYPE type, LoopIterator iterator) {
        // TRANSLATE is the only type that gets its own event class; every other type uses a plain
        // NodeEvent.
        if (type == NodeEvent.TYPE.TRANSLATE) {
            fire(new TranslateEvent(this, iterator));
        } else {
            fire(new NodeEvent(this, type, iterator));
        }
    }

    public void fireErrorEvent(LoopIterator iterator, String error, Throwable t) {
        // Passes -1 as the instance and false for continueToRun.
        fireErrorEvent(iterator, -1, error, t, false);
    }

    public void fireErrorEvent(LoopIterator iterator, int instance, String error) {
        fireErrorEvent(iterator, instance, error, null, false);
    }

    public void fireErrorEvent(LoopIterator iterator, int instance, String error, Throwable t) {
        fireErrorEvent(iterator, instance, error, t, false);
    }

    public void fireErrorEvent(LoopIterator iterator, int instance, String error, Throwable t, boolean continueToRun) {
        InstanceErrorEvent evt = new InstanceErrorEvent(this, iterator, instance, error);
        if (t != null) {
            // The stack trace is attached only when a throwable is given; the message alone is
            // sent otherwise.
            evt.setStackTrace(t);
        }
        evt.setContinueToRun(continueToRun);
        fire(evt);
    }

    public void fireInstanceEvent(NodeEvent.TYPE type, LoopIterator iterator, int instance) {
        fire(new InstanceEvent(this, type, iterator, instance));
    }

    public void fireInstancesEvent(NodeEvent.TYPE type, LoopIterator iterator, List<Integer> instances) {
        fire(new InstanceEvent(this, type, iterator, instances));
    }

    /**
     * A null exit code (the process result is unknown) is reported as -1.
     */
    public void fireInstanceCompleteEvent(LoopIterator iterator, int instance, Integer exitCode) {
        InstanceCompleteEvent evt = new InstanceCompleteEvent(this, iterator, instance);
        // For example, an exit code of null is reported as -1, while 0 or 3 pass through
        // unchanged; the hook gets the same value as the event.
        evt.setExitCode(exitCode == null ? -1 : exitCode);
        // The hook runs before fire, so any state it updates is already in place when the listener
        // handles the event.
        instancesCompleted(iterator, Collections.singletonList(instance), evt.getExitCode());
        fire(evt);
    }

    public void fireInstancesCompleteEvent(LoopIterator iterator, List<Integer> instances) {
        InstanceCompleteEvent evt = new InstanceCompleteEvent(this, iterator, instances);
        // A batch completion always reports exit code 0 for every instance in the list.
        evt.setExitCode(0);
        instancesCompleted(iterator, instances, 0);
        fire(evt);
    }

    /**
     * Hook for nodes that track their finished instances.
     */
    protected void instancesCompleted(LoopIterator iterator, Collection<Integer> instances, int exitCode) {
    }

    /**
     * The single and list forms match one job id to one instance, or a list of ids to a list of
     * instances.
     */
    public void fireJobEvent(NodeEvent.TYPE type, LoopIterator iterator, int instance, String jobId) {
        fire(new JobEvent(this, type, iterator, instance, jobId));
    }

    public void fireJobsEvent(NodeEvent.TYPE type, LoopIterator iterator, List<Integer> instances, List<String> jobIds) {
        fire(new JobEvent(this, type, iterator, instances, jobIds));
    }

    /**
     * The byte counts go into the event unchanged; no ratio is worked out here.
     */
    public void fireTransferEvent(LoopIterator iterator, long transferred, long total) {
        fire(new TransferEvent(this, iterator, transferred, total));
    }
}
