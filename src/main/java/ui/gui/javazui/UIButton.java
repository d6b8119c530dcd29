/*
 * Draws a rounded-rectangle button with a text label and reports presses and double clicks inside
 * it to one ActionListener. update() rebuilds all geometry from x, y, width and height: the button
 * outline, a ring 2 px outside it, two line segments forming a check mark, and the label's box
 * inside the inner margins. draw() calls update() first when update_needed is set. It then picks
 * fill, outline and text colour from the style objects according to the enabled, selected and
 * mouse-hover flags. When label auto-resize is on, the label's measured width sets the button's
 * width instead of the reverse.
 */
package ui.gui.javazui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

public class UIButton extends UIBaseG2DObject {

	protected String name;
	
	/**
	 * Each style object holds one value per state (enabled, hover, selected, disabled), and draw()
	 * skips any null entry. The set...Style methods replace the whole object. setFontColour and
	 * the similar single-colour setters change the current object in place, so a style object
	 * shared by several buttons changes for all of them.
	 */
	protected UIStylePaint background_style;
	protected UIStyleStroke stroke_style;
	protected UIStyleColour stroke_colour_style;
	protected UIStyleColour font_colour_style;
	
	private UILabel button_label;
	private int inner_margin_x;
	private int inner_margin_y;
	
	protected boolean draw_background = true;
	protected boolean draw_label = true;
	protected Shape button_shape;
	protected Shape check_shape1;
	protected Shape check_shape2;
	protected Shape ring_shape;
	/**
	 * When true and the button is enabled, draw() puts a white 2 px check mark over the
	 * background; is_export_para likewise adds a 1 px black ring around the button.
	 */
	private boolean is_enable_para;
	private boolean is_export_para;
	
	/**
	 * Package-visible so UIButtonToggle can raise the same events; only one listener is kept, and
	 * setting another replaces it.
	 */
	ActionListener action_listener;
	
	public UIButton(int _x, int _y, int _width, int _height)
	{
		super(_x, _y, _width, _height);
		
		name = "";
		
		is_enable_para = false;
		is_export_para = false;
		
		background_style = new UIStylePaint();
		background_style.enabled = new Color(90, 90, 90);
		background_style.hover = new Color(160, 160, 184);
		
		stroke_style = new UIStyleStroke();
		
		stroke_colour_style = new UIStyleColour();
		stroke_colour_style.enabled = new Color(160, 160, 184);
		stroke_colour_style.hover = new Color(180, 180, 120);
		
		font_colour_style = new UIStyleColour();
		font_colour_style.enabled = new Color(255, 255, 255);
		font_colour_style.hover = new Color(32, 32, 32);
		
		inner_margin_x = 2;
		inner_margin_y = 2;
		
		// Owned by this button; every update() repositions it and, unless it auto-resizes, sizes
		// it too.
		button_label = new UILabel();
		button_label.setHorizontalAlign(1);

		// update() is final, so this call runs exactly this method even when a subclass is being
		// constructed and its own fields are not yet set.
		update();
	}
	
	public void setName(String _name)
	{
		name = _name;
	}
	
	public void setFont(Font _font) { button_label.setFont(_font); }
	
	public void setText(String _text)
	{
		button_label.setText(_text);
	}

	public void setTextVerticalAlign(int _align)
	{
		button_label.setVerticalAlign(_align);
	}

	public void setTextHorizontalAlign(int _align)
	{
		button_label.setHorizontalAlign(_align);
	}

	public void setTextTruncationHandler(FontTools.TruncationHandler _truncation_handler)
	{
		button_label.setTruncationHandler(_truncation_handler);
	}

	public void setAutoResizeX(boolean b) { button_label.setAutoResizeX(b); }

	/**
	 * The margins take effect only at the next update(), not immediately.
	 */
	public void setInnerMargin(int _x, int _y)
	{
		inner_margin_x = _x;
		inner_margin_y = _y;
	}

	public void setEnablePara(boolean b) { is_enable_para = b; }

	public void setExportPara(boolean b) { is_export_para = b; }

	public void setFontColourStyle(UIStyleColour sc)
	{
		font_colour_style = sc;
	}
	
	public void setBackgroundPaintStyle(UIStylePaint sp)
	{
		background_style = sp;
	}
	
	public void setStrokeColourStyle(UIStyleColour sc)
	{
		stroke_colour_style = sc;
	}
	
	public void setStrokeStyle(UIStyleStroke ss)
	{
		stroke_style = ss;
	}
	
