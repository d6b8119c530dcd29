package ui.gui.module;

import data.module.Module;

/**
 * A cloud storage source or sink on the canvas.
 */
public class CloudStorageModuleGUI extends ConcreteModuleGUI {

	public CloudStorageModuleGUI(Module module, ModuleGroupPainter parentMGP) {
		super(module, parentMGP);
		colour1 = new java.awt.Color(225, 240, 245);
	}
}
