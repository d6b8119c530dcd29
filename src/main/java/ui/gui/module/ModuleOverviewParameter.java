/*
 * Displays one module parameter as a row: a background button for row selection, a three-state
 * enable toggle, and labels for the parameter's name, its command-line switch and its value. The
 * constructor builds and positions these children and fills the shared static fonts and colour
 * styles. setParameter then colours the row for input or output, composes the switch and value
 * text, and sets the toggle from the parameter's exported, enabled and required flags. setState
 * goes the other way, writing a toggle state (0 off, 1 enabled, 2 exported) back to the parameter.
 * Both setState and isEnabled read the parameter, so setParameter must run first.
 */
package ui.gui.module;

import data.Variable;
import data.parameter.Parameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.List;

import ui.gui.FontManager;
import ui.gui.javazui.UIButton;
import ui.gui.javazui.UIButtonToggle;
import ui.gui.javazui.UIContainer;
import ui.gui.javazui.UILabel;
import ui.gui.javazui.UIStyleColour;
import ui.gui.javazui.UIStylePaint;
import ui.gui.javazui.UIStyleStroke;

public class ModuleOverviewParameter extends UIContainer
{

	/**
	 * Shared by every instance and reassigned by each constructor call, so the last constructed
	 * row decides the fonts used by later setParameter calls.
	 */
	public static Font parameter_name_font;
	public static Font parameter_type_font;
	public static Font parameter_value_font;
	public static Font parameter_switch_font;
	/**
	 * Also reassigned on every construction; setParameter uses the first two for the name label,
	 * and reuses the name label's colour for the switch and value labels.
	 */
	public static Color normal_colour;
	public static Color output_colour;
	public static Color error_colour;

	/**
	 * Unlike the fonts, these styles are created only once, by the first constructor call, and
	 * later rows share the same objects.
	 */
	public static UIStyleColour background_input_style;
	public static UIStyleColour background_output_style;
	public static UIStyleColour enable_input_style;
	public static UIStyleColour enable_output_style;

	private Parameter parameter;
	private UILabel parameter_name_label;
	private UILabel parameter_switch_label;
	private UILabel parameter_value_label;
	private UIButton background_button;
	private UIButtonToggle parameter_enable_button;

	public ModuleOverviewParameter(int _x, int _y, int _width, int _height)
	{
		super(_x, _y, _width, _height);

		parameter_name_font = FontManager.getInstance().getFont("Gill Sans", Font.BOLD, 11);
		parameter_switch_font = FontManager.getInstance().getFont("Gill Sans", Font.BOLD, 10);
		parameter_value_font = FontManager.getInstance().getFont("Gill Sans", Font.BOLD, 10);
		parameter_type_font = FontManager.getInstance().getFont("Gill Sans", Font.ITALIC, 11);

		normal_colour = new Color(0.2f, 0.2f, 0.4f);
		output_colour = new Color(0.4f, 0.2f, 0.2f);
		error_colour = new Color(0.8f, 0.2f, 0.2f);

		if (background_input_style == null) {
			background_input_style = new UIStyleColour();
			background_input_style.enabled = new Color(0.0f, 0.0f, 0.0f, 0.00f);
			background_input_style.selected = new Color(0.1f, 0.1f, 0.4f, 0.20f);
			background_input_style.hover = new Color(0.1f, 0.1f, 0.4f, 0.10f);
		}

		if (background_output_style == null) {
			background_output_style = new UIStyleColour();
			background_output_style.enabled = new Color(0.0f, 0.0f, 0.0f, 0.00f);
			background_output_style.selected = new Color(0.4f, 0.1f, 0.1f, 0.30f);
			background_output_style.hover = new Color(0.4f, 0.1f, 0.1f, 0.10f);
		}

		if (enable_input_style == null) {
			enable_input_style = new UIStyleColour();
			enable_input_style.enabled = new Color(1.0f, 1.0f, 1.0f, 0.50f);
			enable_input_style.selected = new Color(0.4f, 0.4f, 0.7f, 0.66f);
			enable_input_style.hover = new Color(0.4f, 0.4f, 0.7f, 0.10f);
		}

		if (enable_output_style == null) {
			enable_output_style = new UIStyleColour();
			enable_output_style.enabled = new Color(1.0f, 1.0f, 1.0f, 0.50f);
			enable_output_style.selected = new Color(0.7f, 0.4f, 0.4f, 0.66f);
			enable_output_style.hover = new Color(0.7f, 0.4f, 0.4f, 0.10f);
		}

		background_button = new UIButton(0, 0, width, height);
		background_button.setStrokeStyle(new UIStyleStroke(null, null, null, new BasicStroke(1.0f)));
		background_button.setStrokeColourStyle(new UIStyleColour(Color.LIGHT_GRAY));
		addObject(background_button);

		// Vertical offset that centres a 12 pixel box, e.g. height 24 gives (24 - 12) / 2 = 6.
		int margin = (height - 12) / 2;
		parameter_enable_button = new UIButtonToggle(3, margin + 3, margin, 12, 12);
		UIStylePaint box_colour_style = new UIStylePaint(new Color(0.0f, 0.0f, 0.0f));
		UIStyleColour colour_style = new UIStyleColour(new Color(0.0f, 0.0f, 0.0f));
		// All three toggle states get the same black outline; their backgrounds are set per
		// parameter in setParameter.
		parameter_enable_button.setToggleStateStrokeColour(0, colour_style);
		parameter_enable_button.setToggleStateStrokeColour(1, colour_style);
		parameter_enable_button.setToggleStateStrokeColour(2, colour_style);
		addObject(parameter_enable_button);

		// Lay out the labels to the right of the enable button
		float xx = parameter_enable_button.width + 5 + 6;
		// Columns run left to right: name (115 wide), then a 5 pixel gap, switch at +120 (55
		// wide), then value at +180, which takes whatever width remains.
		float yy = 1;
		parameter_name_label = new UILabel();
		parameter_name_label.setFont(parameter_name_font);
		parameter_name_label.setPosition((int) xx, (int) yy);

		// Each label runs from y = 1 to the bottom of the row.
		parameter_name_label.setDimensions(115, (int) (height - yy));
		addObject(parameter_name_label);

		xx += 120;

		parameter_switch_label = new UILabel();
		parameter_switch_label.setPosition((int) xx, (int) yy);
		parameter_switch_label.setDimensions(55, (int) (height - yy));
		addObject(parameter_switch_label);

		xx += 60;

		parameter_value_label = new UILabel();
		parameter_value_label.setPosition((int) xx, (int) yy);
		parameter_value_label.setDimensions((int) (width - xx), (int) (height - yy));
		addObject(parameter_value_label);

	}

