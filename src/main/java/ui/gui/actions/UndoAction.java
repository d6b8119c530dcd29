/*
 * Undoes the last command in the current workflow's command manager, then reruns the workflow id
 * check on the top-level module group. It is bound to Z with the platform menu shortcut mask and
 * starts disabled.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.workflow.WorkflowGUI;

import util.ModuleUtils;

public class UndoAction extends AbstractAction {

	static final long serialVersionUID = 1L;

	public UndoAction() {
		putValue(Action.NAME, "Undo");
		putValue(Action.MNEMONIC_KEY, KeyEvent.VK_U);
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z,
				GUIManager.MenuShortcutKeyMask));
		setEnabled(false);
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
		// The null check and canUndo make the action do nothing when no workflow is open or the
		// undo history is empty. The id check below still runs whenever a workflow exists.
		if (workflow != null && workflow.getCommandManager().canUndo()) {
			workflow.undoCommand();
		}
		// adds a "Unintuitive Workflow Id" warning to current modules if needed
		if (workflow != null)
			ModuleUtils.idWorkflow(workflow.getModuleGroup());	
	}
}
