/*
 * Builds an execution graph from a module tree in two passes. addModules walks the groups, creates
 * one node per module, nests a sub-graph under each loop's node, and records every node in a map
 * keyed by module. connectInputs then uses that map and chain to lift both ends of each connection
 * to the nodes that share a graph, and adds the edge and its connection mapping there.
 * addStagingNodes is a separate step on a graph that is already built. On a server only, it
 * surrounds nodes with file transfer and post-processing nodes for files on other hosts.
 */
package translation;

import data.URL;
import data.Variable;
import data.module.ConcreteModule;
import data.module.DataModule;
import data.module.LoopGroup;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.Parameter;

import execution.ExecutionGraph;
import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.node.FileTransferNode;
import execution.node.PostProcessingNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.PLConnection;

import pipeline.Constants;

/**
 * Turns a workflow into an execution graph: one executable node per module that is not a group,
 * named by the module's ID and holding the module itself (not a copy), and an edge for every
 * connection, resolved through the exports of the groups. A loop group becomes one node whose
 * sub-graph holds the modules inside it; connections that cross the loop's border attach to the
 * loop's node.
 */
public class WorkflowFlattener {

    /** The end of the name of the node that fetches a module's files of other hosts: <module ID>_staging. */
    public static final String STAGING = "_staging";

    /**
     * @param workflow the root group
     * @param keepDisabled unused by this translation: disabled parameters stay in the modules and
     *            are skipped when the nodes translate
     */
    public static ExecutionGraph flattenWorkflow(ModuleGroup workflow, boolean keepDisabled) {
        ExecutionGraph graph = new ExecutionGraph();
        // Shared by every level of the recursion, so a module inside a loop is found here just
        // like one at the top; the loop groups themselves are keys too.
        Map<Module, ExecutableNode> nodes = new HashMap<Module, ExecutableNode>();
        // All nodes must exist before any edge is added, since a connection may point at a module
        // that comes later in the tree.
        addModules(workflow, graph, nodes);
        for (Map.Entry<Module, ExecutableNode> e : new ArrayList<Map.Entry<Module, ExecutableNode>>(nodes.entrySet())) {
            // A loop's node gets no inputs of its own here; its edges come only from the
            // connections of the modules inside it, lifted by connectInputs.
            if (e.getKey() instanceof ModuleGroup) {
                continue;
            }
            connectInputs(e.getKey(), e.getValue(), nodes);
        }
        return graph;
    }

    /**
     * On a server, a module that runs here and reads files of another host (the client or another
     * server), named on its inputs or in the data sources connected to them, gets a FileTransferNode before it that copies them under the base path, and one
     * whose outputs are named on another host gets a PostProcessingNode after it that sends them
     * there; the module's node points its arguments at the local copies when it translates.
     */
    public static void addStagingNodes(ExecutionGraph graph, String basePath) {
        // On a client every file is read where it is named, so nothing is staged.
        if (!Constants.isServer()) {
            return;
        }
        for (ExecutionNode n : graph.getNodes()) {
            if (!(n instanceof ExecutableNode) || !(((ExecutableNode) n).getModule() instanceof ConcreteModule) || !n.isLocal()) {
                continue;
            }
            // Maps each local copy to the remote file it is fetched from; insertion order keeps
            // the copies numbered 0, 1, 2 in the order they are added.
            Map<URL, URL> stage = new LinkedHashMap<URL, URL>();
            boolean sendBack = false;
            for (Parameter p : ((ExecutableNode) n).getParameters()) {
                if (!Parameter.TYPE_FILE.equals(p.getParameterType()) && !Parameter.TYPE_DIRECTORY.equals(p.getParameterType())) {
                    continue;
                }
                // a connected input reads the values of the data sources that feed it
                List<Variable> values = p.isInput() && !p.getConcreteConnections().isEmpty() ? new ArrayList<Variable>() : p.getValues();
                if (p.isInput()) {
                    for (Parameter o : p.getConcreteConnections()) {
                        // Only data modules marked as sources supply values here; connections from
                        // other modules' outputs add nothing.
                        if (o.getModule() instanceof DataModule && ((DataModule) o.getModule()).isSource()) {
                            values.addAll(((DataModule) o.getModule()).getValues());
                        }
                    }
                }
                // Only an output or an unconnected input can reach this with null, from its own
                // getValues.
                if (values == null) {
                    continue;
                }
                for (Variable v : values) {
                    // A value that does not parse as a URL, or whose host is this machine, needs
                    // no transfer.
                    URL remote = URL.makeURL(v.getInterpretedValue());
                    if (remote == null || PLConnection.isLocal(remote.getHost())) {
                        continue;
                    }
                    if (p.isInput()) {
                        URL local = new URL();
                        local.setHost("localhost");
                        // basePath is joined as given, so it needs its trailing separator. The
                        // current count of staged files gives each copy its own folder, so two
                        // remote files with the same name do not collide. Example: basePath
                        // /data/, node Align and a third file reads.fq give
                        // /data/Align_staged/2/reads.fq.
                        local.setPath(basePath + n.getName() + "_staged" + File.separator + stage.size() + File.separator + remote.getFile());
                        stage.put(local, remote);
                    } else {
                        // An output naming another host is not staged; it marks the node for one
                        // post-processing node that sends its files there.
                        sendBack = true;
                    }
                }
            }
            if (!stage.isEmpty()) {
                // One transfer node per module carries all of its staged files; the edge makes the
                // module wait for it.
                FileTransferNode ftn = new FileTransferNode(n.getName() + STAGING, graph, stage, false);
                graph.addNode(ftn);
                graph.addEdge(ftn.getName(), n.getName());
            }
            if (sendBack) {
                // The edge below places this node after the module, so it follows the module's
                // run.
                graph.addPostProcessingNode(new PostProcessingNode(n.getName() + "_postprocessing", graph, true));
                graph.addEdge(n.getName(), n.getName() + "_postprocessing");
            }
        }
    }

