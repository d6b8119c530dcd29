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

/**
 * A panel for an execution log of a transformer has the following form: <br>
 * <br>
 * - Evaluation Time <br>
 * - Status / Session ID / Restart Module <br>
 * - Command TextArea<br>
 * 
 * All subcomponents have setter and getter functions to set and get specific
 * values within the components.
 */
public class ExecutionLogTransformerPanel extends JPanel {

	/**
	 * Constructs a new ExecutionLogTransformerPanel: initializes components,
	 * sets layout and adds listeners to components.
	 * 
	 * @param execLogDialog
	 *            - The dialog that will invoke the panel
	 * @param execLogListener
	 *            - The listener to add to the panel
	 */
	public ExecutionLogTransformerPanel(ExecutionLogDialog execLogDialog,
			DialogListener execLogListener) {
		// The dialog must be stored before initComponents runs, because every read-only field
		// copies the dialog's background colour.
		this.execLogDialog = execLogDialog;
		this.execLogListener = execLogListener;

		// Initiate the panel
		initComponents();

		initLayout();
		
		// initListeners adds no key listener, so key handling depends only on the listener
		// registration below.
		initListeners();

		// Add listener to all components in the dialog
		Component[] allComps = execLogDialog.getComponents();
		for (Component c : allComps) {
			c.addKeyListener(execLogListener);
		}
		// The command text area is nested in a scroll pane and a panel, so it is not among the
		// dialog's children and must be registered on its own.
		commandTextArea.addKeyListener(execLogListener);
	}

	/**
	 * Initializes the main components for this panel. If you want to initialize
	 * the layout at the same time, define a layout manager and set the panel to
	 * this layout manager. Create the components and add them accordingly.
	 */
	private void initComponents() {
		// Define font
		FontManager fontManager = FontManager.getInstance();

		// Add evaluation time text field
		evaltimeTextField = ComponentFactory.textfield(" ");
		// The field is read-only and shares the dialog's background, so it looks like a label
		// while its text can still be selected.
		evaltimeTextField.setEditable(false);
		evaltimeTextField.setBackground(execLogDialog.getBackground());
		evaltimeTextField
				.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		// A maximum width of Short.MAX_VALUE lets SpringLayout stretch the field sideways, while
		// capping the height at the preferred height stops it growing vertically.
		evaltimeTextField.setMaximumSize(new Dimension(Short.MAX_VALUE,
				evaltimeTextField.getPreferredSize().height));
		evaltimeTextField.setBorder(BorderFactory
				.createTitledBorder("Evaluation Time"));

		// Add session id text field
		sessionIdTextField = ComponentFactory.textfield(" ");
		sessionIdTextField.setEditable(false);
		sessionIdTextField.setBackground(execLogDialog.getBackground());
		sessionIdTextField
				.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		// The preferred width of 250 fixes how wide the session id field is. Its height is taken
		// from the evaluation time field so both rows match.
		sessionIdTextField.setPreferredSize(new Dimension(250,
				evaltimeTextField.getPreferredSize().height));
		sessionIdTextField.setMaximumSize(new Dimension(Short.MAX_VALUE,
				evaltimeTextField.getPreferredSize().height));
		sessionIdTextField.setBorder(BorderFactory
				.createTitledBorder("Session ID"));

		// Add status text field
		statusTextField = ComponentFactory.textfield(" ");
		statusTextField.setEditable(false);
		statusTextField.setBackground(execLogDialog.getBackground());
		statusTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		statusTextField.setMaximumSize(new Dimension(Short.MAX_VALUE,
				statusTextField.getPreferredSize().height));
		statusTextField.setBorder(BorderFactory.createTitledBorder("Status"));

		// Add restart module button
		restartModuleButton = ComponentFactory.button("Restart Module");
		restartModuleButton.setEnabled(false);

		restartInstanceButton = ComponentFactory.button("Restart Instance");
		restartInstanceButton.setEnabled(false);

		// Add the command text area
		commandTextArea = new JTextArea();
		commandTextArea.setFont(FontManager.getInstance().getFont("Courier",
				Font.PLAIN, 12));
		commandTextArea.setEditable(false);
		// Long commands wrap inside the visible width instead of needing horizontal scrolling.
		commandTextArea.setLineWrap(true);
		commandScrollPane = new JScrollPane(commandTextArea);
		commandPanel = new JPanel();
		commandPanel.setBorder(BorderFactory.createTitledBorder("Command"));
	}

