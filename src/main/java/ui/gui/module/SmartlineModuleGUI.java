/*
 * Draws a module as a fixed 14-pixel dot and pins all its connection nodes to the dot's centre,
 * overriding the base class's module update, node layout and painting.
 */
package ui.gui.module;

import data.module.Module;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

/**
 * A smartline (a converter placed on a connection) on the canvas: a small dot on the line, with
 * 1x1 nodes so the line runs through it.
 */
public class SmartlineModuleGUI extends AbstractModuleGUI {

	private static final int SIZE = 14;

	public SmartlineModuleGUI(Module module, ModuleGroupPainter parentMGP) {
		super(module, parentMGP);
	}

	@Override
	public void updateModule() {
		super.updateModule();
		// Marks every node as a smartline node after the base update, then places them all.
		for (ModuleConnectNode node : connect_nodes.values()) {
			if (!node.isSmartlineNode()) {
				node.setSmartlineNode();
			}
		}
		updateConnectNodes();
	}

	@Override
	public void updateConnectNodes() {
		width = SIZE;
		height = SIZE;
		for (ModuleConnectNode node : connect_nodes.values()) {
			// All nodes share the centre point: a dot at (100, 40) puts them at (107, 47).
			node.setPosition(x + SIZE / 2, y + SIZE / 2);
		}
		setRedrawNeeded(true);
	}

	@Override
	public void draw(Graphics2D g2) {
		Ellipse2D.Float dot = new Ellipse2D.Float(x, y, SIZE, SIZE);
		// The execution status colour replaces the fixed fill while status is shown.
		g2.setColor(isShowingExecutionStatus() ? getStatusColor() : new Color(117, 133, 193));
		g2.fill(dot);
		if (isSelected()) {
			g2.setColor(ModuleConnectNode.colour_module_selected);
			g2.draw(dot);
		}
		setRedrawNeeded(false);
	}
}
