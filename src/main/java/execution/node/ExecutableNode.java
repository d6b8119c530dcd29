/*
 * runCommand drives the node. Unless it came with command lines, it first checks for cancellation,
 * then translate fills the argument matrix input by input, takes the cardinality, and either names
 * the outputs or computes the data, conditional or transformer results. Nodes that need no process
 * finish in completeInProcess; all others go to the ExecutionBridge. getInstanceArguments slices
 * each parameter's arguments to one instance, and getCommand and the conditions build on that
 * slice. Instances are numbered from 1 in events and in the done and cancelled sets, but from 0 in
 * getInstanceArguments, getCommand and getInstanceMatrix. toXML and fromXML move a translated node
 * to another server, where it runs without a module.
 */
package execution.node;

import data.Filetype;
import data.LoopIterator;
import data.ParameterTransformation;
import data.URL;
import data.Variable;
import data.module.ConcreteModule;
import data.module.ConditionalModule;
import data.module.DataModule;
import data.module.LoopGroup;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.TransformerModule;
import data.module.WebServiceModule;
import data.parameter.Parameter;

import entity.ram.NodeRAM;

import execution.ExecutionBridge;
import execution.ExecutionGraph;
import execution.event.ExecutionListener;
import execution.event.NodeEvent;

import network.PLConnection;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import programming.Parser;
import programming.conditions.Condition;

import translation.CardinalityFinder;
import translation.ParameterArgument;
import translation.TempFileNameCreator;
import translation.TransformationApplier;
import translation.Transformer;
import translation.matrix.ParameterArgumentMatrix;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;

import pipeline.Constants;
import pipeline.Preferences;

import util.FileCopier;
import util.ListReader;

/**
 * The execution node of one module. Before it runs it translates: it gathers the arguments that
 * reach its inputs (from its parents' outputs or from the values set on the parameters), finds
 * its cardinality, and names its outputs under the base path. It then builds one command line per
 * instance. Data, conditional and transformer modules are computed here, without a process.
 * Parameter ids follow the scheme <moduleId>.<paramName>; the node's name is the module id.
 */
public class ExecutableNode extends ExecutionNode {

    private Module module;
    /**
     * Stays -1 until translation or setCardinality; while negative, isComplete is false and
     * getCommand skips its range check.
     */
    private int cardinality = -1;
    /**
     * Holds every instance's arguments by parameter id. Children read their inputs from here
     * through getParameterArguments, so a parent must be translated before its children.
     */
    private final ParameterArgumentMatrix arguments = new ParameterArgumentMatrix();
    /**
     * Both sets hold instance numbers from 1; they are wrapped as synchronized sets so different
     * threads can update and read them.
     */
    private final Set<Integer> instancesDone = Collections.synchronizedSet(new HashSet<Integer>());
    private final Set<Integer> instancesCancelled = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Instance number from 1 mapped to the condition's result, written only by
     * translateConditional.
     */
    private final Map<Integer, Boolean> conditionResults = Collections.synchronizedMap(new HashMap<Integer, Boolean>());
    private volatile boolean needsExecuting = true;
    private volatile boolean needsStaging = true;
    private volatile boolean needsOuterProduct;
    private volatile boolean restarting;
    private volatile boolean restarted;
    /** the body of a loop group */
    private ExecutionGraph subGraph;
    /** a node rebuilt from XML has no module: its type and translated command lines travel with it */
    private byte nodeType = NodeRAM.TYPE_UNKNOWN;
    /**
     * When non-null, runCommand neither checks for cancellation nor translates, and getCommand
     * returns these lines unchanged.
     */
    private String[] commands;
    /**
     * Compared with this server's port in isLocal.
     */
    private int hostPort;
    /** a data sink's copies, destination to source */
    private final Map<String, String> sinkCopies = new LinkedHashMap<String, String>();
    /** a data sink's destinations by parameter, the files its output query answers */
    private final Map<String, List<String>> sinkFiles = new LinkedHashMap<String, List<String>>();

    public ExecutableNode(String name, ExecutionGraph graph) {
        super(name, graph);
    }

    public Module getModule() {
        return module;
    }

    /**
     * Sets the module (the object itself, not a copy) and, from its location, where it runs.
     */
    public void setModule(Module module) {
        this.module = module;
        // Cleared first, so a module without a host in its location counts as local.
        this.hostName = null;
        if (module instanceof ConcreteModule) {
            URL location = URL.makeURL(((ConcreteModule) module).getLocation());
            // A location that does not parse, or that has an empty host, leaves the node local.
            if (location != null && location.getHost().length() > 0) {
                this.hostName = location.getHost();
                this.hostPort = location.getPort();
            }
        }
    }

    /**
     * A module whose location names a host runs there, unless that host is this machine (on a
     * server: this machine at this server's port; another port there is another server).
     */
    @Override
    public boolean isLocal() {
        // For example, on a server, a local host name with a port other than this server's makes
        // the node remote.
        return hostName == null || (PLConnection.isLocal(hostName)
                && (!Constants.isServer() || hostPort == Preferences.getServerPort()));
    }

    @Override
    public byte getNodeType() {
        // The module's type wins; the stored type is used only for a node rebuilt without a
        // module.
        return module == null ? nodeType : module.getType();
    }

    public void setNodeType(byte nodeType) {
        this.nodeType = nodeType;
    }

    /**
     * Command lines translated elsewhere (by the home server), one per instance.
     */
    public void setCommands(String[] commands) {
        // Cloned so that later changes to the caller's array do not change the lines this node
        // runs.
        this.commands = commands == null ? null : commands.clone();
    }

