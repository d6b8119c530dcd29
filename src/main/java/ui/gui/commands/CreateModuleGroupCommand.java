/*
 * Replaces the selected modules with one new group. The first execute runs group, which copies the
 * modules into the group and records each step as a sub-command: deleting the originals, adding
 * the group, and reconnecting across the border. Later executes replay those sub-commands in order
 * and undo runs them backwards, so a redo never copies again. Both directions finish by setting
 * the selection.
 */
package ui.gui.commands;

import data.WorkflowItem;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ui.common.Command;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;

import util.ModuleUtils;

/**
 * Command to put the selected modules into one new module group in their place. Connections
 * among them stay inside the group; a connection that crosses the group's border joins the
 * outside module to an exported parameter of the group, the form
 * {@link UngroupModuleGroupCommand} undoes.
 */
public class CreateModuleGroupCommand implements Command {

	/** Space between the group's border and its modules inside the group's canvas. */
	private static final int MARGIN = 40;

	private final ModuleGroupPainter mgp;
	private final List<ModuleGUI> moduleGUIs;
	private final LinkedList<Command> subCommands = new LinkedList<Command>();
	private ModuleGUI groupGUI;

	public CreateModuleGroupCommand(ModuleGroupPainter mgp, Collection<ModuleGUI> moduleGUIs) {
		this.mgp = mgp;
		this.moduleGUIs = new ArrayList<ModuleGUI>(moduleGUIs);
	}

	@Override
	public void execute() {
		// Empty only before the first execute.
		if (subCommands.isEmpty()) {
			group();
		} else {
			for (Command c : subCommands) {
				c.execute();
			}
		}
		mgp.setSelectedModules(Collections.singletonList(groupGUI));
		mgp.repaint();
	}

	private void group() {
		ModuleGroup root = mgp.getModuleGroup();
		// Walks up to the top group so IDs are assigned over the whole workflow.
		while (root.getParentModule() != null) {
			root = root.getParentModule();
		}
		// Copies are matched to originals below by parameter ID, so IDs are assigned before
		// copying.
		ModuleUtils.idWorkflow(root);
		List<Module> modules = new ArrayList<Module>();
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		for (ModuleGUI m : moduleGUIs) {
			modules.add(m.getModule());
			minX = Math.min(minX, m.getX());
			minY = Math.min(minY, m.getY());
		}
		// The leftmost module at x 100 and the topmost at y 25 give gx 60 and gy 0, because the
		// value is clamped at 0. A module at (100, 25) then sits at (40, 25) inside the group.
		int gx = Math.max(0, minX - MARGIN);
		int gy = Math.max(0, minY - MARGIN);

		ModuleGroup group = new ModuleGroup(mgp.getModuleGroup());
		group.setName("Group");
		group.setPosition(gx, gy);
		Map<Module, Module> clones = ModuleUtils.cloneInto(modules, group);
		for (ModuleGUI m : moduleGUIs) {
			// positions inside a group are relative to the group
			clones.get(m.getModule()).setPosition(m.getX() - gx, m.getY() - gy);
		}

		// outside parameter and parameter of a copy, for each connection across the border
		List<Parameter[]> crossing = new ArrayList<Parameter[]>();
		for (Module m : modules) {
			for (Parameter p : m.getParameters()) {
				for (Parameter q : p.getConnections()) {
					// The clone map's keys are the selected originals, so a connection counts as
					// crossing only when its other end is outside the selection.
					if (!clones.containsKey(q.getModule())) {
						crossing.add(new Parameter[] { q, clones.get(m).getParameterByID(p.getID()) });
					}
				}
			}
		}

		List<WorkflowItem> items = new ArrayList<WorkflowItem>(moduleGUIs);
		Command delete = new DeleteWorkflowItemListCommand(mgp, items);
		// Removes the originals before the group is added.
		delete.execute();
		subCommands.add(delete);

		// The group is added briefly so the ID pass covers it and its exported parameters. It is
		// then removed so AddModuleCommand can add it again as a recorded step.
		mgp.getModuleGroup().addModule(group);
		ModuleUtils.idWorkflow(root);
		for (Parameter[] c : crossing) {
			if (!c[1].isExported()) {
				c[1].export();
			}
		}
		ModuleUtils.idWorkflow(root);
		mgp.getModuleGroup().removeModule(group);

		AddModuleCommand add = new AddModuleCommand(mgp, group);
		add.execute();
		subCommands.add(add);
		groupGUI = add.getModuleGUI();

		for (Parameter[] c : crossing) {
			ExportedParameter ep = c[1].getExport();
			ModuleGUI outside = mgp.getModuleGUI(c[0].getModule());
			ModuleConnectNode n1 = outside == null ? null : outside.getNode(c[0]);
			ModuleConnectNode n2 = groupGUI.getNode(ep);
			// A link is made only when both nodes are found and the export is not already joined
			// to that outside parameter. Each link made is recorded for undo.
			if (n1 != null && n2 != null && !ep.getConnections().contains(c[0])) {
				Command make = new MakeConnectionCommand(mgp, n1, n2);
				make.execute();
				subCommands.add(make);
			}
		}
	}

	@Override
	public void undo() {
		// Runs in reverse order: connections go first, then the group, and then the originals are
		// restored.
		for (int i = subCommands.size() - 1; i >= 0; i--) {
			subCommands.get(i).undo();
		}
		// Restores the original selection.
		mgp.setSelectedModules(moduleGUIs);
		mgp.repaint();
	}

	@Override
	public String getName() {
		return "Create module group";
	}

	@Override
	public String getUndoName() {
		return "create module group";
	}

	@Override
	public String getRedoName() {
		return "create module group";
	}

	@Override
	public String toString() {
		return getName();
	}
}
