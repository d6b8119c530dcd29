/*
 * Schedules one session's flattened workflow graph and writes every node event it receives to the
 * database. Control runs from start or submitNodes, which submit root nodes, through
 * executionEvent, which persists each event and hands completions to the PostActionThread, then
 * back through completeAfterPostActions and instanceDone, which count finished instances per node.
 * Once a node has all its instances, nodeDone releases or drops its children; an emptied loop body
 * goes to iterationDone, an emptied root graph to finishSession. The maps share keys: graphStates
 * is keyed by iteration, "" for the root, and doneInstances and failedNodes by "iteration|node".
 * The halted flag makes every callback return early after a stop, pause or reset.
 */
package execution.controllers;

import data.LoopIterator;
import data.module.ModuleGroup;
import data.parameter.Parameter;

import entity.EntityRequest;
import entity.dao.InstanceDAO;
import entity.dao.NodeDAO;
import entity.dao.SessionDAO;
import entity.ram.ConcreteInstanceRAM;
import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;
import entity.ram.SessionRAM;
import entity.ram.TransformerInstanceRAM;
import entity.ram.WebServiceInstanceRAM;

import execution.ExecutionBridge;
import execution.ExecutionGraph;
import execution.ExecutionGraphState;
import execution.ExecutionManager;
import execution.event.InstanceCompleteEvent;
import execution.event.InstanceErrorEvent;
import execution.event.InstanceEvent;
import execution.event.JobEvent;
import execution.event.NodeEvent;
import execution.event.TransferEvent;
import execution.event.TranslateEvent;
import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.postAction.PostActionCollection;
import execution.postAction.PostActionThread;
import execution.status.StatusSubscriberManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import nu.xom.Attribute;
import nu.xom.Element;

import translation.ParameterArgument;
import translation.WorkflowFlattener;

/**
 * Runs the execution graph of one session. Root nodes are submitted first; a node's children are
 * submitted once all their parents are done, in the iteration the parent ran in; the body of a loop
 * runs once per iteration, one iteration after the other. Every node event
 * is written to the database here (the instance state columns are set nowhere else), completions
 * pass through the PostActionThread, and the session is finished when no node is left to run.
 */
public class ExecutionGraphController extends AbstractExecutionController {

    private static final Logger logger = Logger.getLogger(ExecutionGraphController.class.getName());

    /**
     * The module group that createRootGraph flattens; it is kept so the graph can be rebuilt
     * later.
     */
    private final ModuleGroup workflow;
    /**
     * Replaced as a whole by createRootGraph, so every reader sees either the old graph or a fully
     * built new one.
     */
    private volatile ExecutionGraph rootGraph;
    /**
     * Receives completion events and calls completeAfterPostActions once their post actions are
     * done; it is only started by startThreads.
     */
    private final PostActionThread postActionThread;
    /**
     * One state per running graph: the key "" holds the root graph, and keys such as "L:2" hold
     * one iteration of a loop body.
     */
    private final Map<String, ExecutionGraphState> graphStates = new ConcurrentHashMap<String, ExecutionGraphState>();
    /** iteration|node -> instances that are done */
    private final Map<String, Set<Integer>> doneInstances = new ConcurrentHashMap<String, Set<Integer>>();
    /** iteration|node of nodes with at least one failed instance */
    private final Set<String> failedNodes = Collections.synchronizedSet(new HashSet<String>());
    /** iteration of a loop body -> the loop running it */
    private final Map<String, LoopRun> loopRuns = new ConcurrentHashMap<String, LoopRun>();
    private volatile boolean silentPostRun;
    /**
     * Set by stopWorkflow, pauseWorkflow, stopForRestart and resetWorkflow, and cleared by start
     * and submitNodes; while it is set, event and completion callbacks return without acting.
     */
    private volatile boolean halted;
    /**
     * Guarded by the synchronized startThreads, so the post action thread and this controller's
     * own thread are each started at most once.
     */
    private boolean threadStarted;

    public ExecutionGraphController(ExecutionManager executionManager, ExecutionBridge executionBridge,
            SessionRAM session, String cacheDir, boolean usePrivelegeEscalation, ModuleGroup workflow) {
        // The graph is built in the constructor, so getNode works before start is called.
        super(executionManager, executionBridge, session, cacheDir, usePrivelegeEscalation);
        this.workflow = workflow;
        this.postActionThread = new PostActionThread(this, session);
        setName("ExecutionGraphController:" + session.getId());
        createRootGraph();
    }

