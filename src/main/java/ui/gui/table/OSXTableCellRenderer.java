/*
 * Renders table cells with alternating background stripes on unselected rows.
 */
package ui.gui.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cells with alternating row stripes, as tables look on OS X.
 */
public class OSXTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;
	private static final Color STRIPE = new Color(237, 243, 254);

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// The superclass returns the same component for every cell and sets the selection colours.
		// Selected rows therefore keep them.
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (!isSelected) {
			// The background is set on every unselected call so that a colour from an earlier row
			// does not carry over: row 0 is white, row 1 striped, row 2 white.
			c.setBackground(row % 2 == 0 ? Color.WHITE : STRIPE);
		}
		return c;
	}
}
