/*
 * Draws a conditional module with the shared module drawing, changing only its fill colour.
 */
package ui.gui.module;

import data.module.Module;

import java.awt.Color;

/**
 * A conditional module on the canvas.
 */
public class ConditionalModuleGUI extends AbstractModuleGUI {

	public ConditionalModuleGUI(Module module, ModuleGroupPainter parentMGP) {
		super(module, parentMGP);
		fillColour = new Color(245, 235, 215);
	}
}
