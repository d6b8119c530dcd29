package ui.gui.module;

import data.module.Module;

/**
 * A transformer module on the canvas.
 */
public class TransformerModuleGUI extends AbstractModuleGUI {

	public TransformerModuleGUI(Module module, ModuleGroupPainter parentMGP) {
		super(module, parentMGP);
		colour1 = new java.awt.Color(240, 232, 220);
	}
}
