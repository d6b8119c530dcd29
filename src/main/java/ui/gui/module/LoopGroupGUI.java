/*
 * Draws a loop group exactly as a module group, with its own nested canvas, differing only in fill
 * colour.
 */
package ui.gui.module;

import data.module.Module;

import java.awt.Color;

/**
 * A loop group on the canvas; walked like any module group.
 */
public class LoopGroupGUI extends ModuleGroupGUI {

	public LoopGroupGUI(Module module, ModuleGroupPainter parentMGP) {
		super(module, parentMGP);
		fillColour = new Color(225, 215, 240);
	}
}
