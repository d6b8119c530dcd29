/*
 * Holds a widget's position and size in public fields and mirrors them into a Rectangle2D used for
 * hit tests. It also keeps flags for visibility, focus, enablement, selection, hover and a pending
 * update. setPosition and setDimensions write the fields and then call update, which subclasses
 * override to recompute their content before refreshing the bounds. Mouse handling here only
 * tracks hover; the other event methods return false, and draw paints nothing.
 */
package ui.gui.javazui;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * Base of the Graphics2D widgets: position, size, bounds and the hover, focus, enable and
 * selection states.
 */
public abstract class UIBaseObject implements UIObject {

	public int x;
	public int y;
	public int width;
	public int height;

	/**
	 * Hit-test rectangle; if x, y, width or height are written directly it goes stale until update
	 * runs.
	 */
	protected Rectangle2D bounds;

	protected boolean visible = true;
	protected boolean focusable = false;
	protected boolean has_focus = false;
	protected boolean enable = true;
	protected boolean selected = false;
	protected boolean mouse_hover = false;
	/**
	 * Raised by subclasses when a change needs recomputing before the next draw; this class only
	 * reports it.
	 */
	protected boolean update_needed = false;

	// Subclasses call update() themselves once their own fields are set.
	public UIBaseObject(int _x, int _y, int _width, int _height) {
		x = _x;
		y = _y;
		width = _width;
		height = _height;
		bounds = new Rectangle2D.Float(x, y, width, height);
	}

	public void update() {
		bounds.setRect(x, y, width, height);
	}

	public Rectangle getBounds() {
		// Built fresh from the fields rather than from bounds, so it reflects direct field writes
		// at once and callers may change it freely.
		return new Rectangle(x, y, width, height);
	}

	public boolean contains(int m_x, int m_y) {
		// Uses the float bounds, whose test excludes the right and bottom edges.
		return bounds.contains(m_x, m_y);
	}

	public void setPosition(int _x, int _y) {
		x = _x;
		y = _y;
		update();
	}

	public void setDimensions(int _width, int _height) {
		width = _width;
		height = _height;
		update();
	}

	public void setSelected(boolean _selected) {
		selected = _selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setVisible(boolean _visible) {
		visible = _visible;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public boolean isFocusable() {
		return focusable;
	}

	@Override
	public void setFocus(boolean _b) {
		has_focus = _b;
	}

	@Override
	public boolean hasFocus() {
		return has_focus;
	}

	@Override
	public void setMouseHover(boolean _b) {
		mouse_hover = _b;
	}

	public boolean isUpdateNeeded() {
		return update_needed;
	}

	@Override
	public void draw(Graphics2D g2) {
	}

	@Override
	public boolean mouseMoved(int m_x, int m_y) {
		// Returns true while the pointer is inside the bounds and false once it leaves.
		setMouseHover(contains(m_x, m_y));
		return mouse_hover;
	}

	@Override
	public boolean mousePressed(int m_x, int m_y) {
		return false;
	}

	@Override
	public boolean mouseReleased(int m_x, int m_y) {
		return false;
	}

	@Override
	public boolean mouseDoubleClick(int m_x, int m_y) {
		return false;
	}

	@Override
	public boolean keyPressed() {
		return false;
	}

	@Override
	public boolean keyReleased() {
		return false;
	}
}
