package ui.gui.commands;

import data.Position;
import data.module.Module;
import data.parameter.Parameter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;

import util.ModuleUtils;

/**
 * Command to ungroup a {@link ui.gui.module.ModuleGroupGUI}.
 * @see ui.common.Command
 */
public class UngroupModuleGroupCommand implements Command {
	
	/** The AnnotationGUIs that are part of the ModuleGroup to ungroup. */
	private List<AnnotationGUI> annotationGUIList;
	
	/** The ModuleGUIs that are part of the ModuleGroup to ungroup. */
	private List<ModuleGUI> modGUIList;
	
	/** The Modules that are part of the ModuleGroup to ungroup. */ 
	private List<Module> modulesList, clonedModulesList;
	
	/** The sub-commands that actually do the work for this command. */
	private LinkedList<Command> subCommands;
	
	/** The parent ModuleGroupPainter that the moduleGroup will be ungrouped in. */
	private ModuleGroupPainter parentMGP;
	
	/** The ModuleGroup that will be ungrouped. */
	private ModuleGroupGUI moduleGroupGUI;		
	
	/**
	 * execute looks the group up by this ID instead of reusing the GUI from the constructor, so a
	 * redo acts on whatever GUI currently carries the ID.
	 */
	private String moduleGroupID;
	
	/**
	 * Creates a new UngroupModuleGroupCommand that will ungroup the given ModuleGroup, and put the resulting modules in its parent ModuleGroupPainter.
	 * @param moduleGroup - The ModuleGroup to ungroup.
	 */
	public UngroupModuleGroupCommand(ModuleGroupGUI moduleGroup){
		if(moduleGroup == null)
			throw new IllegalArgumentException("Null moduleGroup is not allowed");
		this.moduleGroupGUI = moduleGroup;
		this.moduleGroupID = moduleGroup.getModule().getID();
		this.parentMGP = moduleGroup.getParentModuleGroupPainter();
		this.subCommands = new LinkedList<Command>();	
	}
	
