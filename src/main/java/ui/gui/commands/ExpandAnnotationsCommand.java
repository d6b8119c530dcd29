package ui.gui.commands;

import data.Annotation;

import java.util.List;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;

/**
 * This command is used to expand all annotations in a modulegroup.
 */
public class ExpandAnnotationsCommand implements Command {
    private ModuleGroupPainter moduleGroupPainter;

    /**
     * This constructor creates an ExpandAnnotationsCommand.
     * @param moduleGroupPainter The ModuleGroupPainter whose annotations are expanded
     */
    public ExpandAnnotationsCommand(ModuleGroupPainter moduleGroupPainter) {
        this.moduleGroupPainter = moduleGroupPainter;
    }

    /**
     * This method handles all the local annotations of this module group, but also those in submodulegroups.
     */
    @Override
    public void execute() {
        // Only this group's own annotations are expanded here; nested groups are handled below
        // through their own painters.
        List<AnnotationGUI> annotationGUIs = moduleGroupPainter.getAnnotations();
        for (AnnotationGUI annotationGUI: annotationGUIs) {
            Annotation annotation = annotationGUI.getAnnotation();
            annotation.setExpanded(true);
            annotationGUI.update();
        }

        List<ModuleGUI> moduleGUIs = moduleGroupPainter.getModuleGUIs();
        for (ModuleGUI m: moduleGUIs) {
            // Only module groups have a nested painter; plain modules are skipped.
            if (m instanceof ModuleGroupGUI) {
                ModuleGroupPainter nestedGroupPainter = m.getModuleGroupPainter();
                // True asks the nested painter to expand its annotations; undo passes false.
                nestedGroupPainter.collapseOrExpandAnnotations(true);
            }
        }
        // A single repaint after every flag has changed.
        moduleGroupPainter.repaint();
    }

    /**
     * This method switches the expanded boolean to false for all the annotations.
     */
    @Override
    public void undo() {
        // Undo collapses every annotation whatever its state before execute, so ones already
        // expanded beforehand also end up collapsed.
        List<AnnotationGUI> annotationGUIs = moduleGroupPainter.getAnnotations();
        for (AnnotationGUI annotationGUI: annotationGUIs) {
            Annotation annotation = annotationGUI.getAnnotation();
            annotation.setExpanded(false);
            annotationGUI.update();
        }

        List<ModuleGUI> moduleGUIs = moduleGroupPainter.getModuleGUIs();
        for (ModuleGUI m: moduleGUIs) {
            if (m instanceof ModuleGroupGUI) {
                ModuleGroupPainter nestedGroupPainter = m.getModuleGroupPainter();
                nestedGroupPainter.collapseOrExpandAnnotations(false);
            }
        }
        moduleGroupPainter.repaint();
    }

    /**
     * This method gets the name of this command
     * @return The name of the command
     */
    @Override
    public String getName() {
        return "Expand annotations";
    }

    @Override
    public String getUndoName() {
        return "collapse annotations";
    }

    @Override
    public String getRedoName() {
        return "expand annotations";
    }
}
