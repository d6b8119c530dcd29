/*
 * Passes position and size to UIBaseObject, and its update only refreshes the hit-test bounds from
 * them.
 */
package ui.gui.javazui;

/**
 * Base of the widgets that draw their own shapes (rather than images).
 */
public abstract class UIBaseG2DObject extends UIBaseObject {

	public UIBaseG2DObject(int _x, int _y, int _width, int _height) {
		super(_x, _y, _width, _height);
	}

	@Override
	public void update() {
		super.update();
	}
}
