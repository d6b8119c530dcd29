/*
 * Adds a module to the group's data and its GUI to the painter, and reverses both on undo. The GUI
 * is kept across undo and redo. CreateModuleGroupCommand reads it through getModuleGUI to reach
 * the new group's nodes.
 */
package ui.gui.commands;

import data.module.Module;

import ui.common.Command;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGUIFactory;
import ui.gui.module.ModuleGroupPainter;

/**
 * Command to add a module to the module group shown by a {@link ModuleGroupPainter}.
 */
public class AddModuleCommand implements Command {

	private final ModuleGroupPainter mgp;
	private final Module module;
	/** Made on the first execute and kept, so a redo shows the same GUI. */
	private ModuleGUI moduleGUI;

	public AddModuleCommand(ModuleGroupPainter mgp, Module module) {
		this.mgp = mgp;
		this.module = module;
	}

	@Override
	public void execute() {
		mgp.getModuleGroup().addModule(module);
		if (moduleGUI == null) {
			moduleGUI = ModuleGUIFactory.createModuleGUI(module, mgp);
		}
		mgp.addModuleGUI(moduleGUI);
		mgp.repaint();
	}

	@Override
	public void undo() {
		mgp.getModuleGroup().removeModule(module);
		mgp.removeModuleGUI(moduleGUI);
		mgp.repaint();
	}

	/**
	 * Null until the first execute.
	 */
	public ModuleGUI getModuleGUI() {
		return moduleGUI;
	}

	@Override
	public String getName() {
		return "Add Module";
	}

	@Override
	public String getUndoName() {
		return "Undo Add Module";
	}

	@Override
	public String getRedoName() {
		return "Redo Add Module";
	}
}
