/*
 * Undoable addition of an annotation. execute adds the annotation to the group's data and its GUI
 * to the painter, and undo removes both. The AnnotationGUI is built once in the constructor, so
 * every redo inserts the same GUI object again.
 */
package ui.gui.commands;

import data.Annotation;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.module.ModuleGroupPainter;

/**
 * Command to add an annotation to the module group shown by a {@link ModuleGroupPainter}.
 */
public class AddAnnotationCommand implements Command {

	private final ModuleGroupPainter mgp;
	private final Annotation annotation;
	private final AnnotationGUI annotationGUI;

	public AddAnnotationCommand(ModuleGroupPainter mgp, Annotation annotation) {
		this.mgp = mgp;
		this.annotation = annotation;
		this.annotationGUI = new AnnotationGUI(annotation);
	}

	@Override
	public void execute() {
		mgp.getModuleGroup().getAnnotations().add(annotation);
		mgp.addAnnotation(annotationGUI);
		// Repaints only after both the data and the painter have changed, so the frame drawn
		// matches the model.
		mgp.repaint();
	}

	@Override
	public void undo() {
		mgp.getModuleGroup().getAnnotations().remove(annotation);
		mgp.removeAnnotation(annotationGUI);
		mgp.repaint();
	}

	@Override
	public String getName() {
		return "Add Annotation";
	}

	@Override
	public String getUndoName() {
		return "Undo Add Annotation";
	}

	@Override
	public String getRedoName() {
		return "Redo Add Annotation";
	}
}
