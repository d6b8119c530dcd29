/*
 * Undoably removes the export of a module parameter, along with what hangs on the exported
 * parameter one group level up. The constructor finds the exported parameter and its connect node
 * in the enclosing group's GUI. Execute first removes any export of that exported parameter with a
 * nested command of the same kind. It then either disconnects the node's lines, deleting attached
 * smartline modules instead, and deletes the node, or, when there is no node, just drops the
 * parameter from its group. Undo replays these steps backwards and restores the export link.
 */
package ui.gui.commands;

import data.module.ModuleGroup;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;

import java.util.LinkedList;
import java.util.List;

import ui.common.Command;
import ui.gui.module.ModuleConnectLine;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;

/*
 * Removing an export also takes care of:
 * 1. The export of the ExportedParameter itself, which is removed first.
 * 2. All connections of the ExportedParameter; smartline modules attached to it are deleted
 * 		instead of disconnected.
 * 3. The ExportedParameter and its node in the parent module group.
 */


public class RemoveParameterExportCommand implements Command  {
	private ModuleConnectNode paramToFixNode;
	private Parameter paramToFix;
	private ModuleGUI epModGUI;
	private ModuleConnectNode epNode;
	private ExportedParameter exportParam;

	private RemoveParameterExportCommand rpec;
	private LinkedList<RemoveConnectionCommand> rccList;
	private LinkedList<DeleteModuleCommand> dmcList;

	private DeleteExportParameterCommand depc; 
	private ModuleGroup epMG; 
	
	/**
	 * Throws IllegalArgumentException for a null node or an unexported parameter; epNode stays
	 * null when the parent painter has no GUI of its own, which sends execute down its non-GUI
	 * branch.
	 */
	public RemoveParameterExportCommand(ModuleConnectNode paramNode) {
		if(paramNode == null)
			throw new IllegalArgumentException("Null argument not allowed");
		
		this.paramToFix = paramNode.getParameter();
		this.paramToFixNode = paramNode;
		this.exportParam = paramToFix.getExport();
		if(this.exportParam == null)
			throw new IllegalArgumentException("This parameter has not been exported.");
		
		// the node of the exported parameter is needed to remove its connect lines
		this.epModGUI = paramNode.getModuleGUI().getParentModuleGroupPainter().getModuleGUISelf();
		if(this.epModGUI != null)
			this.epNode = this.epModGUI.getNode(this.exportParam);
		
		rccList = new LinkedList<>();
		dmcList = new LinkedList<>();
	}
	
	public void execute() {
		// remove the export of the exported parameter first
		if(this.exportParam.getExport() != null) {
			// The recursion climbs the export chain, so the topmost export is removed first and
			// each lower level follows.
			this.rpec = new RemoveParameterExportCommand(this.epNode);
			this.rpec.execute();
		}

		// the exported parameter has a node in the parent module group GUI
		if(this.epNode != null) {
			List<ModuleConnectLine> connections = this.epNode.getConnectionLines();
			
			for (ModuleConnectLine conn : connections) {
				RemoveConnectionCommand rcc = new RemoveConnectionCommand(this.epModGUI.getParentModuleGroupPainter(), conn);
				this.rccList.add(rcc);
				// Only the end opposite epNode is tested for being a smartline node; such a
				// connection gets a DeleteModuleCommand in place of its RemoveConnectionCommand.
				ModuleConnectNode smart_node = null;
				if (conn.getNode1() == epNode && conn.getNode2().isSmartlineNode())
				    smart_node = conn.getNode2();
				else if (conn.getNode2() == epNode && conn.getNode1().isSmartlineNode())
				    smart_node = conn.getNode1();
				
				if (smart_node != null) {
				    // smartline modules are deleted instead of disconnected
				    this.rccList.remove(rcc);
        	        DeleteModuleCommand dmc1 = new DeleteModuleCommand(this.epModGUI.getParentModuleGroupPainter(), smart_node.getModuleGUI());
        	        dmcList.add(dmc1);
				}
			}
			
			// Sub-commands run only after the scan over the node's lines ends: connections first,
			// then smartline module deletions, then the node itself.
			for(RemoveConnectionCommand rcc: this.rccList) {
				rcc.execute();
			}
			for(DeleteModuleCommand dmc: this.dmcList) {
				dmc.execute();
			}
			this.depc = new DeleteExportParameterCommand(this.epNode);
			this.depc.execute();
			
			this.epModGUI.updateModule();
		}
		else {
			// With no node in the GUI, the exported parameter is taken off its owning module, cast
			// to ModuleGroup; a non-null epMG later tells undo that this branch ran.
			this.epMG = (ModuleGroup) this.exportParam.getModule();
			this.epMG.removeParameter(this.exportParam);
		}
		
		this.paramToFix.setExportedParameter(null);
	}
	
	
	@Override
	public void undo() {
		// Undo mirrors execute in reverse: removed lines and deleted modules come back last-in
		// first-out, the nested export removal is undone only after this level is rebuilt, and the
		// export link is set back last.
		if(this.epMG != null) {
			this.epMG.addParameter(this.exportParam);
		}
		else {
			this.depc.undo();
			
			while(this.rccList.size() > 0) 
				this.rccList.removeLast().undo();
			
			while(this.dmcList.size() > 0) 
				this.dmcList.removeLast().undo();
			
			this.epModGUI.updateModule();
		}
		if(this.rpec != null) {
			this.rpec.undo();
		}
		
		this.paramToFix.setExportedParameter(this.exportParam);
	}

	
	@Override
	public String getName() {
		return "Remove Parameter Export";
	}

	
	@Override
	public String getUndoName() {
		return "remove export";
	}

	@Override
	public String getRedoName() {
		return "remove export";
	}
	
	public String toString() {
		return "Remove Parameter Export" ;
	}
	
	
	/**
	 * Deletes one exported parameter from its group and its node from the group's GUI; both are
	 * read at execute time and kept so undo can add them back to the same group and node.
	 */
	private class DeleteExportParameterCommand implements Command {
		
		private ModuleConnectNode nodeToDelete;
		private ExportedParameter ep; 
		private ModuleGroup epModuleGroup;

		public DeleteExportParameterCommand(ModuleConnectNode nodeToDelete) {
			if(nodeToDelete == null)
				throw new NullPointerException();
			this.nodeToDelete = nodeToDelete;
		}
		
		public void execute() {
			this.ep = (ExportedParameter) this.nodeToDelete.getParameter();
			this.epModuleGroup = (ModuleGroup)ep.getModule();
			this.epModuleGroup.removeParameter(this.ep);
			this.nodeToDelete.getModuleGUI().removeNode(this.nodeToDelete.getParameter()); 
			this.nodeToDelete.getModuleGUI().updateConnectNodes();
		}
		
		public void undo() {		
			this.epModuleGroup.addParameter(this.ep);
			this.nodeToDelete.getModuleGUI().addNode(this.nodeToDelete);
			this.nodeToDelete.getModuleGUI().updateConnectNodes();
		}

		public String getName() {
			return "depc";
		}

		public String getUndoName() {
			return "depc";
		}

		public String getRedoName() {
			return "depc";
		}
	}	
}
