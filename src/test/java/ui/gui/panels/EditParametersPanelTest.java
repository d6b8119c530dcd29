/*
 * These tests build modules and parameters in memory and check the parameter edit panels directly,
 * without showing a window. Each test sets up a parameter table (and, in one test, a selection in
 * it), sometimes changes cells, keys or selection, and then calls `okEditAction`. It checks what
 * was written back to the parameter objects: names, enabled and input flags, dependencies,
 * cardinality bases and descriptions. The web service test runs a local service whose WSDL the
 * panel loads, and stops it at the end.
 */
package ui.gui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;

import org.junit.Test;

import data.module.ConcreteModule;
import data.module.TransformerModule;
import data.module.WebServiceModule;
import data.parameter.ConcreteParameter;

import ui.gui.GuiTestSupport;

import web.webservices.WebServiceUI;

import webservice.LocalWebService;

public class EditParametersPanelTest {

    static {
        // Set in the static initializer so it is in place before any test builds a panel.
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Builds a File parameter that is enabled and not required. The `input` flag decides whether
     * it is an input or an output.
     */
    private static ConcreteParameter param(String id, String name, boolean input) {
        ConcreteParameter p = new ConcreteParameter();
        p.setID(id);
        p.setName(name);
        p.setParameterType("File");
        p.setInput(input);
        p.setEnabled(true);
        p.setRequired(false);
        return p;
    }

    @Test
    public void transformerRowsWithoutTheInputColumnAreInputs() {
        TransformerModule t = new TransformerModule();
        t.setID("T_1");
        t.addParameter(param("T_1.a", "a", true));
        ConcreteParameter b = param("T_1.b", "b", true);
        b.setCardinalityBase("a");
        t.addParameter(b);
        EditTransformerParametersPanel panel = new EditTransformerParametersPanel(null, t);
        // Column 4 is the input column. A transformer's rows read as inputs, and no output names
        // are listed.
        assertEquals(Boolean.TRUE, panel.getParameterTableModel().getValueAt(0, 4));
        assertEquals(0, panel.getOutputParameterNames().size());
        // Renaming `a` must also update `b`, whose cardinality base refers to `a` by name.
        panel.getParameterTable().setValueAt("renamed", 0, 0);
        panel.okEditAction();
        assertEquals("renamed", t.getParameterByID("T_1.a").getName());
        assertEquals("renamed", b.getCardinalityBase());
    }

    @Test
    public void disablingCascadesToDependentsAndOkWritesNamesBack() {
        ConcreteModule m = new ConcreteModule();
        m.setID("M_1");
        ConcreteParameter a = param("M_1.a", "a", true);
        ConcreteParameter b = param("M_1.b", "b", true);
        b.setDependees(Arrays.asList("a"));
        a.setDependents(Arrays.asList("b"));
        m.addParameter(a);
        m.addParameter(b);
        EditModuleParametersPanel panel = new EditModuleParametersPanel(null, m);
        JTable table = panel.getParameterTable();
        // Disabling `a` in column 2 also shows its dependent `b` as disabled, before OK is
        // pressed.
        table.setValueAt("Disabled", 0, 2);
        assertEquals("Disabled", table.getValueAt(1, 2));
        table.setValueAt("first", 0, 0);
        // Clearing the input column for `b` makes it an output after OK.
        table.setValueAt(Boolean.FALSE, 1, 4);
        panel.okEditAction();
        assertFalse(a.isEnabled());
        assertFalse(b.isEnabled());
        assertEquals("first", a.getName());
        assertFalse(b.isInput());
        // `b`'s dependee list follows the rename of `a` to "first".
        assertEquals(Arrays.asList("first"), b.getDependees());
    }

    @Test
    public void okKeepsTheDependenciesOfTheMetadataOutput() {
        ConcreteModule m = new ConcreteModule();
        m.setID("M_1");
        m.addParameter(param("M_1.a", "a", true));
        // The module creates its metadata output itself. OK without any edits must leave its
        // dependees as they were.
        ConcreteParameter md = (ConcreteParameter) m.createMetadataOutputParameter();
        md.setDependees(Arrays.asList("a"));
        EditModuleParametersPanel panel = new EditModuleParametersPanel(null, m);
        panel.okEditAction();
        assertEquals(Arrays.asList("a"), md.getDependees());
    }

    @Test
    public void theWebServiceTabEditsTheDescriptionOfTheOutputChosen() throws Exception {
        // Port 0; the service is stopped in `finally` even if an assertion fails.
        LocalWebService service = new LocalWebService(0);
        try {
            WebServiceModule ws = new WebServiceModule();
            ws.setID("W_1");
            ConcreteParameter result = param("W_1.result", "result", false);
            result.setDescription("The upper-case text");
            ConcreteParameter length = param("W_1.length", "length", false);
            length.setDescription("Its length");
            ws.addParameter(result);
            ws.addParameter(length);
            ws.setWebService(new WebServiceUI(service.getWsdlLocation(), "TextPortType", "upperCase"));
            EditModuleParametersPanel panel = new EditModuleParametersPanel(null, ws);
            JTable table = panel.getParameterTable();
            // Row order is not assumed: `first` is the index of the result row.
            int first = "result".equals(table.getValueAt(0, 0)) ? 0 : 1;
            table.setRowSelectionInterval(first, first);
            ParameterWSGeneralPanel tab = GuiTestSupport.find(panel, ParameterWSGeneralPanel.class, t -> true);
            JTree tree = GuiTestSupport.find(tab, JTree.class, t -> true);
            // The tree is enabled once the WSDL has loaded; waits up to `WAIT`.
            GuiTestSupport.waitFor("the WSDL", () -> tree.isEnabled(), GuiTestSupport.WAIT);
            // Switching to the other row (length) should show its own description in the tab.
            table.setRowSelectionInterval(1 - first, 1 - first);
            JTextArea area = GuiTestSupport.find(tab, JTextArea.class, a -> true);
            assertEquals("Its length", area.getText());
            area.setText("Its length in letters");
            // `setText` fires no key events, so a key release is sent to each listener, as typing
            // would do.
            for (KeyListener l : area.getKeyListeners()) {
                l.keyReleased(new KeyEvent(area, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_S, 's'));
            }
            panel.okEditAction();
            // Only the selected output's description changes; result keeps its own.
            assertEquals("Its length in letters", length.getDescription());
            assertEquals("The upper-case text", result.getDescription());
        } finally {
            service.stop();
        }
    }
}
