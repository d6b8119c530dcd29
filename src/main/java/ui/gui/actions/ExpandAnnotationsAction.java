/*
 * Menu action that wraps expansion in an ExpandAnnotationsCommand for the painter and hands it to
 * the workflow's command manager. What gets expanded is decided by that command.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.gui.commands.ExpandAnnotationsCommand;
import ui.gui.module.ModuleGroupPainter;

/**
 * Expands every annotation of a module group and its nested groups (undoable).
 */
public class ExpandAnnotationsAction extends AbstractAction {

	static final long serialVersionUID = 1L;

	private final ModuleGroupPainter mgp;

	public ExpandAnnotationsAction(ModuleGroupPainter mgp) {
		this.mgp = mgp;
		putValue(Action.NAME, "Expand Annotations");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		mgp.getWorkflow().getCommandManager().addCommand(new ExpandAnnotationsCommand(mgp));
	}
}