    /**
     * Builds the execution graph of the workflow again.
     */
    public final void createRootGraph() {
        // Loops come back as nodes whose sub-graph is their body; findNode and runIteration rely
        // on this.
        ExecutionGraph graph = WorkflowFlattener.flattenWorkflow(workflow, false);
        graph.setSessionID(session.getId());
        graph.setUsername(session.getUsername());
        // Staging nodes are added under the session's base path, or under a generated one when the
        // session has none.
        WorkflowFlattener.addStagingNodes(graph, session.getBasepath() != null ? session.getBasepath() : generateBasePath());
        // The field is assigned only after the staging nodes are in, so no reader sees a
        // half-built graph.
        rootGraph = graph;
    }

    public SessionRAM getSession() {
        return session;
    }

    /**
     * A node of the graph or of the body of one of its loops.
     */
    public ExecutionNode getNode(String name) {
        return findNode(rootGraph, name);
    }

    /**
     * The values that a conditional node routed to an output, for one instance or all of them: they
     * stay on the node, since the outputs table holds those of concrete instances only.
     */
    public List<String> getRoutedValues(EntityRequest eReq, String paramId) {
        // An unknown node, or a parameter with no arguments, yields an empty list, never null.
        List<String> ret = new LinkedList<String>();
        ExecutionNode node = getNode(eReq.getNodeName());
        if (!(node instanceof ExecutableNode) || ((ExecutableNode) node).getParameterArguments(paramId) == null) {
            return ret;
        }
        for (ParameterArgument pa : ((ExecutableNode) node).getParameterArguments(paramId)) {
            // With all instances requested every value is returned; otherwise only the arguments
            // whose predecessor instance equals the requested one are kept, e.g. instance 2 keeps
            // only the values routed from instance 2.
            if (eReq.isAllInstances() || eReq.getInstance() != null && eReq.getInstance() == pa.getPredecessorInstance()) {
                ret.add(pa.getValueAsString());
            }
        }
        return ret;
    }

    /**
     * Depth-first: the given graph is searched before any loop body, so when nested bodies reuse a
     * name, the outermost match wins.
     */
    private static ExecutionNode findNode(ExecutionGraph graph, String name) {
        ExecutionNode node = graph.getNode(name);
        if (node != null) {
            return node;
        }
        for (ExecutionNode n : graph.getNodes()) {
            if (n instanceof ExecutableNode && ((ExecutableNode) n).getSubGraph() != null) {
                node = findNode(((ExecutableNode) n).getSubGraph(), name);
                if (node != null) {
                    return node;
                }
            }
        }
        return null;
    }

    public ExecutionGraphState getExecutionGraphState(String iteration) {
        // A null iteration is the root graph, stored under the empty key.
        String key = iteration == null ? "" : iteration;
        ExecutionGraphState state = graphStates.get(key);
        if (state == null) {
            // Any key without a state gets one over rootGraph with no parent node; putIfAbsent
            // makes concurrent callers share a single instance.
            state = new ExecutionGraphState(null, rootGraph);
            ExecutionGraphState old = ((ConcurrentHashMap<String, ExecutionGraphState>) graphStates).putIfAbsent(key, state);
            if (old != null) {
                state = old;
            }
        }
        return state;
    }

    /**
     * Starts the scheduler the first time, then submits the root nodes of the graph. Called again
     * when the graph has been rebuilt, it starts the whole graph over.
     */
    @Override
    public void start() {
        startThreads();
        halted = false;
        // Clearing all run state makes a second start run the whole graph from the beginning.
        graphStates.clear();
        loopRuns.clear();
        doneInstances.clear();
        failedNodes.clear();
        ExecutionGraphState state = getExecutionGraphState(null);
        // Every node is marked incomplete before anything is submitted, so a root that finishes at
        // once cannot leave the state empty and end the session early.
        for (ExecutionNode node : rootGraph.getNodes()) {
            state.addIncompleteNode(node.getName());
        }
        // A start time of 0 means the session never started, so only the first start records it.
        if (session.getTime_started() == 0) {
            SessionDAO.event_started(session.getId());
        }
        // A copy is iterated so submission cannot disturb the graph's own list.
        for (ExecutionNode node : new ArrayList<ExecutionNode>(rootGraph.getRootNodes())) {
            // The node must be marked running before it is submitted, because nodeDone ignores
            // nodes that are not running.
            state.addRunningNode(node.getName());
            submitNodeCommand(node, null);
        }
        // A graph with no nodes finishes the session at once.
        if (!state.hasIncompleteNodes()) {
            finishSession();
        }
    }

    private synchronized void startThreads() {
        if (!threadStarted) {
            threadStarted = true;
            postActionThread.start();
            super.start();
        }
    }

    /**
     * Marks the nodes that finished in an earlier run of this session (a restart after the
     * process or the controller stopped) as done, so that their children may run.
     */
    public void loadStateFromDatabase() {
        // Only top-level nodes without an iteration are checked; the graph state is left alone and
        // only the children's parent-done flags are set.
        for (ExecutionNode node : rootGraph.getNodes()) {
            if (isFinishedInDatabase(node, null)) {
                for (ExecutionNode child : node.getChildren()) {
                    child.setParentAsDone(node.getName());
                }
            }
        }
    }

