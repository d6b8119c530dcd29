/*
 * Ungroups every selected group module in the current painter through a single command in the
 * workflow's command manager. It then clears the selection and reruns the workflow id check on the
 * top-level group. It is bound to G with the menu shortcut mask plus Shift.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.commands.UngroupModuleGroupListCommand;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

import util.ModuleUtils;

public class UngroupAction extends AbstractAction {

	static final long serialVersionUID = 1L;

	public UngroupAction() {
		putValue(Action.NAME, "Ungroup");
		putValue(Action.MNEMONIC_KEY, KeyEvent.VK_G);
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_G,
				GUIManager.MenuShortcutKeyMask | ActionEvent.SHIFT_MASK));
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
		ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
		// Collect the selected module groups into a single ungroup command
		List<ModuleGroupGUI> list = new LinkedList<ModuleGroupGUI>();
		// Selected modules that are not ModuleGroupGUI instances are skipped. If no groups are
		// selected the list is empty, but the command is still added.
		for(ModuleGUI mgui : currMGP.getSelectedModules()) {
			if(mgui instanceof ModuleGroupGUI)
				list.add((ModuleGroupGUI)mgui);
		}
		// Going through the command manager puts the whole batch in the same command history that
		// UndoAction undoes from.
		workflow.getCommandManager().addCommand(
				new UngroupModuleGroupListCommand(currMGP, list));
		// The selection is cleared only after the command has been built from it.
		currMGP.clearSelectedModules();
		// adds a "Unintuitive Workflow Id" warning to current modules if needed
		ModuleUtils.idWorkflow(workflow.getModuleGroup());	
	}
}
