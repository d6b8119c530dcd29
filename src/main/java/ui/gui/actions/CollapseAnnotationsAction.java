/*
 * Menu action that calls the painter's collapseOrExpandAnnotations with false directly. Unlike
 * ExpandAnnotationsAction, it passes no command to the workflow's command manager.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.gui.module.ModuleGroupPainter;

/**
 * Collapses every annotation of a module group and its nested groups.
 */
public class CollapseAnnotationsAction extends AbstractAction {

	static final long serialVersionUID = 1L;

	private final ModuleGroupPainter mgp;

	public CollapseAnnotationsAction(ModuleGroupPainter mgp) {
		this.mgp = mgp;
		putValue(Action.NAME, "Collapse Annotations");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		mgp.collapseOrExpandAnnotations(false);
	}
}
