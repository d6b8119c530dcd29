/*
 * Lists the modules the server suggests before or after one module, for one direction at a time.
 * showSuggestions settles the module, either the one given or the only selected one, and records
 * module, direction and workflow. It lists the answer the workflow kept, or else sends a request
 * and shows a waiting line. The answer arrives later in suggestionsArrived, or a failure in
 * requestFailed. Both check that the dialog still shows the same module.
 */
package ui.gui.dialogs;

import data.module.Module;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import crawler.ModuleSuggestRequest;
import crawler.ModuleSuggestResponse;

import ui.gui.ComponentFactory;
import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.module.ModuleGUI;
import ui.gui.workflow.WorkflowGUI;

/**
 * Modules of the library of the module's server that could follow (successors) or precede
 * (predecessors) the selected module: those with an input (for successors) or output (for
 * predecessors) that one of the selected module's outputs (or inputs) can be connected to. The
 * server's answer is kept per module and direction by the workflow.
 */
public class ModuleSuggestDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final DefaultListModel<String> suggestions = new DefaultListModel<String>();
	private final JLabel header = ComponentFactory.label("");
	/**
	 * These three fields describe what is shown now; suggestionsArrived and requestFailed compare
	 * incoming results against them.
	 */
	private WorkflowGUI workflow;
	private Module module;
	private ModuleSuggestRequest.Type type;

	public ModuleSuggestDialog(JFrame owner) {
		super(owner, "Suggested Modules");
		getContentPane().add(header, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(new JList<String>(suggestions)), BorderLayout.CENTER);
		setSize(new Dimension(360, 300));
		setLocationRelativeTo(owner);
	}

	/**
	 * Lists the suggestions for the module, or for the one selected module of the current
	 * workflow when module is null: the ones kept, or else those the module's server answers.
	 */
	public void showSuggestions(Module module, boolean successor) {
		WorkflowGUI w = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
		if (w == null) {
			return;
		}
		if (module == null) {
			// No selection, or more than one selected module, gives no suggestions and leaves the
			// dialog as it was.
			if (w.getCurrentModuleGroupPainter().getSelectedModules().size() != 1) {
				return;
			}
			ModuleGUI m = w.getCurrentModuleGroupPainter().getSelectedModules().iterator().next();
			module = m.getModule();
		}
		workflow = w;
		this.module = module;
		type = successor ? ModuleSuggestRequest.Type.SUCCESSOR : ModuleSuggestRequest.Type.PREDECESSOR;
		suggestions.clear();
		header.setText((successor ? "Successors of " : "Predecessors of ") + module.getName());
		ModuleSuggestResponse kept = w.getModuleSuggestResponse(module, type);
		if (kept != null) {
			list(kept);
		} else if (GUIManager.getGUIManager().requestModuleSuggestions(module, new ModuleSuggestRequest(type, module))) {
			suggestions.addElement("Asking the server...");
		} else {
			return;
		}
		setVisible(true);
	}

	/**
	 * The server's answer: kept for the module it was asked for and listed, while this dialog
	 * still shows that module.
	 */
	public void suggestionsArrived(ModuleSuggestResponse response) {
		// Answers that come after the dialog is closed, or that belong to another module, are
		// dropped.
		if (!isVisible() || module == null || !module.getID().equals(response.getRequest().getModuleID())) {
			return;
		}
		// The answer is kept for either direction, but it is listed only when it matches the
		// direction shown.
		workflow.setModuleSuggestResponse(module, response);
		if (response.getRequest().getRequestType() == type) {
			list(response);
		}
	}

	/** The request for the module failed: the waiting text gives way to saying so. */
	public void requestFailed(Module failed) {
		// The failed module is compared by reference with the one shown.
		if (failed == module) {
			suggestions.clear();
			suggestions.addElement("The server could not be asked.");
		}
	}

	private void list(ModuleSuggestResponse response) {
		suggestions.clear();
		for (String s : response.getSuggestions()) {
			suggestions.addElement(s);
		}
		// An empty answer shows a line saying so, rather than an empty list.
		if (suggestions.isEmpty()) {
			suggestions.addElement("No module of the server's library fits.");
		}
	}
}
