/*
 * Lowers the zoom of the painter shown in a workflow by one step and repaints it. It picks the
 * workflow in the same way as ZoomActualAction and ZoomInAction.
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

public class ZoomOutAction extends AbstractAction {

	private WorkflowGUI workflow;
	private boolean diff;
	static final long serialVersionUID = 1L;

	public ZoomOutAction(WorkflowGUI workflow, boolean diff) {
		this.workflow = workflow;
		this.diff = diff;
		putValue(Action.NAME, "Zoom Out");
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,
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
		// If diff is false or the field is null, the current workflow is fetched and stored.
		// Otherwise the workflow passed at construction is used.
		if (!diff || workflow == null)
			workflow = PipelineFrame.getPipelineFrame().getWorkflowArea()
			.getCurrentWorkflow();
		ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
		// Each step multiplies the level by 0.8, for example 1.0 to 0.8 to 0.64. The level shrinks
		// toward zero without reaching it, and no lower limit is applied here.
		float zoom = currMGP.getZoomLevel() * 0.8f;
		currMGP.setZoomLevel(zoom);
		currMGP.repaint();
	}
}
