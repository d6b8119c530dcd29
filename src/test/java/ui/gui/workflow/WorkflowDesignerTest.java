/*
 * Tests WorkflowDesigner.canBeConnected, which returns null when two parameters may be joined and
 * a non-null value when they may not. The third argument is a flag that relaxes the file type
 * check when set to 2, and the fourth lets an existing connection be ignored.
 */
package ui.gui.workflow;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import data.Filetype;
import data.module.ConcreteModule;
import data.parameter.ConcreteParameter;

import org.junit.Test;

public class WorkflowDesignerTest {

    /**
     * Each parameter gets its own new ConcreteModule, so the two sides never share a module; the
     * single file type uses the extension as its description too.
     */
    private static ConcreteParameter param(boolean input, String type, String extension) {
        ConcreteParameter p = new ConcreteParameter();
        p.setInput(input);
        p.setParameterType(type);
        p.setFileTypes(Collections.singletonList(new Filetype(extension, extension)));
        p.setModule(new ConcreteModule());
        return p;
    }

    @Test
    public void outputFeedsInputOfSameTypeEitherWayRound() {
        ConcreteParameter out = param(false, "File", "txt");
        ConcreteParameter in = param(true, "File", "txt");
        // The result does not depend on argument order: output to input and input to output are
        // both accepted.
        assertNull(WorkflowDesigner.canBeConnected(out, in, 0, false));
        assertNull(WorkflowDesigner.canBeConnected(in, out, 0, false));
    }

    @Test
    public void rejectsSameDirectionOtherTypeAndForeignFileTypes() {
        // Refused cases: two outputs, String to Number, and img to txt with the same parameter
        // type.
        assertNotNull(WorkflowDesigner.canBeConnected(param(false, "File", "txt"), param(false, "File", "txt"), 0, false));
        assertNotNull(WorkflowDesigner.canBeConnected(param(false, "String", ""), param(true, "Number", ""), 0, false));
        ConcreteParameter out = param(false, "File", "img");
        ConcreteParameter in = param(true, "File", "txt");
        assertNotNull(WorkflowDesigner.canBeConnected(out, in, 0, false));
        // Re-made by the program (flag 2): only the parameter types must match.
        assertNull(WorkflowDesigner.canBeConnected(out, in, 2, false));
    }

    @Test
    public void alreadyConnectedOnlyWhenNotIgnored() {
        ConcreteParameter out = param(false, "File", "txt");
        ConcreteParameter in = param(true, "File", "txt");
        // Only the output records the connection here; with the last argument true, that existing
        // connection no longer blocks the check.
        out.addConnection(in);
        assertNotNull(WorkflowDesigner.canBeConnected(out, in, 0, false));
        assertNull(WorkflowDesigner.canBeConnected(out, in, 0, true));
    }
}
