/*
 * Shows the saved server connections in a modal table where the user chooses, per connection,
 * whether anonymous usage statistics are sent, then writes those choices back to the shared user
 * data. The constructor builds the components, lays them out, wires the buttons and only then
 * fills the table, since each step uses fields the step before created. Rows come from the user
 * data's connection list, with default-server entries first. Save reads the table back row by row,
 * keyed on connection name, and hands the map to the user data before hiding the dialog. Cancel
 * only hides it, so edits made in the table are discarded.
 */
package ui.gui.dialogs;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import network.ConnectionInfo;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.ComponentFactory;
import ui.gui.FontManager;
import ui.gui.table.OSXTableCellRenderer;
import ui.gui.table.UsageStatsServersModel;

public class SendingUsageStatsServersDialog extends JDialog {
	static final long serialVersionUID = 1L;
	private JPanel panel;
	private SpringLayout layout;

	private String north = SpringLayout.NORTH;
	private String south = SpringLayout.SOUTH;
	private String west = SpringLayout.WEST;
	private String east = SpringLayout.EAST;

	private JLabel infoLabel;
	private JScrollPane connectionsScrollPane;
	private JTable connectionsTable;
	private UsageStatsServersModel connectionsModel;
	private JButton saveButton;
	private JButton cancelButton;

	/**
	 * Modal over the given parent dialog, so showing it blocks the caller until Save or Cancel
	 * hides it.
	 */
	public SendingUsageStatsServersDialog(JDialog parent) {
		super(parent, true);

		initComponents();
		initLayout();
		initListeners();
		populateData();

		setLocationRelativeTo(parent);
	}

	private void initComponents() {
		setTitle("Servers");

		infoLabel = ComponentFactory.label("Send anonymous usage statistics"
				+ " to servers to help us improve LONI Pipeline.");

		panel = new JPanel();

		connectionsModel = new UsageStatsServersModel();
		connectionsTable = new JTable(connectionsModel);
		// Every form of selection is switched off so rows never highlight when clicked.
		connectionsTable.setCellSelectionEnabled(false);
		connectionsTable.setRowSelectionAllowed(false);
		connectionsTable.setColumnSelectionAllowed(false);
		Font font = connectionsTable.getFont();
		connectionsTable.setFont(FontManager.getInstance().getFont(
				font.getName(), Font.PLAIN, 11));
		connectionsScrollPane = new JScrollPane(connectionsTable);
		connectionsScrollPane.setPreferredSize(new Dimension(550, 150));
		connectionsScrollPane.setBorder(BorderFactory
				.createTitledBorder("Saved Servers"));
		connectionsScrollPane.setBackground(panel.getBackground());

		TableCellRenderer leftJustifiedRenderer = null, centerJustifiedRenderer = null;

		// Each alignment gets its own renderer instance because alignment is a property of the
		// renderer object; sharing one would make both groups of columns align the same way.
		if (Constants.isOSX) {
			leftJustifiedRenderer = new OSXTableCellRenderer();
			OSXTableCellRenderer tcr = new OSXTableCellRenderer();
			tcr.setHorizontalAlignment(SwingConstants.CENTER);
			centerJustifiedRenderer = tcr;
		} else { // ELSE, MAKE THE TABLE CELLS LEFT & CENTER JUSTIFIED
			leftJustifiedRenderer = new DefaultTableCellRenderer();

			DefaultTableCellRenderer tcr = new DefaultTableCellRenderer();
			tcr.setHorizontalAlignment(SwingConstants.CENTER);
			centerJustifiedRenderer = tcr;
		}

		// Columns: 0 name, 1 address, 2 username, 3 send usage stats
		TableColumnModel savedTCM = connectionsTable.getColumnModel();
		savedTCM.getColumn(0)
				.setCellRenderer(leftJustifiedRenderer);
		savedTCM.getColumn(1)
				.setCellRenderer(leftJustifiedRenderer);
		savedTCM.getColumn(2)
				.setCellRenderer(centerJustifiedRenderer);
		// Setting min and max to the same 60 pixels pins the send-stats column to a fixed width,
		// and columns 0 to 2 share what is left of the 550-pixel scroll pane.
		savedTCM.getColumn(3)
				.setMaxWidth(60);
		savedTCM.getColumn(3)
				.setMinWidth(60);

		saveButton = ComponentFactory.button("Save");
		cancelButton = ComponentFactory.button("Cancel");
	}

