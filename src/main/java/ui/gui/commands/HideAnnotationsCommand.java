package ui.gui.commands;

import java.util.List;

import ui.common.Command;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;

/**
 * This command hides all annotations in a modulegroup.
 */
public class HideAnnotationsCommand implements Command {
    // The modulegroup of which annotations must be hidden
    private ModuleGroupPainter moduleGroupPainter;

    /**
     * This constructor creates a HideAnnotationsCommand.
     * @param moduleGroupPainter The ModuleGroupPainter whose annotations are hidden
     */
    public HideAnnotationsCommand(ModuleGroupPainter moduleGroupPainter) {
        this.moduleGroupPainter = moduleGroupPainter;
    }

    /**
     * This method hides all annotations in the modulegroup and also nested modulegroups.
     */
    @Override
    public void execute() {
        List<ModuleGUI> moduleGUIs = moduleGroupPainter.getModuleGUIs();
        for (ModuleGUI m: moduleGUIs) {
            if (m instanceof ModuleGroupGUI) {
                ModuleGroupPainter nestedGroupPainter = m.getModuleGroupPainter();
                // The call is guarded by the current state so the nested group ends up hidden; an
                // unguarded call would flip already hidden groups to visible.
                if(nestedGroupPainter.getModuleGroup().areAnnotationsVisible()) {
                    nestedGroupPainter.changeAnnotationVisibility();
                }
            }
        }
        // This group is set directly, so it ends hidden whatever its prior state.
        moduleGroupPainter.getModuleGroup().setAnnotationVisibility(false);
        moduleGroupPainter.repaint();
        // The workflow menu is refreshed after the visibility change.
        moduleGroupPainter.getWorkflow().updateMenu();
    }

    /**
     * This method makes annotations visible again.
     */
    @Override
    public void undo() {
        // Undo makes every nested group visible, including ones that were already hidden before
        // execute.
        List<ModuleGUI> moduleGUIs = moduleGroupPainter.getModuleGUIs();
        for (ModuleGUI m: moduleGUIs) {
            if (m instanceof ModuleGroupGUI) {
                ModuleGroupPainter nestedGroupPainter = m.getModuleGroupPainter();
                if(!nestedGroupPainter.getModuleGroup().areAnnotationsVisible()) {
                    nestedGroupPainter.changeAnnotationVisibility();
                }
            }
        }
        // Set to visible directly, not restored to the state before execute.
        moduleGroupPainter.getModuleGroup().setAnnotationVisibility(true);
        moduleGroupPainter.repaint();
        moduleGroupPainter.getWorkflow().updateMenu();
    }

    /**
     * This method gets the name of this command
     * @return The name of the command
     */
    @Override
    public String getName() {
        return "Hide annotations";
    }

    @Override
    public String getUndoName() {
        return "show annotations";
    }

    @Override
    public String getRedoName() {
        return "hide annotations";
    }
}
