/*
 * Groups the enabled, disabled, hover and selected colours of a widget. The one-colour constructor
 * uses that colour for all four. toPaint copies the four into a UIStylePaint, since every Color is
 * a Paint.
 */
package ui.gui.javazui;

import java.awt.Color;

/**
 * One colour per widget state.
 */
public class UIStyleColour {

	public Color enabled;
	public Color disabled;
	public Color hover;
	public Color selected;

	public UIStyleColour() {
	}

	public UIStyleColour(Color c) {
		enabled = c;
		disabled = c;
		hover = c;
		selected = c;
	}

	public UIStylePaint toPaint() {
		UIStylePaint p = new UIStylePaint();
		p.enabled = enabled;
		p.disabled = disabled;
		p.hover = hover;
		p.selected = selected;
		return p;
	}
}