	/**
	 * Initializes the layout manager for this panel. Create a layout manager
	 * and then set the panel to this layout manager. Add the components, the
	 * layout manager has already been set.
	 */
	private void initLayout() {
		// Create spring layout
		SpringLayout layout = new SpringLayout();

		// Set panel to this layout
		setLayout(layout);

		// Add the evaluation time at the top and make it span the entire width
		// of the panel
		add(evaltimeTextField);
		// The east edge is tied to the panel and the west edge is at 0, so the field spans the
		// full width. It has no north constraint, so it sits at y = 0.
		layout.getConstraints(evaltimeTextField).setConstraint(east,
				layout.getConstraint(east, this));
		layout.putConstraint(west, evaltimeTextField, 0, west, this);

		// Add the sessionId textbox
		add(sessionIdTextField);
		// Only the east edge is pinned, so the field keeps its 250 pixel preferred width and sits
		// dist pixels left of the restart module button.
		layout.putConstraint(east, sessionIdTextField, -dist, west,
				restartModuleButton);
		layout.putConstraint(north, sessionIdTextField, vDist, south,
				evaltimeTextField);

		// Add the status text and span it until the session id textbox
		add(statusTextField);
		// The status field runs from the panel's west edge to dist (5) pixels left of the session
		// id field, so it takes whatever width remains.
		layout.putConstraint(east, statusTextField, -dist, west,
				sessionIdTextField);
		layout.getConstraints(statusTextField).setConstraint(west,
				layout.getConstraint(west, this));
		layout.putConstraint(north, statusTextField, vDist, south,
				evaltimeTextField);

		// Add restart button at the right edge, aligned with the bottom of the
		// status text
		add(restartModuleButton);
		layout.putConstraint(east, restartModuleButton, 0, east, this);
		layout.putConstraint(south, restartModuleButton, 0, south,
				statusTextField);

		// Add the command text area and make it fill the entire bottom space
		add(commandPanel);
		layout.getConstraints(commandPanel).setConstraint(east,
				layout.getConstraint(east, this));
		layout.putConstraint(west, commandPanel, 0, west, this);
		// The top edge sits vDist (8) below the status field and the bottom edge is pinned to the
		// panel, so the command area absorbs all remaining height.
		layout.getConstraints(commandPanel).setConstraint(south,
				layout.getConstraint(south, this));
		layout.putConstraint(north, commandPanel, vDist, south,
				statusTextField);
		// A 1x1 GridLayout makes the scroll pane fill the titled command panel completely.
		commandPanel.setLayout(new GridLayout(1, 1));
		commandPanel.add(commandScrollPane);
	}

	/**
	 * Initializes listeners for the panel
	 */
	private void initListeners() {
		restartModuleButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				execLogDialog.action("Restart module");
			}
		});
	}

	/**
	 * Sets whether or not the restart button for the panel should be enabled.
	 * 
	 * @param enabled
	 */
	public void setRestartButtonEnabled(boolean enabled) {
		restartModuleButton.setEnabled(enabled);
	}

	/**
	 * Sets the text in the evaluation time component
	 * 
	 * @param evalTime
	 *            - The text to put in component
	 */
	public void setEvalTimeText(String evalTime) {
		evaltimeTextField.setText(evalTime);
		repaint();
	}

	/**
	 * Sets the text in the session id component
	 * 
	 * @param sessionId
	 *            - The text to put in component
	 */
	public void setSessionIdText(String sessionId) {
		sessionIdTextField.setText(sessionId);
	}

	/**
	 * Sets the text in the status component
	 * 
	 * @param status
	 *            - The text to put in component
	 */
	public void setStatusText(String status) {
		statusTextField.setText(status);
	}

	/**
	 * Sets the foreground color of the status component
	 * 
	 * @param color
	 *            - The color
	 */
	public void setStatusForegroundColor(Color color) {
		statusTextField.setForeground(color);
	}

	/**
	 * Sets the text in the command component
	 * 
	 * @param command
	 *            - The text to put in component
	 */
	public void setCommandText(String command) {
		commandTextArea.setText(command);
	}

	/**
	 * Sets the foreground color of the command component
	 * 
	 * @param color
	 *            - The color
	 */
	public void setCommandForegroundColor(Color color) {
		commandTextArea.setForeground(color);
	}

	/**
	 * Gets the text inside the command component
	 * 
	 * @return String - The text
	 */
	public String getCommandText() {
		return commandTextArea.getText();
	}

	/**
	 * Method to release all components inside entire panel and to remove bind
	 * each component to a listener
	 */
	public void release() {
		// Get all components and remove listeners
		Component[] allComps = getComponents();
		for (Component c : allComps) {
			// This removes every key listener from this panel's direct children, not only
			// execLogListener.
			for (KeyListener kl : c.getListeners(KeyListener.class)) {
				c.removeKeyListener(kl);
			}
		}
		// The nested text area is not a direct child, so its listener is removed here explicitly.
		commandTextArea.removeKeyListener(execLogListener);

		// Remove action listener for module restart button
		for (ActionListener al : restartModuleButton.getActionListeners()) {
			restartModuleButton.removeActionListener(al);
		}

		// Release all components
		evaltimeTextField = null;
		statusTextField = null;
		restartModuleButton = null;
		commandTextArea = null;
		commandScrollPane = null;
		commandPanel = null;
	}

	// Distances
	private final int dist = 5; // horizontal
	private final int vDist = 8; // vertical
	private final int lvDist = 10;
	private final int panelMargin = 24;

	// Position names
	private final String west = "West";
	private final String east = "East";
	private final String north = "North";
	private final String south = "South";

	// Components
	private JTextField evaltimeTextField;
	private JTextField sessionIdTextField;
	private JTextField statusTextField;
	private JButton restartModuleButton, restartInstanceButton;
	private JTextArea commandTextArea;
	private JScrollPane commandScrollPane;
	private JPanel commandPanel;

	// Dialog and listener
	private final DialogListener execLogListener;
	private final ExecutionLogDialog execLogDialog;

	static final long serialVersionUID = 1L;

}
