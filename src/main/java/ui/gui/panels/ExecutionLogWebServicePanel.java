package ui.gui.panels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import ui.gui.ComponentFactory;
import ui.gui.FontManager;
import ui.gui.dialogs.ExecutionLogDialog;
import ui.gui.listeners.DialogListener;

/**
 * A panel for an execution log of a webservice has the following form: <br>
 * <br>
 * - Server <br>
 * - Cache Path <br>
 * - Execution Time <br> 
 * - Status / Restart Instance / Restart Module <br>
 *
 *
 * All subcomponents have setter and getter functions to set and get specific
 * values within the components.
 */
public class ExecutionLogWebServicePanel extends JPanel {

	/**
	 * Constructs a new ExecutionLogWebServicePanel: initializes components,
	 * sets layout and adds listeners to components.
	 * 
	 * @param execLogDialog
	 *            - The dialog that will invoke the panel
	 * @param execLogListener
	 *            - The listener to add to the panel
	 */
	public ExecutionLogWebServicePanel(ExecutionLogDialog execLogDialog,
			DialogListener execLogListener) {
		// The dialog must be stored before initComponents, because the fields copy its background
		// colour.
		this.execLogDialog = execLogDialog;
		this.execLogListener = execLogListener;

		// Initiate the panel
		initComponents();
		initLayout();
		initListeners();

		// Add listener to all components in the dialog
		Component[] allComps = execLogDialog.getComponents();
		// Only the dialog's current direct children get the key listener. Components nested inside
		// this panel do not.
		for (Component c : allComps) {
			c.addKeyListener(execLogListener);
		}
	}

	/**
	 * Initializes the main components for this panel. If you want to initialize
	 * the layout at the same time, define a layout manager and set the panel to
	 * this layout manager. Create the components and add them accordingly.
	 */
	private void initComponents() {
		// Define font
		FontManager fontManager = FontManager.getInstance();

		// Add server text field
		serverTextField = ComponentFactory.textfield(" ");
		// The field is read-only and shares the dialog's background, so it reads as a label but
		// its text stays selectable.
		serverTextField.setEditable(false);
		serverTextField.setBackground(execLogDialog.getBackground());
		serverTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		// An unbounded width with the height capped at the preferred height lets SpringLayout
		// widen the field without stretching it vertically.
		serverTextField.setMaximumSize(new Dimension(Short.MAX_VALUE,
				serverTextField.getPreferredSize().height));
		serverTextField.setBorder(BorderFactory.createTitledBorder("Service invoked from"));

		// Add execution time text field 
		execTimeTextField = ComponentFactory.textfield(" ");
		execTimeTextField.setEditable(false);
		execTimeTextField.setBackground(execLogDialog.getBackground());
		execTimeTextField
				.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		execTimeTextField.setMaximumSize(new Dimension(Short.MAX_VALUE,
				execTimeTextField.getPreferredSize().height));
		execTimeTextField.setBorder(BorderFactory
				.createTitledBorder("Execution time"));
		
		// Add cache path text field 
		cacheTextField = ComponentFactory.textfield(" ");
		cacheTextField.setEditable(false);
		cacheTextField.setBackground(execLogDialog.getBackground());
		cacheTextField.setFont(fontManager.getFont("Courier", Font.PLAIN, 12));
		cacheTextField.setMaximumSize(new Dimension(Short.MAX_VALUE,
				cacheTextField.getPreferredSize().height));
		cacheTextField.setBorder(BorderFactory.createTitledBorder("Cache Path"));
		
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

		// Add the server text field at the top and make it span the entire width
		// of the panel
		add(serverTextField);
		// The east edge is bound to the panel and the west edge is at 0, so the field spans the
		// full width. With no north constraint it sits at the top.
		layout.getConstraints(serverTextField).setConstraint(east,
				layout.getConstraint(east, this));
		layout.putConstraint(west, serverTextField, 0, west, this);
		
		// Add the cache path text field below the server text field and make it
		// span the entire width of the panel
		add(cacheTextField);
		layout.getConstraints(cacheTextField).setConstraint(east,
				layout.getConstraint(east, this));
		layout.putConstraint(west, cacheTextField, 0, west, this);
		// The fields are stacked vDist (8) apart: server, then cache path, then execution time,
		// then status. This differs from the order in which they are created.
		layout.putConstraint(north, cacheTextField, vDist, south,
				serverTextField);

		// Add the execution time text field below the cache path text field and
		// make it span the entire width of the panel
		add(execTimeTextField);
		layout.getConstraints(execTimeTextField).setConstraint(east,
				layout.getConstraint(east, this));
		layout.putConstraint(west, execTimeTextField, 0, west, this);
		layout.putConstraint(north, execTimeTextField, vDist, south,
				cacheTextField);

		// Add the status text and span it until the restart instance button
		add(statusTextField);
		// The west spring of the restart instance button is resolved at layout time, so the status
		// field follows that button even though the button is added further down.
		layout.getConstraints(statusTextField).setConstraint(east,
				layout.getConstraint(west, restartInstanceButton));
		layout.putConstraint(west, statusTextField, 0, west, this);
		layout.putConstraint(north, statusTextField, vDist, south,
				execTimeTextField);

		// Add restart button at the right edge, aligned with the bottom of the
		// status text
		add(restartModuleButton);
		// The module button takes the right edge, and its bottom edge is aligned with the status
		// field's bottom edge.
		layout.putConstraint(east, restartModuleButton, 0, east, this);
		layout.putConstraint(south, restartModuleButton, 0, south,
				statusTextField);
		
		// Add instance button and span is straight to the left of the restart	
		add(restartInstanceButton);
		// The instance button sits dist (5) pixels left of the module button. Reading from the
		// right, the row is module button, instance button, then status field.
		layout.putConstraint(east, restartInstanceButton, -dist, west, restartModuleButton);
		layout.putConstraint(south, restartInstanceButton, 0, south,
				statusTextField);
	}