	public void setFontColour(Color c)
	{
		font_colour_style.enabled = c;
	}
	
	public void setFontHoverColour(Color c)
	{
		font_colour_style.hover = c;
	}
	
	public void setBackgroundColour(Paint p)
	{
		background_style.enabled = p;
	}
	
	public void setBackgroundHoverColour(Paint p)
	{
		background_style.hover = p;
	}
	
	public void setStroke(BasicStroke s)
	{
		stroke_style.enabled = s;
	}

	public void setHoverStroke(BasicStroke s)
	{
		stroke_style.hover = s;
	}

	public void setStrokeColour(Color c)
	{
		stroke_colour_style.enabled = c;
	}

	public void setStrokeHoverColour(Color c)
	{
		stroke_colour_style.hover = c;
	}

	public void setActionListener(ActionListener l)
	{
		action_listener = l;
	}
	
	public void setDrawBackground(boolean b) { draw_background = b; }
	
	public String getName()
	{
		return name;
	}
	
	public String getText()
	{
		return button_label.getText();
	}
	
	public UIStyleColour getFontColourStyle()
	{
		return font_colour_style;
	}
	
	public UIStylePaint getBackgroundPaintStyle()
	{
		return background_style;
	}
	
	public UIStyleColour getStrokeColourStyle()
	{
		return stroke_colour_style;
	}

	public UIStyleStroke getStrokeStyle()
	{
		return stroke_style;
	}

	@Override
	public final void update() {
		// Auto-resize path: the label is placed and measured first, then the button takes its
		// width from it, e.g. a 60 px label with margin 2 gives width 60 + 2*2 = 64; height is
		// left unchanged.
		if (button_label.getAutoResizeX()) {
			button_label.setPosition(x + inner_margin_x, y + inner_margin_y);
			button_label.update();
			width = button_label.getWidth() + 2 * inner_margin_x;
			float curvature = 2.0f;
			RoundRectangle2D.Float new_button_shape = new RoundRectangle2D.Float(x, y, width, height, curvature, curvature);
			button_shape = new_button_shape;

			// Ring sits 2 px outside every edge, e.g. a button at (10,10) sized 64x20 gives a ring
			// at (8,8) sized 68x24.
			new_button_shape = new RoundRectangle2D.Float(x-2, y-2, width+4, height+4, curvature, curvature);
			ring_shape = new_button_shape;

			// First stroke runs from the left edge's midpoint to the bottom centre, the second
			// from near the bottom centre up to the top-right corner.
			Line2D.Float new_check_shape = new Line2D.Float(x, y + height/2, x + width/2, y + height);
			check_shape1 = new_check_shape;
			new_check_shape = new Line2D.Float(x + width/2-2, y + height-2, x + width, y);
			check_shape2 = new_check_shape;
			super.update();
			// Copied from the label after super.update(), so while the label still reports pending
			// work the button runs update() again on the next draw.
			update_needed = button_label.isUpdateNeeded();
		}
		else {
			float curvature = 2.0f;
			RoundRectangle2D.Float new_button_shape = new RoundRectangle2D.Float(x, y, width, height, curvature, curvature);
			button_shape = new_button_shape;

			new_button_shape = new RoundRectangle2D.Float(x-2, y-2, width+4, height+4, curvature, curvature);
			ring_shape = new_button_shape;

			Line2D.Float new_check_shape = new Line2D.Float(x+2, y + height/2, x + width/2-2, y + height-2);
			check_shape1 = new_check_shape;
			new_check_shape = new Line2D.Float(x + width/2-2, y + height-2, x + width, y);
			check_shape2 = new_check_shape;
			if (button_label != null) {
				button_label.setPosition(x + inner_margin_x, y + inner_margin_y);
				// The label gets the button box shrunk by the margin on each side, e.g. 100x30
				// with margins 2 gives 96x26 at (x+2, y+2).
				button_label.setDimensions(width - 2 * inner_margin_x, height - 2 * inner_margin_y);
				button_label.update();
			}
			super.update();
		}
	}
	
