package ui.gui.commands;

import java.util.Iterator;
import java.util.List;

import ui.common.Command;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;

/**
 * Command to show the annotations of a {@link ModuleGroupPainter}.
 * @see ui.common.Command
 */
public class ShowAnnotationsCommand implements Command {
	
	/** The ModuleGroupPainter to display the annotations of. */
	private ModuleGroupPainter moduleGroupPainter;
	
	/**
	 * Creates a new ShowAnnotationsCommand for the given ModuleGroupPainter.
	 * @param moduleGroupPainter - The ModuleGroupPainter to display the annotations of.
	 */
	public ShowAnnotationsCommand (ModuleGroupPainter moduleGroupPainter) {
		this.moduleGroupPainter = moduleGroupPainter;
	}

	/**
	 * Shows the annotations of the ModuleGroupPainter.
	 */
	public void execute() {
		
		List<ModuleGUI> moduleGUIs = moduleGroupPainter.getModuleGUIs();
		// Only direct children are checked; a group whose annotations are already visible is not
		// toggled.
		Iterator moduleGUI_iterator = moduleGUIs.iterator();
		
		while(moduleGUI_iterator.hasNext()) {
			
			ModuleGUI m = (ModuleGUI)moduleGUI_iterator.next();
			
			/* open up the annotations of inner-groups */
			if(m instanceof ModuleGroupGUI) {
				ModuleGroupPainter nestedGroupPainter = m.getModuleGroupPainter();
				if(!nestedGroupPainter.getModuleGroup().areAnnotationsVisible()) 
					nestedGroupPainter.changeAnnotationVisibility();
			}
		}
		
		// Set directly, not toggled, so execute always ends with this group visible.
		moduleGroupPainter.getModuleGroup().setAnnotationVisibility(true);
		moduleGroupPainter.repaint();
		
		// refresh toolbar menu button
		moduleGroupPainter.getWorkflow().updateMenu();
	}

	/**
	 * Hides the annotations of the ModuleGroupPainter again.
	 */
	public void undo() {
		
		// Undo hides every nested group's annotations, including groups that were already visible
		// before execute.
		List<ModuleGUI> moduleGUIs = moduleGroupPainter.getModuleGUIs();
		Iterator moduleGUI_iterator = moduleGUIs.iterator();
		
		while(moduleGUI_iterator.hasNext()) {
			
			ModuleGUI m = (ModuleGUI)moduleGUI_iterator.next();
			
			if(m instanceof ModuleGroupGUI) {
				ModuleGroupPainter nestedGroupPainter = m.getModuleGroupPainter();
				if(nestedGroupPainter.getModuleGroup().areAnnotationsVisible())
					nestedGroupPainter.changeAnnotationVisibility();
			}
		}
		
		
		moduleGroupPainter.getModuleGroup().setAnnotationVisibility(false);
		moduleGroupPainter.repaint();
		
		// refresh toolbar menu button
		moduleGroupPainter.getWorkflow().updateMenu();
	}
	
	/** @return The name of this command for use in an undo manager. */
	public String getName() {
		return "Show annotations";
	}
	
	/** @return The name that appears in the Edit menu for undo. */
	public String getUndoName() {
		return "hide annotations";
	}
	
	/** @return The name that appears in the Edit menu for redo. */
	public String getRedoName() {
		return "show annotations";
	}
}