	public ModuleOverviewParameter(int _x, int _y, int _width, int _height, Parameter _p)
	{
		this(_x, _y, _width, _height);
		setParameter(_p);
	}

	public final void setParameter(Parameter _p)
	{
		// The parameter is dereferenced straight away, so a null argument is not accepted.
		parameter = _p;

		parameter_name_label.setText(parameter.getName());

		if (parameter.isInput()) {
			parameter_name_label.setColour(normal_colour);

			// State 0 uses the full style, while states 1 and 2 use only its selected colour;
			// required parameters override 1 and 2 further down.
			parameter_enable_button.setToggleStateBackground(0, enable_input_style.toPaint());
			parameter_enable_button.setToggleStateBackground(1, new UIStylePaint(enable_input_style.selected));
			parameter_enable_button.setToggleStateBackground(2, new UIStylePaint(enable_input_style.selected));

			background_button.setBackgroundPaintStyle(background_input_style.toPaint());
			// Changes the existing stroke style in place so the selected outline matches the input
			// or output tint.
			background_button.getStrokeColourStyle().selected = background_input_style.selected;

		} else {
			parameter_name_label.setColour(output_colour);

			parameter_enable_button.setToggleStateBackground(0, enable_output_style.toPaint());
			parameter_enable_button.setToggleStateBackground(1, new UIStylePaint(enable_output_style.selected));
			parameter_enable_button.setToggleStateBackground(2, new UIStylePaint(enable_output_style.selected));

			background_button.setBackgroundPaintStyle(background_output_style.toPaint());
			background_button.getStrokeColourStyle().selected = background_output_style.selected;
		}

		// Work out and draw the parameter value label
		boolean first_value = true;
		String combined_value = "";
		List<Variable> values = parameter.getValues();

		// Joins non-empty interpreted values with ", ", skipping null or empty ones without
		// leaving a stray comma, e.g. "a", "", "b" gives "a, b".
		for (Variable v : values) {
			String value = v.getInterpretedValue();
			if (value != null && value.length() != 0) {
				if (!first_value)
					combined_value += ", ";

				combined_value += value;
				first_value = false;
			}
		}

		// With a prefix, the switch label uses the name colour; otherwise it shows "(none)" in
		// grey italics.
		if (parameter.getCLPrefix().length() > 0) {
			parameter_switch_label.setColour(parameter_name_label.getColour());
			parameter_switch_label.setFont(parameter_switch_font);
			parameter_switch_label.setText(parameter.getCLPrefix());
		}
		else
		{
			parameter_switch_label.setColour(Color.GRAY);
			parameter_switch_label.setFont(parameter_type_font);
			parameter_switch_label.setText("(none)");
		}

		// The value text comes from the first case that applies: joined values, then the number of
		// connections, then a grey description of the parameter's type.
		if (combined_value.length() != 0) {
			parameter_value_label.setColour(parameter_name_label.getColour());
			parameter_value_label.setFont(parameter_value_font);
			parameter_value_label.setText(combined_value);
		}
		else if (parameter.getConnections() != null && parameter.getConnections().size() > 0)
		{
			parameter_value_label.setColour(parameter_name_label.getColour());
			parameter_value_label.setFont(parameter_value_font);
			// Chooses singular or plural, e.g. 3 connections give "< 3 Connections >".
			if (parameter.getConnections().size() == 1) {
				parameter_value_label.setText("< 1 Connection >");
			} else {
				parameter_value_label.setText("< " + parameter.getConnections().size() + " Connections >");
			}
		}
		else
		{
			parameter_value_label.setColour(Color.GRAY);
			parameter_value_label.setFont(parameter_type_font);
			// If its a list file
			String list = "";
			if (parameter.isListFile()) {
				list = " list";
			}

			// File parameters list cardinality, an optional list marker and the file types, e.g.
			// cardinality 1, a list file and types txt and csv give "(1) list txt, csv".
			if (parameter.getParameterType().equals("File")) {
				StringBuilder sb = new StringBuilder();
				sb.append("(" + parameter.getCardinality() + ")" + list + " ");
				int size = parameter.getFileTypes().size();
				for (int i = 0; i < size; i++) {
					sb.append(parameter.getFileTypes().get(i));
					if (i + 1 < size) {
						sb.append(", ");
					}
				}

				parameter_value_label.setText(sb.toString());
			} else if (parameter.getCardinality() == 0) {
				parameter_value_label.setText("Flag");
			} else {
				parameter_value_label.setText(" (" + parameter.getCardinality() + ")" + list + parameter.getParameterType());
			}
		}

		// Set the state of the parameter button
		if (parameter.isRequired()) {
			// Required parameters get solid colours for states 1 and 2 in place of the translucent
			// selected ones; the solid colours equal normal_colour and output_colour.
			if (parameter.isInput()) {
				parameter_enable_button.setToggleStateBackground(1, new UIStylePaint(new Color(0.2f, 0.2f, 0.4f)));
				parameter_enable_button.setToggleStateBackground(2, new UIStylePaint(new Color(0.2f, 0.2f, 0.4f)));
			} else {
				parameter_enable_button.setToggleStateBackground(1, new UIStylePaint(new Color(0.4f, 0.2f, 0.2f)));
				parameter_enable_button.setToggleStateBackground(2, new UIStylePaint(new Color(0.4f, 0.2f, 0.2f)));
			}
		}

		// Exported wins over enabled. Because required counts as enabled, setParameter never
		// leaves a required parameter in state 0.
		if (parameter.isExported()) {
			parameter_enable_button.setEnablePara(true);
			parameter_enable_button.setExportPara(true);
			parameter_enable_button.setToggleState(2);
		}
		else if (parameter.isEnabled() || parameter.isRequired())
		{
			parameter_enable_button.setEnablePara(true);
			parameter_enable_button.setExportPara(false);
			parameter_enable_button.setToggleState(1);
		}
		else
		{
			parameter_enable_button.setEnablePara(false);
			parameter_enable_button.setExportPara(false);
			parameter_enable_button.setToggleState(0);

		}
	}

