package ui.gui.table;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * Rows of the connections window: 0 server, 1 connected time, 2 user, 3 the button (Disconnect,
 * or the reason the connection failed), 4 communicator id (hidden), 5 time of the event in ms
 * (hidden).
 */
public class LiveConnectionsModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = { "Server", "Connected", "User", "" };

	private final ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();

	public void addRow(Object[] row) {
		rows.add(new ArrayList<Object>(Arrays.asList(row)));
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	public void removeRow(int index) {
		rows.remove(index);
		fireTableRowsDeleted(index, index);
	}

	/**
	 * The row of a communicator, or -1.
	 */
	public int findRow(String communicatorID) {
		for (int i = 0; i < rows.size(); i++) {
			if (communicatorID != null && communicatorID.equals(rows.get(i).get(4))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		return rows.get(row).get(column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		rows.get(row).set(column, value);
		fireTableCellUpdated(row, column);
	}
}
