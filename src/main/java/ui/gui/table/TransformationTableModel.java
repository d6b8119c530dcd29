/*
 * A two-column table model for a parameter's transformations in which only the first column can be
 * edited; storing values and firing the update event come from the row-list base class.
 */
package ui.gui.table;

/**
 * The transformations of a parameter: 0 type (chosen with a combo box, so editable),
 * 1 description. Editing the type fires an update event for the row.
 */
public class TransformationTableModel extends RowListTableModel {

	private static final long serialVersionUID = 1L;

	public TransformationTableModel() {
		super("Transformation", "Value");
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == 0;
	}
}
