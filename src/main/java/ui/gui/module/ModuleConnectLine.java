/*
 * Holds the two ends of one connection, plus the curve and a wider hit area computed from them.
 * Setting either node recomputes the geometry, which is skipped until both ends are set;
 * calculateLines must be called again whenever a node moves. Drawing and hit testing use the
 * cached curve and hit shape, and the colour comes from the bad and selected flags. After release
 * the line neither draws nor hits, since its nodes and hit shape are gone.
 */
package ui.gui.module;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.CubicCurve2D;

/**
 * A line on the canvas between two connection nodes: from an output node to an input node, drawn
 * as a curve that leaves and enters the nodes along the modules' orientation.
 */
public class ModuleConnectLine {

	private static final Color colour = new Color(117, 133, 193);
	private static final Color colour_selected = new Color(200, 200, 40);
	private static final Color colour_bad = Color.RED;
	private static final BasicStroke stroke = new BasicStroke(2.0f);
	/**
	 * Wider than the drawn stroke, so a click within about four units of the curve still selects
	 * the line.
	 */
	private static final BasicStroke hit_stroke = new BasicStroke(8.0f);

	private ModuleConnectNode node1;
	private ModuleConnectNode node2;
	private CubicCurve2D.Float curve = new CubicCurve2D.Float();
	private Shape hit_shape;
	private boolean bad_connection = false;
	private boolean selected = false;

	public ModuleConnectLine() {
	}

	public void setNode1(ModuleConnectNode node) {
		node1 = node;
		calculateLines();
	}

	public void setNode2(ModuleConnectNode node) {
		node2 = node;
		calculateLines();
	}

	public ModuleConnectNode getNode1() {
		return node1;
	}

	public ModuleConnectNode getNode2() {
		return node2;
	}

	public void setBadConnection(boolean bad) {
		bad_connection = bad;
	}

	public void setSelected(boolean _selected) {
		selected = _selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isConnectedTo(ModuleGUI module) {
		return (node1 != null && node1.getModuleGUI() == module) || (node2 != null && node2.getModuleGUI() == module);
	}

	/**
	 * Recomputes the curve from the current node positions.
	 */
	public void calculateLines() {
		if (node1 == null || node2 == null) {
			return;
		}
		ModuleConnectNode from = node1;
		ModuleConnectNode to = node2;
		// When node1's parameter is an input, the ends are swapped, so the curve always runs from
		// output to input whatever order the nodes were set in.
		if (node1.getParameter() != null && node1.getParameter().isInput()) {
			from = node2;
			to = node1;
		}
		float x1 = from.x + from.width / 2.0f;
		float y1 = from.y + from.height / 2.0f;
		float x2 = to.x + to.width / 2.0f;
		float y2 = to.y + to.height / 2.0f;
		// Control points stand off at least 30 units, or half the gap along the flow direction;
		// ends 200 apart vertically give a bend of 100, ends 40 apart give 30.
		float bend = Math.max(30.0f, Math.abs(y2 - y1) / 2.0f);
		// Rectangle-shaped modules connect top to bottom, so the curve leaves downward and enters
		// from above; other orientations bend along x instead.
		if (from.getOrientation() == ModuleGUI.MODULESHAPE_RECTANGLE) {
			curve.setCurve(x1, y1, x1, y1 + bend, x2, y2 - bend, x2, y2);
		} else {
			bend = Math.max(30.0f, Math.abs(x2 - x1) / 2.0f);
			curve.setCurve(x1, y1, x1 + bend, y1, x2 - bend, y2, x2, y2);
		}
		hit_shape = hit_stroke.createStrokedShape(curve);
	}

	public boolean contains(double x, double y) {
		return hit_shape != null && hit_shape.contains(x, y);
	}

	public Rectangle getBounds() {
		return hit_shape == null ? new Rectangle() : hit_shape.getBounds();
	}

	public void draw(Graphics2D g2) {
		if (node1 == null || node2 == null) {
			return;
		}
		g2.setStroke(stroke);
		// A bad connection is shown in red even when it is selected.
		if (bad_connection) {
			g2.setColor(colour_bad);
		} else if (selected) {
			g2.setColor(colour_selected);
		} else {
			g2.setColor(colour);
		}
		g2.draw(curve);
	}

	public void release() {
		node1 = null;
		node2 = null;
		hit_shape = null;
	}
}
