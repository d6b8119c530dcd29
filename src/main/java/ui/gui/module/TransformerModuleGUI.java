/*
 * Gives transformer modules their own fill colour, set over the base class's fillColour in the
 * constructor.
 */
package ui.gui.module;

import data.module.Module;

import java.awt.Color;

/**
 * A transformer module on the canvas.
 */
public class TransformerModuleGUI extends AbstractModuleGUI {

	public TransformerModuleGUI(Module module, ModuleGroupPainter parentMGP) {
		super(module, parentMGP);
		fillColour = new Color(240, 232, 220);
	}
}
