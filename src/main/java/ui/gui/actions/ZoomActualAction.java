/*
 * Sets the zoom of the painter shown in a workflow back to 1.0 and repaints it. The workflow is
 * either fixed at construction or looked up from the main frame on each call.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

public class ZoomActualAction extends AbstractAction {

	private WorkflowGUI workflow;
	private boolean diff;
	static final long serialVersionUID = 1L;

	public ZoomActualAction(WorkflowGUI workflow, boolean diff) {
		this.workflow = workflow;
		this.diff = diff;
		putValue(Action.NAME, "Actual Size");
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_0,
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
		// If diff is false or no workflow was given, the current workflow is fetched and stored in
		// the field on every call. If diff is true and a workflow was given, that workflow is
		// always used.
		if (!diff || workflow == null)
			workflow = PipelineFrame.getPipelineFrame().getWorkflowArea()
			.getCurrentWorkflow();
		ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
		// 1.0 is the level that ZoomInAction and ZoomOutAction step away from by factors of 0.8.
		currMGP.setZoomLevel(1.0F);
		currMGP.repaint();
	}
}
