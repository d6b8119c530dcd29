/*
 * Table model for the user groups. The two cap columns are reported as Integer, so the JTable uses
 * numeric editors and renderers. The name and users cells of a Guests row are locked, and a rename
 * to a name another row already has is refused with an error dialog over the parent frame.
 */
package server.config;

import java.awt.Frame;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

/**
 * The user groups of the Access tab: group name, group cap, group cap unit, cap per user, cap
 * per user unit and the users (comma separated). The name and the users of the Guests group
 * are fixed.
 */
public class UGTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    /**
     * Owner of the duplicate-name error dialog.
     */
    private final Frame parent;

    public UGTableModel(Frame parent) {
        super(new Object[]{"Group", "Group cap", "Unit", "Cap per user", "Unit", "Users"}, 0);
        this.parent = parent;
    }

    public void clearAllRows() {
        // Removes every row; the column headers stay.
        setRowCount(0);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == 1 || columnIndex == 3) {
            return Integer.class;
        }
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        if (column == 0 || column == 5) {
            Object name = getValueAt(row, 0);
            // The name is matched case-insensitively, so a row named guests or GUESTS is locked
            // too; that row's cap columns stay editable.
            return !(name instanceof String && ((String) name).equalsIgnoreCase("Guests"));
        }
        return true;
    }

    /**
     * A group name that another row already has is refused.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column == 0 && value instanceof String) {
            String name = ((String) value).trim();
            for (int i = 0; i < getRowCount(); i++) {
                // The trimmed new name is compared case-insensitively with every other row, and
                // the edited row is skipped so re-entering its own name is allowed. Example:
                // renaming row 2 to " admins " is refused when row 0 holds Admins, and the cell
                // keeps its old value.
                if (i != row && name.equalsIgnoreCase((String) getValueAt(i, 0))) {
                    JOptionPane.showMessageDialog(parent, "A group named " + name + " already exists",
                            "Invalid Entry", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            // The trimmed name is the value that gets stored.
            value = name;
        }
        super.setValueAt(value, row, column);
    }
}
