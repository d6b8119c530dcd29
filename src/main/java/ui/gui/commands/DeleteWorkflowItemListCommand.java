/*
 * Deletes a mixed selection by building one sub-command per item: a DeleteModuleCommand for a
 * module GUI and a DeleteAnnotationCommand for an annotation GUI. Each sub-command runs at once
 * and is kept in order, so undo can run them back from last to first and restore the state before
 * the delete.
 */
package ui.gui.commands;

import data.WorkflowItem;

import java.util.LinkedList;
import java.util.List;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;

/**
 * Command to delete several modules and annotations at once.
 */
public class DeleteWorkflowItemListCommand implements Command {

	private final ModuleGroupPainter mgp;
	private final List<WorkflowItem> items;
	/**
	 * Rebuilt on every execute; undo drains it.
	 */
	private final LinkedList<Command> subCommands = new LinkedList<Command>();

	public DeleteWorkflowItemListCommand(ModuleGroupPainter mgp, List<WorkflowItem> items) {
		this.mgp = mgp;
		this.items = items;
	}

	@Override
	public void execute() {
		subCommands.clear();
		for (WorkflowItem item : items) {
			Command c = null;
			if (item instanceof ModuleGUI) {
				c = new DeleteModuleCommand(mgp, (ModuleGUI) item);
			} else if (item instanceof AnnotationGUI) {
				c = new DeleteAnnotationCommand((AnnotationGUI) item);
			}
			// Items of any other type get no command and are left alone.
			if (c != null) {
				c.execute();
				subCommands.add(c);
			}
		}
		mgp.repaint();
	}

	@Override
	public void undo() {
		// Later deletions are undone first, so each sub-command's undo sees the same state its
		// execute left.
		while (!subCommands.isEmpty()) {
			subCommands.removeLast().undo();
		}
		mgp.repaint();
	}

	@Override
	public String getName() {
		return "Delete";
	}

	@Override
	public String getUndoName() {
		return "Undo Delete";
	}

	@Override
	public String getRedoName() {
		return "Redo Delete";
	}

	/**
	 * Removes one annotation; undo puts it back.
	 */
	private class DeleteAnnotationCommand implements Command {

		private final AnnotationGUI annotationGUI;

		DeleteAnnotationCommand(AnnotationGUI annotationGUI) {
			this.annotationGUI = annotationGUI;
		}

		@Override
		public void execute() {
			// The annotation is removed from both the model group's list and the painter, so the
			// workflow data and the canvas agree; undo adds it back to both.
			mgp.getModuleGroup().getAnnotations().remove(annotationGUI.getAnnotation());
			mgp.removeAnnotation(annotationGUI);
		}

		@Override
		public void undo() {
			mgp.getModuleGroup().getAnnotations().add(annotationGUI.getAnnotation());
			mgp.addAnnotation(annotationGUI);
		}

		@Override
		public String getName() {
			return "Delete Annotation";
		}

		@Override
		public String getUndoName() {
			return "Undo Delete Annotation";
		}

		@Override
		public String getRedoName() {
			return "Redo Delete Annotation";
		}
	}
}
