package server.terminal.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import network.ConnectionInfo;
import network.ConnectionManager;
import network.PLConnection;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.ComponentFactory;
import ui.gui.dialogs.EditConnectionDialog;
import ui.gui.dialogs.PasswordPromptDialog;

/**
 * Connect to server dialog for server-side
 */
public class ConnectionInfoDialog extends JDialog {
	private JLabel instructionLabel;
	private JComboBox connectionsComboBox;
	private JButton connectButton, cancelButton, newButton, editButton;
	private JPanel panel;
	private SpringLayout layout;
	
	private final int dist = 5;				// horizontal distance between all items
	private final int vDist = 8;
	private final int panelMargin = 20;
	
	// Minimum panel size
	private final int width = 300;
	private final int height = 150;
	
	private final String west = "West";
	private final String east = "East";
	private final String north = "North";
	private final String south = "South";

	private boolean isFromGUIClient;
	
	private ServerUtilFrame frame;		// Holds reference to ServerUtilFrame from which created when started
	/**
	 * Holds the most recently created dialog; each createDialog call replaces it.
	 */
	private static ConnectionInfoDialog cid;
	/**
	 * Logs under ServerUtilFrame's logger name, not this class's.
	 */
	private Logger logger = Logger.getLogger(ServerUtilFrame.class.getName());
	
	static final long serialVersionUID = 1L;

	/**
	 * Create dialog
	 */
	public ConnectionInfoDialog(ServerUtilFrame frame) {
		super(frame);
		
		this.isFromGUIClient = frame.isFromGUIClient();
		this.frame = frame;
		
		// Initialize dialog
		initComponents();
		initLayout();
		initListeners();
	}

	/**
	 * Initialize components
	 */
	private void initComponents() {
		// Set title
		setTitle("Connect to server");
		
		// Create components
		panel = new JPanel();
		panel.setMinimumSize(new Dimension(width, height));
		
		
		instructionLabel = new JLabel("Please choose connection:");
		connectionsComboBox = new JComboBox();
		connectButton = ComponentFactory.button("Connect");
		cancelButton = ComponentFactory.button("Cancel");
		newButton = ComponentFactory.button("New");
		editButton = ComponentFactory.button("Edit");
		
		// Fill connections box
		Userdata ud = Userdata.getUserdata();
		// From the GUI client, only live admin connections that match a stored entry by host:port
		// and username are listed. The break adds each live connection at most once.
		if (isFromGUIClient) {
			// Only list the admin connections
			for (PLConnection plc : ConnectionManager.getConnectionManager().getListOfConnections()) {
				if (plc.isAdmin) {
					for (ConnectionInfo ci : ud.getConnections()) {
						// See if plc is same connection
						if (ci.address.equals(plc.getHostAndPort()) && ci.username.equals(plc.username)) {
							connectionsComboBox.addItem(ci.name);
							break;
						}
					}
				}
			}
		} else {
			// List all connections
			for (ConnectionInfo ci : ud.getConnections()) {
				connectionsComboBox.addItem(ci.name);
			}
		}
		
	}
	
	/**
	 * Arrange components for dialog
	 */
	private void initLayout() {
		// Clear all container elements to re-add components
		panel.removeAll();
		this.getContentPane().removeAll();
		
		// Create the new spring layout
		layout = new SpringLayout();
		panel.setLayout(layout);
		
		// Add panel to dialog
		this.getContentPane().add(panel);
		
		// Add label
		panel.add(instructionLabel);
		layout.putConstraint(north, instructionLabel, panelMargin, north, panel);
		layout.putConstraint(west, instructionLabel, panelMargin, west, panel);
		
		//Add connections combo box
		panel.add(connectionsComboBox);
		layout.putConstraint(north, connectionsComboBox, panelMargin, south, instructionLabel);
		layout.putConstraint(west, connectionsComboBox, panelMargin, west, panel);
		
		// Add connect button
		panel.add(connectButton);
		// Lifts the connect button 2 px above the combo box's top edge.
		layout.putConstraint(north, connectButton, -2, north, connectionsComboBox);
		// Gap of panelMargin - dist, i.e. 20 - 5 = 15 px.
		layout.putConstraint(west, connectButton, panelMargin - dist, east, connectionsComboBox);
		
		
		panel.add(newButton);
		// The New/Edit/Cancel row is anchored on cancelButton's bottom. cancelButton is added
		// later but before layout happens, so the reference resolves.
		layout.putConstraint(south, newButton, 0, south, cancelButton);
		layout.putConstraint(west, newButton, 0, west, connectionsComboBox);
		
		panel.add(editButton);
		layout.putConstraint(south, editButton, 0, south, cancelButton);
		layout.putConstraint(west, editButton, dist, east, newButton);
		
		
		
		panel.add(cancelButton);
		layout.putConstraint(north, cancelButton, panelMargin, south, connectionsComboBox);
		layout.putConstraint(west, cancelButton, dist, east, editButton);

		// Size the container to its right-most and bottom-most components plus the margin
		layout.getConstraints(panel).setConstraint(
				east,
				Spring.sum(Spring.constant(panelMargin), Spring.max(layout
						.getConstraint(east, cancelButton), layout.getConstraint(east, connectButton))));
		layout.getConstraints(panel).setConstraint(south, 
				Spring.sum(Spring.constant(panelMargin), layout.getConstraint(south, cancelButton)));
		
		// Set connect button as default button for the root pane 
		this.getRootPane().setDefaultButton(connectButton);
		
		// Re validate container and repack
		validate();
		pack();
	}
	
