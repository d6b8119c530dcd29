/*
 * Opens the module properties dialog on a group of the current workflow and, when the dialog
 * returns a result, marks the workflow modified and refreshes its crumb bar. The constructor flag
 * decides two things: whether the shortcut key is bound, and which group gets edited.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.dialogs.EditModuleDialog;
import ui.gui.workflow.WorkflowGUI;

public class ShowWorkflowPropertiesAction extends AbstractAction {

	private boolean isMenuBarAction = false;
	static final long serialVersionUID = 1L;
	
	public ShowWorkflowPropertiesAction(boolean showShortcut) {
		putValue(Action.NAME, "Workflow Properties");
		// The same flag that adds the shortcut also makes actionPerformed edit the workflow's
		// top-level group instead of the group the painter is showing.
		isMenuBarAction = showShortcut;
        if (showShortcut)
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I,
                    GUIManager.MenuShortcutKeyMask));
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
		if (isMenuBarAction) {
			EditModuleDialog emd = new EditModuleDialog(workflow
					.getModuleGroup(), 0);
			
			// A null result from showDialog counts as no change, so the workflow is flagged
			// modified and the crumb bar refreshed only for a non-null result.
			if (emd.showDialog() != null) {
				workflow.setModified(true);
				workflow.getWorkflowToolbar().updateCrumbBar();
			}
		} else {
			// The group shown in the current painter may be nested, not the workflow's top-level
			// group.
			EditModuleDialog emd = new EditModuleDialog(workflow
					.getCurrentModuleGroupPainter()
					.getModuleGroup(), 0);
			if (emd.showDialog() != null) {
				workflow.setModified(true);
				workflow.getWorkflowToolbar().updateCrumbBar();
			}
		}
	}
}
