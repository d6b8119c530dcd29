package ui.gui.commands;

import ui.common.Command;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;

/**
 * This command is used to export parameters.
 */
public class ExportParameterCommand implements Command {
    private ModuleConnectNode node;

    /**
     * Constructs a new ExportParameterCommand
     * @param nodeToExport the ModuleConnectNode of the parameter to be exported
     */
    public ExportParameterCommand(ModuleConnectNode nodeToExport) {
        node = nodeToExport;
    }

    /**
     * Exports the parameter of the ModuleConnectNode
     */
    @Override
    public void execute() {
        node.getParameter().export();
        // The code allows getModuleGUISelf to return null; then no enclosing module is updated.
        ModuleGUI parentModGUI = node.getModuleGUI().getParentModuleGroupPainter().getModuleGUISelf();
        if(parentModGUI != null) {
            parentModGUI.updateModule();
        }
    }

    /**
     * Removes the export of the parameter of the ModuleConnectNode
     */
    @Override
    public void undo() {
        // Mirrors execute: the export is removed, then the same enclosing module, if any, is
        // updated.
        node.getParameter().removeExport();
        ModuleGUI parentModGUI = node.getModuleGUI().getParentModuleGroupPainter().getModuleGUISelf();
        if(parentModGUI != null) {
            parentModGUI.updateModule();
        }
    }

    @Override
    public String getName() {
        return "Export Parameter";
    }

    @Override
    public String getUndoName() {
        return "export parameter";
    }

    @Override
    public String getRedoName() {
        return "export parameter";
    }


    @Override
    public String toString() {
        return "Export Parameter";
    }
}
