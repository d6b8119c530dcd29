/*
 * Draws one line of text at the widget's position. It measures the text with FontTools and then
 * either widens to fit it or cuts it to the set width. Setters that change the measured text only
 * raise update_needed, and draw runs update when that flag is set. The text is then placed by the
 * alignment codes, with an optional rotation about the top-left corner. Moving skips re-measuring,
 * while resizing asks for it.
 */
package ui.gui.javazui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * A line of text drawn with Graphics2D. Horizontal align: 0 left, 1 centre, 2 right; vertical
 * align: 0 top, 1 centre, 2 bottom. With auto-resize the width follows the text.
 */
public class UILabel extends UIBaseObject {

	private String text = "";
	/**
	 * The text actually drawn: either the full text, or a shortened copy when it is wider than
	 * width.
	 */
	private String shown_text = "";
	private Font font = new Font("Dialog", Font.PLAIN, 11);
	private Color colour = Color.BLACK;
	private boolean auto_resize_x = false;
	private int horizontal_align = 0;
	private int vertical_align = 1;
	private double rotation = 0.0;
	private FontTools.TruncationHandler truncation_handler;
	private int ascent;
	private int text_height;

	/**
	 * Starts at 0 x 0 and marked for update, so the first draw measures the text.
	 */
	public UILabel() {
		super(0, 0, 0, 0);
		update_needed = true;
	}

	public void setText(String _text) {
		text = _text == null ? "" : _text;
		update_needed = true;
	}

	public String getText() {
		return text;
	}

	public void setFont(Font _font) {
		font = _font;
		update_needed = true;
	}

	public Font getFont() {
		return font;
	}

	public void setColour(Color c) {
		colour = c;
	}

	public Color getColour() {
		return colour;
	}

	public void setAutoResizeX(boolean b) {
		auto_resize_x = b;
		update_needed = true;
	}

	public boolean getAutoResizeX() {
		return auto_resize_x;
	}

	public void setHorizontalAlign(int align) {
		horizontal_align = align;
	}

	public void setVerticalAlign(int align) {
		vertical_align = align;
	}

	public void setTruncationHandler(FontTools.TruncationHandler handler) {
		truncation_handler = handler;
		update_needed = true;
	}

	public void setRotation(double _rotation) {
		rotation = _rotation;
	}

	@Override
	public void setPosition(int _x, int _y) {
		x = _x;
		y = _y;
		// Moving doesn't change the text's size, so only the bounds are refreshed and no
		// re-measuring is requested.
		super.update();
	}

	@Override
	public void setDimensions(int _width, int _height) {
		width = _width;
		height = _height;
		update_needed = true;
		super.update();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Measures the text (no Graphics needed) and sets the width when auto-resizing.
	 */
	@Override
	public void update() {
		ascent = FontTools.getAscent(font);
		text_height = FontTools.getStringHeight(font);
		int text_width = FontTools.getStringWidth(font, text);
		if (auto_resize_x) {
			width = text_width;
			// Height only grows to the line height and never shrinks, so a larger fixed height is
			// kept.
			if (height < text_height) {
				height = text_height;
			}
			shown_text = text;
		} else if (text_width > width && width > 0) {
			shown_text = truncation_handler != null ? truncation_handler.truncate(text, font, width)
					: FontTools.truncateEnd(text, font, width);
		} else {
			shown_text = text;
		}
		super.update();
		update_needed = false;
	}

	public void update(Graphics2D g2) {
		update();
	}

	@Override
	public void draw(Graphics2D g2) {
		if (update_needed) {
			update(g2);
		}
		if (shown_text.isEmpty()) {
			return;
		}
		int text_width = FontTools.getStringWidth(font, shown_text);
		int tx = 0;
		if (horizontal_align == 1) {
			// Centre alignment: width 100 and text 40 px wide give tx 30; a text wider than the
			// label gives a negative offset.
			tx = (width - text_width) / 2;
		} else if (horizontal_align == 2) {
			tx = width - text_width;
		}
		int ty = ascent;
		if (vertical_align == 1) {
			ty = (height - text_height) / 2 + ascent;
		} else if (vertical_align == 2) {
			ty = height - text_height + ascent;
		}
		AffineTransform saved = g2.getTransform();
		// Translating first makes the rotation turn about the label's top-left corner; the saved
		// transform is restored afterwards, so the caller's Graphics2D keeps its own transform.
		g2.translate(x, y);
		if (rotation != 0.0) {
			g2.rotate(rotation);
		}
		g2.setFont(font);
		g2.setColor(colour);
		g2.drawString(shown_text, tx, ty);
		g2.setTransform(saved);
	}
}
