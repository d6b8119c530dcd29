/*
 * Holds the Access tab's restrictions as a table model with five fixed columns that starts with no
 * rows and is refilled by clearing it with clearAllRows and adding rows again.
 */
package server.config;

import javax.swing.table.DefaultTableModel;

/**
 * The directory access restrictions of the Access tab: name, type, description, users (a
 * List of String) and paths (a List of String). The cells are not edited in place; a double-click
 * opens EditDARDialog.
 */
public class DACTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    public DACTableModel() {
        // The header array fixes the column indexes 0 to 4 that EditDARDialog maps to its fields
        // when choosing which one gets the focus.
        super(new Object[]{"Name", "Type", "Description", "Users", "Path"}, 0);
    }

    public void clearAllRows() {
        setRowCount(0);
    }

    /**
     * String for every column, so that the Access tab's renderer, registered for String, also
     * formats the two list columns.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
