/*
 * Pastes the clipboard group into the shown group through sub-commands, so the whole paste undoes
 * and redoes as one step. The first execute runs paste(), which shifts the clipboard and clones
 * it. It then adds the variables the target chain lacks, adds the copied modules, renumbers the
 * workflow, reconnects the copies and adds the annotations, recording each step as a command.
 * Later executes replay those commands. addedVariables and pasted are filled once and reused by
 * every later execute and undo.
 */
package ui.gui.commands;

import data.Annotation;
import data.InvalidVariableNameException;
import data.Variable;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.Parameter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import ui.common.Command;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;

import util.ModuleUtils;

/**
 * Command to paste copied workflow items into the module group shown by a
 * {@link ModuleGroupPainter}: fresh copies of the modules (with new IDs) and of the connections
 * among them, and the annotations, each paste offset from the one before, and the copied
 * variables that the target lacks. The pasted modules are selected.
 */
public class PasteWorkflowItemsCommand implements Command {

	/**
	 * Pixels that each paste lies to the right of and below the one before.
	 */
	private static final int OFFSET = 40;

	private final ModuleGroupPainter mgp;
	/** The copied items; each execute of a new command copies them again. */
	private final ModuleGroup clipboard;
	private final LinkedList<Command> subCommands = new LinkedList<Command>();
	private final List<ModuleGUI> pasted = new ArrayList<ModuleGUI>();
	/** The clipboard's variables that the target lacked, added with the modules. */
	private final List<Variable> addedVariables = new ArrayList<Variable>();

	public PasteWorkflowItemsCommand(ModuleGroupPainter mgp, ModuleGroup clipboard) {
		this.mgp = mgp;
		this.clipboard = clipboard;
	}

	@Override
	public void execute() {
		// The list is empty only before the first paste, so later calls are redos that replay the
		// recorded commands in their original order.
		if (subCommands.isEmpty()) {
			paste();
		} else {
			for (Command c : subCommands) {
				c.execute();
			}
		}
		// The added variables are set again on every execute, because undo removed them.
		for (Variable v : addedVariables) {
			try {
				mgp.getModuleGroup().setVariableValue(v.getName(), v);
			} catch (InvalidVariableNameException e) {
				Logger.getLogger(PasteWorkflowItemsCommand.class.getName()).log(Level.WARNING, null, e);
			}
		}
		mgp.setSelectedModules(pasted);
		mgp.repaint();
	}

	private void paste() {
		// each paste lies one offset further than the one before
		for (Module m : clipboard.getModules()) {
			// The shift changes the clipboard itself, so it adds up: a module copied at (100, 100)
			// pastes at (140, 140), then at (180, 180) on the next paste.
			m.setPosition(m.getPosition().x + OFFSET, m.getPosition().y + OFFSET);
		}
		for (Annotation a : clipboard.getAnnotations()) {
			a.getPosition().translate(OFFSET, OFFSET);
		}
		ModuleGroup copy = (ModuleGroup) ModuleUtils.clone(clipboard);
		// the variables the modules use: those the target has stay, the others are added
		List<String> added = new ArrayList<String>();
		List<String> ignored = new ArrayList<String>();
		for (Variable v : copy.getVariables().values()) {
			boolean known = false;
			// Walks from the shown group up through its parents; a name found at any level counts
			// as known and is not added.
			for (ModuleGroup g = mgp.getModuleGroup(); g != null; g = g.getParentModule()) {
				if (g.getVariables().containsKey(v.getName())) {
					known = true;
				}
			}
			if (known) {
				ignored.add(v.getName());
			} else {
				addedVariables.add(v);
				added.add(v.getName());
			}
		}
		if (mgp.getWorkflow() != null) {
			mgp.getWorkflow().showAddedVars(added, ignored);
		}
		List<Module> modules = copy.getModules();
		// The copies' connections are made again below through the canvas, so they get lines.
		List<Parameter[]> links = new ArrayList<Parameter[]>();
		for (Module m : modules) {
			for (Parameter p : m.getParameters()) {
				for (Parameter c : p.getConnections()) {
					// Only pairs whose first parameter is not an input are kept as links, but
					// every connection is stripped, so the copies enter the canvas unconnected and
					// MakeConnectionCommand restores the links with lines.
					if (!p.isInput()) {
						links.add(new Parameter[] { p, c });
					}
					p.removeConnection(c);
				}
			}
		}
		for (Module m : modules) {
			// Taken out of the clone before AddModuleCommand puts it into the shown group.
			copy.removeModule(m);
			AddModuleCommand c = new AddModuleCommand(mgp, m);
			c.execute();
			subCommands.add(c);
			pasted.add(c.getModuleGUI());
		}
		ModuleGroup root = mgp.getModuleGroup();
		while (root.getParentModule() != null) {
			root = root.getParentModule();
		}
		// Renumbers from the topmost group, so the pasted modules get IDs of their own across the
		// whole workflow.
		ModuleUtils.idWorkflow(root);
		for (Parameter[] link : links) {
			ModuleConnectNode n1 = node(link[0]);
			ModuleConnectNode n2 = node(link[1]);
			// A link with an end that has no GUI in this canvas is skipped.
			if (n1 != null && n2 != null) {
				Command c = new MakeConnectionCommand(mgp, n1, n2);
				c.execute();
				subCommands.add(c);
			}
		}
		for (Annotation a : copy.getAnnotations()) {
			Command c = new AddAnnotationCommand(mgp, a);
			c.execute();
			subCommands.add(c);
		}
	}

	private ModuleConnectNode node(Parameter p) {
		ModuleGUI mgui = mgp.getModuleGUI(p.getModule());
		// Null when the parameter's module has no GUI in the painter.
		return mgui == null ? null : mgui.getNode(p);
	}

	@Override
	public void undo() {
		// Sub-commands are undone from last to first, so annotations and connections go before the
		// modules they were added after.
		for (int i = subCommands.size() - 1; i >= 0; i--) {
			subCommands.get(i).undo();
		}
		List<String> removed = new ArrayList<String>();
		for (Variable v : addedVariables) {
			mgp.getModuleGroup().removeVariable(v.getName());
			removed.add(v.getName());
		}
		if (mgp.getWorkflow() != null) {
			mgp.getWorkflow().showRemovedVars(removed);
		}
		mgp.clearSelectedModules();
		mgp.repaint();
	}

	@Override
	public String getName() {
		return "Paste";
	}

	@Override
	public String getUndoName() {
		return "Undo Paste";
	}

	@Override
	public String getRedoName() {
		return "Redo Paste";
	}
}
