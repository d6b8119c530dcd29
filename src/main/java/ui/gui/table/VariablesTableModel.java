/*
 * A table model of workflow variables whose edits become command objects instead of being written
 * straight into the row. setValueAt builds one command for the edited column and hands it to the
 * command manager of the workflow in the selected tab, or runs it at once when there is no such
 * workflow. Both the editability check and the edit path read the hidden Variable in column 6.
 * getTableData hands out the row list itself, not a copy.
 */
package ui.gui.table;

import data.Variable;

import java.util.ArrayList;

import ui.common.Command;
import ui.gui.PipelineFrame;
import ui.gui.commands.EditVariableDescriptionCommand;
import ui.gui.commands.EditVariableNameCommand;
import ui.gui.commands.EditVariableRequiredCommand;
import ui.gui.commands.EditVariableSaveCommand;
import ui.gui.commands.EditVariableValueCommand;
import ui.gui.workflow.WorkflowGUI;

/**
 * The rows of the variables table: 0 name, 1 value, 2 description, 3 required, 4 secret,
 * 5 scope (the group that holds it), 6 the Variable (hidden). Edits of columns 0 to 4 run as
 * undoable commands of the current workflow.
 */
public class VariablesTableModel extends RowListTableModel {

	private static final long serialVersionUID = 1L;

	public VariablesTableModel() {
		super("Name", "Value", "Description", "Required", "Secret", "Scope");
	}

	public ArrayList<ArrayList<Object>> getTableData() {
		return rows;
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return column == 3 || column == 4 ? Boolean.class : String.class;
	}

	/**
	 * The description and a secret value are edited in their own dialogs (double-click).
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		// Scope (5), the hidden Variable (6) and the description (2) are never edited in the cell.
		if (column > 4 || column == 2) {
			return false;
		}
		Variable v = (Variable) getValueAt(row, 6);
		// The value column is editable only when the variable is not secret; columns 0, 3 and 4
		// are always editable.
		return column != 1 || !v.isSecret();
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		Command command = null;
		Variable v = (Variable) getValueAt(row, 6);
		switch (column) {
		case 0:
			// Committing an unchanged name creates no command, so nothing reaches the command
			// manager.
			if (!value.equals(v.getName())) {
				command = new EditVariableNameCommand(this, row, (String) value);
			}
			break;
		case 1:
			command = new EditVariableValueCommand(this, row, (String) value);
			break;
		case 2:
			command = new EditVariableDescriptionCommand(this, row, (String) value);
			break;
		case 3:
			command = new EditVariableRequiredCommand(this, row, (Boolean) value);
			break;
		case 4:
			command = new EditVariableSaveCommand(this, row, (Boolean) value);
			break;
		// Any other column is ignored without a change or an event.
		default:
			return;
		}
		if (command == null) {
			return;
		}
		PipelineFrame frame = PipelineFrame.getPipelineFrame();
		// With no main frame or no selected tab, the command runs directly instead of going
		// through a command manager.
		WorkflowGUI workflow = frame == null ? null : frame.getWorkflowArea().getCurrentWorkflow();
		if (workflow != null) {
			workflow.getCommandManager().addCommand(command);
		} else {
			command.execute();
		}
	}
}
