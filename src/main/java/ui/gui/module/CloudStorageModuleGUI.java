/*
 * Draws a cloud storage module as a concrete module whose fill colour is replaced after the
 * superclass constructor runs.
 */
package ui.gui.module;

import data.module.Module;

import java.awt.Color;

/**
 * A cloud storage source or sink on the canvas.
 */
public class CloudStorageModuleGUI extends ConcreteModuleGUI {

	public CloudStorageModuleGUI(Module module, ModuleGroupPainter parentMGP) {
		super(module, parentMGP);
		fillColour = new Color(225, 240, 245);
	}
}
