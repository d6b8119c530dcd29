/*
 * Removes one module from the canvas together with every line attached to any of its connect
 * nodes, and puts them back on undo. execute first removes each distinct line through its own
 * RemoveConnectionCommand, kept in lineCommands, then takes the module out of the model group and
 * the painter. undo reverses that order: the module goes back first, then the lines from last
 * removed to first.
 */
package ui.gui.commands;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ui.common.Command;
import ui.gui.module.ModuleConnectLine;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;

/**
 * Command to delete a module, and every connection line to it, from the module group shown by a
 * {@link ModuleGroupPainter}. Undo puts the module and its connections back.
 */
public class DeleteModuleCommand implements Command {

	private final ModuleGroupPainter mgp;
	private final ModuleGUI moduleGUI;
	private final LinkedList<Command> lineCommands = new LinkedList<Command>();

	public DeleteModuleCommand(ModuleGroupPainter mgp, ModuleGUI moduleGUI) {
		this.mgp = mgp;
		this.moduleGUI = moduleGUI;
	}

	@Override
	public void execute() {
		// Cleared so that a redo records only the lines removed this time; undo leaves it empty
		// anyway.
		lineCommands.clear();
		List<ModuleConnectLine> lines = new ArrayList<ModuleConnectLine>();
		for (ModuleConnectNode node : moduleGUI.getConnectNodes().values()) {
			for (ModuleConnectLine line : node.getConnectionLines()) {
				// A line joining two nodes of this same module is listed under both nodes, so
				// duplicates are dropped to avoid removing it twice.
				if (!lines.contains(line)) {
					lines.add(line);
				}
			}
		}
		for (ModuleConnectLine line : lines) {
			Command c = new RemoveConnectionCommand(mgp, line);
			c.execute();
			lineCommands.add(c);
		}
		mgp.getModuleGroup().removeModule(moduleGUI.getModule());
		mgp.removeModuleGUI(moduleGUI);
		moduleGUI.setSelected(false);
		mgp.repaint();
	}

	@Override
	public void undo() {
		mgp.getModuleGroup().addModule(moduleGUI.getModule());
		mgp.addModuleGUI(moduleGUI);
		// Runs after the module and its GUI are back, so each restored line finds its endpoints on
		// the canvas; the line removed last is restored first.
		while (!lineCommands.isEmpty()) {
			lineCommands.removeLast().undo();
		}
		mgp.repaint();
	}

	@Override
	public String getName() {
		return "Delete Module";
	}

	@Override
	public String getUndoName() {
		return "Undo Delete Module";
	}

	@Override
	public String getRedoName() {
		return "Redo Delete Module";
	}
}