    /**
     * Plain groups add no node and put their modules into the current graph, so their borders
     * vanish. A loop gets its node in the current graph first, and then a body graph whose parent
     * is the current graph. chain relies on that layout to find the loop's node.
     */
    private static void addModules(ModuleGroup group, ExecutionGraph graph, Map<Module, ExecutableNode> nodes) {
        for (Module m : group.getModules()) {
            if (m instanceof LoopGroup) {
                // The loop's node is named by the module ID, which is the name chain looks up in
                // the enclosing graph.
                ExecutableNode loopNode = new ExecutableNode(m.getID(), graph);
                loopNode.setModule(m);
                graph.addExecutableNode(loopNode);
                nodes.put(m, loopNode);
                // The body graph's parent link lets chain climb from an inner node back out to the
                // graph that holds the loop's node.
                ExecutionGraph body = new ExecutionGraph(graph);
                loopNode.setSubGraph(body);
                addModules((LoopGroup) m, body, nodes);
            } else if (m instanceof ModuleGroup) {
                addModules((ModuleGroup) m, graph, nodes);
            } else {
                ExecutableNode node = new ExecutableNode(m.getID(), graph);
                node.setModule(m);
                graph.addExecutableNode(node);
                nodes.put(m, node);
            }
        }
    }

    /**
     * Adds the edges and connection mappings that feed the inputs of one module.
     */
    private static void connectInputs(Module m, ExecutableNode node, Map<Module, ExecutableNode> nodes) {
        for (Parameter input : m.getInputs()) {
            for (Parameter output : input.getConcreteConnections()) {
                // Only outputs feed an input; a connection to another input, or to a parameter
                // without a module, is passed over.
                if (output.isInput() || output.getModule() == null) {
                    continue;
                }
                ExecutableNode parent = nodes.get(output.getModule());
                if (parent == null) {
                    continue;
                }
                // both ends are lifted to the nodes that share a graph: a module inside a loop
                // connects to the outside through the loop's node
                List<ExecutableNode> parentChain = chain(parent);
                List<ExecutableNode> childChain = chain(node);
                ExecutableNode from = null;
                ExecutableNode to = null;
                // The outer loop takes parent-side nodes from innermost out and keeps the first
                // match, so the pair lies in the deepest graph both ends share. Example: parent P
                // in loop L, child C at top level give chains [P, L] and [C]. P's graph differs
                // from C's, L's graph matches, so the edge runs from L to C.
                for (ExecutableNode p : parentChain) {
                    for (ExecutableNode c : childChain) {
                        if (from == null && p.getGraph() == c.getGraph()) {
                            from = p;
                            to = c;
                        }
                    }
                }
                // No shared graph, or both ends lifting to the same node (such as a module feeding
                // itself), adds no edge.
                if (from == null || from == to) {
                    continue;
                }
                from.getGraph().addEdge(from.getName(), to.getName());
                // The mapping always names the inner node and its input, even when the edge was
                // lifted to a loop's node.
                from.getGraph().addConnectionMapping(output.getID(), node.getName(), input.getID());
                if (to != node) {
                    // When the child was lifted, its own graph gets the same mapping too, so the
                    // mapping exists both where the edge is and where the input's node lives.
                    node.getGraph().addConnectionMapping(output.getID(), node.getName(), input.getID());
                }
            }
        }
    }

    /**
     * The node itself, then the loop nodes that enclose it, innermost first.
     */
    private static List<ExecutableNode> chain(ExecutableNode node) {
        List<ExecutableNode> ret = new ArrayList<ExecutableNode>();
        ret.add(node);
        // Plain groups among the ancestors are passed over, since they share their members' graph;
        // only loop groups add a node.
        Module m = node.getModule().getParentModule();
        while (m != null) {
            if (m instanceof LoopGroup) {
                // Each loop's node sits in the parent graph of the last node added, because
                // addModules put the loop's body one graph below it. A loop whose node is not
                // found there adds nothing, and the next loop looks in the same place.
                ExecutionGraph g = (ExecutionGraph) ret.get(ret.size() - 1).getGraph().getParentGraph();
                if (g != null && g.getNode(m.getID()) instanceof ExecutableNode) {
                    ret.add((ExecutableNode) g.getNode(m.getID()));
                }
            }
            m = m.getParentModule();
        }
        return ret;
    }
}
