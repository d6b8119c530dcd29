package ui.gui.commands;

import data.parameter.Parameter;

import java.util.LinkedList;
import java.util.List;

import ui.common.Command;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.module.ModuleOverviewBox;

/**
  * A command object to enable an Enablable parameter
  */
public class EnableParameterCommand implements Command {

  /**
    A constructor for this command object
  */
  public EnableParameterCommand(ModuleGroupPainter mgp, ModuleGUI _module, Parameter _p) {
    moduleGroupPainter = mgp;
    module = _module;
    parameter = _p;
    commands = new LinkedList<Command>();
  }


  /**
    Execute this command object
  */
  public void execute() {
    // Enables this parameter, then recursively enables each named dependee that is still disabled,
    // recording the sub-commands for undo. Dependees already enabled are left alone and stay
    // enabled after undo.
    parameter.setEnabled(true);
    List<String> dependees = parameter.getDependees();
    if (dependees!=null) {
      for (String s : dependees) {
        Parameter p = module.getModule().getParameter(s);
        if (!p.isEnabled()) {
          Command c = new EnableParameterCommand(moduleGroupPainter, module, p);
          c.execute();
          commands.add(c);
        }
      }
    }
    if (module!=null) {
      module.updateModule();
    }
    // The overview box may be absent; it is refreshed only when present.
    ModuleOverviewBox overview_box = moduleGroupPainter.getModuleOverviewBox();
    if (overview_box!=null)
      overview_box.updateParameterBox();
  }

  /**
    Undo this command object
  */
  public void undo() {
    // Disables this parameter, then undoes the recorded sub-commands in the order they ran.
    parameter.setEnabled(false);
    for (Command c : commands) {
      c.undo();
    }
    if (module!=null) {
      module.updateModule();
    }
    ModuleOverviewBox overview_box = moduleGroupPainter.getModuleOverviewBox();
    if (overview_box!=null)
      overview_box.updateParameterBox();
  }

  /**
    Return the name of this command object
  */
  public String getName() {
    return "Enable Parameter Node";
  }

  /**
    Return the undo name of this command object
  */
  public String getUndoName() {
    return "Enable Parameter Node";
  }

  /**
    Return the redo name for this command object
  */
  public String getRedoName() {
    return "Enable Parameter Node";
  }

  /**
    toString method for debugging
  */
  public String toString() {
    return getName()+"\n";
  }

  private ModuleGroupPainter moduleGroupPainter;
  private Parameter parameter;
  private ModuleGUI module;
  private List<Command> commands;
}