	@Override
	public void draw(Graphics2D g2) {
		// Lazy update so shapes and label position match the latest geometry before painting.
		if (update_needed) {
			update();
			update_needed = false;
		}

		if (draw_background) {
			// Fill priority is selected, then hover, then enabled; a selected or hover state whose
			// paint is null falls through to the next one, and a null enabled paint leaves the
			// background unfilled.
			if (enable) {
				//	Fill in background colour.
				if (selected && background_style.selected != null) {
					g2.setPaint(background_style.selected);
					g2.fill(button_shape);
				}
				else if (mouse_hover && background_style.hover != null) {
					g2.setPaint(background_style.hover);
					g2.fill(button_shape);
				}
				else {
					if (background_style.enabled != null) {
						g2.setPaint(background_style.enabled);
						g2.fill(button_shape);
					}
				}

				// Check mark and ring are drawn after the fill but before the outline, so the
				// outline ends up on top.
				if (is_enable_para) {
					if (check_shape1 != null && check_shape2 != null) {
						BasicStroke stroke;
						stroke = new BasicStroke(2.0f);
						g2.setStroke(stroke);
						g2.setColor(Color.WHITE);
						g2.draw(check_shape1);
						g2.draw(check_shape2);
					}
				}

				if (is_export_para) {
					if (ring_shape != null) {
						BasicStroke stroke;
						stroke = new BasicStroke(1.0f);
						g2.setStroke(stroke);
						g2.setColor(Color.BLACK);
						g2.draw(ring_shape);
					}
				}

				//	Stroke outline.
				if (selected) {
					// Unlike the fill, a selected or hovered state with a null stroke or colour
					// draws no outline at all rather than falling back to the enabled outline.
					if (stroke_style.selected != null && stroke_colour_style.selected != null) {
						g2.setStroke(stroke_style.selected);
						g2.setColor(stroke_colour_style.selected);
						g2.draw(button_shape);
					}
				}
				else if (mouse_hover) {
					if (stroke_style.hover != null && stroke_colour_style.hover != null) {
						g2.setStroke(stroke_style.hover);
						g2.setColor(stroke_colour_style.hover);
						g2.draw(button_shape);
					}
				}
				else {
					if (stroke_style.enabled != null && stroke_colour_style.enabled != null) {
						g2.setStroke(stroke_style.enabled);
						g2.setColor(stroke_colour_style.enabled);
						g2.draw(button_shape);
					}					
				}
			}
			else {
				// A disabled button shows only its disabled fill and outline; the check mark and
				// ring are never drawn in this state.
				if (background_style.disabled != null) {
					g2.setPaint(background_style.disabled);
					g2.fill(button_shape);
				}

				if (stroke_style.disabled != null && stroke_colour_style.disabled != null) {
					g2.setStroke(stroke_style.disabled);
					g2.setColor(stroke_colour_style.disabled);
					g2.draw(button_shape);
				}
			}
		}

		// The label colour changes only when the matching style entry is non-null; otherwise the
		// label keeps whatever colour it was last given, such as the enabled colour from an
		// earlier frame.
		if (draw_label) {
			//	Draw label.
			if (enable) {
				if (selected) {
					if (font_colour_style.selected != null) {
						button_label.setColour(font_colour_style.selected);
					}
				}
				else if (mouse_hover) {
					if (font_colour_style.hover != null) {
						button_label.setColour(font_colour_style.hover);
					}
				}
				else {
					if (font_colour_style.enabled != null) {
						button_label.setColour(font_colour_style.enabled);
					}
				}
			}
			else {
				if (font_colour_style.disabled != null) {
					button_label.setColour(font_colour_style.disabled);
				}
			}
			button_label.draw(g2);
		}
	}

	@Override
	public boolean mouseMoved(int m_x, int m_y)
	{
		// Returning true tells the caller the pointer is over this button; moving outside clears
		// the hover flag so the next draw uses the enabled styles.
		if (this.contains(m_x, m_y)) {
			setMouseHover(true);
			return true;
		}
		
		setMouseHover(false);
		return false;
	}
	
	@Override
	public boolean mousePressed(int m_x, int m_y)
	{
		// A press inside is reported as consumed even with no listener, so a parent that stops at
		// the first consumer goes no further.
		if (this.contains(m_x, m_y)) {
			if (action_listener != null) {
				ActionEvent action_event = new ActionEvent(this, 0, "button_pressed");
				action_listener.actionPerformed(action_event);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean mouseReleased(int m_x, int m_y)
	{
		return false;
	}

	@Override
	public boolean mouseDoubleClick(int m_x, int m_y)
	{
		// Unlike a press, a double click is consumed only when a listener exists.
		if (this.contains(m_x, m_y) && action_listener != null) {
			ActionEvent action_event = new ActionEvent(this, 0, "button_doubleclicked");
			action_listener.actionPerformed(action_event);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean keyPressed()
	{
		return false;
	}
	
	@Override
	public boolean keyReleased()
	{
		return false;
	}

}
