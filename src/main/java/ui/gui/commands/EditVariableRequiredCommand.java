/*
 * Changes the required flag of one variable in a variables table and can undo the change. The
 * Variable comes from column 6 of the given row, and its previous flag is kept from construction.
 * Execute and undo each set the flag on the variable, then copy it into column 3 of the matching
 * table row.
 */
package ui.gui.commands;

import data.Variable;

import java.util.ArrayList;

import ui.common.Command;
import ui.gui.table.VariablesTableModel;

/**
 * A command to handle editing the required boolean.
 */
public class EditVariableRequiredCommand implements Command {

	private VariablesTableModel variablesModel;
	private Variable var;
	private boolean updatedValue;
	private boolean oldValue;

	public EditVariableRequiredCommand(VariablesTableModel variablesModel, int row, boolean updatedValue) {
		// The new value is a primitive boolean, so unlike the text edits there is no null check
		// for it. Only a null model or a negative row is rejected.
		if (variablesModel==null || row<0)
			throw new IllegalArgumentException("Bad arguments supplied to " +
				"constructor");
		this.variablesModel = variablesModel;
		this.updatedValue = updatedValue;
		// column 6 holds the Variable itself
		this.var = (Variable)variablesModel.getValueAt(row, 6);
		this.oldValue = var.isRequired();
	}

	@Override
	public void execute() {

		var.setRequired(updatedValue);

		int numRows = variablesModel.getRowCount();
		for (int i = 0; i < numRows; i++) {
			// Rows are matched with == against the stored Variable, so the search still works if
			// the table order changed after construction. The loop stops at the first match.
			if (variablesModel.getValueAt(i, 6) == var) {
				ArrayList<ArrayList<Object>> tableData = variablesModel.getTableData();
				ArrayList row = (ArrayList)tableData.get(i);
				row.set(3, updatedValue);
				variablesModel.fireTableCellUpdated(i, 3);
				break;
			}
		}
	}

	@Override
	public void undo() {

		// Undo mirrors execute using the captured flag. If no row holds the variable, the table is
		// left untouched.
		var.setRequired(oldValue);

		int numRows = variablesModel.getRowCount();
		for (int i = 0; i < numRows; i++) {
			if (variablesModel.getValueAt(i, 6) == var) {
				ArrayList<ArrayList<Object>> tableData = variablesModel.getTableData();
				ArrayList row = (ArrayList)tableData.get(i);
				row.set(3, oldValue);
				variablesModel.fireTableCellUpdated(i, 3);
				break;
			}
		}
	}

	@Override
	public String getName() {
		return "Edit Variable Required";
	}

	@Override
	public String getUndoName() {
		return "Edit Variable Required";
	}
	@Override
	public String getRedoName() {
		return "Edit Variable Required";
	}

	@Override
	public String toString() {
		return "Edit Variable Required";
	}
}
