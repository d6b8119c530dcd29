/*
 * Draws a group as a module with a second, inset outline, and its constructor builds the painter
 * for the group's inner canvas, passing itself as that canvas's owning module GUI. The module
 * passed in must be a ModuleGroup or the cast fails. release frees the inner canvas before the
 * group's own state.
 */
package ui.gui.module;

import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.Parameter;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A module group on the canvas. It owns the painter of the group's own canvas, which lives as
 * long as the group GUI, whether it is shown or not; double-clicking the group shows it.
 */
public class ModuleGroupGUI extends AbstractModuleGUI {

	private final ModuleGroupPainter groupPainter;

	public ModuleGroupGUI(Module module, ModuleGroupPainter parentMGP) {
		super(module, parentMGP);
		fillColour = new Color(215, 222, 240);
		// Without a parent canvas there is no workflow to pass down, so the inner painter gets
		// null.
		groupPainter = new ModuleGroupPainter((ModuleGroup) module, parentMGP,
				parentMGP == null ? null : parentMGP.getWorkflow(), this);
	}

	@Override
	public ModuleGroupPainter getModuleGroupPainter() {
		return groupPainter;
	}

	/**
	 * Group parameters that are exported get a node.
	 */
	@Override
	protected boolean showsNode(Parameter p) {
		return true;
	}

	@Override
	public void draw(Graphics2D g2) {
		super.draw(g2);
		// A second outline marks a group.
		g2.setColor(getOutlineColor());
		g2.drawRoundRect(x + 3, y + 3, width - 6, height - 6, 10, 10);
	}

	@Override
	public void release() {
		groupPainter.release();
		super.release();
	}
}
