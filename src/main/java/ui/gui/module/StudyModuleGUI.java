/*
 * Gives study modules a fixed fill colour, kept in one constant so resetSturyErrorColor restores
 * exactly what the constructor set.
 */
package ui.gui.module;

import data.module.Module;

import java.awt.Color;

/**
 * A study data source on the canvas.
 */
public class StudyModuleGUI extends AbstractModuleGUI {

	private static final Color STUDY_COLOUR = new Color(225, 240, 245);

	public StudyModuleGUI(Module module, ModuleGroupPainter parentMGP) {
		super(module, parentMGP);
		fillColour = STUDY_COLOUR;
	}

	/**
	 * Takes back the error colour a failed study check gave the module.
	 */
	public void resetSturyErrorColor() {
		fillColour = STUDY_COLOUR;
	}
}
