/*
 * Rotates several module GUIs as one undoable step by holding one RotateModuleCommand per module.
 * Each sub-command records its module's orientation when built, so construction time fixes what
 * undo restores.
 */
package ui.gui.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ui.common.Command;
import ui.gui.module.ModuleGUI;

public class RotateModuleListCommand implements Command {
	
	List<RotateModuleCommand> commands;
	
	public RotateModuleListCommand(Collection<ModuleGUI> modsToRotate) {
		commands = new ArrayList<RotateModuleCommand>(modsToRotate.size());
		for (ModuleGUI mg : modsToRotate) {
			commands.add(new RotateModuleCommand(mg));
		}
	}

	@Override
	public void execute() {
		for (int i = 0; i < commands.size(); i++) {
			commands.get(i).execute();
		}
	}

	@Override
	public void undo() {
		// Sub-commands are undone in reverse of the order they ran.
		for (int i = commands.size()-1; i > -1; i--) {
			commands.get(i).undo();
		}

	}

	@Override
	public String getName() {
		return "Rotate modules";
	}

	@Override
	public String getUndoName() {
		return "rotate modules";
	}

	@Override
	public String getRedoName() {
		return "rotate modules";
	}
}
