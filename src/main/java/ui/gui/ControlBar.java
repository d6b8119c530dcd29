/*
 * Builds the execution toolbar and keeps its buttons in step with the current workflow. Run calls
 * the frame's runWorkflowAction. Pause and Resume send their requests through GUIManager with the
 * current tab's session id and then switch the workflow's local state. Nothing here listens for
 * changes, so updateBar must be called whenever the workflow's state or the connections change.
 * connectionIsConnected compares a saved connection entry with the live connections of
 * ConnectionManager.
 */
package ui.gui;

import data.URL;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToolBar;

import network.ConnectionInfo;
import network.ConnectionManager;
import network.PLConnection;

import ui.gui.actions.StopExecutionAction;
import ui.gui.workflow.WorkflowGUI;

/**
 * The bar at the bottom of the main window: Run and Stop for the current workflow, its status,
 * and the number of live server connections.
 */
public class ControlBar extends JToolBar {

	private static final long serialVersionUID = 1L;

	private final JButton runButton;
	private final JButton stopButton;
	private final StopExecutionAction stopAction = new StopExecutionAction();
	private final Action pauseAction;
	private final Action resumeAction;
	private final JLabel statusLabel;
	private final JLabel connectionLabel;

	public ControlBar(final PipelineFrame frame) {
		setFloatable(false);
		runButton = ComponentFactory.button("Run");
		runButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.runWorkflowAction();
			}
		});
		// Stop, Pause and Resume are built on Action objects, so their enabled state is shared by
		// every component that uses the same action. Their fonts are copied from Run, which
		// ComponentFactory styled.
		stopButton = new JButton(stopAction);
		stopButton.setFont(runButton.getFont());
		pauseAction = new AbstractAction("Pause") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				WorkflowGUI w = frame.getWorkflowArea().getCurrentWorkflow();
				// Without a session id there is nothing to address the pause request to, so a run
				// still waiting for its id cannot be paused.
				if (w != null && w.isExecuting() && w.getSessionId() != null) {
					GUIManager.getGUIManager().pauseWorkflowExecution(w.getSessionId());
					w.executionPaused();
				}
			}
		};
		resumeAction = new AbstractAction("Resume") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				WorkflowGUI w = frame.getWorkflowArea().getCurrentWorkflow();
				if (w != null && w.isPaused() && w.getSessionId() != null) {
					GUIManager.getGUIManager().resumeWorkflowExecution(w.getSessionId());
					w.executionResumed();
				}
			}
		};
		JButton pauseButton = new JButton(pauseAction);
		pauseButton.setFont(runButton.getFont());
		JButton resumeButton = new JButton(resumeAction);
		resumeButton.setFont(runButton.getFont());
		statusLabel = ComponentFactory.label("");
		connectionLabel = ComponentFactory.label("");
		add(runButton);
		add(stopButton);
		add(pauseButton);
		add(resumeButton);
		addSeparator();
		add(statusLabel);
		add(Box.createHorizontalGlue());
		add(connectionLabel);
		// Run stays disabled until updateBar sees a workflow.
		runButton.setEnabled(false);
	}

	/**
	 * The Stop action, shared with the Execution menu.
	 */
	public StopExecutionAction getStopAction() {
		return stopAction;
	}

	/**
	 * Pause and Resume of the current workflow's run, shared with the Execution menu.
	 */
	public Action getPauseAction() {
		return pauseAction;
	}

	public Action getResumeAction() {
		return resumeAction;
	}

	public void setStatusLabelText(String text) {
		statusLabel.setText(text);
	}

	/**
	 * Enables Run and Stop for the state of the workflow, and shows the live connections.
	 */
	public void updateBar(WorkflowGUI workflow) {
		// A paused run counts as executing here, so Run stays off and Stop stays on while paused;
		// Run is also off during validation.
		boolean executing = workflow != null && (workflow.isExecuting() || workflow.isPaused());
		runButton.setEnabled(workflow != null && !executing && !workflow.isValidating());
		stopAction.setEnabled(executing && workflow.getSessionId() != null);
		pauseAction.setEnabled(executing && workflow.isExecuting() && workflow.getSessionId() != null);
		resumeAction.setEnabled(executing && workflow.isPaused() && workflow.getSessionId() != null);
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		// With no connection manager the count is 0. For example, 1 shows "1 connection" and 3
		// shows "3 connections".
		int n = cm == null ? 0 : cm.getListOfConnections().size();
		connectionLabel.setText(n == 0 ? "Not connected" : n == 1 ? "1 connection" : n + " connections");
	}

	/**
	 * Whether a live connection matches the saved connection's address ("host" or "host:port")
	 * and user.
	 */
	public boolean connectionIsConnected(ConnectionInfo ci) {
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		if (cm == null || ci == null) {
			return false;
		}
		for (PLConnection c : cm.getListOfConnections()) {
			String host = ci.address;
			int port = URL.DEFAULT_PORT;
			// The address is split at its last colon only when that colon is not the first
			// character. "host:8001" gives host "host" and port 8001, while a bare "host" keeps
			// URL.DEFAULT_PORT.
			int colon = host.lastIndexOf(':');
			if (colon > 0) {
				try {
					port = Integer.parseInt(host.substring(colon + 1));
					host = host.substring(0, colon);
				} catch (NumberFormatException e) {
					// The address is the same on every pass, so a non-numeric port skips every
					// connection and the method returns false.
					continue;
				}
			}
			boolean hostMatch = host.equalsIgnoreCase(c.fqdn) || host.equals(c.IPAddress);
			// The host may match either the connection's fqdn, ignoring case, or its exact IP
			// address. A saved entry without a user name matches any user.
			if (hostMatch && c.port == port && (ci.username == null || ci.username.equals(c.username))) {
				return true;
			}
		}
		return false;
	}
}