    /**
     * A node counts as finished only when it has stored instances and all of them succeeded: 3 of
     * 3 gives true, 2 of 3 gives false, and 0 stored gives false.
     */
    private boolean isFinishedInDatabase(ExecutionNode node, String iteration) {
        if (!(node instanceof ExecutableNode)) {
            return false;
        }
        EntityRequest eReq = node.createEntityRequest();
        eReq.setIteration(iteration);
        int all = InstanceDAO.getNumInstances(eReq);
        eReq.setState(InstanceRAM.STATE_SUCCESS);
        return all > 0 && InstanceDAO.getNumInstances(eReq) == all;
    }

    /**
     * Submits the given nodes again (a restart); they and their descendants count as not done.
     */
    public void submitNodes(List<ExecutionNode> nodes, String iteration) {
        startThreads();
        halted = false;
        // The iteration string is parsed back into an iterator for submitNodeCommand.
        LoopIterator iterator = iteration == null ? null : new LoopIterator(iteration);
        ExecutionGraphState state = getExecutionGraphState(iteration);
        SessionDAO.resume(session.getId());
        for (ExecutionNode node : nodes) {
            // The node and all its descendants are reset: the failure mark is cleared and
            // doneInstances is seeded from the database, so only the instances not yet finished
            // must report. With cardinality 4 and instances 1 and 3 stored as succeeded, done is
            // {1,3}, and the node ends once 2 and 4 report.
            List<String> names = new LinkedList<String>();
            names.add(node.getName());
            names.addAll(node.getChildrenNamesRecursive());
            for (String name : names) {
                ExecutionNode n = getNode(name);
                String key = key(iteration, name);
                failedNodes.remove(key);
                doneInstances.put(key, finishedInstances(n, iteration));
                state.addIncompleteNode(name);
            }
        }
        // Submission waits until every affected node is marked, so a node that finishes quickly
        // cannot empty the state while siblings are still unmarked.
        for (ExecutionNode node : nodes) {
            state.addRunningNode(node.getName());
            submitNodeCommand(node, iterator);
        }
    }

    private Set<Integer> finishedInstances(ExecutionNode node, String iteration) {
        // A synchronized set, because instanceDone adds to it from several threads.
        Set<Integer> ret = Collections.synchronizedSet(new HashSet<Integer>());
        EntityRequest eReq = node.createEntityRequest();
        eReq.setIteration(iteration);
        // a cancelled instance stays done too: a restart runs neither
        for (int state : new int[] { InstanceRAM.STATE_SUCCESS, InstanceRAM.STATE_CANCELLED }) {
            eReq.setState(state);
            for (InstanceRAM instance : InstanceDAO.getInstances(eReq, false)) {
                ret.add(instance.getNumber());
            }
        }
        return ret;
    }

