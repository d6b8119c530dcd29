package ui.gui.panels.serverstats;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import network.ConnectionManager;
import network.NetworkListener;
import network.PLConnection;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import ui.gui.ComponentFactory;
import ui.gui.dialogs.ServerStatsDialog;

/**
 * The top panel of the dialog. It contains everything except the graphics gallery.
 * This panel is not reusable.
 */
public class TopPanel extends JPanel implements NetworkListener {
	
	static final long serialVersionUID = 1L;
	
	private JLabel usageLabel;
	private JLabel viewLabel;
	private JLabel serverLabel;
	
	private JComboBox usageComboBox;
	private JComboBox viewComboBox;
	private JComboBox serverComboBox;
	
	private String north = "North";
	private String south = "South";
	private String west = "West";
	private String east = "East";
	
	private final int dist = 5;
	private final int vDist = 8;
	
	private final int panelMargin = 20;
	
	private final ServerStatsDialog ownerDialog;
	
	/**
	 * The constructor.
	 * 
	 * @param owner the server stats dialog
	 */
	public TopPanel(ServerStatsDialog owner) {
		this.ownerDialog = owner;
		initComponents();
		initLayout();
		initListeners();
	}
	
	/**
	 * Instantiates the components and sets them up.<br>
	 */
	private void initComponents() {
		// Registering here means connection status changes refresh the server list through
		// netConnectionStatus.
		ConnectionManager.getConnectionManager().addNetworkListener(this);
		this.usageLabel = ComponentFactory.label("Show: ");
		this.usageComboBox = ComponentFactory.combobox();
		this.usageComboBox.addItem("Slot Usage");
		this.usageComboBox.addItem("Memory Usage");
		this.viewLabel = ComponentFactory.label("View: ");
		this.viewComboBox = ComponentFactory.combobox();
		this.viewComboBox.addItem("Gauge");
		this.viewComboBox.addItem("Pie ");
		this.viewComboBox.addItem("Bar");
		this.serverLabel = ComponentFactory.label("Server: ");
		this.serverComboBox = ComponentFactory.combobox();
		this.serverComboBox.addItem("All connected servers");
		// The usage choice starts disabled and is only enabled through setUsageSelectionEnabled.
		this.usageLabel.setEnabled(false);
		this.usageComboBox.setEnabled(false);
	}
	
	/**
	 * Sets the layout of the panel.<br>
	 */
	private void initLayout() {
		SpringLayout layout = new SpringLayout();
		setLayout(layout);

		add(this.usageLabel);
		layout.putConstraint(this.north, this.usageLabel, panelMargin, this.north, this);
		layout.putConstraint(this.west, this.usageLabel, dist, this.west, this);

		add(this.usageComboBox);
		layout.putConstraint(this.north, this.usageComboBox, panelMargin, this.north, this);
		layout.putConstraint(this.west, this.usageComboBox, dist, this.east, this.usageLabel);

		add(this.viewLabel);
		layout.putConstraint(this.north, this.viewLabel, panelMargin, this.north, this);
		layout.putConstraint(this.west, this.viewLabel, dist, this.east, this.usageComboBox);

		add(this.viewComboBox);
		// The combo box sits 3 pixels above the label's top edge so that the two look vertically
		// aligned.
		layout.putConstraint(this.north, this.viewComboBox, -3, this.north, this.viewLabel);
		layout.putConstraint(this.west, this.viewComboBox, dist, this.east, this.viewLabel);

		add(this.serverLabel);
		layout.putConstraint(this.north, this.serverLabel, 0, this.north, this.viewLabel);
		// The server label and combo box are anchored to the right edge, with the label 10 pixels
		// left of the combo box.
		layout.putConstraint(this.east, this.serverLabel, -10, this.west, this.serverComboBox);

		add(this.serverComboBox);
		layout.putConstraint(this.north, this.serverComboBox, -3, this.north, this.serverLabel);
		layout.putConstraint(this.east, this.serverComboBox, -dist, this.east, this);

	}
	
