/*
 * Groups the stroke drawn in each widget state. The no-argument form shares one BasicStroke
 * instance, an immutable type, among all four fields; the four-argument form stores each stroke as
 * given, nulls included.
 */
package ui.gui.javazui;

import java.awt.BasicStroke;

/**
 * One stroke per widget state. The no-argument form gives a 1 px stroke for every state.
 */
public class UIStyleStroke {

	public BasicStroke enabled;
	public BasicStroke disabled;
	public BasicStroke hover;
	public BasicStroke selected;

	public UIStyleStroke() {
		BasicStroke s = new BasicStroke(1.0f);
		enabled = s;
		disabled = s;
		hover = s;
		selected = s;
	}

	public UIStyleStroke(BasicStroke _enabled, BasicStroke _disabled, BasicStroke _hover, BasicStroke _selected) {
		enabled = _enabled;
		disabled = _disabled;
		hover = _hover;
		selected = _selected;
	}
}
