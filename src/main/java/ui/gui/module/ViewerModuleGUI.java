/*
 * Gives viewer modules their own fill colour by setting fillColour after the base constructor
 * runs.
 */
package ui.gui.module;

import data.module.Module;

import java.awt.Color;

/**
 * A viewer module on the canvas.
 */
public class ViewerModuleGUI extends AbstractModuleGUI {

	public ViewerModuleGUI(Module module, ModuleGroupPainter parentMGP) {
		super(module, parentMGP);
		fillColour = new Color(230, 240, 225);
	}
}
