package programming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import data.URL;
import data.Variable;
import data.module.ConditionalModule;
import data.module.ModuleGroup;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import execution.node.ExecutableNode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translation.WorkflowFlattener;

/** A conditional module's source code, evaluated on its inputs for each kind of condition. */
public class ParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ConditionalModule cm;
    private ExecutableNode node;

    private void param(String name, boolean input, String type, int order, String... values) {
        ConcreteParameter p = new ConcreteParameter();
        p.setName(name);
        p.setInput(input);
        p.setParameterType(type);
        p.setOrder(order);
        for (String v : values) {
            p.addValue(new Variable(v));
        }
        cm.addParameter(p);
        p.setID("C." + name);
    }

    @Before
    public void setUp() throws Exception {
        File data = tmp.newFile("data.txt");
        Files.write(data.toPath(), Arrays.asList("hello"));
        ModuleGroup root = new ModuleGroup(null);
        cm = new ConditionalModule();
        cm.setID("C");
        root.addModule(cm);
        param("file", true, Parameter.TYPE_FILE, 0, data.getPath());
        param("num", true, Parameter.TYPE_NUMBER, 1, "5");
        param("name", true, Parameter.TYPE_STRING, 2, "subject_01.nii");
        param("out", false, Parameter.TYPE_FILE, 3);
        param("out_false", false, Parameter.TYPE_FILE, 4);
        cm.setSourceCode("num > 3");
        node = (ExecutableNode) WorkflowFlattener.flattenWorkflow(root, false).getNode("C");
        node.translate(null);
    }

    private boolean eval(String source) {
        return Parser.evaluate(new Parser().parseCondition(source, node), node.getInstanceMatrix(0));
    }

    @Test
    public void conditionalModulePassesItsInputToTheBranchItsConditionChooses() throws Exception {
        assertEquals(Boolean.TRUE, node.getConditionResult(1));
        assertEquals(1, node.getParameterArguments("C.out").size());
        assertEquals(0, node.getParameterArguments("C.out_false").size());
        cm.setSourceCode("num > 3 && name.endsWith(\".txt\")");
        node.translate(null);
        assertEquals(Boolean.FALSE, node.getConditionResult(1));
        assertEquals(0, node.getParameterArguments("C.out").size());
        assertTrue(node.getParameterArguments("C.out_false").get(0).getValueAsString().endsWith("data.txt"));
    }

    @Test
    public void basicConditionsWithAndOrAndNegation() {
        assertTrue(eval("num > 3 && num.collectionSize() == 1"));
        assertFalse(eval("num < 3 || num == 4"));
        assertTrue(eval("num * 2 == 10 && num >= 4.5"));
        assertTrue(eval("num < 3 || num == 4 || num != 4 && name == \"subject_01.nii\""));
        assertTrue(eval("!(num > 3 && name == \"x\")"));
        assertFalse(eval("(num > 3 || num < 0) && !(num == 5)"));
        assertTrue(eval("(num + 1) * 2 == 12"));
    }

    @Test
    public void fileConditions() {
        assertTrue(eval("file.exists() && !file.isdir()"));
        assertFalse(eval("file.length() > 100"));
        assertFalse(eval("\"/no/such/file\".exists()"));
    }

    @Test
    public void stringConditions() {
        assertTrue(eval("name.startsWith(\"subject\") && name.endsWith(\".nii\")"));
        assertFalse(eval("name.contains(\"xyz\")"));
        assertTrue(eval("name.length() == 14"));
        assertTrue(eval("14 == name.length()"));
        assertTrue(eval("name.length() - 4 == 10"));
        assertTrue(eval("num + name.length() == 19"));
        assertTrue(eval("(name.length() + 1) * 2 == 30"));
    }

    @Test
    public void metadataConditionsThroughMetadataFile() throws Exception {
        assertFalse(eval("file.hasMetadata()"));
        File xml = tmp.newFile("meta.xml");
        Files.write(xml.toPath(), Arrays.asList("<subject><age>42</age><sex>F</sex></subject>"));
        node.getParameterArguments("C.file").get(0).setMetadataURL(URL.makeURLString(xml.getPath()));

        assertTrue(eval("file.hasMetadata()"));
        assertTrue(eval("file.runXQuery(\"//age > 40\")"));
        assertFalse(eval("file.runXQuery(\"//age > 50\")"));
        assertTrue(eval("file.getElementValue(\"//sex\") == \"F\""));
    }

    @Test(expected = IllegalArgumentException.class)
    public void textThatIsNoConditionIsRefused() {
        eval("num.frobnicate()");
    }
}
