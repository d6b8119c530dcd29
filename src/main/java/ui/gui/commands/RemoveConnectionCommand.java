package ui.gui.commands;

import data.module.DataModule;
import data.module.Module;
import data.parameter.ConcreteParameter;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;

import ui.common.Command;
import ui.gui.module.ModuleConnectLine;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGroupPainter;

/**
 * Command to remove a {@link ModuleConnectLine} between 2
 * {@link ModuleConnectNode}.
 * 
 */
public class RemoveConnectionCommand implements Command {

	/** The first ModuleConnectNode to disconnect */
	private ModuleConnectNode node1;

	/** The second ModuleConnectNode to disconnect */
	private ModuleConnectNode node2;

	/** The connection line that will be removed. */
	private ModuleConnectLine connection_line;

	/** The ModuleGroupPainter which handles the painting of the commands. */
	private ModuleGroupPainter moduleGroupPainter;

	/** The flag to indicate that the child's metadata should be removed on execute & added on undo */
	private boolean shouldRemoveMetadata;

	/** The parent module */
	private Module parent;

	/** The child module */
	private Module child;

	/**
	 * Creates a new RemoveConnectionCommand that will remove the given
	 * ModuleConnectLine from the given ModuleGroupPainter.
	 * 
	 * @param moduleGroupPainter
	 *            - The ModuleGroupPainter to remove the line from.
	 * @param _connection_line
	 *            - The ModuleConnectLine to remove.
	 */
	public RemoveConnectionCommand(ModuleGroupPainter moduleGroupPainter, ModuleConnectLine _connection_line) {
		// The parent starts as node1's module and the child as node2's; the swap below corrects
		// this when node1 holds the input side.
		this.moduleGroupPainter = moduleGroupPainter;
		this.connection_line = _connection_line;
		this.node1 = connection_line.getNode1();
		this.node2 = connection_line.getNode2();
		this.parent = node1.getModuleGUI().getModule();
		this.child = node2.getModuleGUI().getModule();

		// Ensure that the parent is an output parameter & the child is an input parameter
		if (node1.getParameter().isInput()) {
			this.parent = node2.getModuleGUI().getModule();
			this.child = node1.getModuleGUI().getModule();
		}

		// Determine if the child's metadata should be removed
		this.shouldRemoveMetadata = child.hasMetadata() && 
			    // Input is a DataModule with metadata 
			    ((parent instanceof DataModule && ((DataModule) parent).getStudyProperties() != null) ||

			    // Or input is a module with a metadata output parameter
			     parent.hasMetadata());
	}

	/**
	 * Removes the ModuleConnectLine from the ModuleGroupPainter by removing
	 * itself from the given ModuleConnectNodes and disconnects them.
	 */
	public void execute() {
		// Clears the connected-by-parent flag before the link is removed; undo sets it back in the
		// same position.
		markConnectdByParent(node1, false);
		markConnectdByParent(node2, false);
		
		// Disconnect the ModuleConnectNodes
		node1.getParameter().removeConnection(node2.getParameter());
		// Each parameter keeps its own connection list, so the link is removed from both ends.
		node2.getParameter().removeConnection(node1.getParameter());

		// Remove ModuleConnectLine from the ModuleConnectNodes
		node1.removeConnectionLine(connection_line);
		node2.removeConnectionLine(connection_line);

		// Remove ModuleConnectLine from the ModuleGroupPainter
		moduleGroupPainter.removeConnectionLine(connection_line);

		// Update the satisfied flag
		node1.updateSatisfied();
		node2.updateSatisfied();

		// Remove the metadata parameters
		if (shouldRemoveMetadata) {
		    // Metadata is rebuilt on the child's parent module, not on the child itself.
		    child.getParentModule().recreateMetadataParameters();
		}
	}

	/**
	 * Recreates the ModuleConnectLine by reconnecting the ModuleConnectNodes
	 * and adds it back to the ModuleGroupPainter.
	 */
	public void undo() {
		markConnectdByParent(node1, true);
		markConnectdByParent(node2, true);
		
		// Reconnect the ModuleConnectNodes
		node1.getParameter().addConnection(node2.getParameter());
		node2.getParameter().addConnection(node1.getParameter());

		// Recreate lines from the ModuleConnectNodes
		node1.addConnectionLine(connection_line);
		node2.addConnectionLine(connection_line);

		// Recreate ModuleConnectLine from the ModuleGroupPainter
		moduleGroupPainter.addConnectionLine(connection_line);

		// Update the satisfied flag
		node1.updateSatisfied();
		node2.updateSatisfied();

		// Create metadata parameters
		if (shouldRemoveMetadata) {
		    // Undo restores the child's metadata output first, then tells the child's parent
		    // module about it.
		    child.createMetadataOutputParameter();
		    child.getParentModule().metadataOutputCreated(child, null);
		}
	}

    /**
     * Only an ExportedParameter whose linked parameter is a ConcreteParameter is changed; any
     * other parameter leaves this method with no effect.
     */
    private void markConnectdByParent(ModuleConnectNode node, boolean connected) {
        Parameter p = node.getParameter();
        if (p instanceof ExportedParameter) {
            ExportedParameter ep = (ExportedParameter) p;
            p = ep.getLinkedParameter();
            if (p instanceof ConcreteParameter) {
                ConcreteParameter cp = (ConcreteParameter) p;
                cp.setConnectedByParent(connected);
            }
        }
    }

	/** @return The name of this command for use in an undo manager. */
	public String getName() {
		return "Remove Connection";
	}

	/** @return The name that appears in the Edit menu for undo. */
	public String getUndoName() {
		return "remove connection";
	}

	/** @return The name that appears in the Edit menu for redo. */
	public String getRedoName() {
		return "remove connection";
	}

	public String toString() {
		return "Remove connection\n";
	}

}
