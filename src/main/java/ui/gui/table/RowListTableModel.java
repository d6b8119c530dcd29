/*
 * A Swing table model that keeps each row as a list of values and fires the matching table event
 * after each change. The column count comes from the names given to the constructor, so values
 * past them stay in the row but the table never asks for them. Subclasses read and change the
 * protected rows list directly. addRow goes through insertRow, so an override of insertRow governs
 * both.
 */
package ui.gui.table;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * A table model over a list of rows, each a list of values. The named columns are shown; a row
 * may hold more values after them (hidden columns).
 */
public abstract class RowListTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	protected final ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
	private final String[] columns;

	protected RowListTableModel(String... columns) {
		this.columns = columns;
	}

	public void addRow(Object[] row) {
		insertRow(rows.size(), row);
	}

	public void insertRow(int index, Object[] row) {
		rows.add(index, new ArrayList<Object>(Arrays.asList(row)));
		fireTableRowsInserted(index, index);
	}

	public void removeRow(int index) {
		rows.remove(index);
		fireTableRowsDeleted(index, index);
	}

	public void clearAllRows() {
		// The size is taken before clearing so the deleted range can still be reported. An empty
		// model fires no event, since it has no range to report.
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
		return columns.length;
	}

	@Override
	public String getColumnName(int column) {
		return columns[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		// Range checks are left to the lists: a row or column out of range throws
		// IndexOutOfBoundsException.
		return rows.get(row).get(column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		rows.get(row).set(column, value);
		fireTableCellUpdated(row, column);
	}
}
