package ui.gui.commands;

import data.Variable;
import data.module.ConditionalModule;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;

import java.util.LinkedList;
import java.util.List;

import ui.common.Command;
import ui.gui.module.ModuleConnectLine;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGroupPainter;

/**
 * Command to connect two nodes.
 */
public class MakeConnectionCommand implements Command {
    // The ModuleGroupPainter in which the connection will be made
    private ModuleGroupPainter mgp;
    // The first node in the connection
    private ModuleConnectNode node1;
    // The second node in the connection
    private ModuleConnectNode node2;
    // The ConnectLine which will be drawn between the nodes
    private ModuleConnectLine connection_line;
    // The input and output parameter which are connected
    private Parameter inputParameter;
    private Parameter outputParameter;
    // The value on one of the ends of the new connection
    private Variable inputNodeValue;
    private Variable outputNodeValue;
    // The module to which metadata can be send in the form of a new parameter
    private Module childModule;
    // The new metadata output parameter which is created
    private Parameter metadataOutputCreated;
    // The list of modules which had metadata or outputs added
    private List<Module> metadataAddedModules;

    /**
     * This constructor creates a command to connect two nodes.
     * @param mgp The ModuleGroupPainter in which the connection will be made
     * @param node1 The first ModuleConnectNode in the conenction
     * @param node2 The second ModuleConnectNode in the connection
     */
    public MakeConnectionCommand(ModuleGroupPainter mgp, ModuleConnectNode node1, ModuleConnectNode node2) {
        // All three arguments are required; a null fails here rather than later in execute or
        // undo.
        if (mgp != null && node1 != null && node2 != null) {
            this.mgp = mgp;
            this.node1 = node1;
            this.node2 = node2;
            metadataAddedModules = new LinkedList<Module>();
        } else {
            throw new IllegalArgumentException("Null arguments not allowed");
        }
    }

