/*
 * Round-trips workflows through the XML loader and checks the loaded models. buildWorkflow
 * assembles a root group holding every module type with its saved settings, two nested groups and
 * connections that pass through exported parameters, then gives every module an id. save turns a
 * group into text by the same route the editor uses. The main test saves, loads, saves again and
 * compares the two texts, then walks the loaded model for what text equality cannot show: export
 * chains, connections that cross group levels, and variable flags. Further tests load the bundled
 * example files and confirm that malformed input yields null rather than an exception.
 */
package data.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

import data.Annotation;
import data.Citation;
import data.Filetype;
import data.ParameterTransformation;
import data.Position;
import data.Variable;
import data.module.CloudStorageModule;
import data.module.ConcreteModule;
import data.module.ConditionalModule;
import data.module.DataModule;
import data.module.LoopGroup;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.SmartlineModule;
import data.module.StudyGroup;
import data.module.StudyProperties;
import data.module.TransformerModule;
import data.module.ViewerModule;
import data.module.WebServiceModule;
import data.parameter.ConcreteParameter;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;
import data.provenance.ExecutableProvenance;
import data.transformation.ReplaceTransformation;
import data.transformation.Transformation;
import data.transformation.TransformationArgument;
import util.ModuleUtils;
import util.xml.JDOMUtils;

public class LoaderTest {

    /** Saves as WorkflowGUI does. */
    static String save(ModuleGroup mg) throws Exception {
        Document doc = new Document();
        doc.setRootElement(new Element("pipeline"));
        Element root = doc.getRootElement();
        // The ".2" version attribute is the one the hand-written XML in invalidWorkflowsGiveNull
        // also carries.
        root.setAttribute("version", ".2");
        root.addContent(JDOMUtils.toXMLHelper(mg, root));
        // Pretty printing with a fixed eight-space indent makes the output stable, so two saves of
        // equal models can be compared as strings.
        return new XMLOutputter(Format.getPrettyFormat().setIndent("        ")).outputString(doc);
    }

    /**
     * Creates a parameter and adds it to the module before returning it, so callers can wire it up
     * at once.
     */
    private static ConcreteParameter param(Module m, String name, boolean input, String type) {
        ConcreteParameter p = new ConcreteParameter();
        p.setName(name);
        p.setInput(input);
        p.setParameterType(type);
        m.addParameter(p);
        return p;
    }

    /**
     * Records the link on both ends, so either parameter lists the other.
     */
    private static void connect(Parameter a, Parameter b) {
        a.addConnection(b);
        b.addConnection(a);
    }

    /** A workflow with every module type and every saved feature. */
    static ModuleGroup buildWorkflow() throws Exception {
        ModuleGroup root = new ModuleGroup(null);
        root.setName("All types");
        Variable v = new Variable("x", "/data");
        v.setRequired(true);
        v.setSecret(true);
        v.setOrder(2);
        v.setDescription("input dir");
        // The variable is required, secret and ordered 2; savedWorkflowLoadsBackTheSame checks
        // these flags after loading.
        root.setVariableValue("dir", v);
        Annotation a = new Annotation("note", new Position(5, 6));
        a.setExpanded(true);
        root.getAnnotations().add(a);

        DataModule source = new DataModule(true);
        source.setName("Source");
        // The value refers to the root variable dir, so once loaded it interprets as /data/a.img.
        source.addValue(new Variable("{$dir}/a.img"));
        StudyProperties sp = new StudyProperties();
        sp.setGroupAsOutput(true);
        sp.addStudyGroup(new StudyGroup("old", "$x//age > 60"));
        sp.setMetadataFile("{$dir}/a.img", "/meta/a.xml");
        source.setStudyProperties(sp);
        ConcreteParameter srcOut = param(source, "Output", false, Parameter.TYPE_FILE);
        // Modules are added in this order: source, outer, cond, tm, sm, vm, cs, ws, sink. The
        // loaded-model checks rely on indexes 0, 1 and 2.
        root.addModule(source);

        ModuleGroup outer = new ModuleGroup(root);
        outer.setName("Outer");
        root.addModule(outer);
        LoopGroup inner = new LoopGroup(outer);
        inner.setName("Loop");
        outer.addModule(inner);

        ConcreteModule tool = new ConcreteModule();
        tool.setName("Tool");
        tool.setLocation("pipeline://host:9000/bin/tool");
        tool.setPackage("pkg");
        tool.setVersion("1.2");
        tool.setPosition(10, 20);
        tool.getCitations().add(new Citation("Doe 2001"));
        ExecutableProvenance ep = new ExecutableProvenance();
        ep.setValue("md5", "abc");
        tool.setExecutableProvenance(ep);
        ConcreteParameter in = param(tool, "In", true, Parameter.TYPE_FILE);
        in.setFileTypes(Arrays.asList(new Filetype("img", "Analyze", Collections.singletonList("hdr")), Filetype.FILE));
        in.setSelectedFiletype(new Filetype("img", "Analyze", Collections.singletonList("hdr")));
        in.setCLPrefix("-i");
        in.setCardinality(-2);
        in.setCardinalityBase("Mode");
        in.setIsListFile(true);
        ConcreteParameter mode = param(tool, "Mode", true, Parameter.TYPE_ENUMERATED);
        mode.setEnumerations(new String[] { "fast", "slow" });
        mode.addDependent("In");
        mode.addDependee("Out");
        mode.setRequired(false);
        mode.setEnabled(false);
        mode.addValue(new Variable("fast"));
        ConcreteParameter out = param(tool, "Out", false, Parameter.TYPE_FILE);
        ParameterTransformation t = new ParameterTransformation();
        t.setOperation(ParameterTransformation.Operation.Replace);
        t.setArgument(".img:_out.img");
        t.setOrder(1);
        out.addTransformation(t);
        out.setTransformationBase("In");
        out.setTransformedParameterIncluded(true);
        inner.addModule(tool);

        // the tool's input is exported through both groups and fed by the data source
        ExportedParameter e1 = in.export();
        e1.setOrder(3);
        ExportedParameter e2 = e1.export();
        connect(srcOut, e2);

        ConditionalModule cond = new ConditionalModule();
        cond.setName("If");
        cond.setSourceCode("In.length() > 3");
        param(cond, "In", true, Parameter.TYPE_FILE);
        ConcreteParameter condTrue = param(cond, "true", false, Parameter.TYPE_FILE);
        root.addModule(cond);
        // the tool's output leaves both groups to reach the conditional
        connect(out.export().export(), cond.getParameter("In"));

        TransformerModule tm = new TransformerModule();
        tm.setName("Transformer");
        // The cast depends on Transformation.create returning a ReplaceTransformation for
        // TYPE_REPLACE.
        ReplaceTransformation rt = (ReplaceTransformation) Transformation.create(Transformation.TYPE_REPLACE);
        rt.setReplaceArgument(new TransformationArgument(TransformationArgument.PARAM_VAL, "Mode"));
        tm.addTransformations(Arrays.asList(rt, Transformation.create(Transformation.TYPE_SUBSTRING)));
        param(tm, "Value", true, Parameter.TYPE_STRING);
        param(tm, "Result", false, Parameter.TYPE_STRING);
        root.addModule(tm);

        SmartlineModule sm = new SmartlineModule();
        sm.setName("Convert");
        ConcreteParameter smIn = param(sm, "In", true, Parameter.TYPE_FILE);
        connect(condTrue, smIn);
        root.addModule(sm);
        ViewerModule vm = new ViewerModule();
        vm.setName("View");
        root.addModule(vm);
        CloudStorageModule cs = new CloudStorageModule();
        cs.setName("Cloud");
        root.addModule(cs);
        WebServiceModule ws = new WebServiceModule();
        ws.setName("WS");
        ws.getOutputPreferencesMap().put("result", "xml");
        root.addModule(ws);
        DataModule sink = new DataModule(false);
        sink.setName("Sink");
        sink.setDirMode(true);
        sink.setParameterType(Parameter.TYPE_DIRECTORY);
        sink.addValue(new Variable("/out"));
        param(sink, "Input", true, Parameter.TYPE_DIRECTORY);
        root.addModule(sink);

        // Ids are set only after every module is in place, so every module in the tree is covered.
        ModuleUtils.idWorkflow(root);
        return root;
    }

