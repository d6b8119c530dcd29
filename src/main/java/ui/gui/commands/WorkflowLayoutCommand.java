package ui.gui.commands;

import ui.common.Command;
import ui.gui.workflow.WorkflowGUI;

/**
 * Command to perform layout of workflow.
 * @see ui.common.Command
 */
public class WorkflowLayoutCommand implements Command {

	/** The workflow that has its layout applied. */
	private WorkflowGUI workflow;
	
	/**
	 * Creates a new WorkflowLayoutCommand that will lay out the given workflow. 
	 * @param workflow - The workflow that has its layout applied.
	 */
	public WorkflowLayoutCommand(WorkflowGUI workflow) {
		this.workflow = workflow;
	}



	/**
	 * Perform graph layout on WorkflowGUI.
	 */
	public void execute() {
		// Only the current module group painter is repainted.
		workflow.graphLayout(false);
		workflow.getCurrentModuleGroupPainter().repaint();
	}

	
	
	/**
	 * Revert back to original layout.
	 */
	public void undo() {
		// This command stores no positions; restoring the earlier layout depends entirely on
		// undoGraphLayout.
		workflow.undoGraphLayout();
		workflow.getCurrentModuleGroupPainter().repaint();
	}
	
	
	
	/** @return The name of this command for use in an undo manager. */
	public String getName() {
		return "Workflow layout";
	}
	
	
	
	/** @return The name that appears in the Edit menu for undo. */
	public String getUndoName() {
		return "Workflow layout";
	}
	
	
	
	/** @return The name that appears in the Edit menu for redo. */
	public String getRedoName() {
		return "Workflow layout";
	}
	
	
	
	public String toString() {
		return "Workflow layout";
	}
	
}
