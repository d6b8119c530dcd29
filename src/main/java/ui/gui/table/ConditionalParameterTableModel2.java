package ui.gui.table;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * The parameters a conditional module's conditions can name. A row holds 0 name, 1 ID (the name
 * conditions use), 2 required, 3 the working copy of the parameter and 4 the original. Columns
 * 0-2 are shown and none is editable; rows are reordered by dragging.
 */
public class ConditionalParameterTableModel2 extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = { "Name", "ID", "Required" };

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
		return column == 2 ? Boolean.class : Object.class;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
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
