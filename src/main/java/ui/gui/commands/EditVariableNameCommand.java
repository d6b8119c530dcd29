package ui.gui.commands;

import data.InvalidVariableNameException;
import data.Variable;
import data.module.ModuleGroup;

import java.util.ArrayList;

import ui.common.Command;
import ui.gui.table.VariablesTableModel;

/**
 * A command to handle editing of a variable name.  Since the name is also used
 * as the key for the hash in the moduleGroup, we remove the variable with the
 * old name and add a variable with the new name, which ensure that the hash is
 * accurate.
 */
public class EditVariableNameCommand implements Command {

	private VariablesTableModel variablesModel;
	private Variable var;
	private String updatedName;
	private String oldName;

	public EditVariableNameCommand(VariablesTableModel variablesModel, int row, String updatedName) {
		// Rejects a null model or name and a negative row.
		if (variablesModel==null || updatedName==null || row<0)
			throw new IllegalArgumentException("Bad argument passed to " +
				"constructor");
		this.variablesModel = variablesModel;
		this.updatedName = updatedName;
		// column 6 holds the Variable itself
		this.var = (Variable)variablesModel.getValueAt(row, 6);
		// Captured at construction, so undo returns to the name as it was then.
		this.oldName = var.getName();
	}

	@Override
	public void execute() {
		ModuleGroup mg = var.getModuleGroup();
		// The group keys variables by name. The entry must be removed under the current name
		// before renaming, or the old key would remain.
		String previousName = var.getName();
		mg.removeVariable(previousName);
		var.setName(updatedName);
		try {
            // Re-adds the variable under its new key. If the group rejects the name, the exception
            // is printed and the variable is restored under its previous name.
            mg.setVariableValue(var.getName(), var);
        }
        catch (InvalidVariableNameException ex) {
            ex.printStackTrace();
            var.setName(previousName);
            try {
                mg.setVariableValue(previousName, var);
            }
            catch (InvalidVariableNameException e) {
                e.printStackTrace();
            }
            return;
        }

		int numRows = variablesModel.getRowCount();
		for (int i = 0; i < numRows; i++) {
			if (variablesModel.getValueAt(i, 6) == var) {
				ArrayList<ArrayList<Object>> tableData = variablesModel.getTableData();
				ArrayList row = (ArrayList)tableData.get(i);
				// Column 0 shows the name.
				row.set(0, updatedName);
				variablesModel.fireTableCellUpdated(i, 0);
				break;
			}
		}
	}

	@Override
	public void undo() {
		ModuleGroup mg = var.getModuleGroup();
		// Mirrors execute: removes the entry under the current name, then re-keys it under the old
		// one.
		mg.removeVariable(var.getName());
		var.setName(oldName);
		try {
            mg.setVariableValue(var.getName(), var);
        }
        catch (InvalidVariableNameException ex) {
            ex.printStackTrace();
        }

		int numRows = variablesModel.getRowCount();
		for (int i = 0; i < numRows; i++) {
			if (variablesModel.getValueAt(i, 6) == var) {
				ArrayList<ArrayList<Object>> tableData = variablesModel.getTableData();
				ArrayList row = (ArrayList)tableData.get(i);
				row.set(0, oldName);
				variablesModel.fireTableCellUpdated(i, 0);
				break;
			}
		}
	}

	@Override
	public String getName() {
		return "Edit Variable Name";
	}

	@Override
	public String getUndoName() {
		return "Edit Variable Name";
	}
	@Override
	public String getRedoName() {
		return "Edit Variable Name";
	}

	@Override
	public String toString() {
		return "Edit Variable Name";
	}
}
