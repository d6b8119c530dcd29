/*
 * Runs a workflow's validation on a daemon thread as soon as an instance is constructed. The
 * constructor clears old problems and marks the workflow as validating on the calling thread. The
 * worker turns a RuntimeException into a single problem and posts the result back with
 * invokeLater, so finished always runs on the Swing event thread. stopValidation only asks the
 * shared Validation object to stop; the result still arrives through finished, which then skips
 * the dialogs.
 */
package ui.gui.util;

import java.awt.Dimension;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import ui.gui.PipelineFrame;
import ui.gui.workflow.WorkflowGUI;
import validation.Validation;
import validation.exceptions.ValidationException;

/**
 * Validates a workflow of the GUI on a background thread: the workflow shows the validating
 * state meanwhile; afterwards it keeps the problems found (getValidationExceptions) and the user
 * sees them in a message, or is told that the workflow is valid.
 */
public class ValidateWorkflowUtil {

	private final WorkflowGUI workflow;
	private final Validation validation;

	/**
	 * Starts validating the workflow.
	 */
	public ValidateWorkflowUtil(WorkflowGUI workflow) {
		this.workflow = workflow;
		// The validation is built over the workflow's module group, with the operating-system user
		// name read from the system properties.
		this.validation = new Validation(workflow.getModuleGroup(), System.getProperty("user.name"));
		workflow.clearValidationExceptions();
		workflow.validationStarted();
		Thread t = new Thread("Validate " + workflow.getModuleGroup().getName()) {
			@Override
			public void run() {
				List<ValidationException> problems;
				try {
					problems = validation.validate();
				} catch (RuntimeException e) {
					problems = new LinkedList<ValidationException>();
					problems.add(new ValidationException("Validation failed: " + e, null, null));
				}
				// The anonymous Runnable can only capture a final local, hence this copy of the
				// result.
				final List<ValidationException> found = problems;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						finished(found);
					}
				});
			}
		};
		// A daemon thread does not keep the JVM alive if the application exits during validation.
		t.setDaemon(true);
		t.start();
	}

	private void finished(List<ValidationException> problems) {
		// executionCleared ends the validating state and empties the exception list, so the new
		// problems are added after it.
		workflow.executionCleared();
		for (ValidationException e : problems) {
			workflow.addValidationException(e);
		}
		// A stopped validation still stores what was found on the workflow but shows no dialog.
		if (validation.isValidationStopped()) {
			return;
		}
		if (problems.isEmpty()) {
			JOptionPane.showMessageDialog(PipelineFrame.getPipelineFrame(), "The workflow is valid.", "Validation",
				JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (ValidationException e : problems) {
			// Problems without a module, such as the one built from a failure, are listed by their
			// message alone.
			if (e.getModule() != null) {
				sb.append(e.getModule().getName()).append(": ");
			}
			sb.append(e.getMessage()).append('\n');
		}
		JTextArea text = new JTextArea(sb.toString());
		text.setEditable(false);
		JScrollPane pane = new JScrollPane(text);
		pane.setPreferredSize(new Dimension(520, 220));
		JOptionPane.showMessageDialog(PipelineFrame.getPipelineFrame(), pane,
			"Validation found " + problems.size() + " problem(s)", JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Stops the validation; the workflow leaves the validating state when the checks return.
	 */
	public void stopValidation() {
		validation.stopValidation();
	}
}
