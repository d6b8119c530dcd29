package ui.gui.commands;

import data.parameter.Parameter;

import ui.common.Command;
import ui.gui.module.ModuleGUI;

/**
 * This command is used to export a parameter and enable it if it was disabled.
 */
public class ExportDisabledParameterCommand implements Command {
    private EnableParameterCommand enableCommand;
    private ExportParameterCommand exportCommand;
    private ModuleGUI modGUI;
    private Parameter parameter;

    /**
     * This constructor creates an ExportDisabledParameterCommand.
     * @param modGUI The ModuleGUI this parameter belongs to
     * @param param The parameter which must be exported/enabled.
     */
    public ExportDisabledParameterCommand(ModuleGUI modGUI, Parameter param) {
        this.modGUI = modGUI;
        this.parameter = param;
    }

    /**
     * This method enables and exports the disabled parameter
     */
    @Override
    public void execute() {
        // The sub-commands are built here, not in the constructor, so undo needs execute to have
        // run first, or both fields are null.
        enableCommand = new EnableParameterCommand(modGUI.getParentModuleGroupPainter(), modGUI, parameter);
        enableCommand.execute();
        // The parameter is enabled before it is exported.
        exportCommand = new ExportParameterCommand(modGUI.getNode(parameter));
        exportCommand.execute();
    }

    /**
     * This method removes the export and disables the parameter
     */
    @Override
    public void undo() {
        // Reverse order of execute: the export is removed before the parameter is disabled again.
        exportCommand.undo();
        enableCommand.undo();
    }

    @Override
    public String getName() {
        return "Export Disabled Parameter";
    }

    @Override
    public String getUndoName() {
        return "export disabled parameter";
    }

    @Override
    public String getRedoName() {
        return "export disabled parameter";
    }
}
