/*
 * Shows how one workflow's modules ran, one selected module and instance at a time.
 * populateInstances fills the list from the workflow, leaving out SmartlineModuleGUI entries. A
 * new selection or instance number runs showSelected. It clears every view, shows the details card
 * for the module's type and writes the status known locally. With a session and state ENABLED it
 * also sends status, command and log queries through GUIManager. The answers come back later
 * through setInstanceStatus, setCommand and setLogs, and are dropped by isShown unless that module
 * and instance are still selected. setState(DISABLED) hides the dialog and stops the queries.
 */
package ui.gui.dialogs;

import data.URL;
import data.module.DataModule;
import data.module.Module;

import entity.EntityRequest;
import entity.ram.ConcreteInstanceRAM;
import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import network.PLConnection;

import ui.gui.ComponentFactory;
import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.listeners.DialogListener;
import ui.gui.module.ModuleGUI;
import ui.gui.module.SmartlineModuleGUI;
import ui.gui.panels.ExecutionLogConcretePanel;
import ui.gui.panels.ExecutionLogConditionalPanel;
import ui.gui.panels.ExecutionLogTransformerPanel;
import ui.gui.panels.ExecutionLogWebServicePanel;
import ui.gui.panels.OutputFilesPanel;
import ui.gui.workflow.WorkflowGUI;

/**
 * The execution log of one workflow: its modules at the left; for the selected module and
 * instance the state of each iteration, the command run, its output and error logs, and its
 * output files. It hides itself when another workflow tab is chosen.
 */
public class ExecutionLogDialog extends JDialog implements ChangeListener {

	private static final long serialVersionUID = 1L;

	public enum State {
		ENABLED, DISABLED
	}

	/**
	 * These indexes follow the order of the addTab calls in the constructor, and display() selects
	 * tabs by them, so reordering the tabs changes what each constant opens.
	 */
	public static final int TAB_STATUS = 0, TAB_COMMAND = 1, TAB_LOGS = 2, TAB_OUTPUT_FILES = 3;

	private final WorkflowGUI workflow;
	private final DefaultListModel<ModuleGUI> modules = new DefaultListModel<ModuleGUI>();
	private final JList<ModuleGUI> moduleList = new JList<ModuleGUI>(modules);
	/**
	 * Instance numbers start at 1. The model holds Integer values, so isShown and
	 * setInstanceStatus can compare them to the request's instance with equals.
	 */
	private final JSpinner instanceSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
	private final JTabbedPane tabs = new JTabbedPane();
	private final JTextArea statusText = ComponentFactory.textarea();
	private final JTextArea commandText = ComponentFactory.textarea();
	private final JTextArea logsText = ComponentFactory.textarea();
	private final OutputFilesPanel outputFilesPanel;
	/** The execution details of the selected module, in the panel of its kind. */
	private final JPanel details = new JPanel(new CardLayout());
	private final ExecutionLogConcretePanel concretePanel;
	private final ExecutionLogConditionalPanel conditionalPanel;
	private final ExecutionLogTransformerPanel transformerPanel;
	private final ExecutionLogWebServicePanel webServicePanel;
	private final JButton restartButton;
	/**
	 * Gates the restart buttons and the server queries in showSelected. It starts DISABLED, so
	 * nothing is restartable until setState(ENABLED).
	 */
	private State state = State.DISABLED;
	private State rerunState = State.DISABLED;