	/**
	 * Sets up the various listeners of the components.<br>
	 */
	private void initListeners() {
		this.usageComboBox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent ie) {
				// Item listeners get a DESELECTED event for the old item as well, so only SELECTED
				// triggers an update, once per change.
				if(ie.getStateChange() == ItemEvent.SELECTED) {
					String usage = (String) ie.getItem();
					// Memory usage can only be shown as a gauge, while slot usage offers all three
					// views. The item texts, including the trailing space in "Pie ", must match
					// those added in initComponents.
					viewComboBox.removeAllItems();
					viewComboBox.addItem("Gauge");
					if(usage.equals("Slot Usage")) {
						viewComboBox.addItem("Pie ");
						viewComboBox.addItem("Bar");
					}
					ownerDialog.updateStats();
				}
			}
			
		});
		this.serverComboBox.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent ie) {
				if(ie.getStateChange() == ItemEvent.SELECTED) {
					ownerDialog.updateStats();
				}
			}
			
		});
		this.viewComboBox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent ie) {
				if(ie.getStateChange() == ItemEvent.SELECTED) {
					ownerDialog.updateStats();
				}
			}

		});
	}

	/**
	 * Returns the selected usage type.<br>
	 * 
	 * @return the selected usage type
	 */
	public String getSelectedUsage()
	{
		return (String) this.usageComboBox.getSelectedItem();
	}
	
	/**
	 * Returns the currently selected view type.<br>
	 * 
	 * @return the view type
	 */
	public String getSelectedView() {
		return (String) this.viewComboBox.getSelectedItem();
	}
	
	/**
	 * Returns the selected server entry, either a server's host and port or the entry for all
	 * connected servers.<br>
	 * 
	 * @return the selected server entry
	 */
	public String getSelectedServer() {
		return (String) this.serverComboBox.getSelectedItem();
	}
	
	/**
	 * Enables or disables the usage selection. If disabled it is also reset, so that the user
	 * cannot enable/disable it and think that it is selected but un-editable.<br>
	 * 
	 * @param bEnabled true/false to set the enabled state
	 */
	public void setUsageSelectionEnabled(boolean bEnabled) {
		// Index 0 is "Slot Usage". If this changes the selection, the usage listener restores all
		// view choices and updates the stats.
		if(bEnabled == false) usageComboBox.setSelectedIndex(0);
		usageLabel.setEnabled(bEnabled);
		usageComboBox.setEnabled(bEnabled);
	}

	/**
	 * Returns whether the pipeline is disconnected or not.<br>
	 * 
	 * @return true/false if the pipeline is disconnected or not
	 */
	public boolean isPipelineDisconnected() {
		// Index 0 always holds "All connected servers", so a single item means no active
		// connection is listed.
		return (this.serverComboBox.getItemCount() == 1);
	}

	/**
	 * Populates the combobox with the active connections supplied by the owner dialog.
	 */
	private void populateActiveConnections() {
		// Everything after the fixed "All connected servers" entry is dropped and rebuilt, and a
		// previously selected server is not reselected afterwards.
		while(serverComboBox.getItemCount() > 1) {
			serverComboBox.removeItemAt(1);
		}
		for(PLConnection conn : ownerDialog.getActiveConnections()) {
			serverComboBox.addItem(conn.getHostAndPort());
		}
	}

	@Override
	public void netConnectionStatus(ConnectionStatus status) {
		String currentStatus = status.getCurrentStatus();
		// Only these two exact status texts change the set of active connections, so other
		// statuses leave the list as it is.
		if(currentStatus.equals("Connected")
		|| currentStatus.equals("Not Connected")) {
			populateActiveConnections();
		}
	}

	/**
	 * The other network events do not affect this panel.
	 */
	@Override
	public void netTransferProgress(FileTransferProgress transferProgress) {}
	
	@Override
	public void netOpFailed(ProblemReply prob) {}
	
	@Override
	public void netFileCheckResponse(FileCheck fileCheck) {}
	
	@Override
	public void netConnectionsList(List<CommunicatorInfo> connections) {}
	
	@Override
	public void netFoundConnection(String commID, CommunicatorInfo commInfo) {}
	
	@Override
	public void netDirListing(DirListing dirListing) {}
	
}
