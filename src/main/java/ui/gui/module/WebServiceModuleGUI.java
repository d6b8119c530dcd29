/*
 * Gives web-service modules their own fill colour, overwriting fillColour once the base
 * constructor has run.
 */
package ui.gui.module;

import data.module.Module;

import java.awt.Color;

/**
 * A web-service module on the canvas.
 */
public class WebServiceModuleGUI extends AbstractModuleGUI {

	public WebServiceModuleGUI(Module module, ModuleGroupPainter parentMGP) {
		super(module, parentMGP);
		fillColour = new Color(232, 225, 245);
	}
}