	/**
	 * Breaks down the ModuleGroup into individual modules.
	 */
	public void execute() {
		this.moduleGroupGUI = (ModuleGroupGUI) parentMGP.getModuleGUIByID(moduleGroupID);
		this.modGUIList = new ArrayList<ModuleGUI>();
		// A copy, so adding modules to parentMGP does not change the list being iterated.
		this.modGUIList.addAll(moduleGroupGUI.getModuleGroupPainter().getModuleGUIs());
		
		int modIndex = 0;
		this.modulesList = new ArrayList<Module>(modGUIList.size());
		this.clonedModulesList = new ArrayList<Module>(modGUIList.size());
		this.annotationGUIList = new ArrayList<AnnotationGUI>();
		this.annotationGUIList.addAll(moduleGroupGUI.getModuleGroupPainter().getAnnotations());
		
		for(ModuleGUI mg: modGUIList) {
			this.modulesList.add(mg.getModule());
		}

		// clone the modules of the group, they are added to the parent group below
		for(ModuleGUI mg: modGUIList) {
			// clonedModulesList is parallel to modulesList: index i holds the clone of the i-th
			// original. Line 710 relies on this.
			clonedModulesList.add(ModuleUtils.clone(mg.getModule()));
		}
		
		int mgX = moduleGroupGUI.getX();
		int mgY = moduleGroupGUI.getY();
		
		// reset cloned module position for 'paste'
		for (Module mod : this.clonedModulesList) {
		    Position p = mod.getPosition(); 
		    // Positions inside the group are relative to it. For example, a group at (100,50) with
		    // a module at (10,20) gives (110,70).
		    mod.setPosition(mgX+p.x,mgY+p.y);
		}
		
		// add cloned modules and connections
		for (Module m : clonedModulesList) {
			// Clones are placed before any connection is made, because MakeConnectionCommand needs
			// their nodes in parentMGP.
			Command command = new AddModuleCommand(parentMGP, m);
			command.execute();
			subCommands.add(command);
		}
		
		// make connections required at this level and to external (already placed) modules
		for (modIndex = 0; modIndex < modulesList.size(); modIndex++) {
			Module mod1 = null;
			Module mod2 = null;
			Parameter p1 = null;
			Parameter p2 = null;
			
			Map<Parameter, ModuleConnectNode> connectNodesMap1 = null;
			Map<Parameter, ModuleConnectNode> connectNodesMap2 = null;
		    
			List<Parameter> parameters = modulesList.get(modIndex).getParameters();
			for (Parameter p: parameters) {
				// for each parameter store a connection list, the list entry refers to
				// the 'higher' depth levels. 0 - source module 1 - parent module group etc
				LinkedList<LinkedList<Parameter>> listOfConnectionsAtEachLevel = new LinkedList<LinkedList<Parameter>>();
				
				// obtain initial set of parameters that this parameter connects to
				LinkedList<Parameter> firstLevelConnections = new LinkedList<Parameter>();
				for(Parameter param: p.getConnections()) {
					firstLevelConnections.add(param);
				}
				// Index 0 holds p's own connections, and index k holds the connections of the k-th
				// export up the chain. If p is exported twice, paramDepth is 2 and there are 3
				// lists.
				listOfConnectionsAtEachLevel.add(firstLevelConnections);
				
				// start with source parameter
				Parameter ep = p;
				int paramDepth = 0;
				while(ep.isExported()) {
					ep = ep.getExport();
					LinkedList<Parameter> higherLevelConnections = new LinkedList<Parameter>();
					for(Parameter param: ep.getConnections()) {
						higherLevelConnections.add(param);
					}
					listOfConnectionsAtEachLevel.add(higherLevelConnections);
					paramDepth++;
				}

				// get the cloned module & parameter from the group we are ungrouping
				mod1 = clonedModulesList.get(modIndex);
				// Clones keep parameter IDs, so the clone's parameter is found by the original's
				// ID.
				p1 = mod1.getParameterByID(p.getID());
		
                if(p1.isExported()) {
               	 // drop the export of the clone, the exports are recreated below
               	 p1.removeExport();
                }
          
                Parameter export = p1;
				Module paramParent = p1.getModule();
				// Starts at paramDepth-1 because the ungrouped level disappears. With paramDepth
				// 2, one export is recreated, at depth 1; with paramDepth 1, none is.
				ModuleGroupPainter traverseLevels = parentMGP;
				
				// recreate exports from clone
				for(int depth = paramDepth-1; depth > 0 && traverseLevels != null; depth--) {
                
					// obtain the child module group GUI
					List<ModuleGUI> childModuleGUIs = traverseLevels.getModuleGUIsList();
					
					for(ModuleGUI cmg: childModuleGUIs) {
						if(cmg.getModule() != paramParent) {
							continue;
						}
						
		                Map<Parameter, ModuleConnectNode> internalConnectNodesMap = cmg.getConnectNodes();
		                Command command = new ExportParameterCommand(internalConnectNodesMap.get(export));
		                command.execute();
		                subCommands.add(command);
		                break;
					}
					
					export.setDepth(depth);
					export = export.getExport();
					paramParent = export.getModule();
					traverseLevels = traverseLevels.getParentModuleGroupPainter();
				}
					
				int connectionDepth = 0;
				for(LinkedList<Parameter> connections: listOfConnectionsAtEachLevel) {
					for(Parameter conn: connections) {
						ModuleGroupPainter mgp = parentMGP;
						Parameter actualParam1 = p1;
						
						// A target inside the ungrouped group is matched to its clone by module
						// ID.
						if (modulesList.contains(conn.getModule())) {
						    // connecting to a module in the group we are ungrouping
						    for (Module m : clonedModulesList) {
						        if (m.getID().equals(conn.getModule().getID())) {
						            mod2 = m;
						            break;
						        }
						    }
						    if (mod2 != null) {
						        p2 = mod2.getParameterByID(conn.getID());
						    }
						}
						else {
							if (p1.isExported()) {
								// walk up the export chain to the level of this connection
								Parameter exportedParameter = p1;
								// For connectionDepth 2, this takes one step up to p1's export and
								// the painter above. Levels 0 and 1 both stay on p1 in parentMGP.
								for(int d = connectionDepth-1; d > 0 && mgp != null; d--) {
									exportedParameter = exportedParameter.getExport();

									mgp = mgp.getParentModuleGroupPainter();
								}
								actualParam1 = exportedParameter;
								mod1 = actualParam1.getModule();
							}

							// check whether parameter is from module at higher level (in scope)
							Module paramParentModule = conn.getModule();
							for(ModuleGUI mg: mgp.getModuleGUIsList()) {
								Module module = mg.getModule();
								if(module == paramParentModule) {
									mod2 = module;
									p2 = conn;
									break;
								}
							}
						}
						
						for(ModuleGUI mg: mgp.getModuleGUIs()) {
							if(mg.getModule() == mod1)
								connectNodesMap1 = mg.getConnectNodes();
							else if(mg.getModule() == mod2)
								connectNodesMap2 = mg.getConnectNodes();
						}
						
						// Both ends of an internal link are visited, so the second visit finds the
						// connection already made and skips it.
						if(!actualParam1.getConnections().contains(p2)) {
	                        Command command = new MakeConnectionCommand(mgp, connectNodesMap1.get(actualParam1), connectNodesMap2.get(p2));
	                        command.execute();
	                        subCommands.add(command);
						}
					}
					connectionDepth++;
				}
			}
		}
		
		// copy the annotations of the group into the parent group
		for (AnnotationGUI a : annotationGUIList) {
            Command command = new AddAnnotationCommand(parentMGP, new AnnotationGUI(a.getAnnotation().clone()).getAnnotation());
            command.execute();
            subCommands.add(command);
		}

		// delete the original module group
		Command command = new DeleteModuleCommand(parentMGP, moduleGroupGUI);
        command.execute();
        subCommands.add(command);
		
		parentMGP.repaint();		
	}
	
	/**
	 * Puts the broken-up modules back into the ModuleGroup.
	 */
	public void undo() {
		while (!subCommands.isEmpty()) {
			// Sub-commands are undone in reverse order, which leaves the list empty for a redo.
			subCommands.removeLast().undo();
		}		
		
		parentMGP.getWorkflow().setCurrentModuleGroupPainter(parentMGP);
		
		for(ModuleGUI mgui: parentMGP.getModuleGUIs()) 
			mgui.setPosition(mgui.getX(), mgui.getY());
		
		parentMGP.repaint();
		
		//clean up the clonedModulesList so that there are no duplicates when this cmd is redone
		this.clonedModulesList.clear();
	}
	
	/** @return The name of this command for use in an undo manager. */
	public String getName() {
		return "Create module group";
	}
	
	/** @return The name that appears in the Edit menu for undo. */
	public String getUndoName() {
		return "create module group";
	}
	
	/** @return The name that appears in the Edit menu for redo. */
	public String getRedoName() {
		return "create module group";
	}
	
	public String toString() {
		return this.getName();
	}
}