    @Override
    public void executionEvent(NodeEvent evt) {
        if (halted) {
            return;
        }
        ExecutionNode node = evt.getNode();
        LoopIterator iterator = evt.getIterator();
        // The request names this node in the event's iteration; every DAO call below writes
        // through it.
        EntityRequest eReq = node.createEntityRequest(iterator);
        long time = evt.getTime();
        // Any failure while recording is only logged, and the status update after the switch is
        // still sent.
        try {
            if (!(node instanceof ExecutableNode)) {
                // a staging or post-processing node is recorded, so that its errors reach the status
                NodeDAO.insert(node, null, eReq.getIteration());
            }
            switch (evt.getType()) {
            case TRANSLATE:
                persistTranslation((TranslateEvent) evt, node, eReq, iterator);
                // A node with a sub-graph is a loop: its body is run, starting with iteration 1,
                // instead of commands.
                if (node instanceof ExecutableNode && ((ExecutableNode) node).getSubGraph() != null) {
                    runIteration((ExecutableNode) node, iterator, 1);
                } else if (node instanceof ExecutableNode) {
                    // a cancelled instance (before a pause too) does not run, nor does any on its outputs
                    List<Integer> cancelled = ((ExecutableNode) node).getInstancesOnCancelled();
                    // The instances the node reports as cancelled are joined by those already
                    // stored as cancelled.
                    EntityRequest before = node.createEntityRequest(iterator);
                    before.setState(InstanceRAM.STATE_CANCELLED);
                    for (InstanceRAM instance : InstanceDAO.getInstances(before, false)) {
                        cancelled.add(instance.getNumber());
                    }
                    if (!cancelled.isEmpty()) {
                        cancelInstances(node.getName(), eReq.getIteration(), cancelled);
                    }
                }
                break;
            case BACKLOG:
                InstanceDAO.setBacklogged(eReq, time);
                break;
            case INIT:
                // When no instances are stored yet, the translation is written first, so the
                // initialization times have rows to land on.
                if (node instanceof ExecutableNode && InstanceDAO.getNumInstances(eReq) == 0) {
                    persistTranslation(new TranslateEvent(node, iterator), node, eReq, iterator);
                }
                if (node.getNodeType() != NodeRAM.TYPE_CONDITIONAL && node.getNodeType() != NodeRAM.TYPE_TRANSFORMER) {
                    // their tables have no initialization time
                    InstanceDAO.setInitialized(eReq, instancesOf((InstanceEvent) evt), time);
                }
                break;
            case SUBMIT:
                InstanceDAO.setSubmitted(eReq, instancesOf((InstanceEvent) evt), time);
                break;
            case QUEUED: {
                // A job event holds either one instance with one job id or parallel lists of
                // instances and job ids.
                JobEvent je = (JobEvent) evt;
                if (je.getJobId() != null) {
                    InstanceDAO.setQueued(eReq, je.getInstance(), je.getJobId(), time);
                } else {
                    InstanceDAO.setQueued(eReq, je.getInstances(), je.getJobIds(), time);
                }
                break;
            }
            case START:
                // Start times are set per instance, each through its own instance request.
                for (int instance : instancesOf((InstanceEvent) evt)) {
                    InstanceDAO.setTime_started(instanceRequest(node, instance, iterator), time);
                }
                break;
            case COMPLETE: {
                InstanceCompleteEvent ice = (InstanceCompleteEvent) evt;
                for (int instance : instancesOf(ice)) {
                    // a conditional instance is stored as true by exit code 1, as false by 0
                    Boolean result = node instanceof ExecutableNode ? ((ExecutableNode) node).getConditionResult(instance) : null;
                    InstanceDAO.setComplete(instanceRequest(node, instance, iterator),
                            result == null ? ice.getExitCode() : result ? 1 : 0, time);
                    if (node.getNodeType() == NodeRAM.TYPE_WEBSERVICE || node.getNodeType() == NodeRAM.TYPE_TRANSFORMER) {
                        storeResult((ExecutableNode) node, instance, iterator);
                    }
                }
                // Only the completion times are written here; done counting happens later, in
                // completeAfterPostActions. A non-executable node is passed as null.
                postActionThread.add(new PostActionCollection(ice,
                        node instanceof ExecutableNode ? (ExecutableNode) node : null, iterator));
                break;
            }
            case ERROR: {
                InstanceErrorEvent iee = (InstanceErrorEvent) evt;
                byte type = node.getNodeType();
                // An error is stored on the instance only for a positive instance number of a
                // data, concrete or PPN node; everything else is stored on the node.
                if (iee.getInstance() > 0 && (type == NodeRAM.TYPE_DATA || type == NodeRAM.TYPE_CONCRETE
                        || type == NodeRAM.TYPE_PPN)) {
                    InstanceDAO.addError(instanceRequest(node, iee.getInstance(), iterator), iee.getError(),
                            iee.getStackTrace());
                } else {
                    // a node that failed before its translation is recorded, so that its error reaches the
                    // status; an instance of a type without an errors table (only concrete ones have one)
                    // errs with its node
                    if (iee.getInstance() <= 0) {
                        NodeDAO.insert(node, null, eReq.getIteration());
                    }
                    NodeDAO.addError(eReq, iee.getError(), iee.getStackTrace());
                }
                // a transfer that failed fails its staging or post-processing node, though the
                // command goes on with the other files
                if (!iee.isContinueToRun() || !(node instanceof ExecutableNode)) {
                    // The failure is counted against the one instance when there is one, otherwise
                    // against the whole node in this iteration.
                    if (iee.getInstance() > 0) {
                        // the instance ends failed, with exit code 1
                        InstanceDAO.setComplete(instanceRequest(node, iee.getInstance(), iterator), 1, time);
                        instanceDone(node, iterator, iee.getInstance(), false);
                    } else {
                        failedNodes.add(key(iterator, node.getName()));
                        nodeDone(node, iterator);
                    }
                }
                break;
            }
            case CANCEL:
                // a module that nothing reached (a branch not taken) is recorded, with no instance
                NodeDAO.insert(node, null, eReq.getIteration());
                // Every instance from 1 to the cardinality is cancelled. The node is not added to
                // failedNodes, so nodeDone releases its children unless an earlier failure marked
                // it.
                InstanceDAO.setCancelled(eReq, allInstances(node), time);
                NodeDAO.setCancelled(eReq, true);
                nodeDone(node, iterator);
                break;
            case TRANSFER: {
                TransferEvent te = (TransferEvent) evt;
                NodeDAO.setStaging(eReq, te.getTransferred(), te.getTotal());
                break;
            }
            default:
                break;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to record " + evt, ex);
        }
        // Sent after every event, including one that failed to record.
        sendNodeUpdate(node, iterator);
    }

    /**
     * Writes the node, its instances with their commands, and the output values it will produce.
     */
    private void persistTranslation(TranslateEvent te, ExecutionNode node, EntityRequest eReq, LoopIterator iterator) {
        // The node row is written first, so a non-executable node is recorded too.
        NodeDAO.insert(node, null, eReq.getIteration());
        if (!(node instanceof ExecutableNode)) {
            return;
        }
        ExecutableNode en = (ExecutableNode) node;
        if (!en.isWebService()) {
            List<String> commands = te.getCommands();
            // The first translation inserts the instance rows with their commands; a later one
            // only replaces the commands on the rows already stored.
            if (InstanceDAO.getNumInstances(eReq) == 0) {
                InstanceDAO.insertInstances(eReq.clone(), commands);
            } else {
                NodeDAO.setCommands(eReq.clone(), commands, 1);
            }
        } else if (InstanceDAO.getNumInstances(eReq) == 0) {
            // Web service instances are inserted by cardinality, with no commands.
            InstanceDAO.insertInstances(eReq.clone(), en.getCardinality());
        }
        // the outputs table holds concrete instances' only: a conditional's routed values stay on its
        // node, a web service's and a transformer's are its instances' results (storeResult)
        if (en.getCardinality() > 0 && en.getNodeType() != NodeRAM.TYPE_CONDITIONAL
                && en.getNodeType() != NodeRAM.TYPE_WEBSERVICE && en.getNodeType() != NodeRAM.TYPE_TRANSFORMER) {
            for (Map.Entry<String, List<ParameterArgument>> e : te.getParameterOutputs().entrySet()) {
                // Outputs without values are skipped, so nothing empty is written.
                if (e.getValue() == null || e.getValue().isEmpty()) {
                    continue;
                }
                List<String> values = new LinkedList<String>();
                for (ParameterArgument pa : e.getValue()) {
                    values.add(pa.getValueAsString());
                }
                NodeDAO.setOutputStrings(en, e.getKey(), iterator, values);
            }
            for (Map.Entry<String, List<String>> e : en.getSinkFiles().entrySet()) {
                NodeDAO.setOutputStrings(en, e.getKey(), iterator, e.getValue());
            }
        }
    }

    /**
     * Keeps a web service's or a transformer's instance's output values in its RESULT column, as
     * <result><output parameter="id">value</output>...</result>.
     */
    private void storeResult(ExecutableNode node, int instance, LoopIterator iterator) {
        // Built in full before any row is written, so each instance row of this node gets the same
        // XML.
        Element result = new Element("result");
        for (Parameter o : node.getParameters()) {
            if (o.isInput()) {
                continue;
            }
            // Instance numbers count from 1 and argument indices from 0, so instance 1 reads index
            // 0.
            for (ParameterArgument pa : node.getInstanceArguments(o, instance - 1)) {
                Element output = new Element("output");
                output.addAttribute(new Attribute("parameter", o.getID()));
                // The value is added as a text node, so XOM escapes it in the XML.
                output.appendChild(pa.getValueAsString());
                result.appendChild(output);
            }
        }
        for (InstanceRAM ir : InstanceDAO.getInstances(instanceRequest(node, instance, iterator), false)) {
            // Only web service and transformer nodes reach this method, so every other row is cast
            // as a transformer's.
            if (ir instanceof WebServiceInstanceRAM) {
                ((WebServiceInstanceRAM) ir).setResult(result.toXML());
            } else {
                ((TransformerInstanceRAM) ir).setResult(result.toXML());
            }
            InstanceDAO.update(ir);
        }
    }

    /**
     * Runs on a pool thread of the PostActionThread once the post actions of a completion are done.
     */
    public void completeAfterPostActions(InstanceCompleteEvent evt) {
        if (halted) {
            return;
        }
        ExecutionNode node = evt.getNode();
        boolean ok = evt.exitedNormally();
        // May be null when no instance of this node and iteration has been counted yet.
        Set<Integer> done = doneInstances.get(key(evt.getIterator(), node.getName()));
        // A node with no instances would never reach its count in instanceDone, so it is declared
        // done directly.
        if (instancesOf(evt).isEmpty() && node instanceof ExecutableNode && ((ExecutableNode) node).getCardinality() <= 0) {
            // a node with nothing to run
            nodeDone(node, evt.getIterator());
            return;
        }
        for (int instance : instancesOf(evt)) {
            // An instance already counted, because it was cancelled or failed with an error, is
            // not counted twice.
            if (done != null && done.contains(instance)) {
                // cancelled, or already failed with an error
                continue;
            }
            if (!ok) {
                // The error entry is written before the instance is counted, so it exists before
                // the node may be declared done.
                recordFailure(node, instance, evt.getIterator(), evt.getExitCode());
            }
            instanceDone(node, evt.getIterator(), instance, ok);
        }
    }

    /**
     * An instance that exited with an error gets an error entry holding its error stream.
     */
    private void recordFailure(ExecutionNode node, int instance, LoopIterator iterator, int exitCode) {
        // Without a base path, the error entry is written with no stream text.
        String stderr = null;
        if (node.getBasePath() != null) {
            File errFile = new File(InstanceRAM.getStreamPath(node.getBasePath(), node.getName(), iterator, instance,
                    InstanceRAM.EXTENSION_ERROR));
            try {
                // the stream readers poll once a second; give them one pass to write the rest
                Thread.sleep(1100);
                if (errFile.exists()) {
                    // The error stream is read whole, as UTF-8.
                    stderr = new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
                }
            } catch (Exception ex) {
                // A read failure is only logged; the error entry is still written, with null
                // stream text.
                logger.log(Level.WARNING, "Unable to read " + errFile, ex);
            }
        }
        InstanceDAO.addError(instanceRequest(node, instance, iterator),
                node.getName() + " instance " + instance + " exited with code " + exitCode, stderr);
    }

    @Override
    public void nodeComplete(EntityRequest eReq) {
        if (halted) {
            return;
        }
        ExecutionNode node = getNode(eReq.getNodeName());
        // Names not found in the graph are ignored.
        if (node == null) {
            return;
        }
        LoopIterator iterator = eReq.getIteration() == null ? null : new LoopIterator(eReq.getIteration());
        EntityRequest failed = node.createEntityRequest(iterator);
        failed.setState(InstanceRAM.STATE_FAILED);
        if (InstanceDAO.getNumInstances(failed) > 0) {
            failedNodes.add(key(iterator, node.getName()));
        }
        nodeDone(node, iterator);
    }

    /**
     * Counts an instance as done and calls nodeDone exactly once, when the count first reaches the
     * node's cardinality.
     */
    private void instanceDone(ExecutionNode node, LoopIterator iterator, int instance, boolean ok) {
        String key = key(iterator, node.getName());
        Set<Integer> done = doneInstances.get(key);
        // putIfAbsent makes concurrent first reports share one set.
        if (done == null) {
            done = Collections.synchronizedSet(new HashSet<Integer>());
            Set<Integer> old = ((ConcurrentHashMap<String, Set<Integer>>) doneInstances).putIfAbsent(key, done);
            if (old != null) {
                done = old;
            }
        }
        // A node that is not executable is done after one instance.
        int cardinality = node instanceof ExecutableNode ? ((ExecutableNode) node).getCardinality() : 1;
        // Adding the instance, marking the failure and checking the count happen under one lock,
        // so only one caller can see the count reach the cardinality.
        synchronized (done) {
            // A second report for the same instance is ignored.
            if (!done.add(instance)) {
                return;
            }
            if (!ok) {
                failedNodes.add(key);
            }
            // With cardinality 3 and done {1,2}, adding 3 makes the size 3 and the node done; with
            // done {1} it only waits.
            if (done.size() < cardinality) {
                return;
            }
        }
        // Called outside the lock on the set.
        nodeDone(node, iterator);
    }

    /**
     * A node has no instance left to run: release its children, or, when it failed, drop its
     * descendants, which will not run.
     */
    private void nodeDone(ExecutionNode node, LoopIterator iterator) {
        String iteration = iterator == null ? null : iterator.toString();
        ExecutionGraphState state = getExecutionGraphState(iteration);
        boolean failed = failedNodes.contains(key(iterator, node.getName()));
        List<ExecutionNode> ready = new LinkedList<ExecutionNode>();
        synchronized (state) {
            // A node that is not running was already handled or was dropped by a failed ancestor,
            // so calling nodeDone twice does no harm.
            if (!state.getRunningNodes().contains(node.getName())) {
                return;
            }
            state.removeNode(node.getName());
            if (failed) {
                // The descendants of a failed node are removed from the state and never submitted,
                // which still lets the graph empty.
                for (String name : node.getChildrenNamesRecursive()) {
                    state.removeNode(name);
                }
            } else {
                for (ExecutionNode child : node.getChildren()) {
                    // A child is released only when all its parents are done and it is not already
                    // running, so two parents finishing together submit it once.
                    child.setParentAsDone(node.getName());
                    if (child.areParentsDone() && !state.getRunningNodes().contains(child.getName())) {
                        state.addRunningNode(child.getName());
                        ready.add(child);
                    }
                }
            }
        }
        if (failed) {
            // Written outside the state lock.
            NodeDAO.addError(node.createEntityRequest(iterator), node.getName() + " ended in error", null);
        }
        // Children are submitted only after the lock on the state is released.
        for (ExecutionNode child : ready) {
            submitNodeCommand(child, iterator);
        }
        sendNodeUpdate(node, iterator);
        // An emptied loop body ends its iteration; an emptied root graph ends the session.
        if (!state.hasIncompleteNodes()) {
            if (state.getParentGraphNode() != null) {
                iterationDone(iteration);
            } else {
                finishSession();
            }
        }
    }

    /**
     * Runs the body of a loop for one iteration; the iterations run one after the other, since
     * they share the body's nodes. Each iteration completes one instance of the loop's node.
     */
    private void runIteration(ExecutableNode loop, LoopIterator outer, int index) {
        // Past the last index there is nothing to run. A loop with no iterations is declared done
        // here, since no iteration will ever fire its completion.
        if (index > loop.getCardinality()) {
            if (loop.getCardinality() <= 0) {
                nodeDone(loop, outer);
            }
            return;
        }
        String outerIteration = outer == null ? "" : outer.toString();
        // The iteration string chains the loops: loop L at index 2 gives "L:2" on top and
        // "A:1,L:2" inside iteration "A:1".
        String iteration = (outerIteration.length() > 0 ? outerIteration + "," : "") + loop.getName() + ":" + index;
        LoopIterator iterator = new LoopIterator(iteration);
        ExecutionGraph body = loop.getSubGraph();
        // The loop is the state's parent node, so when this state empties, nodeDone routes to
        // iterationDone and not to finishSession.
        ExecutionGraphState state = new ExecutionGraphState(loop, body);
        graphStates.put(iteration, state);
        loopRuns.put(iteration, new LoopRun(loop, outer, index));
        // The body's nodes are shared by all iterations, so their parent-done flags and done
        // instances are reset, so that nothing carries over from the last iteration.
        for (ExecutionNode node : body.getNodes()) {
            state.addIncompleteNode(node.getName());
            Collection<String> parents = node.getParentNames();
            if (parents != null) {
                for (String parent : parents) {
                    node.unsetParentAsDone(parent);
                }
            }
            if (node instanceof ExecutableNode) {
                ((ExecutableNode) node).resetInstanceDone();
            }
        }
        List<ExecutionNode> roots = new ArrayList<ExecutionNode>(body.getRootNodes());
        // All roots are marked running before any is submitted, for the same reason as in start.
        for (ExecutionNode node : roots) {
            state.addRunningNode(node.getName());
        }
        for (ExecutionNode node : roots) {
            submitNodeCommand(node, iterator);
        }
        // A loop with an empty body ends each iteration at once.
        if (!state.hasIncompleteNodes()) {
            iterationDone(iteration);
        }
    }

    private void iterationDone(String iteration) {
        // Removing the entry makes an iteration end only once, even when this is reached twice.
        LoopRun run = loopRuns.remove(iteration);
        if (run == null) {
            return;
        }
        boolean failed = false;
        // The iteration fails, with exit code 1, when any node of the body failed in it.
        for (ExecutionNode node : run.loop.getSubGraph().getNodes()) {
            if (failedNodes.contains(key(iteration, node.getName()))) {
                failed = true;
            }
        }
        // Completes instance index of the loop node; that event passes through executionEvent and
        // the post actions like any other completion.
        run.loop.fireInstanceCompleteEvent(run.outer, run.index, failed ? 1 : 0);
        // The next iteration starts only after this one ended, so the iterations run one at a
        // time.
        runIteration(run.loop, run.outer, run.index + 1);
    }

    /**
     * What iterationDone needs to complete the loop's instance and go on to the next index.
     */
    private static class LoopRun {
        private final ExecutableNode loop;
        private final LoopIterator outer;
        private final int index;

        private LoopRun(ExecutableNode loop, LoopIterator outer, int index) {
            this.loop = loop;
            this.outer = outer;
            this.index = index;
        }
    }

    private void finishSession() {
        // Marks the session completed and pushes its status.
        SessionDAO.event_completed(session.getId());
        executionManager.sendStatusUpdate(session.getId());
    }

    private void sendNodeUpdate(ExecutionNode node, LoopIterator iterator) {
        // The subscriber manager may not exist; an interrupted put is only logged. The whole
        // session's status is sent either way.
        StatusSubscriberManager ssm = StatusSubscriberManager.getStatusSubscriberManager();
        if (ssm != null) {
            try {
                ssm.putStatusUpdate(node.createEntityRequest(iterator), false, false, false);
            } catch (InterruptedException ex) {
                logger.log(Level.WARNING, null, ex);
            }
        }
        executionManager.sendStatusUpdate(session.getId());
    }

    /**
     * Cancels instances of a node that have not finished: their jobs are stopped, and they count
     * as done, so the node and the workflow go on without them; no child runs on their outputs.
     */
    public void cancelInstances(String nodeName, String iteration, List<Integer> instances) {
        ExecutionNode node = getNode(nodeName);
        if (node == null) {
            return;
        }
        LoopIterator iterator = iteration == null ? null : new LoopIterator(iteration);
        EntityRequest eReq = node.createEntityRequest(iterator);
        // The instances are stored as cancelled before their jobs are stopped.
        InstanceDAO.setCancelled(eReq, instances, System.currentTimeMillis());
        for (int instance : instances) {
            if (node instanceof ExecutableNode) {
                ((ExecutableNode) node).setInstanceCancelled(instance);
            }
            InstanceRAM ram = InstanceDAO.get(instanceRequest(node, instance, iterator), false);
            // Only concrete instances carry a job id.
            String jobId = ram instanceof ConcreteInstanceRAM ? ((ConcreteInstanceRAM) ram).getJobId() : null;
            if (jobId != null && !jobId.isEmpty()) {
                stopJob(jobId);
            }
            // Counted as done and not failed: with cardinality 3, instance 1 succeeded and 2 and 3
            // cancelled, done becomes {1,2,3} and nodeDone releases the children.
            instanceDone(node, iterator, instance, true);
        }
        sendNodeUpdate(node, iterator);
    }

    @Override
    public void setSilentPostRun(boolean b) {
        silentPostRun = b;
    }

    @Override
    public void stopWorkflow() {
        // Set first, so that events arriving during shutdown are ignored.
        halted = true;
        shutdownController(true);
        postActionThread.shutdown();
        long now = System.currentTimeMillis();
        // Only top-level nodes without an iteration are searched for unfinished instances.
        for (ExecutionNode node : rootGraph.getNodes()) {
            // only instances that have not finished are cancelled
            List<Integer> instances = new ArrayList<Integer>();
            EntityRequest unfinished = node.createEntityRequest();
            unfinished.setState(InstanceRAM.STATE_NOTFINISHED);
            if (node instanceof ExecutableNode) {
                for (InstanceRAM instance : InstanceDAO.getInstances(unfinished, false)) {
                    instances.add(instance.getNumber());
                }
            }
            if (!instances.isEmpty()) {
                InstanceDAO.setCancelled(node.createEntityRequest(), instances, now);
                sendNodeUpdate(node, null);
            }
        }
        // The stopped session is marked completed.
        SessionDAO.event_completed(session.getId());
        executionManager.sendStatusUpdate(session.getId());
    }

    @Override
    public void pauseWorkflow() {
        // Unlike a stop, nothing is cancelled; the session is only stored as paused.
        halted = true;
        shutdownControllerPause();
        postActionThread.shutdown();
        SessionDAO.event_paused(session.getId());
        executionManager.sendStatusUpdate(session.getId());
    }

    /**
     * The server stops: the processes of the session end, grid jobs keep running, and the session
     * stays unfinished in the database for the next start to take up.
     */
    public void stopForRestart() {
        // The session is neither completed nor paused in the database.
        halted = true;
        executionBridge.stopForRestart();
        shutdownScheduler();
        postActionThread.shutdown();
    }

    @Override
    public void resetWorkflow() {
        // Everything halts without writing the session's state.
        halted = true;
        executionBridge.reset();
        shutdownScheduler();
        postActionThread.shutdown();
    }

    private static List<Integer> instancesOf(InstanceEvent evt) {
        // An instance of -1 means the event carries a list of instances.
        if (evt.getInstance() != -1) {
            List<Integer> ret = new ArrayList<Integer>();
            ret.add(evt.getInstance());
            return ret;
        }
        return evt.getInstances();
    }

    private static List<Integer> allInstances(ExecutionNode node) {
        // For cardinality 0 the list is empty; otherwise it holds 1 to the cardinality.
        List<Integer> ret = new ArrayList<Integer>();
        int cardinality = node instanceof ExecutableNode ? ((ExecutableNode) node).getCardinality() : 1;
        for (int i = 1; i <= cardinality; i++) {
            ret.add(i);
        }
        return ret;
    }

    private static EntityRequest instanceRequest(ExecutionNode node, int instance, LoopIterator iterator) {
        return node.createEntityRequest(instance, iterator == null ? null : iterator.toString());
    }

    private static String key(LoopIterator iterator, String nodeName) {
        return key(iterator == null ? null : iterator.toString(), nodeName);
    }

    /**
     * A null iteration and the node A give "|A"; iteration "L:2" gives "L:2|A".
     */
    private static String key(String iteration, String nodeName) {
        return (iteration == null ? "" : iteration) + "|" + nodeName;
    }
}
