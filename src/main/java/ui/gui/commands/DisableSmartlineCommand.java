/*
 * Removes smartline modules from a workflow and joins the module each one fed from directly to the
 * module it fed into. The constructor keeps only the given items whose module is a SmartlineModule
 * and prepares a single list-delete command for them. Execute first works out the bypass
 * connections while the smartline lines still exist, then deletes the smartlines and makes those
 * connections. Undo reverses both steps.
 */
package ui.gui.commands;

import data.WorkflowItem;
import data.module.SmartlineModule;
import data.parameter.Parameter;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import ui.common.Command;
import ui.gui.module.ModuleConnectLine;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowDesigner;

/**
 * A command to disable smartline modules.
 */
public class DisableSmartlineCommand implements Command {

	/**
   * Constructor for this command
   */
   
  public DisableSmartlineCommand(ModuleGroupPainter mgp,
   List<WorkflowItem> workflowItems) {

    // Kept as a separate list because the delete command takes WorkflowItems, while modules holds
    // the same objects as ModuleGUIs.
    List<WorkflowItem> workflowSmartlineItems=new LinkedList<WorkflowItem>();
    makeConnectionCmds = new LinkedList<MakeConnectionCommand>();
    this.mgp = mgp;

    for (WorkflowItem wi : workflowItems){
      if (wi instanceof ModuleGUI) {
        ModuleGUI mgui = (ModuleGUI)wi;
        if (mgui.getModule() instanceof SmartlineModule) {
          modules.add(mgui);
          workflowSmartlineItems.add(mgui);
        }
      }
    }

    delWorkflowCmd = new DeleteWorkflowItemListCommand(mgp, workflowSmartlineItems);
  }



  /** 
   * Execute this command object
   */
  @Override
  public void execute() {

   // Cleared so that each execute rebuilds the bypass connections from the current lines.
   makeConnectionCmds.clear();
   for (ModuleGUI mgui : modules) {
      SmartlineModule smodule = (SmartlineModule)(mgui.getModule());

      Parameter input_p =  smodule.getInputParameter();
      Parameter output_p = smodule.getOutputParameter();

      Map<Parameter,ModuleConnectNode> connectNodes = mgui.getConnectNodes();

      ModuleConnectNode input_node = connectNodes.get(input_p);
      ModuleConnectNode output_node = connectNodes.get(output_p);

      // Each smartline's input and output node is expected to carry one line, and only the first
      // line on each is read.
      ModuleConnectLine input_line = input_node.getConnectionLines().get(0); //expect only one
      ModuleConnectLine output_line = output_node.getConnectionLines().get(0);
      // The parent is the node at the other end of the input line. It is found by checking which
      // end equals the input node; the child is found the same way from the output line.
      ModuleConnectNode parent_node = null;
      if (input_line.getNode1().equals(input_node)) {
        parent_node = input_line.getNode2();
      } else {                
        parent_node = input_line.getNode1();
      }

      ModuleConnectNode child_node = null;  
      if (output_line.getNode1().equals(output_node)) {
       child_node = output_line.getNode2();
      } else {
       child_node = output_line.getNode1();
      }

      int smartline_flag = 2;
      boolean ignoreAlreadyConnected=true;

      // The check returns a message string. A null response is the only case in which a bypass
      // connection is queued, so a parent and child that fail the check are left unconnected.
      String response = WorkflowDesigner.canBeConnected(parent_node.getParameter(), child_node.getParameter(), smartline_flag, ignoreAlreadyConnected);

      if (response == null) {
        MakeConnectionCommand mcc = new MakeConnectionCommand(mgp, parent_node, child_node);
        makeConnectionCmds.add(mcc);        
      }
     
    }

    // The smartlines are deleted first. Only then are the queued connections made, using commands
    // built before the deletion.
    if(delWorkflowCmd != null) {
      delWorkflowCmd.execute();
      for (MakeConnectionCommand mcc : makeConnectionCmds) {
        mcc.execute();
      }
    }

      
  }

  /**
   * Undo this command object
   */

  @Override
  public void undo() {
    // Undo restores the deleted smartlines first, then undoes each bypass connection in the order
    // the connections were made.
    if(delWorkflowCmd != null)
      delWorkflowCmd.undo();
    for (MakeConnectionCommand mcc : makeConnectionCmds) {
        mcc.undo();
    }

  }



  /**
   * Return the name for this command
   */
  @Override
  public String getName() {
    return "Disable Smartline";
  }

  /**
   * Return the undo name for this command object
   */
  @Override
  public String getUndoName() {
    return "disable Smartline";
  }

  /**
   * Return the redo name for this command object
   */
  @Override
  public String getRedoName() {
    return "disable Smartline";
  }

  private ModuleGroupPainter mgp = null;
  private DeleteWorkflowItemListCommand delWorkflowCmd;
  private List<MakeConnectionCommand> makeConnectionCmds;
  private List<ModuleGUI> modules = new LinkedList<ModuleGUI>();
  private static Logger logger = Logger.getLogger(DisableSmartlineCommand.class.getName());

}
