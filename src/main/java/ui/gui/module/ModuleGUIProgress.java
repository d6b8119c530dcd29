/*
 * Keeps a rotation angle that step advances by 15 degrees, wrapping at 360, so 24 steps make a
 * full turn; draw paints a quarter-circle arc at that angle, 4 units outside the given bounds.
 */
package ui.gui.module;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;

/**
 * The spinning arc drawn around a running module; each step turns it a little further.
 */
public class ModuleGUIProgress {

	private static final BasicStroke stroke = new BasicStroke(3.0f);
	private static final Color colour = new Color(90, 170, 90);

	private int angle = 0;

	public void step() {
		angle = (angle + 15) % 360;
	}

	public void reset() {
		angle = 0;
	}

	public void draw(Graphics2D g2, int x, int y, int width, int height) {
		Arc2D.Float arc = new Arc2D.Float(x - 4, y - 4, width + 8, height + 8, -angle, 90, Arc2D.OPEN);
		g2.setStroke(stroke);
		g2.setColor(colour);
		g2.draw(arc);
	}
}
