/*
 * A table model for a module's parameters, built on the row-list model. Rows are stored as
 * seven-value lists, of which only the first five are named columns. insertRow pads a six-value
 * row by putting TRUE at the input position, and the base class's addRow reaches that override
 * too. Whether a cell is editable is decided from the list of disabled column indexes given at
 * construction.
 */
package ui.gui.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The parameters of a module in the parameter editors. A row holds 0 name, 1 type, 2 state
 * ("Enabled", "Disabled" or "Exported"), 3 required, 4 input, 5 the working copy of the
 * parameter and 6 the original parameter (null for a parameter added in the dialog). Columns 0-4
 * are shown; 5 and 6 are hidden. Columns 0-4 are editable unless listed as disabled.
 * A row given without the input value (six values) is an input parameter: TRUE is put at 4.
 */
public class ParameterTableModel extends RowListTableModel {

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = { "Name", "Type", "State", "Required", "Input" };
	private static final int ROW_LENGTH = 7;
	private static final int INPUT_COLUMN = 4;

	private final List<Integer> disabledColumns;

	public ParameterTableModel(List<Integer> disabledColumns) {
		super(COLUMNS);
		// A null list means that no column is disabled.
		this.disabledColumns = disabledColumns == null ? new LinkedList<Integer>() : disabledColumns;
	}

	@Override
	public void insertRow(int index, Object[] row) {
		ArrayList<Object> values = new ArrayList<Object>(Arrays.asList(row));
		// Inserting TRUE at 4 shifts the working copy and the original one place right, e.g.
		// [name, type, state, required, copy, orig] becomes [name, type, state, required, TRUE,
		// copy, orig].
		if (values.size() == ROW_LENGTH - 1) {
			values.add(INPUT_COLUMN, Boolean.TRUE);
		}
		rows.add(index, values);
		fireTableRowsInserted(index, index);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// Columns 3 and 4 are declared Boolean so the table renders them as check boxes.
		return column == 3 || column == INPUT_COLUMN ? Boolean.class : Object.class;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// The getColumnCount test keeps the hidden columns 5 and 6 read-only, whatever the
		// disabled list holds.
		return column < getColumnCount() && !disabledColumns.contains(column);
	}
}
