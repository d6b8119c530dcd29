/*
 * A JButton used as a table cell, made only through the text constructor.
 */
package ui.gui.table;

import javax.swing.JButton;

/**
 * A button shown in a table cell; the table's mouse listener presses it.
 */
public class JTableButton extends JButton {

	private static final long serialVersionUID = 1L;

	public JTableButton(String text) {
		super(text);
	}
}
