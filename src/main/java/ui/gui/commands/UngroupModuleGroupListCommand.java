/*
 * Ungroups several module groups as one undoable step. Execute builds a fresh
 * UngroupModuleGroupCommand for each group GUI and runs it at once, and undo reverts them from
 * last to first.
 */
package ui.gui.commands;

import data.module.ModuleGroup;

import java.util.LinkedList;
import java.util.List;

import ui.common.Command;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;

import util.ModuleUtils;

public class UngroupModuleGroupListCommand implements Command {

	private List<ModuleGUI> moduleGroups;
	private List<UngroupModuleGroupCommand> umgcs;
	private ModuleGroupPainter moduleGroupPainter;
	
	public UngroupModuleGroupListCommand(ModuleGroupPainter mgp, List<ModuleGroupGUI> moduleGroups) {
		// initialize IDs if not already done so
		ModuleUtils.idWorkflow((ModuleGroup) moduleGroups.get(0).getModule()); 			
		this.moduleGroups = new LinkedList<ModuleGUI>();
		this.moduleGroups.addAll(moduleGroups);
		this.moduleGroupPainter = mgp;
		this.umgcs = new LinkedList<UngroupModuleGroupCommand>();
	}
	
	@Override
	public void execute() {
		// Cleared so that a redo builds and runs new sub-commands instead of appending to those of
		// the previous run.
		umgcs.clear();
		for (ModuleGUI mg : moduleGroups) { 
			if (mg instanceof ModuleGroupGUI) {
				UngroupModuleGroupCommand umgc = new UngroupModuleGroupCommand((ModuleGroupGUI) mg);
				umgcs.add(umgc);
				umgc.execute();
			}
		}
	}

	@Override
	public void undo() {
		for (int i = umgcs.size()-1; i >= 0; i--) {
			umgcs.get(i).undo();
		}
	}

	@Override
	public String getName() {
		return "Ungroup module group(s)";
	}

	@Override
	public String getUndoName() {
		return "ungroup " + moduleGroups.size() + " module group(s)";
	}

	@Override
	public String getRedoName() {
		return "ungroup " + moduleGroups.size() + " module group(s)";
	}
	
	public String toString() {
		return "Ungroup module group(s)";
	}
}
