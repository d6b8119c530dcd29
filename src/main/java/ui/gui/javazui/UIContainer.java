package ui.gui.javazui;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Holds child objects in coordinates relative to its own x and y. Later children are drawn on top
 * and receive mouse events first.
 */
public class UIContainer extends UIBaseObject {
	protected LinkedList<UIObject> ui_objects = new LinkedList<UIObject>();
	protected UIObject current_focus = null;
	protected UIObject last_mouse_hover = null;
	protected Rectangle container_bounds;

	public UIContainer(int _x, int _y, int _width, int _height)
	{
		super(_x, _y, _width, _height);

		has_focus = false;

		this.update();
	}

	public void addObject(UIObject new_object)
	{
		ui_objects.add(new_object);
	}

	/**
	 * Returns the live list, so changes to it change the container.
	 */
	public List<UIObject> getObjects() { return ui_objects; }

	public boolean removeObject(UIObject _object) { return ui_objects.remove(_object); }

	public void clearObjects() { ui_objects.clear(); }

	@Override
	public void setFocus(boolean _b)
	{
		has_focus = _b;
	}
	
	@Override
	public boolean hasFocus()
	{
		return has_focus;
	}
	
	public UIObject getCurrentFocus()
	{
		return current_focus;
	}
	
	/**
	 * Only the old focus is told it lost focus. The caller must call setFocus(true) on the new
	 * one.
	 */
	public void setCurrentFocus(UIObject new_focus)
	{
		if (current_focus != null) {
			current_focus.setFocus(false);
		}
		current_focus = new_focus;
	}

	@Override
	public final void update() {
		bounds.setRect(0, 0, width, height);
		container_bounds = new Rectangle(x, y, width, height);
	}

	@Override
	public Rectangle getBounds() { return container_bounds; }

	@Override
	public void draw(Graphics2D g2)
	{
		// Children draw in local coordinates. The transform is restored so siblings drawn
		// afterwards are not shifted.
		AffineTransform saved_transform = g2.getTransform();
		g2.translate(x, y);
		
		drawBackground(g2);
		
		for (UIObject this_object : ui_objects) {
			// Draw this_object.
			if (this_object.isVisible() == true) {
				this_object.draw(g2);
			}
		}
		
		drawForeground(g2);
		
		g2.setTransform(saved_transform);
	}
	
	public void drawBackground(Graphics2D g2) {}
	
	public void drawForeground(Graphics2D g2) {}

	@Override
	public boolean mouseMoved(int m_x, int m_y)
	{
		boolean captured = false;
		int m_xx = m_x - x;
		int m_yy = m_y - y;
		if (this.contains(m_xx, m_yy)) {
			this.setMouseHover(true);
			// There is no break here: every child sees the move, so each one can update its own
			// hover state. A move inside the container is always consumed.
			ListIterator<UIObject> it = ui_objects.listIterator(ui_objects.size());
			while (it.hasPrevious()) {
				UIObject this_object = it.previous();
				if (this_object.mouseMoved(m_xx, m_yy)) {
					// If a different object was hovered in the last pass, send it a mouseMoved() so it can reset its hover state.
					if (last_mouse_hover != null && last_mouse_hover != this_object) {
						last_mouse_hover.mouseMoved(m_xx, m_yy);
					}
					last_mouse_hover = this_object;
					captured = true;
				}
			}
			captured = true;			
		}
		else {
			this.setMouseHover(false);

			// Check all objects to make sure hover states are correctly reset.
			ListIterator<UIObject> it = ui_objects.listIterator(ui_objects.size());
			while (it.hasPrevious()) {
				UIObject this_object = it.previous();
				this_object.setMouseHover(false);
			}
			captured = false;
		}
		
		return captured;
	}
	
	@Override
	public boolean mousePressed(int m_x, int m_y) {
		//	Compute relative mouse position to container.
		int m_xx = m_x - x;
		int m_yy = m_y - y;

		if (!this.contains(m_xx, m_yy)) {
			return false;
		}

		//		First send to any sub-objects.
		boolean mouse_press_captured = false;

		ListIterator<UIObject> it = ui_objects.listIterator(ui_objects.size());
		// Only the topmost child that accepts the press gets it. A press on empty space clears
		// focus but is still consumed.
		while (it.hasPrevious()) {
			UIObject this_object = it.previous();
			// Pass click to child object.
			if (this_object.mousePressed(m_xx, m_yy)) {
				// If object is focusable, gain focus.
				if (this_object.isFocusable()) {
					// Capture the click and assign focus to captured object.
					setCurrentFocus(this_object);
					this_object.setFocus(true);
				}
				mouse_press_captured = true;
				break;
			}
		}

		//		Capture click on container and lose focus.
		if (!mouse_press_captured && current_focus != null) {
			current_focus.setFocus(false);
			current_focus = null;
		}
		return true;
	}
	
	@Override
	public boolean mouseReleased(int m_x, int m_y)
	{
		// Check focused UIObject.
		if (current_focus != null) {
			// Compute relative mouse position to container.
			int m_xx = m_x - x;
			int m_yy = m_y - y;
			// Send mouseReleased().
			current_focus.mouseReleased(m_xx, m_yy);
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseDoubleClick(int m_x, int m_y)
	{
		//	Compute relative mouse position to container.
		int m_xx = m_x - x;
		int m_yy = m_y - y;
		
		if (!this.contains(m_xx, m_yy)) {
			return false;
		}
		
		// Use reverse-iterator through the list as objects added later will acquire focus earlier.
		ListIterator<UIObject> it = ui_objects.listIterator(ui_objects.size());
		while (it.hasPrevious()) {
			UIObject this_object = it.previous();
			// Pass click to child object.
			if (this_object.mouseDoubleClick(m_xx, m_yy)) {
				return true;
			}
		}
		// Consumed even when no child accepted it, because the point lies inside the container.
		return true;
	}
	
	@Override
	public boolean keyPressed()
	{
		// If some UIObject is focused, end key event there and then.
		if (current_focus != null) {
			current_focus.keyPressed();
			return true;
		}
		
		// Otherwise, go through objects to send the key event.

		boolean captured = false;
		// With no focus, children are tried in the order they were added, which is the opposite of
		// the mouse order.
		for (int i=0; i<ui_objects.size(); i++) {
			UIObject this_ui_object = ui_objects.get(i);
			if (this_ui_object.keyPressed()) {
				captured = true;
				break;
			}
		}
		return captured;
	}
	
	@Override
	public boolean keyReleased()
	{
		// If some UIObject is focused, end key event there and then.
		if (current_focus != null) {
			current_focus.keyReleased();
			return true;
		}

		boolean captured = false;
		for (int i=0; i<ui_objects.size(); i++) {
			UIObject this_ui_object = ui_objects.get(i);
			if (this_ui_object.keyReleased()) {
				captured = true;
				break;
			}
		}
		return captured;
	}
}
