/*
 * Builds a read-only panel that shows one job's details. It has six labelled text fields for
 * server, cache path, running time, job ID, session ID and status, an Actions button that opens a
 * popup menu of restart and cancel commands, and a scrolling command area. The constructor creates
 * the components, lays them out with SpringLayout, wires the listeners and then attaches the
 * shared key listener, in that order because each step uses fields or children set up by the one
 * before. Menu choices reach the owning dialog's action method as text commands, the dialog fills
 * the fields through the setters, and release detaches listeners and drops the component
 * references.
 */
package ui.gui.panels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import ui.gui.ComponentFactory;
import ui.gui.FontManager;
import ui.gui.dialogs.ExecutionLogDialog;
import ui.gui.listeners.DialogListener;

public class ExecutionLogConcretePanel extends JPanel {

	public ExecutionLogConcretePanel(ExecutionLogDialog execLogDialog, DialogListener execLogListener) {
		this.execLogDialog = execLogDialog;
		this.execLogListener = execLogListener;
		initComponents();
		initLayout();
		initListeners();
		// Runs after initLayout so the loop sees the added children; getComponents returns only
		// direct children, so the text area, nested in the scroll pane inside commandPanel, is
		// registered separately below.
		Component[] allComps = getComponents();
		for (Component c : allComps) {
			c.addKeyListener(execLogListener);
		}
		commandTextArea.addKeyListener(execLogListener);
	}
	
