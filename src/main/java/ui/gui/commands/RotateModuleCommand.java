package ui.gui.commands;

import ui.common.Command;
import ui.gui.module.ModuleGUI;

/**
 * Command to rotate a {@link ModuleGUI}.
 * 
 */
public class RotateModuleCommand implements Command {

	/** The ModuleGUI to rotate. */
	private ModuleGUI moduleGUI;

	/** The orientation before rotating, for undo. */
	private int previous_orientation;

	/**
	 * Creates a new RotateModuleCommand that will rotate the given ModuleGUI.
	 * 
	 * @param moduleGUI
	 *            - The ModuleGUI to rotate.
	 */
	public RotateModuleCommand(ModuleGUI moduleGUI) {
		this.moduleGUI = moduleGUI;
		// Captured at construction, so undo restores this value even if the orientation changed
		// before execute ran.
		previous_orientation = moduleGUI.getOrientation();
	}

	/**
	 * Switches the ModuleGUI to the next orientation (0 or 1).
	 */
	public void execute() {
		// Cycles 0 to 1 and 1 to 0. For example, 1 + 1 = 2 exceeds 1 and wraps to 0.
		int orientation = moduleGUI.getOrientation() + 1;
		if (orientation > 1)
			orientation = 0;

		moduleGUI.setOrientation(orientation);
		moduleGUI.update();
		// Connect nodes are updated after the module, so they follow the new orientation.
		moduleGUI.updateConnectNodes();
	}

	/**
	 * Recreates this ModuleGUI with the old orientation.
	 */
	public void undo() {
		moduleGUI.setOrientation(previous_orientation);
		moduleGUI.update();
		moduleGUI.updateConnectNodes();
	}

	/** @return The name of this command for use in an undo manager. */
	public String getName() {
		return "Rotate Module";
	}

	/** @return The name that appears in the Edit menu for undo. */
	public String getUndoName() {
		return "rotate module";
	}

	/** @return The name that appears in the Edit menu for redo. */
	public String getRedoName() {
		return "rotate module";
	}

	public String toString() {
		return "Rotate module\n";
	}

}
