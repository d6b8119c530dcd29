package ui.gui.commands;

import data.Annotation;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.module.ModuleGroupPainter;

/**
 * This command expands the annotation that is hovered over.
 */
public class ExpandAnnotationCommand implements Command {
    // The module group painter the annotation is hovered over
    private ModuleGroupPainter moduleGroupPainter;
    // The annotation this command expands, taken from the hover on the first run
    private AnnotationGUI annotationGUI;

    /**
     * This constructor creates an ExpandAnnotationCommand.
     * @param moduleGroupPainter A ModuleGroupPainter which contains the hovered annotation
     */
    public ExpandAnnotationCommand(ModuleGroupPainter moduleGroupPainter) {
        this.moduleGroupPainter = moduleGroupPainter;
    }

    /**
     * This method expands an annotation
     */
    @Override
    public void execute() {
        // The hovered annotation is read on the first run, so it must be set beforehand; redo reuses it.
        if (annotationGUI == null) {
            annotationGUI = moduleGroupPainter.getHoveredAnnotation();
        }
        // Recorded now so undo collapses this annotation, not whatever is hovered when undo runs.
        moduleGroupPainter.setLastExpandedOrCollapsedAnnotation(annotationGUI);

        Annotation annotation = annotationGUI.getAnnotation();
        // The model flag changes first so update() redraws the annotation from its expanded state.
        annotation.setExpanded(true);
        annotationGUI.update();
        annotationGUI.showButtons();
        moduleGroupPainter.repaint();
    }

    /**
     * This method collapses an annotation
     */
    @Override
    public void undo() {
        // Uses the annotation saved by execute; the hover may have moved since.
        Annotation annotation = annotationGUI.getAnnotation();
        annotation.setExpanded(false);
        annotationGUI.update();
        annotationGUI.showButtons();
        moduleGroupPainter.repaint();
    }

    /**
     * This method gets the name of this command
     * @return The name of the command
     */
    @Override
    public String getName() {
        return "Expand annotation";
    }

    @Override
    public String getUndoName() {
        return "collapse annotation";
    }

    @Override
    public String getRedoName() {
        return "expand annotation";
    }
}
