/*
 * Draws a data source or sink, and can reset it to how it looked before a run.
 */
package ui.gui.module;

import data.module.Module;

import java.awt.Color;

/**
 * A data source or sink on the canvas.
 */
public class DataModuleGUI extends AbstractModuleGUI {

	/**
	 * Kept as a constant so the reset can put back the initial fill colour.
	 */
	private static final Color DATA_COLOUR = new Color(225, 245, 230);

	public DataModuleGUI(Module module, ModuleGroupPainter parentMGP) {
		super(module, parentMGP);
		fillColour = DATA_COLOUR;
	}

	/**
	 * Clears what a run showed on the data source or sink.
	 */
	public void resetDataModules() {
		clearExecutionStatusMap();
		setShowExecutionStatus(false);
		fillColour = DATA_COLOUR;
	}
}
