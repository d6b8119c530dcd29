package ui.gui.listeners;

import data.Variable;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputListener;

import ui.gui.dialogs.EditVariableDescriptionDialog;
import ui.gui.dialogs.EnterVariableValueDialog;
import ui.gui.dialogs.VariablesDialog;
import ui.gui.table.VariablesTableModel;

/**
 * Handles drag reordering, double-click editing and selection updates for the variables table.
 * Column 6 always holds the Variable object.
 */
public class VariablesTableListener implements MouseInputListener,
		ListSelectionListener {

	private VariablesDialog variablesDialog;
	private JTable variablesTable;
	private VariablesTableModel variablesModel;
	private int clickedRow;

	/**
	 * Constructor for listener for VariableTable
	 * 
	 * @param variablesDialog
	 * @param variablesTable
	 * @param tableModel
	 */
	public VariablesTableListener(VariablesDialog variablesDialog,
			JTable variablesTable, VariablesTableModel tableModel) {

		this.variablesDialog = variablesDialog;
		this.variablesTable = variablesTable;
		this.variablesModel = tableModel;
		clickedRow = -1;
	}

	public void valueChanged(ListSelectionEvent e) {
		// Intermediate events during a selection drag are skipped, so the dialog updates once per
		// settled change.
		if (e.getValueIsAdjusting()) {
			return;
		}

		// Table row selection has changed
		variablesDialog.rowSelectionChanged();
		variablesDialog.packColumnWidth();
	}

	public void mouseClicked(MouseEvent e) {

	}

	public void mousePressed(MouseEvent e) {

		// Save the row that's left-clicked so we know what to move
		clickedRow = variablesTable.rowAtPoint(e.getPoint());
		// A double click's second press arrives here. clickedRow has already been stored by the
		// line above.
		if (e.getClickCount() == 2) {
			Point p = e.getPoint();
			int row = variablesTable.rowAtPoint(p);
			int col = variablesTable.columnAtPoint(p);

			// Double-click outside any row
			if (row == -1) {
				return;
			}

			// Column 6 holds the Variable backing this row.
			Variable var = (Variable) variablesModel.getValueAt(row, 6);
			// Column 2 edits the description. Column 1 asks for a value only for secret variables.
			// Other columns do nothing.
			if (col == 2) {
				EditVariableDescriptionDialog evdd = new EditVariableDescriptionDialog(
						var, variablesModel, row);
				evdd.showDialog();
			} else if (col == 1) {
				if (var.isSecret()) {
					EnterVariableValueDialog evvd = new EnterVariableValueDialog(
							var, variablesModel, row);
					evvd.showDialog();
				}
			}
		}
	}

	public void mouseReleased(MouseEvent e) {

		variablesTable.setCursor(Cursor.getDefaultCursor());

	}

	public void mouseEntered(MouseEvent e) {

	}

	public void mouseExited(MouseEvent e) {

	}

	public void mouseDragged(MouseEvent e) {

		// Set the drag cursor
		variablesTable.setCursor(Cursor
				.getPredefinedCursor(Cursor.HAND_CURSOR));

		// Get the current row
		int currRow = variablesTable.rowAtPoint(e.getPoint());

		// If dragged from a row onto another row
		if (currRow != clickedRow && currRow != -1 && clickedRow != -1) {

			// Extract values in row of priorly-pressed row
			String name = (String) variablesModel.getValueAt(clickedRow, 0);
			String value = (String) variablesModel.getValueAt(clickedRow, 1);
			String desc = (String) variablesModel.getValueAt(clickedRow, 2);
			Boolean required = (Boolean) variablesModel.getValueAt(clickedRow,
					3);
			Boolean secret = (Boolean) variablesModel
					.getValueAt(clickedRow, 4);
			String scope = (String) variablesModel.getValueAt(clickedRow, 5);
			Variable var = (Variable) variablesModel.getValueAt(clickedRow, 6);
			// Remove row
			variablesModel.removeRow(clickedRow);

			// Re insert row at current location
			variablesModel.insertRow(currRow, new Object[] { name, value, desc,
					required, secret, scope, var });

			// Update saved clicked row location
			clickedRow = currRow;
			// The dialog's variable order is refreshed after each single-row move.
			variablesDialog.setVariableOrders();
		}
	}

	public void mouseMoved(MouseEvent e) {

	}
}
