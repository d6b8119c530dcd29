package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.util.ValidateWorkflowUtil;
import ui.gui.workflow.WorkflowGUI;

/**
 * Class to validate the currently opened workflow.
 */
public class ValidateWorkflowAction extends AbstractAction {

	/** The serialVersionUID */
	static final long serialVersionUID = 1L;
	
	/** The object used for workflow validation. */
	private ValidateWorkflowUtil validateWorkflowUtil = null;
	
	
	/**
	 * Constructs the action.
	 */
	public ValidateWorkflowAction() {
		
		putValue(Action.NAME, "Validate");
		putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_B,
				GUIManager.MenuShortcutKeyMask));
		setEnabled(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		
		WorkflowGUI workflow = PipelineFrame.getPipelineFrame()
				.getWorkflowArea().getCurrentWorkflow();
		
		// With no open workflow nothing starts, and stop() still targets any earlier validation.
		if(workflow != null) {
			// Each run replaces the stored util, so stop() reaches only the validation started
			// most recently.
			validateWorkflowUtil = new ValidateWorkflowUtil(workflow);
		}
		
	}
	
	/**
	 * Stops the last started validation, if any.
	 */
	public void stop() {
		
		if (validateWorkflowUtil != null) {
			validateWorkflowUtil.stopValidation();
		}
		
	}
	
}