	public ExecutionLogDialog(WorkflowGUI workflow) {
		super(PipelineFrame.getPipelineFrame(), "Execution Log");
		this.workflow = workflow;
		DialogListener listener = new DialogListener(this);
		outputFilesPanel = new OutputFilesPanel(this, workflow, listener);
		concretePanel = new ExecutionLogConcretePanel(this, listener);
		conditionalPanel = new ExecutionLogConditionalPanel(this, listener);
		transformerPanel = new ExecutionLogTransformerPanel(this, listener);
		webServicePanel = new ExecutionLogWebServicePanel(this, listener);
		// Each card is keyed by the string of its node type byte, the same key card() builds, so a
		// module's type picks its panel.
		details.add(concretePanel, String.valueOf(NodeRAM.TYPE_CONCRETE));
		details.add(conditionalPanel, String.valueOf(NodeRAM.TYPE_CONDITIONAL));
		details.add(transformerPanel, String.valueOf(NodeRAM.TYPE_TRANSFORMER));
		details.add(webServicePanel, String.valueOf(NodeRAM.TYPE_WEBSERVICE));
		// The card under the empty key holds only the plain command text, for module types without
		// a panel of their own.
		details.add(new JScrollPane(commandText), "");
		statusText.setEditable(false);
		commandText.setEditable(false);
		logsText.setEditable(false);
		tabs.addTab("Status", new JScrollPane(statusText));
		tabs.addTab("Execution", details);
		tabs.addTab("Output/Error", new JScrollPane(logsText));
		tabs.addTab("Output Files", outputFilesPanel);
		JPanel left = new JPanel(new BorderLayout());
		left.add(new JScrollPane(moduleList), BorderLayout.CENTER);
		JPanel instancePanel = new JPanel(new BorderLayout(4, 0));
		instancePanel.add(ComponentFactory.label("Instance:"), BorderLayout.WEST);
		instancePanel.add(instanceSpinner, BorderLayout.CENTER);
		left.add(instancePanel, BorderLayout.SOUTH);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, tabs);
		split.setDividerLocation(200);
		restartButton = ComponentFactory.button("Restart module");
		restartButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ModuleGUI m = moduleList.getSelectedValue();
				// Restarting needs both a selected module and a session of the run; otherwise the
				// click does nothing.
				if (m != null && workflow.getSessionId() != null) {
					GUIManager.getGUIManager().restartModule(workflow.getSessionId(), m.getModule().getID());
					// This is the same pair of calls as the "Restart module" action; restarting
					// instances passes true instead.
					workflow.executionRestart(m, false);
				}
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(restartButton);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		moduleList.addKeyListener(listener);
		moduleList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Only the final event of a selection change is handled, so a drag across the list
				// does not send a query for every module passed.
				if (!e.getValueIsAdjusting()) {
					ModuleGUI m = moduleList.getSelectedValue();
					// As the data sink window shows another module here, a data sink of a run
					// chosen here is shown there.
					if (isVisible() && m != null && m.getModule() instanceof DataModule
							&& !((DataModule) m.getModule()).isSource() && workflow.getSessionId() != null
							&& state == State.ENABLED) {
						// For a data sink, display() opens the data sink window and returns
						// without touching this list. If that window is now showing, this dialog
						// hides itself.
						display(m, TAB_OUTPUT_FILES);
						if (workflow.getDataSinkDialog().isVisible()) {
							setVisible(false);
						}
					}
					// Runs for every settled selection, including null, so the views never keep
					// the previous module's texts.
					showSelected();
				}
			}
		});
		instanceSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// A new instance number clears the views and asks the server again for that
				// instance.
				showSelected();
			}
		});
		setSize(new Dimension(760, 460));
		setLocationRelativeTo(getOwner());
		updateButtons();
		PipelineFrame frame = PipelineFrame.getPipelineFrame();
		if (frame != null) {
			// Workflow tab changes reach stateChanged, which hides this dialog when another
			// workflow is shown. Without a frame this listener is never added.
			frame.getWorkflowArea().addChangeListener(this);
		}
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
				// the server stops sending the status of the module shown
				ModuleGUI m = moduleList.getSelectedValue();
				// Only a real session gets the deregistration; with a temporary session key
				// nothing is sent.
				if (m != null && workflow.getSessionId() != null && !workflow.isSessionKeyTemp()) {
					GUIManager.getGUIManager().deregisterModuleStatus(workflow.getSessionId(), m.getModule().getID());
				}
			}
		});
	}

	/**
	 * Setting DISABLED also hides the dialog. showSelected then stops querying because it checks
	 * state.
	 */
	public void setState(State state) {
		this.state = state;
		if (state == State.DISABLED) {
			setVisible(false);
		}
		updateButtons();
	}

	public void setRerunState(State state) {
		rerunState = state;
		updateButtons();
	}

	/**
	 * Only the bottom restart button follows state here; the panels' restart buttons are set in
	 * showSelected, which also requires a session.
	 */
	private void updateButtons() {
		restartButton.setEnabled(state == State.ENABLED);
	}

	/**
	 * Fills the module list from the workflow.
	 */
	public void populateInstances() {
		// The selection is remembered so that it can be restored after the refill, but only if
		// modules.contains still finds that entry.
		ModuleGUI selected = moduleList.getSelectedValue();
		modules.clear();
		for (ModuleGUI m : workflow.getAllModuleGUIsList()) {
			if (!(m instanceof SmartlineModuleGUI)) {
				modules.addElement(m);
			}
		}
		if (selected != null && modules.contains(selected)) {
			moduleList.setSelectedValue(selected, true);
		}
		showSelected();
	}

	/**
	 * A paused module's waiting instances start again as waiting: the status shown is refreshed.
	 */
	public void resetWaitingInstances(String moduleId, String iteration) {
		// Nothing is refreshed unless the paused module is the one selected.
		ModuleGUI m = moduleList.getSelectedValue();
		if (m != null && m.getModule().getID().equals(moduleId)) {
			showSelected();
		}
	}

	/**
	 * Shows the dialog with a module and tab selected.
	 */
	public void display(ModuleGUI module, int tabIndex) {
		// A data sink of a run shows its files in its own window.
		if (module != null && module.getModule() instanceof DataModule
				&& !((DataModule) module.getModule()).isSource() && workflow.getSessionId() != null
				&& state == State.ENABLED) {
			// A data sink of a run returns here, before populateInstances, so this dialog's list
			// and visibility stay as they were.
			workflow.getDataSinkDialog().setDataSink((DataModule) module.getModule());
			workflow.getDataSinkDialog().setVisible(true);
			return;
		}
		populateInstances();
		moduleList.setSelectedValue(module, true);
		// An index outside the tabs, such as -1, keeps the tab already selected.
		if (tabIndex >= 0 && tabIndex < tabs.getTabCount()) {
			tabs.setSelectedIndex(tabIndex);
		}
		setVisible(true);
	}

	/**
	 * Maps the four types that have panels to their card key. Any other type gives "", which shows
	 * the plain command card.
	 */
	private static String card(Module module) {
		byte type = module.getType();
		return type == NodeRAM.TYPE_CONCRETE || type == NodeRAM.TYPE_CONDITIONAL || type == NodeRAM.TYPE_TRANSFORMER
				|| type == NodeRAM.TYPE_WEBSERVICE ? String.valueOf(type) : "";
	}

	private void showSelected() {
		ModuleGUI m = moduleList.getSelectedValue();
		// Old answers are wiped first, so the previous module's texts never linger while new
		// answers are on their way.
		commandText.setText("");
		logsText.setText("");
		outputFilesPanel.clear();
		concretePanel.clearTexts();
		conditionalPanel.setEvalTimeText(" ");
		conditionalPanel.setCommandText(" ");
		transformerPanel.setEvalTimeText(" ");
		transformerPanel.setCommandText(" ");
		webServicePanel.setExecTimeText(" ");
		// With no selection, only the status is cleared and nothing is asked of the server.
		if (m == null) {
			statusText.setText("");
			return;
		}
		((CardLayout) details.getLayout()).show(details, card(m.getModule()));
		// Without a session the session field shows a blank.
		String sessionText = workflow.getSessionId() == null ? " " : workflow.getSessionId();
		// while the run goes, the instance shown waits until the server tells its own state
		String status = workflow.isExecuting() ? INSTANCE_STATES[InstanceRAM.STATE_WAITING] : m.getStatusDescription(null);
		concretePanel.setSessionIdText(sessionText);
		concretePanel.setServerText(server());
		concretePanel.setStatusText(status);
		conditionalPanel.setSessionIdText(sessionText);
		conditionalPanel.setStatusText(status);
		transformerPanel.setSessionIdText(sessionText);
		transformerPanel.setStatusText(status);
		webServicePanel.setServerText(server());
		webServicePanel.setStatusText(status);
		// The panels' restart buttons need both ENABLED and a session, one check stricter than
		// updateButtons.
		boolean restartable = state == State.ENABLED && workflow.getSessionId() != null;
		conditionalPanel.setRestartButtonEnabled(restartable);
		transformerPanel.setRestartButtonEnabled(restartable);
		webServicePanel.setRestartButtonEnabled(restartable);
		StringBuilder sb = new StringBuilder();
		// Writes one line per iteration, prefixed with its name unless that name is empty. For
		// example, iterations "a" and "" give "a: <status>" followed by a line with the status
		// alone.
		for (String iteration : m.getIterations()) {
			if (!iteration.isEmpty()) {
				sb.append(iteration).append(": ");
			}
			sb.append(m.getStatusDescription(iteration)).append('\n');
		}
		// While the workflow runs, the per-iteration list gives way to the single status chosen
		// above.
		statusText.setText(workflow.isExecuting() ? status : sb.toString());
		String sessionId = workflow.getSessionId();
		// Without a session, or while DISABLED, only the locally known state is shown.
		if (sessionId == null || state == State.DISABLED) {
			return;
		}
		Module module = m.getModule();
		int instance = (Integer) instanceSpinner.getValue();
		EntityRequest eReq = new EntityRequest(sessionId, module.getID(), module.getType(), instance);
		// These three queries answer asynchronously; each answer is matched to this module and
		// instance by isShown.
		GUIManager.getGUIManager().queryModuleStatus(eReq);
		GUIManager.getGUIManager().queryModuleCommand(eReq);
		GUIManager.getGUIManager().queryModuleLogs(eReq);
		outputFilesPanel.populateOutputFiles(module, instance, null);
		outputFilesPanel.setDownloadButtonEnabled(true);
	}

	/** Where the workflow runs: the server it was sent to, or this machine. */
	private String server() {
		PLConnection c = GUIManager.serverConnection(workflow);
		// A missing connection means the workflow runs on this machine. Otherwise the host name
		// and port are joined by a colon.
		return c == null ? "localhost" : c.fqdn + ":" + c.port;
	}

	/**
	 * An answer is shown only if its node name equals the selected module's ID and its instance
	 * equals the spinner's Integer value.
	 */
	private boolean isShown(EntityRequest eReq) {
		ModuleGUI m = moduleList.getSelectedValue();
		return m != null && m.getModule().getID().equals(eReq.getNodeName())
				&& instanceSpinner.getValue().equals(eReq.getInstance());
	}

	/**
	 * Shows the state, times and job of the instance shown, from an answer to a status query.
	 */
	public void setInstanceStatus(EntityRequest eReq, NodeRAM node) {
		// Answers for a module or instance no longer selected, or answers with no instances, are
		// dropped.
		if (!isShown(eReq) || node.getInstances() == null) {
			return;
		}
		for (InstanceRAM i : node.getInstances()) {
			// Only the instance whose number equals the spinner value is shown; the others in the
			// answer are skipped.
			if (!instanceSpinner.getValue().equals(i.getNumber())) {
				continue;
			}
			// A number inside the table's range takes its name. STATE_TRUE and STATE_FALSE show
			// "True" and "False", and anything else shows a blank.
			String status = i.getStatus() >= 0 && i.getStatus() < INSTANCE_STATES.length ? INSTANCE_STATES[i.getStatus()]
					: i.getStatus() == InstanceRAM.STATE_TRUE ? "True" : i.getStatus() == InstanceRAM.STATE_FALSE ? "False" : " ";
			// a paused run has ended its processes, and runs them again when it resumes
			boolean paused = workflow.isPaused() && i.isState(InstanceRAM.STATE_NOTFINISHED);
			if (paused) {
				status = "Paused";
			}
			// The end is the completion time, else the cancellation time, else now, so a running
			// instance shows its time so far. For example, started at 1000 ms with now at 3500 ms
			// gives "2.5 s".
			long end = i.getTime_completed() > 0 ? i.getTime_completed()
					: i.getTime_cancelled() > 0 ? i.getTime_cancelled() : System.currentTimeMillis();
			// An instance not yet started, or one shown as paused, gets a blank time.
			String time = i.getTime_started() > 0 && !paused ? (end - i.getTime_started()) / 1000.0 + " s" : " ";
			statusText.setText(status);
			concretePanel.setStatusText(status);
			concretePanel.setRuntimeText(time);
			// Other instance kinds, or a null job ID, leave the job field as showSelected cleared
			// it.
			if (i instanceof ConcreteInstanceRAM && ((ConcreteInstanceRAM) i).getJobId() != null) {
				concretePanel.setJobIdText(((ConcreteInstanceRAM) i).getJobId());
			}
			conditionalPanel.setStatusText(status);
			conditionalPanel.setEvalTimeText(time);
			transformerPanel.setStatusText(status);
			transformerPanel.setEvalTimeText(time);
			webServicePanel.setStatusText(status);
			webServicePanel.setExecTimeText(time);
		}
	}

	/** Instance states by their number (entity.ram.InstanceRAM.STATE_*). */
	private static final String[] INSTANCE_STATES = { "Waiting", "Queued", "Running", "Completed", "Failed", "Backlogged",
		"Initialized", "Submitting", "Cancelled" };

	/**
	 * Runs a menu action of the module panels on the selected module and instance: "Restart
	 * module", "Restart instance(s)" or "Cancel instance(s)" (case ignored).
	 */
	public void action(String menuLabel) {
		ModuleGUI m = moduleList.getSelectedValue();
		String sessionId = workflow.getSessionId();
		// Without a selected module, a session or a label, no action is taken.
		if (m == null || sessionId == null || menuLabel == null) {
			return;
		}
		String moduleId = m.getModule().getID();
		List<Integer> instances = new ArrayList<Integer>();
		// The action applies only to the instance in the spinner, sent as a one-element list.
		instances.add((Integer) instanceSpinner.getValue());
		// Labels are lowercased and matched by prefix. For example, "Cancel Instance(s)" becomes
		// "cancel instance(s)" and matches the third branch; unknown labels do nothing.
		String label = menuLabel.toLowerCase();
		if (label.startsWith("restart module")) {
			GUIManager.getGUIManager().restartModule(sessionId, moduleId);
			workflow.executionRestart(m, false);
		} else if (label.startsWith("restart instance")) {
			GUIManager.getGUIManager().restartInstances(sessionId, moduleId, instances);
			workflow.executionRestart(m, true);
		} else if (label.startsWith("cancel instance")) {
			// Cancelling tells the workflow nothing; only the two restarts call executionRestart.
			GUIManager.getGUIManager().cancelInstances(sessionId, moduleId, instances);
		}
	}

	public void setCommand(EntityRequest eReq, String command) {
		if (isShown(eReq)) {
			// The plain command card and the three panels get the command; the web service panel
			// has no command field.
			commandText.setText(command);
			concretePanel.setCommandText(command);
			conditionalPanel.setCommandText(command);
			transformerPanel.setCommandText(command);
		}
	}

	/**
	 * A status update of a module (null: the end of the run): the state and the output of the
	 * instance shown are asked again.
	 */
	public void moduleUpdated(String moduleId) {
		ModuleGUI m = moduleList.getSelectedValue();
		// A null moduleId matches whatever module is selected. Nothing is asked while the dialog
		// is hidden or there is no session.
		if (isVisible() && m != null && (moduleId == null || m.getModule().getID().equals(moduleId))
				&& workflow.getSessionId() != null) {
			Module module = m.getModule();
			EntityRequest eReq = new EntityRequest(workflow.getSessionId(), module.getID(), module.getType(),
					(Integer) instanceSpinner.getValue());
			GUIManager.getGUIManager().queryModuleStatus(eReq);
			// Only status and logs are asked again here, not the command.
			GUIManager.getGUIManager().queryModuleLogs(eReq);
		}
	}

	public void setLogs(EntityRequest eReq, String logs) {
		if (isShown(eReq)) {
			logsText.setText(logs);
		}
	}

	public void setOutputFiles(String moduleId, int instance, String paramId, List<URL> outputs) {
		// The panel gets every answer as it comes and does its own matching.
		outputFilesPanel.setOutputFiles(moduleId, instance, paramId, outputs);
	}

	/**
	 * Hidden while another workflow's tab is shown.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		PipelineFrame frame = PipelineFrame.getPipelineFrame();
		// Workflows are compared by reference. Without a frame the dialog stays as it is.
		if (frame != null && frame.getWorkflowArea().getCurrentWorkflow() != workflow) {
			setVisible(false);
		}
	}

	public void release() {
		// Empties the module list before disposing, so the dialog keeps no references to the
		// workflow's module GUIs.
		modules.clear();
		dispose();
	}
}