	private void initLayout() {
		layout = new SpringLayout();
		getContentPane().add(panel);

		panel.setLayout(layout);
		panel.add(infoLabel);
		// Label and scroll pane are both inset 12 from the panel's left edge; the scroll pane sits
		// 10 below the label and the buttons 8 below the scroll pane.
		layout.putConstraint(west, infoLabel, 12, west, panel);
		layout.putConstraint(north, infoLabel, 12, north, panel);

		panel.add(connectionsScrollPane);
		layout.putConstraint(west, connectionsScrollPane, 12, west, panel);
		layout.putConstraint(north, connectionsScrollPane, 10, south, infoLabel);

		panel.add(saveButton);

		layout.putConstraint(north, saveButton, 8, south, connectionsScrollPane);

		panel.add(cancelButton);

		layout.putConstraint(south, cancelButton, 0, south, saveButton);

		// Windows puts Cancel at the right edge with Save 10 pixels to its left; other platforms
		// swap them so Save is rightmost. Cancel's bottom is tied to Save's so both share one row.
		if (Constants.isWindows) {
			layout.putConstraint(east, cancelButton, -10, east,
					connectionsScrollPane);
			layout.putConstraint(east, saveButton, -10, west, cancelButton);
		} else {
			layout.putConstraint(east, saveButton, -10, east,
					connectionsScrollPane);
			layout.putConstraint(east, cancelButton, -10, west, saveButton);
		}

		// The panel's own size is derived from its children: bottom = Save's bottom + 12, right =
		// scroll pane's right + 12, e.g. 12 + 550 + 12 = 574 wide, and pack() then fits the dialog
		// to that.
		layout.getConstraints(panel).setConstraint(
				south,
				Spring.sum(Spring.constant(12),
						layout.getConstraint(south, saveButton)));
		layout.getConstraints(panel).setConstraint(
				east,
				Spring.sum(Spring.constant(12),
						layout.getConstraint(east, connectionsScrollPane)));

		validate();
		pack();
	}

	private void initListeners() {
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				SendingUsageStatsServersDialog.this.setVisible(false);
			}
		});

		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				saveButtonAction();
			}
		});
	}

	/**
	 * Public so the table can be refilled later; clearing first keeps a second call from
	 * duplicating rows.
	 */
	public final void populateData() {
		connectionsModel.clearAllRows();
		Userdata userdata = Userdata.getUserdata();
		List<ConnectionInfo> allConnections = userdata.getConnections();
		populateSavedConnections(allConnections);
	}

	// Connections to the default server are listed first, sorted; the rest follow.
	private void populateSavedConnections(List<ConnectionInfo> allConnections) {
		List<ConnectionInfo> craniumCIs = new LinkedList<ConnectionInfo>();
		List<ConnectionInfo> otherCIs = new LinkedList<ConnectionInfo>();
		// otherCIs starts as a copy of every connection, and each default-server entry is removed
		// from it as it is added, so no connection is listed twice. For example [A other, B
		// default, C default], with C sorting before B, yields rows C, B, A. Sorting uses
		// ConnectionInfo's natural order.
		otherCIs.addAll(allConnections);
		for (ConnectionInfo conn : allConnections) {
			if (conn.address.equals("primary-server.example")) {
				craniumCIs.add(conn);
			}
		}

		Collections.sort(craniumCIs);
		for (ConnectionInfo conn : craniumCIs) {
			otherCIs.remove(conn);
			addRowToConnectionsTable(conn);
		}
		for (ConnectionInfo conn : otherCIs) {
			addRowToConnectionsTable(conn);
		}
	}

	private void addRowToConnectionsTable(ConnectionInfo conn) {
		// The column order here must match the indexes saveButtonAction reads back: 0 for the
		// name, 3 for the send flag.
		connectionsModel.addRow(new Object[] { conn.name, conn.address,
				conn.username, conn.sendUsageStats });
	}

	private void saveButtonAction() {
		Map<String, Boolean> result = new HashMap<String, Boolean>();
		// Rows that share a name collapse to one map entry, with the last row's flag winning. The
		// unboxing cast needs column 3 of every row to hold a non-null Boolean.
		for (int i = 0; i < connectionsModel.getRowCount(); i++) {
			String name = (String) connectionsModel.getValueAt(i, 0);
			boolean enable = (Boolean) connectionsModel.getValueAt(i, 3);
			result.put(name, enable);
		}
		Userdata userdata = Userdata.getUserdata();
		userdata.updateConnectionInfoSendUsageStats(result);

		setVisible(false);
	}
}
