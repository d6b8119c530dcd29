/*
 * Lays out the current workflow again by adding a WorkflowLayoutCommand to its command manager,
 * which is the same history UndoAction uses.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.gui.PipelineFrame;
import ui.gui.commands.WorkflowLayoutCommand;
import ui.gui.workflow.WorkflowGUI;

public class WorkflowLayoutAction extends AbstractAction {

	static final long serialVersionUID = 1L;

	public WorkflowLayoutAction() {
		putValue(Action.NAME, "Fix Layout");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see 
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		WorkflowGUI workflow = PipelineFrame.getPipelineFrame()
				.getWorkflowArea().getCurrentWorkflow();
		// A workflow that is not editable is left unchanged, and nothing is reported.
		if (workflow.isEditable())
			workflow.getCommandManager().addCommand(
					new WorkflowLayoutCommand(workflow));
	}
}