    @Test
    public void savedWorkflowLoadsBackTheSame() throws Exception {
        String first = save(buildWorkflow());
        ModuleGroup loaded = Loader.loadWorkflow(first);
        assertNotNull(loaded);
        // The second save must match the first character for character, so nothing is lost or
        // reordered on load.
        assertEquals(first, save(loaded));

        // the model behind the text: exports and connections across group levels
        ModuleGroup outer = (ModuleGroup) loaded.getModules().get(1);
        LoopGroup loop = (LoopGroup) outer.getModules().get(0);
        ConcreteModule tool = (ConcreteModule) loop.getModules().get(0);
        Parameter in = tool.getParameter("In");
        assertSame(loop, in.getExport().getModule());
        assertSame(outer, in.getExport().getExport().getModule());
        // Concrete connections skip the export chain and name the source's real output parameter.
        assertEquals(Collections.singletonList(loaded.getModules().get(0).getParameter("Output")), in.getConcreteConnections());
        // Index 2 of the root is the conditional module.
        Parameter condIn = loaded.getModules().get(2).getParameter("In");
        assertEquals(Collections.singletonList(tool.getParameter("Out")), condIn.getConcreteConnections());
        Variable dir = loaded.getVariables().get("dir");
        assertTrue(dir.isRequired() && dir.isSecret());
        assertEquals(2, dir.getOrder());
        assertEquals("/data/a.img", ((DataModule) loaded.getModules().get(0)).getValues().get(0).getInterpretedValue());
    }

    @Test
    public void examplesLoad() {
        // The folder is resolved against the working directory, so the test must run from the
        // project root.
        File[] files = new File("examples").listFiles((d, n) -> n.endsWith(".pipe"));
        assertTrue(files.length >= 2);
        for (File f : files) {
            assertNotNull(f.getName(), Loader.loadWorkflow(f));
        }
        ModuleGroup mg = Loader.loadWorkflow(new File("examples/count-several-files.pipe"));
        // The first module of this example is a data module listing three files, and the second
        // module's Input is connected to it.
        DataModule files3 = (DataModule) mg.getModules().get(0);
        assertEquals(3, files3.getValues().size());
        assertSame(files3, mg.getModules().get(1).getParameter("Input").getConcreteConnections().get(0).getModule());
    }

    @Test
    public void invalidWorkflowsGiveNull() {
        // The XML is cut off, so it cannot be parsed.
        assertNull(Loader.loadWorkflow("<pipeline version=\".2\"><moduleGroup"));
        // The root element is not "pipeline".
        assertNull(Loader.loadWorkflow("<other/>"));
        // a connection to a parameter that does not exist
        assertNull(Loader.loadWorkflow("<pipeline version=\".2\"><moduleGroup id=\"g\" name=\"g\">"
                + "<connections><connection source=\"a.x\" sink=\"b.y\"/></connections></moduleGroup></pipeline>"));
    }
}
