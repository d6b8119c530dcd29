/*
 * Builds a read-only panel with labelled fields for evaluation time, session ID and status, a
 * Restart Module button and a scrolling command area. The constructor runs initComponents,
 * initLayout and initListeners in that order, each relying on fields the previous one set, and
 * then attaches the shared key listener. The button sends a fixed command string to the owning
 * dialog's action method, the dialog fills the fields through the setters, and release detaches
 * listeners and clears component references.
 */
package ui.gui.panels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import ui.gui.ComponentFactory;
import ui.gui.FontManager;
import ui.gui.dialogs.ExecutionLogDialog;
import ui.gui.listeners.DialogListener;

public class ExecutionLogConditionalPanel extends JPanel {
	
	public ExecutionLogConditionalPanel(ExecutionLogDialog execLogDialog, DialogListener execLogListener) {
		this.execLogDialog = execLogDialog;
		this.execLogListener = execLogListener;
		initComponents();
		initLayout();
		initListeners();
		// Iterates the dialog's direct children, not this panel's; the command area is registered
		// separately below.
		Component[] allComps = execLogDialog.getComponents();
		for (Component c : allComps) {
			c.addKeyListener(execLogListener);
		}
		commandTextArea.addKeyListener(execLogListener);
	}
	
	private void initComponents() {
		FontManager fontManager = FontManager.getInstance();
		
		// initialize text fields
		evaltimeTextField = ComponentFactory.textfield(" ");
		evaltimeTextField.setEditable(false);
		evaltimeTextField.setBackground(execLogDialog.getBackground());
		evaltimeTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		evaltimeTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, evaltimeTextField.getPreferredSize().height));
		evaltimeTextField.setBorder(BorderFactory.createTitledBorder("Evaluation Time"));
		
		sessionIdTextField = ComponentFactory.textfield(" ");
		sessionIdTextField.setEditable(false);
		sessionIdTextField.setBackground(execLogDialog.getBackground());
		sessionIdTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		// A preferred width of 250 fixes the session field's width, because initLayout constrains
		// only its east edge; its height follows the evaluation-time field.
		sessionIdTextField.setPreferredSize(new Dimension(250, evaltimeTextField.getPreferredSize().height));
		sessionIdTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, evaltimeTextField.getPreferredSize().height));
		sessionIdTextField.setBorder(BorderFactory.createTitledBorder("Session ID"));
		
		statusTextField = ComponentFactory.textfield(" ");
		statusTextField.setEditable(false);
		statusTextField.setBackground(execLogDialog.getBackground());
		statusTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		statusTextField.setMaximumSize(new Dimension(Short.MAX_VALUE,statusTextField.getPreferredSize().height));
		statusTextField.setBorder(BorderFactory.createTitledBorder("Status"));
		
		// initialize restart module button
		restartModuleButton = ComponentFactory.button("Restart Module");
		// Starts disabled until the dialog calls setRestartButtonEnabled.
		restartModuleButton.setEnabled(false);
		
		// initialize restart instance button
		restartInstanceButton = ComponentFactory.button("Restart Instance");
		restartInstanceButton.setEnabled(false);
		
		// initialize command text area
		commandTextArea = new JTextArea();
		commandTextArea.setFont(FontManager.getInstance().getFont("Courier", Font.PLAIN, 12));
		commandTextArea.setEditable(false);
		commandTextArea.setLineWrap(true);
		commandScrollPane = new JScrollPane(commandTextArea);
		
		commandPanel = new JPanel();
		commandPanel.setBorder(BorderFactory.createTitledBorder("Command"));
	}
	
	private void initLayout() {
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		
		// evaluation time field
		add(evaltimeTextField);
		// Evaluation time spans the full width as the top row.
		layout.getConstraints(evaltimeTextField).setConstraint(east, layout.getConstraint(east, this));
		layout.putConstraint(west, evaltimeTextField, 0, west, this);
		
		// session id field
		add(sessionIdTextField);
		// Reading right to left, the second row holds the restart button, session ID and status,
		// each dist pixels from the next; with no west edge set, session ID keeps its preferred
		// width.
		layout.putConstraint(east, sessionIdTextField, -dist, west, restartModuleButton);
		layout.putConstraint(north, sessionIdTextField, vDist, south, evaltimeTextField);
		
		// status text field
		add(statusTextField);
		// Status fills the space between the panel's west edge and the session field.
		layout.putConstraint(east, statusTextField, -dist, west, sessionIdTextField);
		layout.getConstraints(statusTextField).setConstraint(west, layout.getConstraint(west, this));
		layout.putConstraint(north, statusTextField, vDist, south, evaltimeTextField);

		// restart module button
		add(restartModuleButton);
		layout.putConstraint(east, restartModuleButton, 0, east, this);
		// Bottom-aligns the button with the status field, which shares its north edge with the
		// session field.
		layout.putConstraint(south, restartModuleButton, 0, south, statusTextField);
		
		// command panel
		add(commandPanel);
		layout.getConstraints(commandPanel).setConstraint(east, layout.getConstraint(east, this));
		layout.putConstraint(west, commandPanel, 0, west, this);
		// Pinning north and south lets the command panel take the vertical space left below the
		// second row.
		layout.getConstraints(commandPanel).setConstraint(south, layout.getConstraint(south, this));
		layout.putConstraint(north, commandPanel, vDist, south, statusTextField);
		
		// command text area
		commandPanel.setLayout(new GridLayout(1, 1));
		commandPanel.add(commandScrollPane); 
	}
	
	private void initListeners() {
		restartModuleButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Sends the same text that the Restart module menu item in
				// ExecutionLogConcretePanel produces as its command.
				execLogDialog.action("Restart module");
			}
		});
	}
	
	public void setRestartButtonEnabled(boolean enabled) {
		restartModuleButton.setEnabled(enabled);
	}
	
	public void setEvalTimeText(String evalTime) {
		evaltimeTextField.setText(evalTime);
	}
	
	public void setSessionIdText(String sessionId) {
		sessionIdTextField.setText(sessionId);
	}
	
	public void setStatusText(String status) {
		statusTextField.setText(status);	
	}
	
	public void setStatusForegroundColor(Color color) {
		statusTextField.setForeground(color);
	}
	
	public void setCommandText(String command) {
		commandTextArea.setText(command);
	}
	
	public void setCommandForegroundColor(Color color) {
		commandTextArea.setForeground(color);
	}
	
	public String getCommandText() {
		return commandTextArea.getText();
	}
	
	/**
	 * Must be the last call: afterwards the setters and getters that touch the nulled fields throw
	 * NullPointerException. The loop removes every key listener from this panel's direct children,
	 * which are not the components the constructor iterated.
	 */
	public void release() {
		Component[] allComps = getComponents();
		for (Component c : allComps) {
			for (KeyListener kl : c.getListeners(KeyListener.class)) {
				c.removeKeyListener(kl);
			}
		}
		
		// The command area is nested inside the scroll pane and commandPanel, so it needs its own
		// removal.
		commandTextArea.removeKeyListener(execLogListener);
		
		for (ActionListener al : restartModuleButton.getActionListeners()) {
			restartModuleButton.removeActionListener(al);
		}
		
		evaltimeTextField = null;
		statusTextField = null;
		restartModuleButton = null;
		commandTextArea = null;
		commandScrollPane = null;
		commandPanel = null;
	}
	
	/**
	 * Horizontal gap in pixels between the second-row components.
	 */
	private final int dist = 5;
	/**
	 * Vertical gap in pixels between rows.
	 */
	private final int vDist = 8;
	private final int lvDist = 10;
	private final int panelMargin = 24;

	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	
	private JTextField evaltimeTextField;
	private JTextField sessionIdTextField;
	private JTextField statusTextField;
	private JButton restartModuleButton;
	private JButton restartInstanceButton;
	private JTextArea commandTextArea;
	private JScrollPane commandScrollPane;
	private JPanel commandPanel;
	private final DialogListener execLogListener;
	/**
	 * Supplies the fields' background colour and receives the restart command through its action
	 * method.
	 */
	private final ExecutionLogDialog execLogDialog;
	
	static final long serialVersionUID = 1L;

}
