/*
 * A non-modal dialog owned by the main frame that charts load reported by connected servers.
 * Incoming stat messages are kept one per server host and port, resolved by matching the sender's
 * communicator ID against the connection manager's active connections, and messages from unknown
 * senders or with no slots are not kept. Each update prunes messages from servers that are no
 * longer connected, enables the usage selector only when some memory is reported, refreshes just
 * the chart that the top panel's selections point to, and swaps that chart into the lower half of
 * a fixed split pane. The view panels receive this dialog and can read the live message list
 * through its getter.
 */
package ui.gui.dialogs;

import execution.message.ServerStatMessage;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JSplitPane;
import javax.swing.SpringLayout;

import network.ConnectionManager;
import network.NetworkSourceStruct;
import network.PLConnection;

import ui.gui.PipelineFrame;
import ui.gui.panels.serverstats.DisconnectedViewPanel;
import ui.gui.panels.serverstats.MemoryGaugeViewPanel;
import ui.gui.panels.serverstats.SlotBarViewPanel;
import ui.gui.panels.serverstats.SlotGaugeViewPanel;
import ui.gui.panels.serverstats.SlotPieViewPanel;
import ui.gui.panels.serverstats.TopPanel;

public class ServerStatsDialog extends JDialog {
	static final long serialVersionUID = 1L;

	private JSplitPane splitPane;

	private TopPanel topPanel;
	private DisconnectedViewPanel disconnectedPanel;
	private MemoryGaugeViewPanel memoryGaugePanel;
	private SlotGaugeViewPanel gaugePanel;
	private SlotPieViewPanel piePanel;
	private SlotBarViewPanel barPanel;

	private String north = SpringLayout.NORTH;
	private String south = SpringLayout.SOUTH;
	private String west = SpringLayout.WEST;
	private String east = SpringLayout.EAST;

	private final int dist = 5;
	private final int vDist = 8;
	private final int panelMargin = 20;

	private Color topColor = new Color(175, 210, 225);
	private Dimension dialogDimension = new Dimension(580, 450);
	private Dimension topDimension = new Dimension(580, 50);
	private Dimension bottomDimension = new Dimension(580, 400);

	private List<ServerStatMessage> serverStatMsgList = new ArrayList<ServerStatMessage>();

	static public final String VIEW_BAR = "Bar";
	static public final String VIEW_GAUGE = "Gauge";
	static public final String VIEW_PIE = "Pie ";

	static public final String USAGE_SLOT = "Slot Usage";
	static public final String USAGE_MEMORY = "Memory Usage";

	static public final String SERVER_ALL_SERVERS = "All connected servers";

	public ServerStatsDialog() {
		super(PipelineFrame.getPipelineFrame());

		initComponents();
		initLayout();
		initListeners();

		setLocationRelativeTo(PipelineFrame.getPipelineFrame());
	}

	private void initComponents() {
		// Fixed at 580x450 and not resizable, matching the 50-pixel top and 400-pixel lower panel
		// heights.
		setSize(dialogDimension);
		setResizable(false);

		// The divider is pinned at 50 to fit the top panel and disabled so it cannot be dragged.
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setDividerSize(3);
		splitPane.setDividerLocation(50);
		splitPane.setEnabled(false);

		// TOP PANEL
		topPanel = new TopPanel(this);
		topPanel.setPreferredSize(topDimension);
		topPanel.setBackground(topColor);

		// Disconnected
		disconnectedPanel = new DisconnectedViewPanel(this);
		// Every lower panel is created once here at the same 580x400 size, so updateLayout only
		// swaps references and never rebuilds a view.
		disconnectedPanel.setPreferredSize(bottomDimension);
		disconnectedPanel.setBackground(Color.white);

		// BOTTOM PANEL Slot Stats - Gauges
		gaugePanel = new SlotGaugeViewPanel(this);
		gaugePanel.setPreferredSize(bottomDimension);
		gaugePanel.setBackground(Color.white);

		// BOTTOM PANEL Slot Stats - Pie
		piePanel = new SlotPieViewPanel(this);
		piePanel.setPreferredSize(bottomDimension);
		piePanel.setBackground(Color.white);

		// BOTTOM PANEL Slot Stats - Bar Chart
		barPanel = new SlotBarViewPanel(this);
		barPanel.setPreferredSize(bottomDimension);
		barPanel.setBackground(Color.white);

		// BOTTOM PANEL Memory Stats - Gauges
		memoryGaugePanel = new MemoryGaugeViewPanel(this);
		memoryGaugePanel.setPreferredSize(bottomDimension);
		memoryGaugePanel.setBackground(Color.white);

	}

	private void initLayout() {

		SpringLayout layout = new SpringLayout();

		this.setLayout(layout);

		splitPane.setTopComponent(topPanel);

		this.getContentPane().add(splitPane);

		// Places an initial lower panel before the dialog is first shown.
		updateLayout();

	}

