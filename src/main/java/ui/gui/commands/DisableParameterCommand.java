/*
 * Disables one parameter of a module in the workflow editor and records every side effect as a
 * sub-command so the whole change can be undone. Executing it first removes the parameter's export
 * if it has one. It then removes each connection line on the parameter's node, deleting any
 * smartline module found at the far end of a line. Last, it marks the parameter disabled and
 * recursively disables each enabled dependent in the same way. Undo re-enables the parameter,
 * undoes the recorded sub-commands, puts the node back in its module's node map and refreshes the
 * module and the overview box.
 */
package ui.gui.commands;

import data.parameter.Parameter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ui.common.Command;
import ui.gui.module.ModuleConnectLine;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.module.ModuleOverviewBox;
import ui.gui.module.ModuleOverviewParameter;

/**
  * A command object to disable an Enablable parameter
  */
public class DisableParameterCommand implements Command {

  /**
    A constructor for this command object
  */
  public DisableParameterCommand(ModuleGroupPainter mgp,
                                 ModuleGUI _moduleGUI,
                                 Parameter _p) {

    moduleGroupPainter = mgp;
    // The node may be null, and both execute and undo skip the connection and module-refresh steps
    // when it is.
    node = _moduleGUI.getNode(_p);
    parameter = _p;
    commands = new LinkedList<>();
  }

  public DisableParameterCommand(ModuleGroupPainter mgp,
                                 ModuleConnectNode _node) {
    // Uses the node's own module and parameter, so the node is looked up again through its module.
    this(mgp, _node.getModuleGUI(), _node.getParameter());
  }

  public DisableParameterCommand(ModuleGroupPainter mgp,
                                 ModuleGUI _moduleGUI,
                                 Parameter _p, ModuleOverviewParameter _parameter_overview) {
    this(mgp, _moduleGUI, _p);
    parameter_overview = _parameter_overview;
  }

  /**
   * Each dependent name is resolved on the same module. Only a dependent that is still enabled
   * gets a nested command, which runs at once and is stored so that undo reaches it too.
   */
  public void disableDependents() {
    List<String> dependents = parameter.getDependents();
    if (dependents!=null) {
      for (String s : dependents) {
        Parameter p = node.getModuleGUI().getModule().getParameter(s);
        if (p.isEnabled()) {
          Command c = new DisableParameterCommand(moduleGroupPainter, node.getModuleGUI(), p);
          c.execute();
          commands.add(c);
        }
      }
    }
  }
  /**
    Execute this command object
  */
  public void execute() {
    // Cleared so that running the command again after an undo does not keep sub-commands from the
    // earlier run.
    commands.clear();
    if (parameter.isExported()) {
      rpec = new RemoveParameterExportCommand(node);
      rpec.execute();
    }
    if (node != null) {
      // The loop walks a copied snapshot, so the node's own list can change while connections are
      // removed.
      List<ModuleConnectLine> lines = new ArrayList<ModuleConnectLine>(node.getConnectionLines());
      for (ModuleConnectLine line : lines) {
        Command c = new RemoveConnectionCommand(moduleGroupPainter, line);
        commands.add(c);
        c.execute();

        // The far end of the line is whichever of its two nodes is not this one.
        ModuleConnectNode other_node = line.getNode1();
        if (other_node == node)
          other_node = line.getNode2();

         // A smartline module at the far end is deleted as well, through its own recorded command.
         if(other_node.isSmartlineNode())
          {
            DeleteModuleCommand dmc = new DeleteModuleCommand(moduleGroupPainter, other_node.getModuleGUI());
            commands.add(dmc);
            dmc.execute();
          }
      }

    }

    // The flag is set after the connections are gone and before the dependents are handled.
    parameter.setEnabled(false);
    disableDependents();
    if (node!=null) {
      node.getModuleGUI().updateModule();
    }

    ModuleOverviewBox overview_box = moduleGroupPainter.getModuleOverviewBox();
    if (overview_box!=null)
      overview_box.updateParameterBox();


  }

  /**
    Undo this command object
  */
  public void undo() {
    parameter.setEnabled(true);
    for (Command c : commands) {
      c.undo();
    }
    if (node!=null) {
      // Puts the node back into its module's node map under this parameter before the module
      // redraws.
      node.getModuleGUI().getConnectNodes().put(parameter,node);
      node.getModuleGUI().updateModule();
    }

    ModuleOverviewBox overview_box = moduleGroupPainter.getModuleOverviewBox();
    if (overview_box!=null)
      overview_box.updateParameterBox();
      // The export is restored last, after the parameter is enabled and its connections are back.
      if(rpec!=null)
      {
        rpec.undo();
      }


  }

  /**
    Return the name of this command object
  */
  public String getName() {
    return "Disable Parameter Node";
  }

  /**
    Return the undo name of this command object
  */
  public String getUndoName() {
    return "Disable Parameter Node";
  }

  /**
    Return the redo name for this command object
  */
  public String getRedoName() {
    return "Disable Parameter Node";
  }

  /**
    toString method for debugging
  */
  public String toString() {
    return getName()+"\n";
  }

  private ModuleGroupPainter moduleGroupPainter;
  private ModuleConnectNode node;
  private Parameter parameter;
  private ModuleOverviewParameter parameter_overview;
  private LinkedList<Command> commands;
  private RemoveParameterExportCommand rpec;
}
