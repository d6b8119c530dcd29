/*
 * Button that steps through a fixed number of states on each press, wrapping back to 0. Each state
 * has its own background paint style and stroke colour style, which are copied into the inherited
 * UIButton fields whenever the state changes. The constructor does not apply state 0's styles, so
 * the base button's defaults show until the first press or setToggleState call. With freeze on,
 * presses still fire the event but leave the state alone.
 */
package ui.gui.javazui;

import java.awt.event.ActionEvent;

public class UIButtonToggle extends UIButton {
	private int toggle_state;
	private int number_of_toggle_states;
	private boolean toggle_freeze;
	private UIStyleColour stroke_colour_styles[];
	private UIStylePaint background_styles[];

	public UIButtonToggle(int _number_of_toggle_states, int _x, int _y, int _width, int _height) {
		super(_x, _y, _width, _height);

		toggle_state = 0;
		number_of_toggle_states = _number_of_toggle_states;
		// Each state gets its own style objects, so editing one state's style does not alter
		// another's.
		stroke_colour_styles = new UIStyleColour[number_of_toggle_states];
		background_styles = new UIStylePaint[number_of_toggle_states];
		for (int i=0; i<number_of_toggle_states; i++) {
			background_styles[i] = new UIStylePaint();
			stroke_colour_styles[i] = new UIStyleColour();
		}
		toggle_freeze = false;
	}

	public void setToggleFreeze(boolean b) { toggle_freeze = b; }

	/**
	 * Applies the new state's styles at once; the per-state setters below only store styles.
	 */
	public void setToggleState(int new_toggle_state) {
		toggle_state = new_toggle_state;
		background_style = background_styles[toggle_state];
		stroke_colour_style = stroke_colour_styles[toggle_state];
	}

	public void setToggleStateBackground(int _state, UIStylePaint _style) {
		if (_state < 0 || _state >= number_of_toggle_states) {
			return;
		}
		// Storing a style for the current state does not show until that state is applied again.
		background_styles[_state] = _style;
	}

	public void setToggleStateStrokeColour(int _state, UIStyleColour _style) {
		if (_state < 0 || _state >= number_of_toggle_states) {
			return;
		}
		stroke_colour_styles[_state] = _style;
	}

	public int getToggleState() { return toggle_state; }

	public UIStylePaint getToggleStateBackground(int _state) {
		if (_state < 0 || _state >= number_of_toggle_states) {
			return null;
		}
		return background_styles[_state];
	}

	@Override
	public boolean mousePressed(int m_x, int m_y)
	{
		if (this.contains(m_x, m_y)) {
			if (!toggle_freeze) {
				// Wraps around, e.g. with 3 states the sequence is 0, 1, 2, 0.
				toggle_state++;
				if (toggle_state >= number_of_toggle_states) { toggle_state = 0; }
				background_style = background_styles[toggle_state];
				stroke_colour_style = stroke_colour_styles[toggle_state];
			}
			// Fired after the state change, so the listener reads the new value through
			// getToggleState().
			if (action_listener != null) {
				ActionEvent action_event = new ActionEvent(this, 0, "button_pressed");
				action_listener.actionPerformed(action_event);
			}
			return true;
		}
		return false;
	}
}
