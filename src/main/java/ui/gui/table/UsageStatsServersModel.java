package ui.gui.table;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * The saved servers and whether usage statistics are sent to each: 0 name, 1 address,
 * 2 user name, 3 send (a check box, the only editable column).
 */
public class UsageStatsServersModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = { "Name", "Address", "Username", "Send" };

	private final ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();

	public void addRow(Object[] row) {
		rows.add(new ArrayList<Object>(Arrays.asList(row)));
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	public void clearAllRows() {
		int n = rows.size();
		rows.clear();
		if (n > 0) {
			fireTableRowsDeleted(0, n - 1);
		}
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
	public Class<?> getColumnClass(int column) {
		return column == 3 ? Boolean.class : String.class;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == 3;
	}

	@Override
	public Object getValueAt(int row, int column) {
		Object v = rows.get(row).get(column);
		return column == 3 && v == null ? Boolean.FALSE : v;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		rows.get(row).set(column, value);
		fireTableCellUpdated(row, column);
	}
}
