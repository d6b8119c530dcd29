/*
 * Table model of the connections window. The hidden columns 4 and 5 hold the communicator ID and
 * the event time for lookup.
 */
package ui.gui.table;

/**
 * Rows of the connections window: 0 server, 1 connected time, 2 user, 3 the button (Disconnect,
 * or the reason the connection failed), 4 communicator id (hidden), 5 time of the event in ms
 * (hidden).
 */
public class LiveConnectionsModel extends RowListTableModel {

	private static final long serialVersionUID = 1L;

	public LiveConnectionsModel() {
		super("Server", "Connected", "User", "");
	}

	/**
	 * The row of a communicator, or -1.
	 */
	public int findRow(String communicatorID) {
		for (int i = 0; i < rows.size(); i++) {
			// Scans the rows in order and returns the first whose column 4 equals the ID. A null
			// ID never matches, so it gives -1.
			if (communicatorID != null && communicatorID.equals(rows.get(i).get(4))) {
				return i;
			}
		}
		return -1;
	}
}
