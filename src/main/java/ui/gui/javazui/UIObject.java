/*
 * Contract between a Graphics2D container and its widgets: the container draws them and passes on
 * mouse positions and key events. Each event method returns a boolean, which UIBaseObject sets to
 * false for the events it ignores and, for mouse moves, to true while the pointer hovers.
 */
package ui.gui.javazui;

import java.awt.Graphics2D;

/**
 * An element drawn with Graphics2D that takes mouse and key events from its container.
 */
public interface UIObject {

	public void draw(Graphics2D g2);

	public boolean isVisible();

	public boolean isFocusable();

	public void setFocus(boolean _b);

	public boolean hasFocus();

	public void setMouseHover(boolean _b);

	public boolean mouseMoved(int m_x, int m_y);

	public boolean mousePressed(int m_x, int m_y);

	public boolean mouseReleased(int m_x, int m_y);

	public boolean mouseDoubleClick(int m_x, int m_y);

	public boolean keyPressed();

	public boolean keyReleased();
}
