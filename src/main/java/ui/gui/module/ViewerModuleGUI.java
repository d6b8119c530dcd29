package ui.gui.module;

import data.module.Module;

/**
 * A viewer module on the canvas.
 */
public class ViewerModuleGUI extends AbstractModuleGUI {

	public ViewerModuleGUI(Module module, ModuleGroupPainter parentMGP) {
		super(module, parentMGP);
		colour1 = new java.awt.Color(230, 240, 225);
	}
}