	/**
	 * Creates every component but adds none to the panel; initLayout and initListeners dereference
	 * these fields, so this must run first.
	 */
	private void initComponents() {
		FontManager fontManager = FontManager.getInstance();
		
		// initialize text fields
		serverTextField = ComponentFactory.textfield(" ");
		serverTextField.setEditable(false);
		serverTextField.setBackground(execLogDialog.getBackground());
		serverTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		// Lets the field grow in width without limit while capping its height at its own preferred
		// height.
		serverTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, serverTextField.getPreferredSize().height));
		serverTextField.setBorder(BorderFactory.createTitledBorder("Server Address"));
		
		cacheTextField = ComponentFactory.textfield(" ");
		cacheTextField.setEditable(false);
		cacheTextField.setBackground(execLogDialog.getBackground());
		cacheTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		cacheTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, cacheTextField.getPreferredSize().height));
		cacheTextField.setBorder(BorderFactory.createTitledBorder("Cache Path"));
		
		runtimeTextField = ComponentFactory.textfield(" ");
		runtimeTextField.setEditable(false);
		runtimeTextField.setBackground(execLogDialog.getBackground());
		runtimeTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		runtimeTextField.setMaximumSize(new Dimension(Short.MAX_VALUE,runtimeTextField.getPreferredSize().height));
		runtimeTextField.setBorder(BorderFactory.createTitledBorder("Running Time"));
		
		sessionIdTextField = ComponentFactory.textfield(" ");
		sessionIdTextField.setEditable(false);
		sessionIdTextField.setBackground(execLogDialog.getBackground());
		sessionIdTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		// A fixed preferred width of 250 lets the session field keep its size on the row it shares
		// with the job ID field, which takes the remaining width; its height follows the runtime
		// field.
		sessionIdTextField.setPreferredSize(new Dimension(250, runtimeTextField.getPreferredSize().height));
		sessionIdTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, runtimeTextField.getPreferredSize().height));
		sessionIdTextField.setBorder(BorderFactory.createTitledBorder("Session ID"));
		
		jobIdTextField = ComponentFactory.textfield(" ");
		jobIdTextField.setEditable(false);
		jobIdTextField.setBackground(execLogDialog.getBackground());
		jobIdTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		jobIdTextField.setMaximumSize(new Dimension(Short.MAX_VALUE,jobIdTextField.getPreferredSize().height));
		jobIdTextField.setBorder(BorderFactory.createTitledBorder("Job ID"));
		
		statusTextField = ComponentFactory.textfield(" ");
		statusTextField.setEditable(false);
		statusTextField.setBackground(execLogDialog.getBackground());
		statusTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		statusTextField.setMaximumSize(new Dimension(Short.MAX_VALUE,jobIdTextField.getPreferredSize().height));
		statusTextField.setBorder(BorderFactory.createTitledBorder("Status"));
		
		// initialize actions menu
		actionsMenu = new JPopupMenu();
		
		// No action command is set on these items, so Swing reports each item's current text as
		// its command, and that text is what the dialog's action method receives.
		actionRestartModule = new JMenuItem("Restart module");
		
		actionRestartInstance = new JMenuItem("Restart instance");
		
		actionCancelInstance = new JMenuItem("Cancel instance");
		
		actionsMenu.add(actionRestartModule);
		actionsMenu.add(actionRestartInstance);
		actionsMenu.add(actionCancelInstance);
		
		// initialize actions button
		actionsButton = ComponentFactory.button("Actions \u25be");
		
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
		
		// server address text field
		add(serverTextField);
		// Pins the field's east edge to the panel's east edge, the same as putConstraint with a
		// zero gap; with the west edge also pinned, the field spans the full width.
		layout.getConstraints(serverTextField).setConstraint(east, layout.getConstraint(east, this));
		layout.putConstraint(west, serverTextField, 0, west, this);
		
		// cache path text field
		add(cacheTextField);
		layout.getConstraints(cacheTextField).setConstraint(east, layout.getConstraint(east, this));
		layout.putConstraint(west, cacheTextField, 0, west, this);
		// Each row starts vDist pixels below the previous one, stacking server, cache and runtime.
		layout.putConstraint(north, cacheTextField, vDist, south, serverTextField);
		
		// runtime text field
		add(runtimeTextField);
		layout.getConstraints(runtimeTextField).setConstraint(east, layout.getConstraint(east, this));
		layout.putConstraint(west, runtimeTextField, 0, west, this);
		layout.putConstraint(north, runtimeTextField, vDist, south, cacheTextField);
		
		// session id text field
		add(sessionIdTextField);
		layout.getConstraints(sessionIdTextField).setConstraint(east, layout.getConstraint(east, this));
		// Session ID and job ID share the row below the runtime field: session ID sits against the
		// panel's east edge at its preferred width, and job ID fills the space to its left.
		layout.putConstraint(north, sessionIdTextField,vDist, south, runtimeTextField);
				
		// job id text field
		add(jobIdTextField);
		layout.getConstraints(jobIdTextField).setConstraint(east, layout.getConstraint(east, this));
		// This second east constraint replaces the one just set, leaving job ID's east edge dist
		// pixels left of the session field; with its west edge on the panel, its width is whatever
		// remains.
		layout.putConstraint(east, jobIdTextField, -dist, west, sessionIdTextField);
		layout.getConstraints(jobIdTextField).setConstraint(west, layout.getConstraint(west, this));
		layout.putConstraint(north,jobIdTextField,vDist, south, runtimeTextField);
		
		// status text field
		add(statusTextField);
		// Status ends where the actions button begins, so the field and the button share the last
		// row of fields.
		layout.getConstraints(statusTextField).setConstraint(east,layout.getConstraint(west, actionsButton));
		layout.putConstraint(west, statusTextField, 0, west, this);
		layout.putConstraint(north, statusTextField, vDist, south, jobIdTextField);

		// actions button
		add(actionsButton);
		layout.putConstraint(east, actionsButton, 0, east, this);
		// Bottom-aligning the button with the status field places it at the right end of that row
		// at the button's own preferred height.
		layout.putConstraint(south, actionsButton, 0, south, statusTextField);
		
		// command panel
		add(commandPanel);
		layout.getConstraints(commandPanel).setConstraint(east, layout.getConstraint(east, this));
		layout.putConstraint(west, commandPanel, 0, west, this);
		// Pinning both north and south lets the command panel take all vertical space left below
		// the status row.
		layout.getConstraints(commandPanel).setConstraint(south, layout.getConstraint(south, this));
		layout.putConstraint(north, commandPanel, vDist, south, statusTextField);
		
		// command text area
		commandPanel.setLayout(new GridLayout(1, 1));
		commandPanel.add(commandScrollPane); 
	}
	
	private void initListeners() {
		// One listener serves all three menu items and forwards the item's command text unchanged,
		// so the strings the dialog receives follow the item labels, including the plural labels
		// set by setActionItemEnabled.
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				execLogDialog.action(ae.getActionCommand());
			}
		};
		actionRestartModule.addActionListener(actionListener);
		actionRestartInstance.addActionListener(actionListener);
		actionCancelInstance.addActionListener(actionListener);
		
		// Inside the anonymous class this would refer to the listener, so the panel is captured
		// here as the popup's invoker.
		final JPanel panel = this;
		actionsButton.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent ae) {
				Point location = actionsButton.getLocation();
				Dimension size = actionsButton.getSize();
				// The location is in panel coordinates, so the menu opens at the button's left
				// edge, three quarters of the way down it; for a button at (300, 200) with height
				// 24 it appears at (300, 218).
				actionsMenu.show(panel, location.x, location.y + size.height * 3 / 4);
			}
		});
	}
	
	/**
	 * Matches the action name case-insensitively, so "restart module" and "Restart Module" both
	 * hit the first branch; an unmatched name changes nothing. Only the instance items switch
	 * between singular and plural labels, and since the label is also the item's command, the
	 * dialog then receives, for example, "Cancel Instances".
	 */
	public void setActionItemEnabled(String action, boolean enabled, boolean isMultipleInstances) {
		if ("Restart Module".equalsIgnoreCase(action)) {
			actionRestartModule.setEnabled(enabled);
		} else if ("Restart Instance".equalsIgnoreCase(action)) {
			actionRestartInstance.setEnabled(enabled);
			if (isMultipleInstances) {
				actionRestartInstance.setText("Restart Instances");
			} else {
				actionRestartInstance.setText("Restart Instance");
			}
		} else if ("Cancel Instance".equalsIgnoreCase(action)) {
			actionCancelInstance.setEnabled(enabled);
			if (isMultipleInstances) {
				actionCancelInstance.setText("Cancel Instances");
			} else {
				actionCancelInstance.setText("Cancel Instance");
			}
		}
	}
	
	/**
	 * Restores every field and the command area to the single-space text they were created with.
	 */
	public void clearTexts() {
		setServerText(" ");
		setCacheText(" ");
		setRuntimeText(" ");
		setJobIdText(" ");
		setSessionIdText(" ");
		setStatusText(" ");
		setCommandText(" ");
	}
	
	public void setStatusText(String status) {
		statusTextField.setText(status);	
	}
	
	public void setStatusForegroundColor(Color color) {
		statusTextField.setForeground(color);
	}
	
	public void setRuntimeText(String runtime) {
		runtimeTextField.setText(runtime);
	}
	
	public void setJobIdText(String jobId) {
		jobIdTextField.setText(jobId);
	}
	
	public void setSessionIdText(String sessionId) {
		sessionIdTextField.setText(sessionId);
	}
	
	public void setServerText(String server) {
		serverTextField.setText(server);
	}
	
	public void setCacheText(String cache) {
		cacheTextField.setText(cache);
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
	
	public String getStatusText() {
		return statusTextField.getText();
	}
	
	/**
	 * Must be the last call on the panel: afterwards the setters and getters dereference null
	 * fields and throw NullPointerException.
	 */
	public void release() {
		Component[] allComps = getComponents();
		
		for (Component c : allComps) {
			// Removes every key listener on each direct child, whichever code registered it, not
			// only execLogListener.
			for (KeyListener kl : c.getListeners(KeyListener.class)) {
				c.removeKeyListener(kl);
			}
		}
		
		// The command area is nested, so the loop above does not reach it.
		commandTextArea.removeKeyListener(execLogListener);
		
		// Drops the shared menu listener from each item so menu choices no longer reach the
		// dialog.
		for (ActionListener al : actionRestartModule.getActionListeners()) {
			actionRestartModule.removeActionListener(al);
		}
		
		for (ActionListener al : actionRestartInstance.getActionListeners()) {
			actionRestartInstance.removeActionListener(al);
		}
		
		for (ActionListener al : actionCancelInstance.getActionListeners()) {
			actionCancelInstance.removeActionListener(al);
		}
		
		serverTextField = null;
		cacheTextField = null;
		runtimeTextField = null;
		jobIdTextField = null;
		sessionIdTextField = null;
		statusTextField = null;
		actionRestartModule = null;
		actionRestartInstance = null;
		actionCancelInstance = null;
		commandTextArea = null;
		commandScrollPane = null;
		commandPanel = null;
	}

	/**
	 * Horizontal gap in pixels between the job ID and session ID fields.
	 */
	private final int dist = 5;
	/**
	 * Vertical gap in pixels between successive rows.
	 */
	private final int vDist = 8;
	private final int lvDist = 10;
	private final int panelMargin = 24;

	/**
	 * Short aliases for the SpringLayout edge names used in initLayout.
	 */
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	
	private JTextField serverTextField;
	private JTextField sessionIdTextField;
	private JTextField cacheTextField;
	private JTextField runtimeTextField;
	private JTextField jobIdTextField;
	private JTextField statusTextField;
	private JButton actionsButton;
	private JPopupMenu actionsMenu;
	private JMenuItem actionRestartModule;
	private JMenuItem actionRestartInstance;
	private JMenuItem actionCancelInstance;
	private JTextArea commandTextArea;
	private JScrollPane commandScrollPane;
	private JPanel commandPanel;
	/**
	 * Registered on the panel's direct children and the command area in the constructor, and
	 * removed from them in release.
	 */
	private final DialogListener execLogListener;
	/**
	 * Supplies the fields' background colour and receives the menu commands through its action
	 * method.
	 */
	private final ExecutionLogDialog execLogDialog;
	
	static final long serialVersionUID = 1L;
}