	/**
	 * Fires when the row's background button is clicked.
	 */
	public void setBackgroundButtonListener(ActionListener l)
	{
		background_button.setActionListener(l);
	}

	public void setParameterEnableButtonListener(ActionListener l)
	{
		parameter_enable_button.setActionListener(l);
	}

	@Override
	public void setSelected(boolean b)
	{
		background_button.setSelected(b);
	}

	public void setState(int state)
	{

		// For required parameters only the toggle's export flag and its state change; the
		// parameter's enabled flag and the toggle's enable flag are left alone. State 0 keeps
		// whatever export flag was set before.
		if (parameter.isRequired()) {
			if (state == 2)
				parameter_enable_button.setExportPara(true);
			else if (state == 1)
				parameter_enable_button.setExportPara(false);

			parameter_enable_button.setToggleState(state);
			return;
		}

		// States 1 and 2 both mark the parameter enabled; the export choice is kept only on the
		// toggle, not written to the parameter.
		boolean b = false;
		if (state > 0) {
			b = true;
		}

		if (parameter != null) {
			parameter.setEnabled(b);
		}

		// Keeps the toggle's two flags in step with the state, matching the mapping setParameter
		// uses.
		if (state == 2) {
			parameter_enable_button.setEnablePara(true);
			parameter_enable_button.setExportPara(true);
		} else if (state == 1) {
			parameter_enable_button.setEnablePara(true);
			parameter_enable_button.setExportPara(false);
		} else {
			parameter_enable_button.setEnablePara(false);
			parameter_enable_button.setExportPara(false);
		}
		parameter_enable_button.setToggleState(state);
	}

	/**
	 * Passes the freeze setting straight to the toggle.
	 */
	public void setToggleFreze(boolean b)
	{
		parameter_enable_button.setToggleFreeze(b);
	}

	@Override
	public boolean isSelected()
	{
		return background_button.isSelected();
	}

	/**
	 * Reports the parameter's own flag, not the toggle's current state.
	 */
	public boolean isEnabled()
	{
		return parameter.isEnabled();
	}

	public Parameter getParameter()
	{
		return parameter;
	}

	public UIButton getBackgroundButton()
	{
		return background_button;
	}

	public UIButton getParameterEnableButton()
	{
		return parameter_enable_button;
	}

	public UILabel getNameLabel()
	{
		return parameter_name_label;
	}

	public UILabel getValueLabel()
	{
		return parameter_value_label;
	}

	public UILabel getSwitchLabel()
	{
		return parameter_switch_label;
	}
}
