/*
 * Shows the frame's single variables dialog. When a workflow is open, it first points the dialog
 * at the group of the painter being shown and resets the workflow's variable tools. With no
 * workflow open, the dialog opens with whatever group it last held. The E accelerator is set only
 * when showShortcut is true.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.dialogs.VariablesDialog;
import ui.gui.workflow.WorkflowGUI;

/**
 * Opens the variables window for the module group shown in the current workflow.
 */
public class ShowVariablesAction extends AbstractAction {

	static final long serialVersionUID = 1L;

	public ShowVariablesAction(boolean showShortcut) {
		putValue(Action.NAME, "Variables...");
		if (showShortcut) {
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_E,
					GUIManager.MenuShortcutKeyMask));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PipelineFrame frame = PipelineFrame.getPipelineFrame();
		// The dialog is reused from the frame, not created here, so its state carries over between
		// openings.
		VariablesDialog dialog = frame.getVariablesDialog();
		WorkflowGUI workflow = frame.getWorkflowArea().getCurrentWorkflow();
		if (workflow != null) {
			dialog.setCurrentModuleGroup(workflow.getCurrentModuleGroupPainter().getModuleGroup());
			workflow.resetWorkflowToolsVariables();
		}
		dialog.setVisible(true);
	}
}
