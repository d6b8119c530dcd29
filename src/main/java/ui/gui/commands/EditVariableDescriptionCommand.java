/*
 * Changes the description of one variable shown in a variables table, keeping the Variable object
 * and the table's stored row in step so the edit can be undone. The Variable is read from column 6
 * of the chosen row, and its old description is captured once, at construction, for undo.
 */
package ui.gui.commands;

import data.Variable;

import java.util.ArrayList;

import ui.common.Command;
import ui.gui.table.VariablesTableModel;

/**
 * An edit variable description command
 */
public class EditVariableDescriptionCommand implements Command {

	private VariablesTableModel variablesModel;
	private Variable var;
	private String updatedValue;
	private String oldValue;

	public EditVariableDescriptionCommand(VariablesTableModel variablesModel, int row, String updatedValue) {
		// A null model, a null description or a negative row is rejected. A row past the end of
		// the table is not checked here.
		if (variablesModel==null || updatedValue==null || row<0)
			throw new IllegalArgumentException("Bad arguments supplied to " +
				"constructor");
		this.variablesModel = variablesModel;
		this.updatedValue = updatedValue;
		// column 6 holds the Variable itself
		this.var = (Variable)variablesModel.getValueAt(row, 6);
		this.oldValue = var.getDescription();
	}

	@Override
	public void execute() {

		// The variable is updated first. The table row is then found by identity with the stored
		// Variable, not by the constructor's row index, so a row that has moved is still found.
		var.setDescription(updatedValue);

		int numRows = variablesModel.getRowCount();
		for (int i = 0; i < numRows; i++) {
			if (variablesModel.getValueAt(i, 6) == var) {
				ArrayList<ArrayList<Object>> tableData = variablesModel.getTableData();
				ArrayList row = (ArrayList)tableData.get(i);
				// Column 2 holds the description. Writing into the model's data list and then
				// firing the cell update refreshes only that cell; if no row matches, only the
				// Variable changes.
				row.set(2, updatedValue);
				variablesModel.fireTableCellUpdated(i, 2);
				break;
			}
		}
	}

	@Override
	public void undo() {

		var.setDescription(oldValue);

		int numRows = variablesModel.getRowCount();
		for (int i = 0; i < numRows; i++) {
			if (variablesModel.getValueAt(i, 6) == var) {
				ArrayList<ArrayList<Object>> tableData = variablesModel.getTableData();
				ArrayList row = (ArrayList)tableData.get(i);
				row.set(2, oldValue);
				variablesModel.fireTableCellUpdated(i, 2);
				break;
			}
		}
	}

	@Override
	public String getName() {
		return "Edit Variable Description";
	}

	@Override
	public String getUndoName() {
		return "Edit Variable Description";
	}
	@Override
	public String getRedoName() {
		return "Edit Variable Description";
	}

	@Override
	public String toString() {
		return "Edit Variable Description";
	}
}
