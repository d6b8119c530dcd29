/*
 * Stops the current workflow's run. It asks the server to end the session when the workflow has
 * one, then always calls the workflow's own stop handling. The action starts disabled and must be
 * enabled elsewhere.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.workflow.WorkflowGUI;

public class StopExecutionAction extends AbstractAction {

	static final long serialVersionUID = 1L;

	public StopExecutionAction() {
		putValue(Action.NAME, "Stop");
		putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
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

		// Tell the server to stop the running session
		String sessionId = workflow.getSessionId();
		// With no session id there is nothing to stop on the server, but executionStopped still
		// runs below.
		if(sessionId != null)
			GUIManager.getGUIManager().stopWorkflowExecution(sessionId);
		workflow.executionStopped();
	}
}
