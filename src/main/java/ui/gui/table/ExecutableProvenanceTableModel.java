/*
 * Table model of attribute and value pairs, rebuilt from an ExecutableProvenance. Each row is a
 * two-element array, and only the value column can be edited.
 */
package ui.gui.table;

import data.provenance.ExecutableProvenance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * The attributes of a module's executable provenance: 0 name, 1 value (editable). A module
 * without provenance shows no rows.
 */
public class ExecutableProvenanceTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = { "Attribute", "Value" };

	private final List<String[]> rows = new ArrayList<String[]>();

	public void setExecutableProvenance(ExecutableProvenance provenance) {
		rows.clear();
		if (provenance != null) {
			// Rows follow the order in which getValues() iterates its entries.
			for (Map.Entry<String, String> e : provenance.getValues().entrySet()) {
				rows.add(new String[] { e.getKey(), e.getValue() });
			}
		}
		// Fired even for null provenance, so the table also redraws when it is emptied.
		fireTableDataChanged();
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
		return rows.get(row)[column];
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == 1;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		// A null value is stored as "", so getValueAt() never returns null for an edited cell. The
		// edit is kept in the row array.
		rows.get(row)[column] = value == null ? "" : value.toString();
		fireTableCellUpdated(row, column);
	}
}
