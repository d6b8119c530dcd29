/*
 * Groups the enabled, disabled, hover and selected paints of a widget; the one-paint constructor
 * uses it for every state, and the empty one leaves all four null.
 */
package ui.gui.javazui;

import java.awt.Paint;

/**
 * One paint per widget state.
 */
public class UIStylePaint {

	public Paint enabled;
	public Paint disabled;
	public Paint hover;
	public Paint selected;

	public UIStylePaint() {
	}

	public UIStylePaint(Paint p) {
		enabled = p;
		disabled = p;
		hover = p;
		selected = p;
	}
}
