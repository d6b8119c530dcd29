package ui.gui.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The parameters of a module in the parameter editors. A row holds 0 name, 1 type, 2 state
 * ("Enabled", "Disabled" or "Exported"), 3 required, 4 input, 5 the working copy of the
 * parameter and 6 the original parameter (null for a parameter added in the dialog). Columns 0-4
 * are shown; 5 and 6 are hidden. Columns 0-4 are editable unless listed as disabled.
 * A row given without the input value (six values) is an input parameter: TRUE is put at 4.
 */
public class ParameterTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = { "Name", "Type", "State", "Required", "Input" };
	private static final int ROW_LENGTH = 7;
	private static final int INPUT_COLUMN = 4;

	private final ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
	private final List<Integer> disabledColumns;

	public ParameterTableModel(List<Integer> disabledColumns) {
		this.disabledColumns = disabledColumns == null ? new LinkedList<Integer>() : disabledColumns;
	}

	public void addRow(Object[] row) {
		insertRow(rows.size(), row);
	}

	public void insertRow(int index, Object[] row) {
		ArrayList<Object> values = new ArrayList<Object>(Arrays.asList(row));
		if (values.size() == ROW_LENGTH - 1) {
			values.add(INPUT_COLUMN, Boolean.TRUE);
		}
		rows.add(index, values);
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
		return column == 3 || column == INPUT_COLUMN ? Boolean.class : Object.class;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column < COLUMNS.length && !disabledColumns.contains(column);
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
