/*
 * Builds workflows in memory from ConcreteModule, DataModule, TransformerModule and ModuleGroup,
 * or loads example .pipe files. It flattens them with WorkflowFlattener into an ExecutionGraph and
 * checks the nodes, edges, cardinalities and command lines that ExecutableNode produces. The
 * static helpers param, module and connect assemble the model, and node fetches a node, sets its
 * base path to /tmp/base and translates it. Commands and parameter arguments are read only after
 * node has run, and the tests translate a source node before the nodes it feeds. One test runs
 * data modules through their controller command to copy a file; the others only translate.
 */
package execution.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import data.Filetype;
import data.ParameterTransformation;
import data.Variable;
import data.loaders.Loader;
import data.module.ConcreteModule;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.TransformerModule;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;
import data.transformation.AppendTransformation;
import data.transformation.InsertTransformation;
import data.transformation.ReplaceTransformation;
import data.transformation.SubstringTransformation;
import data.transformation.TransformationArgument;
import data.transformation.TransformationLocation;
import data.transformation.TransformationOccurrence;

import entity.EntityRequest;

import execution.ExecutionGraph;
import execution.event.ExecutionListener;
import execution.event.NodeEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translation.ParameterArgument;
import translation.Transformer;
import translation.WorkflowFlattener;

