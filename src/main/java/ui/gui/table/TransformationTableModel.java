package ui.gui.table;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * The transformations of a parameter: 0 type (chosen with a combo box, so editable),
 * 1 description. Editing the type fires an update event for the row.
 */
public class TransformationTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = { "Transformation", "Value" };

	private final ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();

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
	public Object getValueAt(int row, int column) {
		return rows.get(row).get(column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == 0;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		rows.get(row).set(column, value);
		fireTableCellUpdated(row, column);
	}
}
