/*
 * A four-column table model of saved servers in which only the last, boolean column can be edited.
 */
package ui.gui.table;

/**
 * The saved servers and whether usage statistics are sent to each: 0 name, 1 address,
 * 2 user name, 3 send (a check box, the only editable column).
 */
public class UsageStatsServersModel extends RowListTableModel {

	private static final long serialVersionUID = 1L;

	public UsageStatsServersModel() {
		super("Name", "Address", "Username", "Send");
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
		// A row whose send value is null is shown as FALSE, so the check-box column always gets a
		// Boolean.
		return column == 3 && v == null ? Boolean.FALSE : v;
	}
}
