/*
 * Toggles node labels on the current workflow's root painter, repaints the painter being shown,
 * and updates the menu to match. Nothing happens while no workflow is open.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.gui.PipelineFrame;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

/**
 * Shows or hides the parameter names next to the nodes of the current workflow.
 */
public class ShowParameterNamesAction extends AbstractAction {

	static final long serialVersionUID = 1L;

	public ShowParameterNamesAction() {
		putValue(Action.NAME, "Show parameter names");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
		if (workflow == null) {
			return;
		}
		// The flag is read and set on the root painter, while the repaint goes to the painter on
		// screen, which may be a nested group.
		ModuleGroupPainter root = workflow.getRootModuleGroupPainter();
		root.setShowingNodeLabels(!root.isShowingNodeLabels());
		workflow.getCurrentModuleGroupPainter().repaint();
		workflow.updateMenu();
	}
}
