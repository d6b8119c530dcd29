/*
 * A non-modal table of live server connections, kept up to date from ConnectionManager. The
 * constructor fills one row per existing connection. It then registers a network listener whose
 * status events are moved onto the Swing thread and handled by statusChanged; dispose unregisters
 * it. Each row holds the address, an empty second column, the user name, a button, the
 * communicator ID and a start time in milliseconds.
 */
package ui.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import network.ConnectionManager;
import network.NetworkAdapter;
import network.PLConnection;
import network.net.ConnectionStatus;

import ui.gui.animation.ConnectionsDialogAnimator;
import ui.gui.table.JTableButton;
import ui.gui.table.LiveConnectionsModel;

/**
 * The live server connections, with how long each has been up and a Disconnect button; failed
 * attempts are listed with their reason for a short while.
 */
public class ConnectionsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final LiveConnectionsModel model = new LiveConnectionsModel();
	private final JTable table = new JTable(model);
	private final NetworkAdapter listener;

	public ConnectionsDialog(JFrame owner) {
		super(owner, "Connections");
		// The cell value itself is a JTableButton, so it is returned as the renderer. As a
		// rendered image it cannot take clicks, so the mouse listener below handles them.
		table.getColumnModel().getColumn(3).setCellRenderer(new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				return (JTableButton) value;
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				int column = table.columnAtPoint(e.getPoint());
				// Only a button labelled Disconnect acts; rows showing a status text instead do
				// nothing. Column 4 supplies the communicator ID to disconnect.
				if (row >= 0 && column == 3 && "Disconnect".equals(((JTableButton) model.getValueAt(row, 3)).getText())) {
					ConnectionManager.getConnectionManager().disconnect((String) model.getValueAt(row, 4));
				}
			}
		});
		// One timestamp is shared by all connections already present when the dialog opens.
		long now = System.currentTimeMillis();
		for (PLConnection c : ConnectionManager.getConnectionManager().getListOfConnections()) {
			model.addRow(new Object[] { c.getHostAndPortAlways(), "", c.username, new JTableButton("Disconnect"),
					c.communicatorID, now });
		}
		listener = new NetworkAdapter() {
			@Override
			public void netConnectionStatus(final ConnectionStatus cs) {
				// Status events may arrive off the Swing thread, so the table model is only
				// changed on it.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						statusChanged(cs);
					}
				});
			}
		};
		ConnectionManager.getConnectionManager().addNetworkListener(listener);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		setSize(new Dimension(560, 240));
		setLocationRelativeTo(owner);
		new ConnectionsDialogAnimator(this);
	}

	private void statusChanged(ConnectionStatus cs) {
		// findRow gives a negative index when no row has this communicator ID.
		int row = model.findRow(cs.getCommunicatorID());
		String status = cs.getCurrentStatus();
		if ("Connected".equals(status)) {
			if (row < 0) {
				model.addRow(new Object[] { cs.getAddress() + ":" + cs.getPort(), "", cs.getUsername(),
						new JTableButton("Disconnect"), cs.getCommunicatorID(), System.currentTimeMillis() });
			}
		} else if ("Not Connected".equals(status) || "Broken Connection".equals(status)) {
			if (row >= 0) {
				model.removeRow(row);
			}
		} else {
			if (row >= 0) {
				model.removeRow(row);
			}
			model.addRow(new Object[] { cs.getAddress() + ":" + cs.getPort(), "", cs.getUsername(),
					new JTableButton(status), cs.getCommunicatorID(), System.currentTimeMillis() });
		}
	}

	public LiveConnectionsModel getLiveConnectionsModel() {
		return model;
	}

	@Override
	public void dispose() {
		// Without this, the manager would keep delivering events to a closed dialog.
		ConnectionManager.getConnectionManager().removeNetworkListener(listener);
		super.dispose();
	}
}