	/**
	 * Picks the lower panel from the top panel's state: the disconnected view when it reports no
	 * connection, otherwise the slot view matching the selected view name, or the memory gauge for
	 * any usage other than slot.
	 */
	private void updateLayout() {
		String usage = topPanel.getSelectedUsage();

		if (topPanel.isPipelineDisconnected()) {
			// Comparing references skips re-setting a panel that is already shown; the memory
			// branch sets its panel unconditionally. A view name matching none of the three leaves
			// the current panel in place.
			if (splitPane.getBottomComponent() != disconnectedPanel) {
				splitPane.setBottomComponent(disconnectedPanel);
			}
		} else {
			if (usage.equals(USAGE_SLOT)) {
				String selectedView = topPanel.getSelectedView();

				if (selectedView.equals(VIEW_GAUGE)) {
					if (splitPane.getBottomComponent() != gaugePanel) {
						splitPane.setBottomComponent(gaugePanel);
					}
				} else if (selectedView.equals(VIEW_PIE)) {
					if (splitPane.getBottomComponent() != piePanel) {
						splitPane.setBottomComponent(piePanel);
					}
				} else if (selectedView.equals(VIEW_BAR)) {
					if (splitPane.getBottomComponent() != barPanel) {
						splitPane.setBottomComponent(barPanel);
					}
				}
			} else {
				splitPane.setBottomComponent(memoryGaugePanel);
			}
		}
		this.repaint();
	}

	public List<ServerStatMessage> getServerStatMsgList() {
		return serverStatMsgList;
	}

	/**
	 * Replaces any saved message from the same host, so the list holds at most one per server. An
	 * empty name means the sender matches no active connection, and the message is dropped. The
	 * loop returns right after removing, so the list is not iterated again after it changes.
	 */
	public void addServerStatMessage(ServerStatMessage ssm) {
		String serverName = getHostname(ssm);

		if (serverName.length() == 0) {
			return;
		}

		for (ServerStatMessage savedSSM : serverStatMsgList) {
			if (getHostname(savedSSM).equals(serverName)) {
				serverStatMsgList.remove(savedSSM);
				addToStatList(ssm);
				updateStats();
				return;
			}
		}

		addToStatList(ssm);
		updateStats();
	}

	private void addToStatList(ServerStatMessage ssm) {
		// Messages reporting no slots are not stored, so a server whose new message has zero slots
		// also loses its old entry. The list is re-sorted after every add, using
		// ServerStatMessage's natural order.
		if (ssm.getTotalSlotCount() > 0) {
			serverStatMsgList.add(ssm);
		}
		Collections.sort(serverStatMsgList);
	}

	/**
	 * Returns host and port of the active connection whose communicator ID matches the message
	 * sender, or an empty string when none matches; if several match, the last one iterated wins.
	 */
	public String getHostname(ServerStatMessage ssm) {
		NetworkSourceStruct nss = new NetworkSourceStruct(ssm.getFrom());
		String commID = nss.communicatorID;
		String serverName = "";
		for (PLConnection activeConn : getActiveConnections()) {
			if (commID.equals(activeConn.communicatorID)) {
				serverName = activeConn.getHostAndPort();
			}
		}
		return serverName;
	}

	public Set<PLConnection> getActiveConnections() {
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		return cm.getListOfConnections();
	}

	private void updateServerStatMessageList() {
		// Drops messages from servers that are no longer connected.
		List<ServerStatMessage> mylist = new ArrayList<ServerStatMessage>();
		// Iterating a copy lets entries be removed from the real list inside the loop.
		mylist.addAll(serverStatMsgList);

		// Totals are summed over every message before pruning, so ones removed here still count.
		// Usage selection is disabled only when both sums are exactly zero, e.g. every server
		// reporting 0 physical and 0 virtual memory.
		double totalMemory = 0;
		double virtualTotalMemory = 0;
		for (ServerStatMessage ssm : mylist) {

			totalMemory += ssm.getTotalMemory();
			virtualTotalMemory += ssm.getTotalVirtualMemory();

			if (getHostname(ssm).length() == 0) {
				serverStatMsgList.remove(ssm);
			}
		}

		if (totalMemory == virtualTotalMemory && totalMemory == 0) {
			topPanel.setUsageSelectionEnabled(false);

		} else {
			topPanel.setUsageSelectionEnabled(true);
		}
	}

	/**
	 * Prunes first so neither the empty check nor the charts see disconnected servers. With
	 * nothing left, only the layout is refreshed; otherwise just the panel matching the current
	 * usage and view is updated for the selected server, leaving hidden panels stale until a later
	 * call made while they are selected.
	 */
	public void updateStats() {

		updateServerStatMessageList();

		if (serverStatMsgList == null || serverStatMsgList.isEmpty()) {
			updateLayout();
			return;
		}

		String usage = topPanel.getSelectedUsage();
		if (usage.equals(USAGE_SLOT)) {
			String view = topPanel.getSelectedView();
			if (view.equals(VIEW_GAUGE)) {
				gaugePanel.updateStats(topPanel.getSelectedServer());
			} else if (view.equals(VIEW_PIE)) {
				piePanel.updateStats(topPanel.getSelectedServer());
			} else if (view.equals(VIEW_BAR)) {
				barPanel.updateStats(topPanel.getSelectedServer());
			}
		} else if (usage.equals(USAGE_MEMORY)) {
			memoryGaugePanel.updateStats(topPanel.getSelectedServer());
		}

		updateLayout();
	}

	private void initListeners() {
	}
}
