/*
 * Table model for the parameters a conditional module's conditions may refer to. The shown columns
 * and their types come from here, and row storage comes from RowListTableModel.
 */
package ui.gui.table;

/**
 * The parameters a conditional module's conditions can name. A row holds 0 name, 1 ID (the name
 * conditions use), 2 required, 3 the working copy of the parameter and 4 the original. Columns
 * 0-2 are shown and none is editable; rows are reordered by dragging.
 */
public class ConditionalParameterTableModel extends RowListTableModel {

	private static final long serialVersionUID = 1L;

	public ConditionalParameterTableModel() {
		super("Name", "ID", "Required");
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// A Boolean column class lets JTable draw the Required column as a check box.
		return column == 2 ? Boolean.class : Object.class;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// Cells are read-only because rows are changed by dragging them.
		return false;
	}
}
