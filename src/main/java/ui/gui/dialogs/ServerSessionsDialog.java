/*
 * Lets the user pick or type a server address, asks the GUIManager for that server's sessions, and
 * shows them in a single-selection table. The List button clears the table and sends the request.
 * The answer arrives later through addSessions, which records the communicator ID and appends
 * rows. Open passes that ID, together with the SessionRAM kept in the selected row's fourth
 * column, to GUIManager.reopenSession, so it does nothing until at least one list has arrived.
 */
package ui.gui.dialogs;

import entity.ram.SessionRAM;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import network.ConnectionInfo;

import pipeline.Userdata;

import ui.gui.ComponentFactory;
import ui.gui.GUIManager;
import ui.gui.table.RowListTableModel;

/**
 * The user's sessions on a server: those the server keeps (running or finished) and those in its
 * history. Open reopens the selected one in a new tab, which follows it to its end.
 */
public class ServerSessionsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Editable, so that an address not among the saved connections can be typed in; it is
	 * pre-filled with the address of each saved connection.
	 */
	private final JComboBox<String> serverBox;
	/** Workflow, started, state; the SessionRAM is the hidden fourth value of a row. */
	private final RowListTableModel model = new RowListTableModel("Workflow", "Started", "State") {
		private static final long serialVersionUID = 1L;
	};
	private final JTable table = new JTable(model);
	/**
	 * Set by addSessions from each reply; while it is still null, Open does nothing.
	 */
	private String communicatorID;

	@SuppressWarnings("unchecked")
	public ServerSessionsDialog(JFrame owner) {
		super(owner, "Server Sessions", false);
		serverBox = ComponentFactory.combobox();
		serverBox.setEditable(true);
		for (ConnectionInfo ci : Userdata.getUserdata().getConnections()) {
			serverBox.addItem(ci.address);
		}
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JButton list = ComponentFactory.button("List");
		list.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reads the editor rather than the selected item, so typed text that is not yet
				// committed is used; blank or whitespace-only input sends no request.
				Object server = serverBox.getEditor().getItem();
				if (server != null && server.toString().trim().length() > 0) {
					// Rows are cleared before the request because addSessions only appends, so an
					// earlier server's list would otherwise stay mixed in.
					model.clearAllRows();
					GUIManager.getGUIManager().listServerSessions(server.toString().trim());
				}
			}
		});
		JButton open = ComponentFactory.button("Open");
		open.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int row = table.getSelectedRow();
				if (row >= 0 && communicatorID != null) {
					GUIManager.getGUIManager().reopenSession(communicatorID, (SessionRAM) model.getValueAt(row, 3));
				}
			}
		});
		JButton close = ComponentFactory.button("Close");
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(ComponentFactory.label("Server (host:port):"));
		top.add(serverBox);
		top.add(list);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);
		buttons.add(open);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(new Dimension(600, 350));
		setLocationRelativeTo(owner);
	}

	/**
	 * Adds the sessions a server listed; one listed already is not added again.
	 */
	public void addSessions(String commID, List<SessionRAM> sessions) {
		// Each call replaces the ID, so Open uses the communicator of the latest reply even for
		// rows added earlier.
		communicatorID = commID;
		for (SessionRAM s : sessions) {
			boolean listed = false;
			// Linear scan by session ID over every row, so each incoming session costs one
			// comparison per existing row; a repeated ID within the same list is also skipped
			// after its first row.
			for (int r = 0; r < model.getRowCount(); r++) {
				if (((SessionRAM) model.getValueAt(r, 3)).getId().equals(s.getId())) {
					listed = true;
				}
			}
			if (listed) {
				continue;
			}
			// The first matching test wins, so a reset session shows Reset even if it was also
			// stopped or completed; time_reset 0, not stopped and time_completed above 0 gives
			// Completed, and all zero gives Running.
			String state = s.getTime_reset() > 0 ? "Reset" : s.isStopped() ? "Stopped"
					: s.getTime_completed() > 0 ? "Completed" : "Running";
			// A start time of zero or less leaves the Started cell empty; otherwise it is
			// formatted in the default locale's date-time style.
			String started = s.getTime_started() > 0 ? DateFormat.getDateTimeInstance().format(new Date(s.getTime_started()))
					: "";
			// Names the row by the last segment of the file's path, or by the session ID when no
			// file name is set.
			model.addRow(new Object[] { s.getFilename() == null ? s.getId() : new File(s.getFilename()).getName(),
					started, state, s });
		}
	}
}