    public ExecutionGraph getSubGraph() {
        return subGraph;
    }

    public void setSubGraph(ExecutionGraph subGraph) {
        this.subGraph = subGraph;
    }

    public int getCardinality() {
        return cardinality;
    }

    public void setCardinality(int cardinality) {
        this.cardinality = cardinality;
    }

    public List<Parameter> getParameters() {
        return module == null ? new ArrayList<Parameter>() : module.getParameters();
    }

    public Parameter getParameterById(String id) {
        for (Parameter p : getParameters()) {
            if (p.getID() != null && p.getID().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The arguments a parameter has received or produced, across all instances; null when none
     * have been resolved yet.
     */
    public List<ParameterArgument> getParameterArguments(String paramId) {
        return arguments.getArguments(paramId);
    }

    public void setParameterArguments(String paramId, List<ParameterArgument> args) {
        arguments.setArguments(paramId, args);
    }

    public ParameterArgumentMatrix getParameterArgumentMatrix() {
        return arguments;
    }

    public boolean isWebService() {
        return module instanceof WebServiceModule;
    }

    public boolean needsOuterProduct() {
        return needsOuterProduct;
    }

    public boolean needsExecuting() {
        return needsExecuting;
    }

    public void setNeedsExecuting(boolean needsExecuting) {
        this.needsExecuting = needsExecuting;
    }

    public void setNeedsStaging(boolean needsStaging) {
        this.needsStaging = needsStaging;
    }

    public boolean isRestarting() {
        return restarting;
    }

    public void setRestarting(boolean restarting) {
        this.restarting = restarting;
    }

    public boolean isRestarted() {
        return restarted;
    }

    public void setRestarted(boolean restarted) {
        this.restarted = restarted;
    }

    // instances done

    public void resetInstanceDone() {
        instancesDone.clear();
        instancesCancelled.clear();
    }

    public void resetInstanceDone(int instance) {
        instancesDone.remove(instance);
        instancesCancelled.remove(instance);
    }

    public void setInstanceCancelled(int instance) {
        instancesCancelled.add(instance);
    }

    /**
     * False for an instance that completed or was cancelled: a node submitted again (a restart)
     * runs only the others.
     */
    public boolean needsRunning(int instance) {
        return !instancesDone.contains(instance) && !instancesCancelled.contains(instance);
    }

    /**
     * The instances (from 1) that take an input from a cancelled instance of a parent. A data
     * sink's one instance takes all its inputs: it copies the others.
     */
    public List<Integer> getInstancesOnCancelled() {
        List<Integer> ret = new ArrayList<Integer>();
        // For a data module the bound is 0, so the loop never runs and the list is always empty.
        for (int i = 1; i <= (module instanceof DataModule ? 0 : cardinality); i++) {
            for (Parameter p : getParameters()) {
                if (p.isInput()) {
                    for (ParameterArgument pa : getInstanceArguments(p, i - 1)) {
                        // The contains check adds an instance only once, however many of its
                        // arguments come from cancelled instances.
                        if (!ret.contains(i) && fromCancelled(pa)) {
                            ret.add(i);
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Whether the argument is the output of a cancelled instance of a parent.
     */
    private boolean fromCancelled(ParameterArgument pa) {
        // An argument without a predecessor node, or from a node that is not executable, never
        // counts as cancelled.
        ExecutionNode parent = pa.getPredecessorNodeId() == null ? null : getGraph().getNode(pa.getPredecessorNodeId());
        return parent instanceof ExecutableNode
                && ((ExecutableNode) parent).instancesCancelled.contains(pa.getPredecessorInstance());
    }

    /**
     * True once the node knows its cardinality and every instance 1..cardinality has finished.
     */
    public boolean isComplete() {
        if (cardinality < 0) {
            return false;
        }
        for (int i = 1; i <= cardinality; i++) {
            if (!instancesDone.contains(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void instancesCompleted(LoopIterator iterator, Collection<Integer> instances, int exitCode) {
        // Only exit code 0 marks instances done, so failed instances keep needsRunning true.
        if (exitCode == 0) {
            instancesDone.addAll(instances);
        }
    }

    /**
     * The result of a conditional module's instance (from 1), or null before it was evaluated.
     */
    public Boolean getConditionResult(int instance) {
        return conditionResults.get(instance);
    }

    public Map<String, List<String>> getSinkFiles() {
        return sinkFiles;
    }

    /**
     * Inputs staged from another host keep their original URL as remote URL; a restart goes back
     * to the original.
     */
    public void resetRemoteInputParameterArguments() {
        for (Parameter p : getParameters()) {
            if (!p.isInput()) {
                continue;
            }
            List<ParameterArgument> args = arguments.getArguments(p.getID());
            if (args == null) {
                continue;
            }
            for (ParameterArgument pa : args) {
                // Only URL arguments with a remote URL are touched; clearing the remote URL makes
                // a second call do nothing.
                if (pa.isURL() && pa.getRemoteURL() != null) {
                    pa.setURL(pa.getRemoteURL());
                    pa.setRemoteURL(null);
                }
            }
        }
    }

    @Override
    public boolean shouldNodeBeCancelled(LoopIterator iterator) {
        // The inherited checks come first; the loop below adds only the case of connected inputs.
        if (super.shouldNodeBeCancelled(iterator)) {
            return true;
        }
        // a connected input that receives nothing (a branch not taken) leaves nothing to run
        for (Parameter p : getParameters()) {
            if (p.isInput() && p.isEnabled() && !getSources(p).isEmpty()) {
                // A null result means a parent has not produced its outputs yet, which is not a
                // reason to cancel; an empty list means the parents produced nothing for this
                // input.
                List<ParameterArgument> args = gatherConnected(p);
                if (args != null && args.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    // running

    @Override
    protected void runCommand(LoopIterator iterator, ExecutionListener execListener, ExecutionBridge execBridge) {
        // Nodes that arrived with command lines are never cancelled here, because their inputs are
        // not resolved in this graph.
        if (commands == null && shouldNodeBeCancelled(iterator)) {
            // nothing reaches it (a branch not taken, a cancelled parent): so are its children
            cancelled = true;
            fireEvent(NodeEvent.TYPE.CANCEL, iterator);
            return;
        }
        try {
            if (commands == null) {
                // Any exception from translation becomes an error event, and the node is not run.
                translate(iterator);
            }
        } catch (Exception ex) {
            fireErrorEvent(iterator, "Unable to translate " + getName() + ": " + ex.getMessage(), ex);
            return;
        }
        // Nodes with command lines also get this event, although nothing was translated for them.
        fireEvent(NodeEvent.TYPE.TRANSLATE, iterator);
        if (module instanceof LoopGroup) {
            // the controller runs the loop's body once per iteration and then completes the loop
            return;
        }
        if (module instanceof DataModule || module instanceof ConditionalModule
                || module instanceof TransformerModule) {
            // These nodes were already fully computed by translate; completeInProcess only reports
            // their instances and performs a sink's copies.
            completeInProcess(iterator);
        } else {
            execBridge.execute(this, iterator, execListener);
        }
    }

    /**
     * Runs the instances of a node that needs no process: each is started and completed here.
     */
    private void completeInProcess(LoopIterator iterator) {
        List<Integer> instances = new ArrayList<Integer>();
        // Instances run from 1 to cardinality; with cardinality 0, the events below carry an empty
        // list.
        for (int i = 1; i <= cardinality; i++) {
            instances.add(i);
        }
        fireInstancesEvent(NodeEvent.TYPE.INIT, iterator, instances);
        fireInstancesEvent(NodeEvent.TYPE.START, iterator, instances);
        // sinkCopies is filled only for data sinks, so for every other type this loop does
        // nothing.
        for (Map.Entry<String, String> copy : sinkCopies.entrySet()) {
            File dst = new File(copy.getKey());
            if (dst.getParentFile() != null) {
                dst.getParentFile().mkdirs();
            }
            // The first failed copy sends an error with code 1 and stops, so later copies are
            // skipped and no complete event follows.
            if (!FileCopier.copy(copy.getValue(), copy.getKey())) {
                fireErrorEvent(iterator, 1, "Unable to copy " + copy.getValue() + " to " + copy.getKey());
                return;
            }
        }
        fireInstancesCompleteEvent(iterator, instances);
    }

    /**
     * Resolves the inputs, the cardinality and the outputs. A data source's cardinality is the
     * number of its values; a conditional module evaluates its condition per instance, and a
     * transformer module applies its transformations per instance.
     */
    public void translate(LoopIterator iterator) throws Exception {
        // Inputs are resolved first because the cardinality and the output names are derived from
        // them.
        for (Parameter p : getParameters()) {
            if (p.isInput() && (p.isEnabled() || p.isRequired())) {
                resolveInput(p);
            }
        }

        // A data module sets its own cardinality, without CardinalityFinder.
        if (module instanceof DataModule) {
            translateDataModule((DataModule) module);
            return;
        }

        // The per-instance loops below iterate over cardinality after this call.
        CardinalityFinder.findNodeCardinality(this);

        if (module instanceof ConditionalModule) {
            translateConditional((ConditionalModule) module);
        } else if (module instanceof TransformerModule) {
            translateTransformer((TransformerModule) module);
        } else {
            for (Parameter p : getParameters()) {
                if (!p.isInput() && (p.isEnabled() || p.isRequired())) {
                    resolveOutput(p);
                }
            }
            // Runs after the outputs are named, because it may redirect output URLs too.
            useStagedFiles();
        }
    }

    /**
     * Inputs that a FileTransferNode before this node staged read the local copy; outputs named on
     * another host are written under the output directory, and the PostProcessingNode after this
     * node sends them there. Either keeps its original URL as remote URL.
     */
    private void useStagedFiles() {
        // staged maps the URL an argument carries to the URL it uses instead. A FileTransferNode's
        // map is read value to key, while the entries added below go key to value.
        Map<URL, URL> staged = new HashMap<URL, URL>();
        PostProcessingNode back = null;
        for (ExecutionNode n : getGraph().getParents(getName())) {
            if (n instanceof FileTransferNode) {
                for (Map.Entry<URL, URL> e : ((FileTransferNode) n).getFileTransferMap().entrySet()) {
                    staged.put(e.getValue(), e.getKey());
                }
            }
        }
        // If several children are PostProcessingNodes, the last one found receives the outputs.
        for (ExecutionNode n : getChildren()) {
            if (n instanceof PostProcessingNode) {
                back = (PostProcessingNode) n;
            }
        }
        for (Parameter p : getParameters()) {
            List<ParameterArgument> args = getParameterArguments(p.getID());
            if (args != null) {
                for (ParameterArgument pa : args) {
                    URL url = pa.isURL() ? pa.getURL() : null;
                    // Only outputs whose URL has a protocol and a non-local host are redirected,
                    // and only when a PostProcessingNode child exists to send them back; the local
                    // path is the output directory followed by the URL's getFile().
                    if (url != null && back != null && !p.isInput() && url.getProtocol().length() > 0
                            && !PLConnection.isLocal(url.getHost())) {
                        URL local = new URL();
                        local.setHost("localhost");
                        local.setPath(outputDirectory() + url.getFile());
                        back.getFileTransferMap().put(url, local);
                        staged.put(url, local);
                    }
                    // This applies to inputs and outputs alike. The original URL is kept as remote
                    // URL, which resetRemoteInputParameterArguments restores for inputs.
                    if (url != null && staged.containsKey(url)) {
                        pa.setRemoteURL(url);
                        pa.setURL(staged.get(url));
                    }
                }
            }
        }
    }

    private void translateDataModule(DataModule dm) throws IOException {
        if (dm.isSource()) {
            List<Variable> values = dm.getValues();
            int count = 0;
            for (Parameter p : getParameters()) {
                if (p.isInput()) {
                    continue;
                }
                List<ParameterArgument> args = valuesToArguments(p, values);
                setParameterArguments(p.getID(), args);
                // Each output gives its argument count divided by its parameter's cardinality, and
                // the largest wins. For example, 6 values on an output of cardinality 2 make 3
                // instances.
                count = Math.max(count, args.size() / Math.max(1, p.getCardinality()));
            }
            cardinality = count;
        } else {
            // a sink copies what it receives to its values (into its one directory in dir mode)
            cardinality = 1;
            sinkCopies.clear();
            sinkFiles.clear();
            List<Variable> values = dm.getValues();
            int k = 0;
            // Inputs are taken in parameter order, so the running index k pairs the k-th received
            // argument overall with the k-th value.
            for (Parameter p : sortedParameters()) {
                List<ParameterArgument> args = p.isInput() ? getParameterArguments(p.getID()) : null;
                if (args == null) {
                    continue;
                }
                for (ParameterArgument pa : args) {
                    // the file of a cancelled instance was never made: its place stays empty
                    if (fromCancelled(pa)) {
                        // k still advances for a cancelled argument, so the arguments after it
                        // keep their value positions.
                        k++;
                        continue;
                    }
                    String src = pa.getValueAsString();
                    String dst = null;
                    // In dir mode only the first value is used, as a directory that keeps each
                    // source's file name: /tmp/x.nii copied into /out becomes /out/x.nii.
                    if (dm.isDirMode() && !values.isEmpty()) {
                        dst = new File(values.get(0).getInterpretedValue(), new File(src).getName()).getPath();
                    } else if (k < values.size()) {
                        dst = values.get(k).getInterpretedValue();
                    }
                    k++;
                    if (dst != null) {
                        // Keyed by destination, so two sources aimed at the same place leave only
                        // the last one.
                        sinkCopies.put(dst, src);
                        List<String> files = sinkFiles.get(p.getID());
                        if (files == null) {
                            files = new LinkedList<String>();
                            sinkFiles.put(p.getID(), files);
                        }
                        files.add(dst);
                    }
                }
            }
        }
    }

    /**
     * A conditional module passes the inputs of each instance on to its "true" outputs when its
     * condition holds there, and to its "false" outputs (those named false, or ending in _false)
     * when it does not; within each branch the k-th output takes the k-th input.
     */
    private void translateConditional(ConditionalModule cm) {
        Parser parser = new Parser();
        List<Parameter> inputs = new ArrayList<Parameter>();
        List<Parameter> trueOutputs = new ArrayList<Parameter>();
        List<Parameter> falseOutputs = new ArrayList<Parameter>();
        for (Parameter p : sortedParameters()) {
            if (p.isInput()) {
                inputs.add(p);
            } else if (isFalseOutput(p)) {
                falseOutputs.add(p);
            } else {
                trueOutputs.add(p);
            }
        }
        // Every output starts with an empty list, so outputs of a branch never taken end up empty
        // rather than null. An empty list is what makes a connected child cancel itself in
        // shouldNodeBeCancelled.
        Map<String, List<ParameterArgument>> passed = new HashMap<String, List<ParameterArgument>>();
        for (Parameter o : getParameters()) {
            if (!o.isInput()) {
                passed.put(o.getID(), new LinkedList<ParameterArgument>());
            }
        }
        for (int index = 0; index < cardinality; index++) {
            // The condition is parsed again for every instance and evaluated against that
            // instance's share of the arguments alone.
            Condition c = parser.parseCondition(cm.getSourceCode(), this);
            boolean result = Parser.evaluate(c, getInstanceMatrix(index));
            conditionResults.put(index + 1, result);
            List<Parameter> outputs = result ? trueOutputs : falseOutputs;
            // Output k takes input k mod the input count: with 2 inputs and 3 outputs in a branch,
            // the third output takes the first input. Without inputs, nothing is passed.
            for (int k = 0; k < outputs.size() && !inputs.isEmpty(); k++) {
                Parameter o = outputs.get(k);
                for (ParameterArgument pa : getInstanceArguments(inputs.get(k % inputs.size()), index)) {
                    // Each passed argument records this node and instance index + 1 as its
                    // predecessor.
                    passed.get(o.getID()).add(copyFor(pa, o, getName(), index + 1));
                }
            }
        }
        for (Map.Entry<String, List<ParameterArgument>> e : passed.entrySet()) {
            setParameterArguments(e.getKey(), e.getValue());
        }
    }

    private static boolean isFalseOutput(Parameter p) {
        String n = p.getName().toLowerCase();
        // Compared in lower case, so "Result_FALSE" is a false output; every other output belongs
        // to the true branch.
        return n.equals("false") || n.endsWith("_false");
    }

    /**
     * A transformer module starts from the value of its first input and applies its
     * transformations, once per instance.
     */
    private void translateTransformer(TransformerModule tm) {
        Parameter out = tm.getOutputParameter();
        List<Parameter> inputs = new ArrayList<Parameter>();
        for (Parameter p : sortedParameters()) {
            if (p.isInput()) {
                inputs.add(p);
            }
        }
        List<ParameterArgument> outArgs = new LinkedList<ParameterArgument>();
        for (int index = 0; index < cardinality; index++) {
            Map<String, String> values = new HashMap<String, String>();
            for (Parameter ip : inputs) {
                List<ParameterArgument> a = getInstanceArguments(ip, index);
                // Only the first argument of each input is used, and an input with none for this
                // instance gives "".
                values.put(ip.getName(), a.isEmpty() ? "" : a.get(0).getValueAsString());
            }
            // The start value is the first input by parameter order; all inputs remain available
            // by name to the transformations.
            String start = inputs.isEmpty() ? "" : values.get(inputs.get(0).getName());
            String result = TransformationApplier.apply(start, tm.getTransformations(), values);
            ParameterArgument pa = makeArgument(out, result);
            // The order is the instance index, so the k-th output argument belongs to instance k.
            pa.setOrder(index);
            outArgs.add(pa);
        }
        setParameterArguments(out.getID(), outArgs);
    }

    // inputs

    /**
     * The output parameters that feed this input, through the exports of the groups, as far as
     * their modules have nodes in this graph or the graphs around it.
     */
    private List<Parameter> getSources(Parameter input) {
        List<Parameter> ret = new ArrayList<Parameter>();
        if (graph == null) {
            return ret;
        }
        for (Parameter o : input.getConcreteConnections()) {
            // Only outputs whose module has an ExecutableNode in this graph count, so a connection
            // from a module without a node neither feeds the input nor makes it connected.
            if (!o.isInput() && o.getModule() != null
                    && getGraph().getNode(o.getModule().getID()) instanceof ExecutableNode) {
                ret.add(o);
            }
        }
        return ret;
    }

    /**
     * What the parents' outputs hand to this input, or null while a parent has not produced them.
     */
    private List<ParameterArgument> gatherConnected(Parameter input) {
        List<ParameterArgument> ret = new LinkedList<ParameterArgument>();
        for (Parameter o : getSources(input)) {
            ExecutableNode parent = (ExecutableNode) getGraph().getNode(o.getModule().getID());
            List<ParameterArgument> args = parent.getParameterArguments(o.getID());
            if (args == null) {
                // One parent that is not ready makes the whole result null, even when other
                // sources are ready.
                return null;
            }
            // Arguments are assigned to parent instances in blocks of the output's cardinality:
            // with 2 per instance, the arguments come from instances 1, 1, 2, 2, 3 and so on.
            int perInstance = Math.max(1, o.getCardinality());
            int i = 0;
            for (ParameterArgument pa : args) {
                ret.add(copyFor(pa, input, parent.getName(), i / perInstance + 1));
                i++;
            }
        }
        return ret;
    }

    private void resolveInput(Parameter p) throws IOException {
        List<ParameterArgument> args;
        if (!getSources(p).isEmpty()) {
            args = gatherConnected(p);
            if (args == null) {
                throw new IllegalStateException("The inputs of " + p.getID() + " are not ready");
            }
        } else {
            args = valuesToArguments(p, p.getValues());
        }
        int order = 0;
        // The order is renumbered 0 to n-1 across all sources together.
        for (ParameterArgument pa : args) {
            pa.setOrder(order++);
        }
        setParameterArguments(p.getID(), args);
    }

    /**
     * One argument per value; a single value naming a .list file stands for the entries of that
     * file, as CardinalityFinder counts them.
     */
    private List<ParameterArgument> valuesToArguments(Parameter p, List<Variable> values) throws IOException {
        List<ParameterArgument> ret = new LinkedList<ParameterArgument>();
        if (values == null) {
            return ret;
        }
        String type = p.getParameterType();
        boolean isPath = Parameter.TYPE_FILE.equals(type) || Parameter.TYPE_DIRECTORY.equals(type);
        List<String> texts = new ArrayList<String>();
        for (Variable v : values) {
            String s = v.getInterpretedValue();
            // Null and empty values are skipped, so they neither add an argument nor count towards
            // the single .list check.
            if (s != null && s.length() > 0) {
                texts.add(s);
            }
        }
        // A list file is expanded only when it is the one remaining value; a .list among several
        // values stays a plain argument.
        if (texts.size() == 1 && texts.get(0).endsWith(".list")) {
            texts = ListReader.readList(texts.get(0), isPath);
        }
        for (String s : texts) {
            ret.add(makeArgument(p, s));
        }
        return ret;
    }

    /**
     * A path argument for File and Directory parameters, a string argument otherwise.
     */
    private ParameterArgument makeArgument(Parameter p, String value) {
        String type = p.getParameterType();
        if (Parameter.TYPE_FILE.equals(type) || Parameter.TYPE_DIRECTORY.equals(type)) {
            URL url = URL.makeURL(value);
            // A value that does not parse as a URL is wrapped as a plain URL string instead.
            if (url == null) {
                url = URL.makeURLString(value);
            }
            ParameterArgument pa = new ParameterArgument(url, p.getID(), type);
            pa.setFiletype(filetypeFor(p, url.getPath()));
            return pa;
        }
        return new ParameterArgument(value, p.getID(), type);
    }

    /**
     * The parameter's type whose extension ends the path (the longest), its selected type, for a
     * name still to be made (null path) its first type, or any file. Directories have none.
     */
    private static Filetype filetypeFor(Parameter p, String path) {
        if (!Parameter.TYPE_FILE.equals(p.getParameterType())) {
            return null;
        }
        Filetype best = null;
        if (p.getFileTypes() != null) {
            for (Filetype ft : p.getFileTypes()) {
                String ext = ft.getExtension();
                // The longest matching extension wins: for types "gz" and "nii.gz", x.nii.gz picks
                // "nii.gz".
                if (ext.length() > 0 && path != null && path.endsWith("." + ext)
                        && (best == null || ext.length() > best.getExtension().length())) {
                    best = ft;
                }
            }
        }
        if (best == null) {
            best = p.getSelectedFiletype();
        }
        // The first declared type is used only for a name not yet made; a path without a matching
        // type gets the selected type, or FILE.
        if (best == null && path == null && p.getFileTypes() != null && !p.getFileTypes().isEmpty()) {
            best = p.getFileTypes().get(0);
        }
        return best == null ? Filetype.FILE : best;
    }

    /**
     * The argument as received by another parameter, remembering where it came from.
     */
    private ParameterArgument copyFor(ParameterArgument pa, Parameter p, String fromNode, int fromInstance) {
        ParameterArgument ret;
        String type = p.getParameterType();
        boolean isPath = Parameter.TYPE_FILE.equals(type) || Parameter.TYPE_DIRECTORY.equals(type);
        // A URL source keeps its URL and its file type, and only derives a type when it has none;
        // a string reaching a path parameter is parsed again by makeArgument.
        if (pa.isURL() && isPath) {
            ret = new ParameterArgument(pa.getURL(), p.getID(), type);
            if (Parameter.TYPE_FILE.equals(type)) {
                ret.setFiletype(pa.getFiletype() != null ? pa.getFiletype() : filetypeFor(p, pa.getURL().getPath()));
            }
            if (pa.getRemoteURL() != null) {
                // Cloned so that the copy and the source do not share one URL object.
                ret.setRemoteURL(pa.getRemoteURL().clone());
            }
        } else if (isPath) {
            ret = makeArgument(p, pa.getValueAsString());
        } else {
            ret = new ParameterArgument(pa.getValueAsString(), p.getID(), type);
        }
        if (pa.getMetadataURL() != null) {
            ret.setMetadataURL(pa.getMetadataURL().clone());
        }
        ret.setIsListFile(pa.isListFile());
        // The predecessor node, parameter and instance recorded here are what fromCancelled reads.
        ret.setPredecessor(fromNode, pa.getParameterId(), fromInstance);
        return ret;
    }

    // outputs

    /**
     * Names the files of an output under <basePath>/<node name>/: from its transformation base
     * (the input it is named after) through Transformer, from the values set on it, or as
     * temporary names <param>-<instance>.<ext>. Outputs of other types are known only after the
     * run.
     */
    private void resolveOutput(Parameter o) {
        String type = o.getParameterType();
        boolean isPath = Parameter.TYPE_FILE.equals(type) || Parameter.TYPE_DIRECTORY.equals(type);
        List<ParameterArgument> args = new LinkedList<ParameterArgument>();
        String base = o.getTransformationBase();
        Parameter baseParam = null;
        if (base != null && base.length() > 0) {
            for (Parameter p : getParameters()) {
                if (p.isInput() && p.getName().equals(base)) {
                    baseParam = p;
                }
            }
        }
        List<Variable> values = o.getValues();
        if (baseParam != null) {
            ModuleGroup mg = module.getParentModule();
            // Each instance transforms its own share of the base input, so the output names follow
            // that input instance by instance.
            for (int index = 0; index < cardinality; index++) {
                List<ParameterArgument> transformed = Transformer.doTransformationsPA(
                        getInstanceArguments(baseParam, index),
                        o.getTransformations() == null ? new ArrayList<ParameterTransformation>()
                                : new ArrayList<ParameterTransformation>(o.getTransformations()), mg);
                for (ParameterArgument t : transformed) {
                    // Only the transformed file name is kept; for path outputs it is placed under
                    // this node's output directory.
                    String name = t.isURL() ? t.getURL().getFile() : new File(t.getString()).getName();
                    args.add(makeOutput(o, isPath ? outputDirectory() + name : name, index));
                }
            }
        } else if (values != null && !values.isEmpty() && values.get(0).getInterpretedValue() != null
                && values.get(0).getInterpretedValue().length() > 0) {
            // Set values are repeated for every instance, so all instances get the same names.
            for (int index = 0; index < cardinality; index++) {
                for (Variable v : values) {
                    args.add(makeOutput(o, v.getInterpretedValue(), index));
                }
            }
        } else if (isPath) {
            // width is the number of digits in the cardinality, for example 3 for 120, and
            // TempFileNameCreator uses it for the instance number.
            int width = String.valueOf(Math.max(cardinality, 1)).length();
            int perInstance = Math.max(1, o.getCardinality());
            String ext = "";
            Filetype ft = filetypeFor(o, null);
            if (ft != null && ft.getExtension().length() > 0) {
                ext = "." + ft.getExtension();
            }
            for (int index = 0; index < cardinality; index++) {
                for (int j = 0; j < perInstance; j++) {
                    // An output with several files per instance numbers them as name_1, name_2 and
                    // so on.
                    String pname = perInstance > 1 ? o.getName() + "_" + (j + 1) : o.getName();
                    args.add(makeOutput(o, outputDirectory()
                            + TempFileNameCreator.makeName(pname, index + 1, width, ext), index));
                }
            }
        } else {
            // No arguments are set for these outputs, so getParameterArguments stays null for
            // them.
            return;
        }
        setParameterArguments(o.getID(), args);
    }

    private ParameterArgument makeOutput(Parameter o, String value, int index) {
        ParameterArgument pa = makeArgument(o, value);
        if (pa.isURL() && Parameter.TYPE_FILE.equals(o.getParameterType())) {
            // The file type is derived again from the full value, after makeArgument derived it
            // from the URL's path.
            pa.setFiletype(filetypeFor(o, value));
        }
        pa.setOrder(index);
        return pa;
    }

    private String outputDirectory() {
        String base = getBasePath() == null ? "" : getBasePath();
        // A separator is added only when it is missing; an empty base path gives the relative
        // "<name>/".
        if (base.length() > 0 && !base.endsWith(File.separator) && !base.endsWith("/")) {
            base += File.separator;
        }
        return base + getName() + File.separator;
    }

    // instances

    private List<Parameter> sortedParameters() {
        List<Parameter> ret = new ArrayList<Parameter>(getParameters());
        Collections.sort(ret, new Comparator<Parameter>() {
            @Override
            public int compare(Parameter a, Parameter b) {
                // Collections.sort is stable, so parameters with equal order keep their
                // getParameters order.
                return Integer.compare(a.getOrder(), b.getOrder());
            }
        });
        return ret;
    }

    private int groupsOf(Parameter p, int size) {
        int c = p.getCardinality();
        // A parameter with no cardinality, or with fewer arguments than its cardinality, forms one
        // group; otherwise there are size / cardinality groups, for example 3 for 6 arguments of
        // cardinality 2.
        if (c <= 0 || size < c) {
            return 1;
        }
        return Math.max(1, size / c);
    }

    /**
     * The arguments instance index (from 0) takes from a parameter. A parameter with one set of
     * values gives it to every instance; otherwise the sets are paired by index, or combined as an
     * outer product when the node needs one or the counts differ (first input varies slowest).
     */
    public List<ParameterArgument> getInstanceArguments(Parameter p, int index) {
        List<ParameterArgument> all = arguments.getArguments(p.getID());
        if (all == null || all.isEmpty()) {
            return new ArrayList<ParameterArgument>();
        }
        int groups = groupsOf(p, all.size());
        if (groups <= 1) {
            // A single group goes whole to every instance.
            return new ArrayList<ParameterArgument>(all);
        }
        int per = all.size() / groups;
        int group;
        if (!p.isInput()) {
            // Outputs are grouped by instance directly.
            group = index;
        } else {
            List<Parameter> varying = new ArrayList<Parameter>();
            List<Integer> counts = new ArrayList<Integer>();
            int max = 1;
            boolean same = true;
            // Only inputs with more than one group take part, in parameter order, each with its
            // group count.
            for (Parameter q : sortedParameters()) {
                List<ParameterArgument> qa = arguments.getArguments(q.getID());
                if (!q.isInput() || qa == null) {
                    continue;
                }
                int g = groupsOf(q, qa.size());
                if (g > 1) {
                    // same becomes false as soon as one varying input's group count differs from
                    // the largest so far.
                    if (max > 1 && g != max) {
                        same = false;
                    }
                    max = Math.max(max, g);
                    varying.add(q);
                    counts.add(g);
                }
            }
            // Equal counts pair the groups by instance index.
            if (same && !needsOuterProduct) {
                group = index;
            } else {
                // The stride is the product of the group counts of later varying inputs. With
                // input A in 2 groups and B in 3, instance index 4 takes A's group (4 / 3) % 2 = 1
                // and B's group 4 % 3 = 1.
                int k = varying.indexOf(p);
                int stride = 1;
                for (int j = k + 1; j < counts.size(); j++) {
                    stride *= counts.get(j);
                }
                group = (index / stride) % groups;
            }
        }
        // An instance with no group of its own, as can happen when groups are paired by index,
        // gets no arguments.
        if (group >= groups) {
            return new ArrayList<ParameterArgument>();
        }
        return new ArrayList<ParameterArgument>(all.subList(group * per, group * per + per));
    }

    /**
     * One instance's share of every parameter, for the conditions.
     */
    public ParameterArgumentMatrix getInstanceMatrix(int index) {
        ParameterArgumentMatrix m = new ParameterArgumentMatrix();
        for (Parameter p : getParameters()) {
            if (arguments.getArguments(p.getID()) == null) {
                continue;
            }
            List<ParameterArgument> args = getInstanceArguments(p, index);
            String byName = getName() + "." + p.getName();
            m.setArguments(p.getID(), args);
            if (!byName.equals(p.getID())) {
                m.setArguments(byName, args);
            }
        }
        return m;
    }

    // command line

    /**
     * The executable: the path of the module's location.
     */
    public String getExecutable() {
        String location = module instanceof ConcreteModule ? ((ConcreteModule) module).getLocation() : null;
        if (location == null) {
            return "";
        }
        URL url = URL.makeURL(location);
        // The path of a location that parses as a URL, otherwise the location string as it is.
        return url == null ? location : url.getPath();
    }

    /**
     * The command line of instance index (from 0): the executable, then each enabled parameter in
     * parameter order with its prefix (once, or before each argument) and the instance's
     * arguments. An enabled input without arguments gives its prefix alone; a required parameter
     * without arguments is an error.
     */
    public String getCommand(int index) throws Exception {
        // For example, with cardinality 3 the valid indexes are 0 to 2; cardinality 0 still allows
        // 0, and a negative cardinality skips the check.
        if (cardinality >= 0 && (index < 0 || index >= Math.max(cardinality, 1))) {
            throw new IndexOutOfBoundsException("Instance " + index + " of " + getName() + " (cardinality " + cardinality + ")");
        }
        if (commands != null) {
            return commands[index];
        }
        StringBuilder sb = new StringBuilder(getExecutable());
        for (Parameter p : sortedParameters()) {
            // Disabled parameters and flow-control parameters never reach the command line.
            if (!p.isEnabled() || Parameter.TYPE_FLOWCONTROL.equals(p.getParameterType())) {
                continue;
            }
            // An output named after an input through its transformation base is left off unless
            // the parameter says it is included.
            if (!p.isInput() && p.getTransformationBase() != null && p.getTransformationBase().length() > 0
                    && !p.isTransformedParameterIncluded()) {
                continue;
            }
            List<ParameterArgument> args = getInstanceArguments(p, index);
            String prefix = p.getCLPrefix() == null ? "" : p.getCLPrefix();
            String sep = p.isCLPrefixSpaced() ? " " : "";
            if (args.isEmpty()) {
                // a conditional module's outputs of the branch not taken stay empty
                if (p.isRequired() && !(module instanceof ConditionalModule)) {
                    throw new IllegalStateException("Required parameter " + p.getName() + " of " + getName() + " has no value");
                }
                if (p.isInput() && prefix.length() > 0) {
                    sb.append(' ').append(prefix);
                }
                continue;
            }
            boolean first = true;
            for (ParameterArgument pa : args) {
                sb.append(' ');
                // The prefix comes before the first argument only, unless it is used for all; it
                // is followed by a space when spaced.
                if (prefix.length() > 0 && (first || p.isUsingCLPrefixForAllArguments())) {
                    sb.append(prefix).append(sep);
                }
                sb.append(pa.getValueAsString());
                first = false;
            }
        }
        return sb.toString();
    }

    // XML, for the server that runs the node for its home server

    /**
     * The node as it travels to another server: name, type, session, user, base path,
     * cardinality, its translated command lines and the arguments of its parameters.
     */
    public String toXML() throws Exception {
        Element e = new Element("executionNode");
        e.addAttribute(new Attribute("name", getName()));
        e.addAttribute(new Attribute("type", String.valueOf(getNodeType())));
        e.addAttribute(new Attribute("cardinality", String.valueOf(cardinality)));
        for (String[] a : new String[][] {{"sessionId", getSessionId()}, {"username", getUsername()},
                {"basePath", getBasePath()}}) {
            if (a[1] != null) {
                e.addAttribute(new Attribute(a[0], a[1]));
            }
        }
        Element commandsElement = new Element("commands");
        // One command per instance from 0, so a cardinality of 0 or less writes none; getCommand
        // may throw here, and then no XML is made.
        for (int i = 0; i < cardinality; i++) {
            Element c = new Element("command");
            c.appendChild(getCommand(i));
            commandsElement.appendChild(c);
        }
        e.appendChild(commandsElement);
        Element argumentsElement = new Element("arguments");
        for (String id : arguments.getParameterIds()) {
            Element p = new Element("parameter");
            p.addAttribute(new Attribute("id", id));
            for (ParameterArgument pa : arguments.getArguments(id)) {
                p.appendChild(pa.toXML());
            }
            argumentsElement.appendChild(p);
        }
        e.appendChild(argumentsElement);
        return new Document(e).toXML();
    }

    /**
     * Rebuilds a node written by toXML, in a graph of its own session; it runs the command lines
     * it came with.
     */
    public static ExecutableNode fromXML(String xml) throws Exception {
        Element e = new Builder().build(new StringReader(xml)).getRootElement();
        ExecutionGraph g = new ExecutionGraph();
        g.setSessionID(e.getAttributeValue("sessionId"));
        g.setUsername(e.getAttributeValue("username"));
        ExecutableNode node = new ExecutableNode(e.getAttributeValue("name"), g);
        // The node goes into a new graph of its own, which carries only the session and user read
        // from the XML.
        g.addExecutableNode(node);
        node.setNodeType(Byte.parseByte(e.getAttributeValue("type")));
        node.setCardinality(Integer.parseInt(e.getAttributeValue("cardinality")));
        node.setBasePath(e.getAttributeValue("basePath"));
        Elements c = e.getFirstChildElement("commands").getChildElements("command");
        String[] lines = new String[c.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = c.get(i).getValue();
        }
        // Because it now has command lines, the rebuilt node is never translated or cancelled by
        // runCommand.
        node.setCommands(lines);
        Elements params = e.getFirstChildElement("arguments").getChildElements("parameter");
        for (int i = 0; i < params.size(); i++) {
            Elements pas = params.get(i).getChildElements("parameterArgument");
            List<ParameterArgument> args = new ArrayList<ParameterArgument>();
            for (int j = 0; j < pas.size(); j++) {
                args.add(ParameterArgument.fromXML(pas.get(j)));
            }
            node.setParameterArguments(params.get(i).getAttributeValue("id"), args);
        }
        return node;
    }
}
