/*
 * Tests DiffWorkflows on two small workflows built in memory. Each workflow is given IDs,
 * flattened into an ExecutionGraph, and every node's module is handed to the first or the second
 * side; runDiffAction then pairs the modules into edit operations. The tests find an operation by
 * the identity of its two modules, with null on the missing side for added and removed modules.
 * Identical workflows give null instead of a list.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import data.Variable;
import data.module.ConcreteModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.ConcreteParameter;
import execution.ExecutionGraph;
import execution.node.ExecutableNode;
import translation.WorkflowFlattener;
import util.DiffWorkflows.EditOperation;
import util.DiffWorkflows.Operation;
import util.graph.Node;

public class DiffWorkflowsTest {

    /**
     * Every module has an input named in and an output named out; a non-null value goes on the
     * input, which is how the second Count becomes different.
     */
    private static ConcreteModule module(ModuleGroup g, String name, String pkg, String value) {
        ConcreteModule m = new ConcreteModule();
        m.setName(name);
        m.setPackage(pkg);
        for (String pn : new String[] { "in", "out" }) {
            ConcreteParameter p = new ConcreteParameter();
            p.setName(pn);
            p.setInput(pn.equals("in"));
            m.addParameter(p);
        }
        if (value != null) {
            m.getParameter("in").addValue(new Variable(value));
        }
        g.addModule(m);
        return m;
    }

    /**
     * A connection is recorded on both parameters.
     */
    private static void connect(Module a, Module b) {
        a.getParameter("out").addConnection(b.getParameter("in"));
        b.getParameter("in").addConnection(a.getParameter("out"));
    }

    /** Copy -> Count -> Compress */
    private static ModuleGroup firstWorkflow() {
        ModuleGroup root = new ModuleGroup(null);
        ConcreteModule copy = module(root, "Copy", "coreutils", "/etc/passwd");
        ConcreteModule count = module(root, "Count", "coreutils", null);
        ConcreteModule compress = module(root, "Compress", "gzip", null);
        connect(copy, count);
        connect(count, compress);
        // IDs are assigned before flattening, since the diff receives the modules only through the
        // graph.
        ModuleUtils.idWorkflow(root);
        return root;
    }

    /** the modules of the flattened workflow, as the dialog hands them over */
    private static void load(DiffWorkflows dw, ModuleGroup workflow, boolean first) {
        // Flattened as the dialog does it; each node's module is passed together with the node.
        ExecutionGraph graph = WorkflowFlattener.flattenWorkflow(workflow, false);
        for (Node n : graph.getNodes()) {
            Module m = ((ExecutableNode) n).getModule();
            if (first) {
                dw.addFirstWorkflowModule(m, n);
            } else {
                dw.addSecondWorkflowModule(m, n);
            }
        }
    }

    /**
     * Matches by identity, not equals; a null source or destination selects added or removed
     * operations, and null means no such pair exists.
     */
    private static Operation operationOf(List<EditOperation> ops, Module source, Module destination) {
        for (EditOperation op : ops) {
            if (op.getSourceModule() == source && op.getDestinationModule() == destination) {
                return op.getOperation();
            }
        }
        return null;
    }

    @Test
    public void renamedAddedAndRemovedModulesAreReported() {
        ModuleGroup first = firstWorkflow();
        // The modules in insertion order: Copy, Count, Compress. The identity checks below need
        // the flattened nodes to carry these same objects.
        List<Module> old = first.getModules();

        // Copy -> Counter (renamed, other value), Copy -> Upload (new); Compress is gone
        ModuleGroup second = new ModuleGroup(null);
        ConcreteModule copy = module(second, "Copy", "coreutils", "/etc/passwd");
        // Renamed and given a value, yet still paired with Count as MODIFIED instead of being
        // counted as a removal plus an addition.
        ConcreteModule counter = module(second, "Counter", "coreutils", "-l");
        ConcreteModule upload = module(second, "Upload", "network", null);
        connect(copy, counter);
        connect(copy, upload);
        ModuleUtils.idWorkflow(second);

        DiffWorkflows dw = new DiffWorkflows();
        load(dw, first, true);
        load(dw, second, false);
        List<EditOperation> ops = dw.runDiffAction();

        // Four operations: Copy unchanged, Count to Counter modified, Compress removed and Upload
        // added.
        assertEquals(4, ops.size());
        assertEquals(Operation.UNCHANGED, operationOf(ops, old.get(0), copy));
        assertEquals(Operation.MODIFIED, operationOf(ops, old.get(1), counter));
        assertEquals(Operation.REMOVED, operationOf(ops, old.get(2), null));
        assertEquals(Operation.ADDED, operationOf(ops, null, upload));

        // the same workflow loaded twice has no changes
        dw.clearSecondWorkflow();
        load(dw, firstWorkflow(), false);
        assertNull(dw.runDiffAction());
    }
}
