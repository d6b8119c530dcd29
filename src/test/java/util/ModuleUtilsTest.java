/*
 * Tests ModuleUtils.idWorkflow and ModuleUtils.clone on a root that holds a module and a nested
 * group. idWorkflow must give each module a unique ID and each parameter the ID of its module plus
 * its own name. clone must copy a group with its IDs, its inner connection and its export, and
 * drop the connection that crosses the group boundary. Adding the copy back and running idWorkflow
 * again then gives it a new ID.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import data.module.ConcreteModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.ConcreteParameter;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;

public class ModuleUtilsTest {

    private static ConcreteModule module(ModuleGroup g, String name) {
        ConcreteModule m = new ConcreteModule();
        m.setName(name);
        for (String pn : new String[] { "in", "out" }) {
            ConcreteParameter p = new ConcreteParameter();
            p.setName(pn);
            p.setInput(pn.equals("in"));
            m.addParameter(p);
        }
        g.addModule(m);
        return m;
    }

    /**
     * Connections are recorded on both parameters.
     */
    private static void connect(Parameter a, Parameter b) {
        a.addConnection(b);
        b.addConnection(a);
    }

    @Test
    public void idWorkflowGivesUniqueIDsAndCloneKeepsThem() {
        ModuleGroup root = new ModuleGroup(null);
        ConcreteModule a = module(root, "step");
        ModuleGroup g = new ModuleGroup(root);
        g.setName("group");
        root.addModule(g);
        // All three modules are named step, on two levels, so unique IDs cannot come from names
        // alone.
        ConcreteModule b = module(g, "step");
        ConcreteModule c = module(g, "step");
        connect(b.getParameter("out"), c.getParameter("in"));
        ExportedParameter e = b.getParameter("in").export();
        // a's output connects to the export of b's input, so this connection crosses the group
        // boundary.
        connect(a.getParameter("out"), e);

        ModuleUtils.idWorkflow(root);
        Set<String> ids = new HashSet<String>();
        for (Module m : new Module[] { root, a, g, b, c }) {
            // Set.add returns false on a repeat, so any duplicate ID fails the test.
            assertTrue(ids.add(m.getID()));
            for (Parameter p : m.getParameters()) {
                assertEquals(m.getID() + "." + p.getName(), p.getID());
            }
        }
        // Giving IDs keeps the existing connection objects in place.
        assertSame(c.getParameter("in"), b.getParameter("out").getConnections().get(0));

        // a copy of the group keeps the IDs and its inner connection and export, but not the
        // connection that leaves it
        ModuleGroup copy = (ModuleGroup) ModuleUtils.clone(g);
        assertEquals(g.getID(), copy.getID());
        Module b2 = copy.getModules().get(0);
        Module c2 = copy.getModules().get(1);
        assertNotSame(b, b2);
        assertEquals(b.getID(), b2.getID());
        // The copied connection points at c2, the copy's own parameter, not at the original c.
        assertSame(c2.getParameterByID(c.getParameter("in").getID()), b2.getParameter("out").getConnections().get(0));
        ExportedParameter e2 = (ExportedParameter) copy.getParameters().get(0);
        assertSame(b2.getParameter("in"), e2.getLinkedParameter());
        assertEquals(e.getID(), e2.getID());
        // The export survives, but its connection to a, outside the group, is dropped.
        assertTrue(e2.getConnections().isEmpty());

        // once the copy is in the workflow, idWorkflow renames it
        root.addModule(copy);
        // Two groups now share an ID, so the second run gives the copy a new one, and the exported
        // parameter's ID follows the new group ID plus the name in.
        ModuleUtils.idWorkflow(root);
        assertNotEquals(g.getID(), copy.getID());
        assertEquals(copy.getID() + ".in", e2.getID());
    }
}
