/*
 * Holds one line of text with an anchor point and paints it as a filled, bordered box placed below
 * and to the right of that point. Callers set the text and position, call update to size the box
 * from the font metrics and compute its bounds, then call draw. draw paints at the bounds of the
 * last update, so moving the box without calling update again paints it at the old place.
 */
package ui.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import ui.gui.javazui.FontTools;

/**
 * The small box of one text line that appears over a module or node the mouse rests on.
 */
public class PopupInfoBox {

	/**
	 * Gap in pixels between the border and the text on every side.
	 */
	protected static final int PADDING = 5;
	protected static final int OFFSET = 14;

	protected Object target;
	protected String text = "";
	protected Color fillColor = new Color(255, 255, 225);
	protected Color borderColor = new Color(120, 120, 120);
	protected Font font = FontManager.getInstance().getFont("Lucida Grande", Font.PLAIN, 11);
	protected int x;
	protected int y;
	protected int width;
	protected int height;
	protected Rectangle bounds = new Rectangle();

	public PopupInfoBox() {
	}

	public void setTargetObject(Object target) {
		this.target = target;
	}

	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	public void setFillColor(Color c) {
		fillColor = c;
	}

	/**
	 * The point the box hangs from (the mouse position); the box is drawn just below right of it.
	 */
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Sizes the box for its text.
	 */
	public void update(Graphics2D g2) {
		// Width and height only ever grow, because each is the maximum of the old value and the
		// text's need; text 80 pixels wide gives at least 90. Only setDimensions can shrink the
		// box.
		width = Math.max(width, FontTools.getStringWidth(font, text) + 2 * PADDING);
		height = Math.max(height, FontTools.getStringHeight(font) + 2 * PADDING);
		// drawRect covers width + 1 by height + 1 pixels, so the bounds are one pixel larger than
		// the size to include the border's last row and column.
		bounds = new Rectangle(x + OFFSET, y + OFFSET, width + 1, height + 1);
	}

	public Rectangle getBounds() {
		return bounds;
	}

	public void draw(Graphics2D g2) {
		g2.setColor(fillColor);
		g2.fillRect(bounds.x, bounds.y, width, height);
		g2.setColor(borderColor);
		g2.drawRect(bounds.x, bounds.y, width, height);
		g2.setFont(font);
		g2.setColor(Color.BLACK);
		// The baseline sits an ascent below the padded top, so the tops of the letters start
		// PADDING pixels inside the border.
		g2.drawString(text, bounds.x + PADDING, bounds.y + PADDING + FontTools.getAscent(font));
	}
}
