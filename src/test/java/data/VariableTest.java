/*
 * Exercises variable references of the form {$name}: how they resolve through nested module
 * groups, what stays unresolved, and which names are rejected. Each test builds a small group tree
 * in memory, sets variables on it and reads back interpreted values, so no files or setup are
 * involved.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import data.module.ConcreteModule;
import data.module.ModuleGroup;
import data.parameter.ConcreteParameter;
import translation.Transformer;
import translation.ParameterArgument;

public class VariableTest {

    @Test
    public void referencesResolveThroughEnclosingGroups() throws Exception {
        // A null parent makes this the root group; inner is created with root as parent and also
        // added to it as a module.
        ModuleGroup root = new ModuleGroup(null);
        root.setVariableValue("base", new Variable("/data"));
        ModuleGroup inner = new ModuleGroup(root);
        root.addModule(inner);
        // a variable may refer to another one, here of the enclosing group
        inner.setVariableValue("dir", new Variable("{$base}/run1"));
        ConcreteModule m = new ConcreteModule();
        inner.addModule(m);
        ConcreteParameter p = new ConcreteParameter();
        m.addParameter(p);
        p.setValue(new Variable("{$dir}/a.img"));

        // Traced: {$dir}/a.img becomes {$base}/run1/a.img, and {$base} comes from root, giving
        // /data/run1/a.img.
        assertEquals("/data/run1/a.img", p.getValues().get(0).getInterpretedValue());
        // With no group to look names up in, the text comes back unchanged.
        assertEquals("x{$dir}", Variable.resolveVariableReferences(null, "x{$dir}"));

        // the transformer resolves references in its arguments
        ParameterTransformation t = new ParameterTransformation();
        t.setOperation(ParameterTransformation.Operation.Append);
        t.setArgument("_{$base}");
        // Append adds the resolved argument "_/data" to the end of the input value "/in/a.txt".
        assertEquals("/in/a.txt_/data", Transformer.doTransformationsPA(new ParameterArgument("/in/a.txt", "m.p", "String"),
                java.util.Collections.singletonList(t), inner).getString());
    }

    @Test
    public void unknownReferencesStayAsWritten() throws Exception {
        ModuleGroup root = new ModuleGroup(null);
        root.setVariableValue("a", new Variable("{$b}"));
        root.setVariableValue("b", new Variable("{$a}"));
        // unknown names, the built-in {$username}, and a reference cycle are left unresolved
        assertEquals("{$nope}/{$username}", root.getInterpretedValue("{$nope}/{$username}"));
        // Because a and b refer to each other, the result is left as one of the two reference
        // texts, and the pattern accepts either.
        assertTrue(root.getVariables().get("a").getInterpretedValue().matches("\\{\\$[ab]\\}"));
    }

    @Test(expected = InvalidVariableNameException.class)
    public void nameThatCannotBeReferencedIsRejected() throws Exception {
        // A "}" inside the name would end a {$...} reference early, so no reference could name it.
        new ModuleGroup(null).setVariableValue("a}b", new Variable("x"));
    }
}
