/*
 * A tabbed pane that holds one WorkflowGUI per tab. Every method casts the tab component to
 * WorkflowGUI, so no other component may be added. It finds workflows by selection, by execution
 * session or by file, opens and reloads workflow files through Loader, and closes tabs after
 * asking about unsaved changes. Adding and reloading follow the same order: insert the tab, select
 * it, then reset the modified mark and the menu. A change listener refreshes the menu and status
 * text of whichever tab becomes selected.
 */
package ui.gui.workflow;

import data.loaders.Loader;
import data.module.ModuleGroup;

import java.io.File;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import network.PLConnection;

import ui.gui.GUIManager;

/**
 * The tabs of the main window, one {@link WorkflowGUI} each. Every tab is a WorkflowGUI.
 */
public class WorkflowArea extends JTabbedPane {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(WorkflowArea.class.getName());

	/** The workflows whose question about an outside change is open. */
	private final Set<WorkflowGUI> asking = new HashSet<WorkflowGUI>();

	public WorkflowArea() {
		addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				WorkflowGUI current = getCurrentWorkflow();
				if (current != null) {
					current.updateMenu();
					// The status text is passed back into its own setter, so whatever that setter
					// updates is refreshed when the tab is selected.
					current.setExecutionStatusText(current.getExecutionStatusText());
				}
			}
		});
	}

	public WorkflowGUI getCurrentWorkflow() {
		int i = getSelectedIndex();
		// -1 means that no tab is selected, e.g. after the last tab has been closed.
		if (i < 0) {
			return null;
		}
		return (WorkflowGUI) getComponentAt(i);
	}

	/**
	 * The open workflow whose execution has this session id, or null.
	 */
	public WorkflowGUI getWorkflowBySessionKey(String sessionId) {
		if (sessionId == null) {
			return null;
		}
		for (int i = 0; i < getTabCount(); i++) {
			WorkflowGUI w = (WorkflowGUI) getComponentAt(i);
			if (sessionId.equals(w.getSessionId())) {
				return w;
			}
		}
		return null;
	}

	/**
	 * The open workflow whose execution has this session id on the server of this communicator
	 * (null: on this machine), or null. Local and server sessions are numbered apart.
	 */
	public WorkflowGUI getWorkflowBySessionKey(String communicatorID, String sessionId) {
		// The null check is part of the loop condition, so a null session id returns null without
		// looking at any tab.
		for (int i = 0; sessionId != null && i < getTabCount(); i++) {
			WorkflowGUI w = (WorkflowGUI) getComponentAt(i);
			PLConnection c = GUIManager.serverConnection(w);
			if (sessionId.equals(w.getSessionId())
					&& Objects.equals(communicatorID, c == null ? null : c.communicatorID)) {
				return w;
			}
		}
		return null;
	}

	/**
	 * Adds a workflow as a new tab and selects it. The tab exists before the title and
	 * modified mark are set, since both look the tab up.
	 */
	public void addWorkflow(WorkflowGUI workflow) {
		addTab(workflow.toString(), workflow);
		setSelectedComponent(workflow);
		workflow.setModified(false);
		workflow.updateMenu();
	}

	public WorkflowGUI newWorkflow() {
		WorkflowGUI workflow = new WorkflowGUI(null, null, null);
		addWorkflow(workflow);
		return workflow;
	}

	/**
	 * Opens a workflow file in a new tab, or selects its tab when it is open already.
	 *
	 * @return the workflow, or null when the file could not be read
	 */
	public WorkflowGUI openWorkflow(File file) {
		for (int i = 0; i < getTabCount(); i++) {
			WorkflowGUI w = (WorkflowGUI) getComponentAt(i);
			// Files are compared by absolute path, so a relative and an absolute path to the same
			// file select the same tab. Paths that differ by .. segments or links are not treated
			// as equal.
			if (w.getFile() != null && w.getFile().getAbsoluteFile().equals(file.getAbsoluteFile())) {
				setSelectedIndex(i);
				return w;
			}
		}
		// A null group is the only failure handled here: the user gets an error dialog and no tab
		// is added.
		ModuleGroup mg = Loader.loadWorkflow(file);
		if (mg == null) {
			logger.log(Level.WARNING, "Could not load workflow " + file);
			JOptionPane.showMessageDialog(this, "Could not load the workflow " + file.getPath() + ".", "Open",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		WorkflowGUI workflow = new WorkflowGUI(mg, file.getPath(), null);
		addWorkflow(workflow);
		return workflow;
	}

	/**
	 * Closes a workflow's tab, asking first whether to drop unsaved changes.
	 *
	 * @return false when the user kept the tab open
	 */
	public boolean closeWorkflow(WorkflowGUI workflow) {
		if (workflow.isModified()) {
			int answer = JOptionPane.showConfirmDialog(this,
					"The workflow " + workflow + " has unsaved changes. Close it anyway?", "Close",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// Closing the dialog without an answer also keeps the tab open, since only YES_OPTION
			// goes on.
			if (answer != JOptionPane.YES_OPTION) {
				return false;
			}
		}
		// These are the same three steps, in the same order, that end the old workflow on a
		// reload.
		workflow.removeListeners();
		remove(workflow);
		workflow.close();
		return true;
	}

	/**
	 * The file of an open workflow changed on disk: offer to load it again. Runs on the event
	 * thread.
	 */
	public void workflowExternallyChanged(WorkflowGUI workflow) {
		// A workflow that has no file is ignored.
		final File file = workflow.getFile();
		// A change noticed while the question is open is covered by it: a reload reads the file
		// as it is then.
		if (file == null || !asking.add(workflow)) {
			return;
		}
		int answer;
		try {
			answer = JOptionPane.showConfirmDialog(this,
					"The file " + file.getName() + " was changed by another program. Reload it?", "File changed",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		} finally {
			// The finally block removes the workflow even if the dialog throws, so a later change
			// can ask again.
			asking.remove(workflow);
		}
		if (answer != JOptionPane.YES_OPTION) {
			return;
		}
		// If the file cannot be loaded now, the old tab stays open unchanged and no message is
		// shown.
		ModuleGroup mg = Loader.loadWorkflow(file);
		if (mg == null) {
			return;
		}
		// The index is taken before removal so that the reloaded tab returns to the same place.
		// The clamp keeps it between 0 and the tab count, e.g. -1, when the workflow was no longer
		// a tab, becomes 0.
		int index = indexOfComponent(workflow);
		workflow.removeListeners();
		remove(workflow);
		workflow.close();
		// The reload is a new WorkflowGUI; anyone still holding the old object holds a closed
		// instance.
		WorkflowGUI reloaded = new WorkflowGUI(mg, file.getPath(), null);
		insertTab(reloaded.toString(), null, reloaded, null, Math.max(0, Math.min(index, getTabCount())));
		setSelectedComponent(reloaded);
		reloaded.setModified(false);
		reloaded.updateMenu();
	}
}