	/**
	 * Initialize appropriate listeners for components
	 */
	private void initListeners() {
		// Connect button listeners
		connectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				connectButtonAction();
			}
		});
		connectButton.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				if (evt.getKeyCode() == KeyEvent.VK_ENTER)
					connectButtonAction();
			}
		});
		
		// Cancel button listeners
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButtonAction();
			}
		});
		
		newButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				newButtonAction();
			}
		});
		
		editButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editButtonAction();
			}
		});
	}


	/**
	 * Connect to the selected server, asking for a password if needed, and close
	 */
	private void connectButtonAction() {
		// Nothing selected (empty box) or no stored entry with that name ends the action.
		ConnectionInfo ci = getSelectedServer();
		if (ci == null)
			return;
		
		String oldText = frame.getStatusText();
		// The prompt is skipped only outside GUI mode when the entry has a password; in GUI mode
		// it always appears.
		if (!Constants.isGUI() && ci.hasPassword) {
			frame.setStatusText("Connecting to " + ci.address + "...");
		} else {
			// Need to get the password
			frame.setStatusText("Password required for " + ci.address );
			PasswordPromptDialog ppd = new PasswordPromptDialog(new JDialog(), ci.address, ci.username);
			String password = ppd.showDialog();
			frame.setStatusText("Connecting to " + ci.address + "...");
			
			// A null password means the prompt was cancelled. The "Connecting" text set above is
			// replaced by the previous status.
			if (password == null) {
				// Canceled dialog so restore text
				frame.setStatusText(oldText);
				return;
			}
			
			// Store plain text password
			ci.password = password;
			
			// Update username
			if (ci.username == null || ci.username.length() == 0) {
				ci.username = ppd.getUsername();
				Userdata.getUserdata().updateConnectionInfoUsername(ci, ci.username);
			}
			
			// Cache password once the login has succeeded
			if (!Constants.isGUI())
				frame.rememberPasswordOnLogin(ci);
		}
		
		ServerUtilFrame.getServerUtilFrame().makeConnection(ci);
		this.dispose();
	}
	
	/**
	 * Do cancel action
	 */
	private void cancelButtonAction() {
		this.dispose();
	}
	
	/**
	 * Create and show this dialog
	 */
	public static void createDialog(final ServerUtilFrame suf) {
		// Builds the dialog on the event dispatch thread, so it appears after this method returns.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				cid = new ConnectionInfoDialog(suf);
				cid.setLocationRelativeTo(suf);
				cid.setVisible(true);
			}
		});
	}
	
	/**
	 * Make a new connection
	 */
	private void newButtonAction() {
		EditConnectionDialog ecd = new EditConnectionDialog(this, null);
		ConnectionInfo newConn = ecd.showDialog();
		// Entries with a blank name or address after trimming are not stored.
		if (newConn != null && newConn.name.trim().length() > 0 && newConn.address.trim().length() > 0) {
			// Add connection to userdata 
			Userdata userdata = Userdata.getUserdata();
			userdata.addConnection(newConn);
			
			// The box is refilled with every stored connection, without the admin-only filter used
			// at creation.
			connectionsComboBox.removeAllItems();
			
			for (ConnectionInfo ci : userdata.getConnections()) {
				connectionsComboBox.addItem(ci.name);
			}
		}
		initLayout();
	}
	
	/**
	 * @return chosen connection info
	 */
	private ConnectionInfo getSelectedServer() {
		String selected = (String) connectionsComboBox.getSelectedItem();
		
		if (selected != null) {
			for (ConnectionInfo c : Userdata.getUserdata().getConnections()) {
				// Matches by name, so with duplicate names the first stored entry wins.
				if (c.name.equals(selected))
					return c;
			}
		}
		
		return null;
	}
	
	/**
	 * Edit the selected connection
	 */
	private void editButtonAction() {
		int row = connectionsComboBox.getSelectedIndex();
		Userdata userdata = Userdata.getUserdata();
		List<ConnectionInfo> connections = userdata.getConnections();
		// The combo box row is only usable if it also indexes into the stored list.
		if (row != -1 && row < connections.size()) {
			ConnectionInfo ci = getSelectedServer();
			if (ci == null)
				return;
			
			EditConnectionDialog ecd = new EditConnectionDialog(this, ci);
			ci = ecd.showDialog();
				
			// Unlike New, only emptiness is checked here, not whitespace.
			if (ci != null && ci.name.length() > 0 && ci.address.length() > 0) {
				userdata.updateConnection();
				connections = userdata.getConnections();
				connectionsComboBox.removeAllItems();
				for (ConnectionInfo c : connections) {
					connectionsComboBox.addItem(c.name);
				}
				// Reselects the edited row by position after the refill.
				connectionsComboBox.setSelectedIndex(row);
			}
		}
		
		initLayout();
	}
	
}