/** Workflows built with the model, flattened and translated into command lines. */
public class ExecutableNodeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fills in a parameter, adds each value as a Variable and attaches it to the module. The ID is
     * the module ID plus the name, for example A.out.
     */
    static ConcreteParameter param(Module m, String name, boolean input, String type, String prefix, int order,
            String... values) {
        ConcreteParameter p = new ConcreteParameter();
        p.setName(name);
        p.setInput(input);
        p.setParameterType(type);
        p.setCLPrefix(prefix);
        p.setOrder(order);
        for (String v : values) {
            p.addValue(new Variable(v));
        }
        m.addParameter(p);
        p.setID(m.getID() + "." + name);
        return p;
    }

    /**
     * Sets the ID and adds the module to its parent, returning the same object with its own type
     * so callers keep the concrete class.
     */
    static <M extends Module> M module(M m, String id, ModuleGroup parent) {
        m.setID(id);
        parent.addModule(m);
        return m;
    }

    /**
     * The connection is recorded on both parameters, output to input and input to output.
     */
    static void connect(Parameter out, Parameter in) {
        out.addConnection(in);
        in.addConnection(out);
    }

    static ExecutableNode node(ExecutionGraph g, String name) throws Exception {
        ExecutableNode n = (ExecutableNode) g.getNode(name);
        // A fixed base path makes the generated output names predictable, such as
        // /tmp/base/A/out-1.txt.
        n.setBasePath("/tmp/base");
        n.translate(null);
        return n;
    }

    @Test
    public void twoConnectedModulesGiveTwoNodesOneEdgeAndTheirCommandLines() throws Exception {
        ModuleGroup root = new ModuleGroup(null);
        ConcreteModule a = module(new ConcreteModule(), "A", root);
        a.setLocation("/bin/toolA");
        param(a, "in", true, Parameter.TYPE_FILE, "-i", 0, "/data/x.txt");
        ConcreteParameter out = param(a, "out", false, Parameter.TYPE_FILE, "-o", 1);
        // The txt file type supplies the extension of A's generated output name, out-1.txt.
        out.setFileTypes(Arrays.asList(new Filetype("txt", "Text")));
        // the second module sits in a group that exports its input
        ModuleGroup group = module(new ModuleGroup(root), "G", root);
        ConcreteModule b = module(new ConcreteModule(), "B", group);
        // The command shows only /bin/toolB from this location, as the expected line below shows.
        b.setLocation("pipeline://localhost/bin/toolB");
        ConcreteParameter mode = param(b, "mode", true, Parameter.TYPE_STRING, "--mode=", 0, "fast");
        // With spacing off, prefix and value are joined: --mode=fast. The empty prefix of src
        // gives the bare path.
        mode.setCLPrefixSpaced(false);
        ConcreteParameter src = param(b, "src", true, Parameter.TYPE_FILE, "", 1);
        // export exposes B's input on group G, and connecting A.out to the exported parameter
        // still yields a direct edge A to B after flattening.
        connect(out, src.export());

        ExecutionGraph g = WorkflowFlattener.flattenWorkflow(root, false);

        assertEquals(2, g.getNodes().size());
        assertEquals(Collections.singletonList("B"), g.getNode("A").getChildrenNames());
        assertEquals(Collections.singletonList("A"), g.getNode("B").getParentNames());
        // Identity check: the node keeps the very module object it came from.
        assertTrue(((ExecutableNode) g.getNode("B")).getModule() == b);
        assertEquals("/bin/toolA -i /data/x.txt -o /tmp/base/A/out-1.txt", node(g, "A").getCommand(0));
        assertEquals("/bin/toolB --mode=fast /tmp/base/A/out-1.txt", node(g, "B").getCommand(0));
    }

    @Test
    public void exampleWorkflowsTranslateIntoTheirCommandLines() throws Exception {
        // The example paths are relative to the working directory the tests run in.
        ExecutionGraph g = WorkflowFlattener.flattenWorkflow(Loader.loadWorkflow(new File("examples/copy-and-count.pipe")), false);
        assertEquals("/bin/cp /etc/passwd /tmp/base/Copy_1/Destination-1.txt", node(g, "Copy_1").getCommand(0));
        assertEquals("/usr/bin/wc /tmp/base/Copy_1/Destination-1.txt", node(g, "Count_1").getCommand(0));

        g = WorkflowFlattener.flattenWorkflow(Loader.loadWorkflow(new File("examples/count-several-files.pipe")), false);
        node(g, "Files_1");
        ExecutableNode count = node(g, "Count_1");
        // The three values of Files_1 give Count_1 three instances, and index 2 is the third file.
        assertEquals(3, count.getCardinality());
        assertEquals("/usr/bin/wc /etc/os-release", count.getCommand(2));
        // as it travels to the server that runs it
        ExecutableNode back = ExecutableNode.fromXML(count.toXML());
        // Serializing and parsing again must keep both the command and the XML itself unchanged.
        assertEquals("/usr/bin/wc /etc/os-release", back.getCommand(2));
        assertEquals(count.toXML(), back.toXML());

        g = WorkflowFlattener.flattenWorkflow(Loader.loadWorkflow(new File("examples/echo-variable.pipe")), false);
        assertEquals("/bin/echo Hello from the workflow", node(g, "Echo_1").getCommand(0));
    }

    @Test
    public void dataSourceOfThreeFilesGivesThreeInstancesAndAListFileIsExpanded() throws Exception {
        ModuleGroup root = new ModuleGroup(null);
        DataModule d = module(new DataModule(true), "D", root);
        ConcreteParameter files = param(d, "files", false, Parameter.TYPE_FILE, "", 0);
        // Three source values make M run three times: instance i reads s(i+1).nii and writes
        // out-(i+1).nii.
        for (String f : new String[] {"/data/s1.nii", "/data/s2.nii", "/data/s3.nii"}) {
            d.addValue(new Variable(f));
        }
        ConcreteModule m = module(new ConcreteModule(), "M", root);
        m.setLocation("/bin/m");
        connect(files, param(m, "in", true, Parameter.TYPE_FILE, "-i", 0));
        param(m, "out", false, Parameter.TYPE_FILE, "-o", 1).setFileTypes(Arrays.asList(new Filetype("nii", "NIfTI")));
        // L's single input is a .list file. Translation expands it into one instance per line, so
        // instance 1 gets /data/b.txt.
        File list = tmp.newFile("subjects.list");
        Files.write(list.toPath(), Arrays.asList("/data/a.txt", "/data/b.txt"));
        ConcreteModule l = module(new ConcreteModule(), "L", root);
        l.setLocation("/bin/l");
        param(l, "in", true, Parameter.TYPE_FILE, "", 0, list.getPath());

        ExecutionGraph g = WorkflowFlattener.flattenWorkflow(root, false);
        node(g, "D");
        ExecutableNode mn = node(g, "M");

        assertEquals(3, mn.getCardinality());
        for (int i = 0; i < 3; i++) {
            assertEquals("/bin/m -i /data/s" + (i + 1) + ".nii -o /tmp/base/M/out-" + (i + 1) + ".nii", mn.getCommand(i));
        }
        ExecutableNode ln = node(g, "L");
        assertEquals(2, ln.getCardinality());
        assertEquals("/bin/l /data/b.txt", ln.getCommand(1));
    }

    @Test
    public void dataModulesRunWithoutAProcessAndASinkCopiesWhatItReceives() throws Exception {
        File in = tmp.newFile("in.txt");
        Files.write(in.toPath(), Arrays.asList("data"));
        File outDir = new File(tmp.getRoot(), "results");
        ModuleGroup root = new ModuleGroup(null);
        DataModule source = module(new DataModule(true), "S", root);
        source.addValue(new Variable(in.getPath()));
        DataModule sink = module(new DataModule(false), "K", root);
        // In directory mode the sink's value is a folder, and the received file is copied into it
        // under its own name, in.txt.
        sink.setDirMode(true);
        sink.addValue(new Variable(outDir.getPath()));
        connect(param(source, "out", false, Parameter.TYPE_FILE, "", 0), param(sink, "in", true, Parameter.TYPE_FILE, "", 0));
        ExecutionGraph g = WorkflowFlattener.flattenWorkflow(root, false);
        final List<NodeEvent> events = new java.util.ArrayList<NodeEvent>();
        ExecutionListener listener = new ExecutionListener() {
            public void executionEvent(NodeEvent event) {
                events.add(event);
            }

            public void nodeComplete(EntityRequest request) {
            }
        };

        // S runs before K so the sink has a file to copy. Each controller command executes on the
        // test thread and must leave its node complete.
        for (String name : new String[] {"S", "K"}) {
            ExecutableNode n = (ExecutableNode) g.getNode(name);
            n.setExecutionListener(listener);
            n.getControllerCommand(null, null, listener, null).execute();
            assertTrue(n.isComplete());
        }

        assertEquals(Arrays.asList("data"), Files.readAllLines(new File(outDir, "in.txt").toPath()));
        assertEquals(NodeEvent.TYPE.COMPLETE, events.get(events.size() - 1).getType());
    }

    @Test
    public void transformedOutputNameIsTheOneTransformerComputes() throws Exception {
        ModuleGroup root = new ModuleGroup(null);
        ConcreteModule t = module(new ConcreteModule(), "T", root);
        t.setLocation("/bin/t");
        param(t, "in", true, Parameter.TYPE_FILE, "", 0, "/d/scan.nii");
        ConcreteParameter out = param(t, "out", false, Parameter.TYPE_FILE, "-o", 1);
        out.setTransformationBase("in");
        out.setTransformedParameterIncluded(true);
        // Applied in the order set by setOrder. scan.nii minus .nii is scan, then scan_smooth,
        // then s_scan_smooth, then s_brain_smooth, and finally the replacement with an empty right
        // side removes _smooth, giving s_brain.
        Object[][] ops = {{ParameterTransformation.Operation.Subtract, ".nii"},
            {ParameterTransformation.Operation.Append, "_smooth"},
            {ParameterTransformation.Operation.Prepend, "s_"},
            {ParameterTransformation.Operation.Replace, "scan:brain"},
            {ParameterTransformation.Operation.Replace, "_smooth:"}};
        for (int i = 0; i < ops.length; i++) {
            ParameterTransformation pt = new ParameterTransformation();
            pt.setOperation((ParameterTransformation.Operation) ops[i][0]);
            pt.setArgument((String) ops[i][1]);
            pt.setOrder(i);
            out.addTransformation(pt);
        }

        ExecutableNode tn = node(WorkflowFlattener.flattenWorkflow(root, false), "T");

        ParameterArgument in = tn.getParameterArguments("T.in").get(0);
        // Computing the name with Transformer directly checks that the node and Transformer agree
        // on it.
        String expected = Transformer.doTransformationsPA(in, out.getTransformations(), root).getURL().getFile();
        assertEquals("s_brain", expected);
        assertEquals("/tmp/base/T/" + expected, tn.getParameterArguments("T.out").get(0).getValueAsString());
        assertEquals("/bin/t /d/scan.nii -o /tmp/base/T/s_brain", tn.getCommand(0));
    }

    @Test
    public void transformerModuleAppliesItsTransformationsToItsInputs() throws Exception {
        ModuleGroup root = new ModuleGroup(null);
        TransformerModule tm = module(new TransformerModule(), "X", root);
        param(tm, "subject", true, Parameter.TYPE_STRING, "", 0, "sub01_T1");
        param(tm, "suffix", true, Parameter.TYPE_STRING, "", 1, "_brain");
        param(tm, "result", false, Parameter.TYPE_STRING, "", 2);
        ReplaceTransformation replace = new ReplaceTransformation();
        // Replaces the last occurrence of 1 with 2.
        replace.setFindOccurrence(new TransformationOccurrence(TransformationOccurrence.LAST, 0,
                new TransformationArgument(TransformationArgument.CUSTOM_VAL, "1")));
        replace.setReplaceArgument(new TransformationArgument(TransformationArgument.CUSTOM_VAL, "2"));
        InsertTransformation insert = new InsertTransformation();
        insert.setArgument(new TransformationArgument(TransformationArgument.CUSTOM_VAL, "-"));
        // Inserts a hyphen after the first occurrence of sub.
        insert.setLocation(new TransformationLocation(TransformationLocation.AFTER, 0, new TransformationOccurrence(
                TransformationOccurrence.FIRST, 0, new TransformationArgument(TransformationArgument.CUSTOM_VAL, "sub"))));
        AppendTransformation append = new AppendTransformation();
        // PARAM_VAL takes the appended text from the value of the parameter named suffix, here
        // _brain.
        append.setArgument(new TransformationArgument(TransformationArgument.PARAM_VAL, "suffix"));
        SubstringTransformation sub = new SubstringTransformation();
        // Keeps the text from index 4 up to just before the second underscore; in sub-01_T2_brain
        // that is 01_T2.
        sub.setFrom(new TransformationLocation(TransformationLocation.INDEX, 4, null));
        sub.setTo(new TransformationLocation(TransformationLocation.BEFORE, 0, new TransformationOccurrence(
                TransformationOccurrence.NTH, 2, new TransformationArgument(TransformationArgument.CUSTOM_VAL, "_"))));
        tm.addTransformations(Arrays.asList(replace, insert, append, sub));

        ExecutableNode xn = node(WorkflowFlattener.flattenWorkflow(root, false), "X");

        // sub01_T1 -> sub01_T2 -> sub-01_T2 -> sub-01_T2_brain -> 01_T2
        List<ParameterArgument> result = xn.getParameterArguments("X.result");
        // Single-valued inputs give exactly one result.
        assertEquals(1, result.size());
        assertEquals("01_T2", result.get(0).getValueAsString());
    }
}