    /**
     * Connects the nodes which are given in the constructor.
     */
    @Override
    public void execute() {
        // The node with an input parameter is the input side. If neither is an input, both
        // parameters stay null and the value handling below is skipped.
        if (node1.getParameter().isInput()) {
            inputParameter = node1.getParameter();
            outputParameter = node2.getParameter();
        } else if (node2.getParameter().isInput()) {
            inputParameter = node2.getParameter();
            outputParameter = node1.getParameter();
        }

        if (inputParameter != null) {
            List<Variable> values = inputParameter.getValues();
            // A single existing value is saved and cleared so the connection replaces it; undo
            // adds it back. Lists with zero or several values are left as they are.
            if (values != null && values.size() == 1) {
                inputNodeValue = values.get(0);
                inputParameter.setValues(new LinkedList<Variable>());
            }
        }

        if (outputParameter != null) {
            List<Variable> values = outputParameter.getValues();
            if (values != null && values.size() == 1) {
                outputNodeValue = values.get(0);
                outputParameter.setValues(new LinkedList<Variable>());
            }
        }

        connection_line = new ModuleConnectLine();
        connection_line.setNode1(node1);
        connection_line.setNode2(node2);

        node1.setConnectdByParent(true);
        node2.setConnectdByParent(true);

        // The link is recorded on both parameters so each side sees the other; undo removes both.
        node1.getParameter().addConnection(node2.getParameter());
        node2.getParameter().addConnection(node1.getParameter());

        node1.addConnectionLine(connection_line);
        node2.addConnectionLine(connection_line);

        mgp.addConnectionLine(connection_line);

        Module lowerModule;
        ModuleConnectNode lowerNode;
        Module upperModule;
        ModuleConnectNode upperNode;

        // The input side is the lower module and the other side the upper one. If node1 is not an
        // input, node2 counts as lower even when it is not an input either.
        if (node1.getParameter().isInput()) {
            lowerModule = node1.getModuleGUI().getModule();
            lowerNode = node1;
            upperModule = node2.getModuleGUI().getModule();
            upperNode = node2;
        } else {
            lowerModule = node2.getModuleGUI().getModule();
            lowerNode = node2;
            upperModule = node1.getModuleGUI().getModule();
            upperNode = node1;
        }

        // For a module group, an exported parameter is followed to the parameter it finally links
        // to, so the metadata check below uses the inner module instead of the group.
        if (upperModule instanceof ModuleGroup) {
            if (upperNode.getParameter() instanceof ExportedParameter) {
                Parameter finalp = ((ExportedParameter) upperNode.getParameter()).getLinkedParameterResursive();
                upperModule = finalp.getModule();
            }
        }

        if (lowerModule instanceof ModuleGroup) {
            if (lowerNode.getParameter() instanceof ExportedParameter) {
                Parameter finalp = ((ExportedParameter) lowerNode.getParameter()).getLinkedParameterResursive();
                lowerModule = finalp.getModule();
            }
        }

        // Kept for undo. Metadata reaches this module when the upper module is a DataModule with
        // study properties or already has metadata.
        childModule = lowerModule;

        //a metadata parameter is added to the child module
        if (upperModule instanceof DataModule && ((DataModule) upperModule).getStudyProperties() != null ||
                upperModule.hasMetadata()) {

            // The list holds only modules changed by this run, so a second execute does not keep
            // entries from the first.
            metadataAddedModules.clear();

            // Conditional modules get a flag instead of a new parameter, and only when the flag is
            // not set yet, so undo clears only flags this command set.
            if (lowerModule instanceof ConditionalModule) {
                ConditionalModule cm = (ConditionalModule) lowerModule;
                if (!cm.hasMetadata()) {
                    cm.setHasMetadata(true);
                    metadataAddedModules.add(lowerModule);
                    mgp.getModuleGroup().metadataOutputCreated(lowerModule, metadataAddedModules);
                }
            } else {
                this.metadataOutputCreated = lowerModule.createMetadataOutputParameter();
                // Null means no parameter was created; then nothing is recorded for undo.
                if (this.metadataOutputCreated != null) {
                    metadataAddedModules.add(lowerModule);
                    mgp.getModuleGroup().metadataOutputCreated(lowerModule, metadataAddedModules);
                }
            }
        }

        // The satisfied state is refreshed last, once links and metadata are in place.
        node1.updateSatisfied();
        node2.updateSatisfied();
    }

    /**
     * Restores the connected parameters to their initial state, and removes the metadata additions.
     */
    @Override
    public void undo() {
        // Undo clears the flags, links and line that execute added.
        node1.setConnectdByParent(false);
        node2.setConnectdByParent(false);
        node1.getParameter().removeConnection(node2.getParameter());
        node2.getParameter().removeConnection(node1.getParameter());

        node1.removeConnectionLine(connection_line);
        node2.removeConnectionLine(connection_line);

        mgp.removeConnectionLine(connection_line);

        if (metadataOutputCreated != null) {
            childModule.removeMetadataOutputParameter();
        }

        // Values saved by execute are added back to the lists it emptied.
        if (inputParameter != null && inputNodeValue != null) {
            inputParameter.addValue(inputNodeValue);
        }

        if (outputParameter != null && outputNodeValue != null) {
            outputParameter.addValue(outputNodeValue);
        }
        // Each recorded module is reverted in the same way it was changed: a flag for conditional
        // modules, the output parameter for the others.
        for(Module m : metadataAddedModules) {
            if(m instanceof ConditionalModule) {
                ((ConditionalModule) m).setHasMetadata(false);
            } else {
                m.removeMetadataOutputParameter();
            }
        }
        node1.updateSatisfied();
        node2.updateSatisfied();
    }

    @Override
    public String getName() {
        return "Make Connection";
    }

    @Override
    public String getUndoName() {
        return "make connection";
    }

    @Override
    public String getRedoName() {
        return "make connection";
    }


    @Override
    public String toString() {
        return "Make connection\n";
    }
}
