/*
 * Edits the value of one variable in a variables table, with undo. The old value is taken through
 * getRawValue when the command is built, while the new value is applied through setValue. Execute
 * and undo then copy the text into column 1 of the table row holding the same Variable and fire an
 * update for that one cell.
 */
package ui.gui.commands;

import data.Variable;

import java.util.ArrayList;

import ui.common.Command;
import ui.gui.table.VariablesTableModel;

/**
 * An edit variable value command
 */
public class EditVariableValueCommand implements Command {

	private VariablesTableModel variablesModel;
	private Variable var;
	private String updatedValue;
	private String oldValue;


	public EditVariableValueCommand(VariablesTableModel variablesModel, int row, String updatedValue) {
		// A null model, a null value or a negative row raises IllegalArgumentException before any
		// state is read.
		if (variablesModel==null || updatedValue==null || row<0)
			throw new IllegalArgumentException("Bad arguments supplied to " +
				"constructor");
		this.variablesModel = variablesModel;
		this.updatedValue = updatedValue;
		// column 6 holds the Variable itself
		this.var = (Variable)variablesModel.getValueAt(row, 6);
		this.oldValue = var.getRawValue();
	}

	@Override
	public void execute() {

		var.setValue(updatedValue);

		int numRows = variablesModel.getRowCount();
		for (int i = 0; i < numRows; i++) {
			// Matching is by object identity, so the right row is found even if rows shifted after
			// construction. The search ends at the first match.
			if (variablesModel.getValueAt(i, 6) == var) {
				ArrayList<ArrayList<Object>> tableData = variablesModel.getTableData();
				ArrayList row = tableData.get(i);
				row.set(1, updatedValue);
				variablesModel.fireTableCellUpdated(i, 1);
				break;
			}
		}
	}

	@Override
	public void undo() {

		var.setValue(oldValue);

		int numRows = variablesModel.getRowCount();
		for (int i = 0; i < numRows; i++) {
			if (variablesModel.getValueAt(i, 6) == var) {
				ArrayList<ArrayList<Object>> tableData = variablesModel.getTableData();
				ArrayList row = tableData.get(i);
				// Undo writes the raw value captured at construction back into both the Variable
				// and column 1.
				row.set(1, oldValue);
				variablesModel.fireTableCellUpdated(i, 1);
				break;
			}
		}
	}

	@Override
	public String getName() {
		return "Edit Variable Value";
	}

	@Override
	public String getUndoName() {
		return "Edit Variable Value";
	}
	@Override
	public String getRedoName() {
		return "Edit Variable Value";
	}

	@Override
	public String toString() {
		return "Edit Variable Value";
	}
}
