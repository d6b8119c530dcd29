/*
 * Menu action that reads the group's current annotation visibility when invoked, builds the
 * opposite command (hide when visible, show when hidden), and hands it to the workflow's command
 * manager. Because the state is read on each invocation, repeated use alternates between hiding
 * and showing.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.common.Command;
import ui.gui.commands.HideAnnotationsCommand;
import ui.gui.commands.ShowAnnotationsCommand;
import ui.gui.module.ModuleGroupPainter;

/**
 * Shows the annotations of a module group when hidden, else hides them (undoable).
 */
public class ChangeAnnotationVisibilityAction extends AbstractAction {

	static final long serialVersionUID = 1L;

	private final ModuleGroupPainter mgp;

	public ChangeAnnotationVisibilityAction(ModuleGroupPainter mgp) {
		this.mgp = mgp;
		putValue(Action.NAME, "Show/Hide Annotations");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Command command;
		if (mgp.getModuleGroup().areAnnotationsVisible()) {
			command = new HideAnnotationsCommand(mgp);
		} else {
			command = new ShowAnnotationsCommand(mgp);
		}
		mgp.getWorkflow().getCommandManager().addCommand(command);
	}
}