	/**
	 * Initializes listeners for the panel
	 */
	private void initListeners() {
		// Action listener for restart module button
		restartModuleButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				execLogDialog.action("Restart module");
			}
		});
		restartInstanceButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				execLogDialog.action("Restart instance");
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
		restartInstanceButton.setEnabled(enabled);
	}

	/**
	 * Sets the text in the server component
	 * 
	 * @param server
	 *            - The text to put in component
	 */
	public void setServerText(String server) {
		serverTextField.setText(server);
	}

	/**
	 * Sets the text in the execution time component
	 * 
	 * @param time
	 *            - The text to put in component
	 */
	public void setExecTimeText(String time) {
		execTimeTextField.setText(time);
	}

	/**
	 * Sets the text in the cache component
	 * 
	 * @param cache
	 *            - The text to put in component
	 */
	public void setCacheText(String cache) {
		cacheTextField.setText(cache);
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
	 * Method to release all components inside entire panel and to remove bind
	 * each component to a listener
	 */
	public void release() {		
		// Get all components and remove listeners
		Component[] allComps = getComponents();
		// This strips every key listener from this panel's direct children, not just
		// execLogListener.
		for (Component c : allComps) {
			for (KeyListener kl : c.getListeners(KeyListener.class)) {
				c.removeKeyListener(kl);
			}
		}
		
		// Remove action listener for module restart button
		for( ActionListener al : restartModuleButton.getActionListeners() ) {
			restartModuleButton.removeActionListener(al);
		}
		
		// Release all components
		execTimeTextField = null;
		cacheTextField = null;
		statusTextField = null;
		restartModuleButton = null;	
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
	private JTextField serverTextField;
	private JTextField execTimeTextField;
	private JTextField cacheTextField;
	private JTextField statusTextField;
	private JButton restartModuleButton, restartInstanceButton;

	// Listeners and dialog
	private final DialogListener execLogListener;
	private final ExecutionLogDialog execLogDialog;

	static final long serialVersionUID = 1L;
}
