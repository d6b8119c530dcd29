/*
 * Draws a text annotation as a box on the canvas and keeps the box's size in step with the
 * Annotation's text and expanded flag. layout reads the position, text and flag from the
 * Annotation and recomputes the width, the height and the visible lines. It runs on construction,
 * on showButtons and before every draw, so changes made to the Annotation show without any notice.
 * drawBackground paints the box, the lines and the triangle in local coordinates, while
 * expandButtonContains tests a point in canvas coordinates.
 */
package ui.gui;

import data.Annotation;
import data.Position;
import data.WorkflowItem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import ui.gui.javazui.FontTools;
import ui.gui.javazui.UIContainer;

/**
 * A text note on the canvas. Collapsed it shows the first line, expanded the whole text; the
 * small triangle at its top right corner expands or collapses it.
 */
public class AnnotationGUI extends UIContainer implements WorkflowItem {

	private static final int MARGIN = 6;
	private static final int BUTTON = 10;
	private static final int COLLAPSED_WIDTH = 160;
	private static final Color background = new Color(255, 250, 205);
	private static final Color border = new Color(200, 190, 120);

	private final Annotation annotation;
	private final Font font;
	private List<String> lines = new ArrayList<String>();
	private boolean is_selected = false;

	public AnnotationGUI(Annotation annotation) {
		super(annotation.getPosition().x, annotation.getPosition().y, COLLAPSED_WIDTH, 20);
		this.annotation = annotation;
		font = FontManager.getInstance().getFont("Lucida Grande", Font.PLAIN, 11);
		layout();
	}

	public Annotation getAnnotation() {
		return annotation;
	}

	/**
	 * Lays the note out again for its text and expanded state.
	 */
	public void showButtons() {
		layout();
	}

	private void layout() {
		x = annotation.getPosition().x;
		y = annotation.getPosition().y;
		String text = annotation.getText() == null ? "" : annotation.getText();
		// The -1 limit keeps trailing empty strings, so a text that ends in a newline gets a blank
		// last line when expanded. The array always has at least one element, which the collapsed
		// branch reads as all[0].
		String[] all = text.split("\n", -1);
		lines = new ArrayList<String>();
		int line_height = FontTools.getStringHeight(font);
		if (annotation.isExpanded()) {
			int w = COLLAPSED_WIDTH;
			for (String l : all) {
				lines.add(l);
				// The width grows to fit the widest line plus both margins and the button, and
				// never drops below COLLAPSED_WIDTH. For example, a 200-pixel line gives 200 + 12
				// + 10 = 222.
				w = Math.max(w, FontTools.getStringWidth(font, l) + 2 * MARGIN + BUTTON);
			}
			width = w;
		} else {
			// Collapsed, only the first line shows, cut to 160 - 12 - 10 = 138 pixels so that it
			// stays clear of the triangle.
			lines.add(FontTools.truncateEnd(all[0], font, COLLAPSED_WIDTH - 2 * MARGIN - BUTTON));
			width = COLLAPSED_WIDTH;
		}
		height = lines.size() * line_height + 2 * MARGIN;
		update();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setSelected(boolean b) {
		is_selected = b;
	}

	@Override
	public boolean isSelected() {
		return is_selected;
	}

	/**
	 * True when (m_x, m_y) in canvas coordinates hits the expand/collapse triangle.
	 */
	public boolean expandButtonContains(int m_x, int m_y) {
		// The hit area is the top-right square, BUTTON + 2 pixels wide and tall, which is a little
		// larger than the drawn triangle.
		return m_x >= x + width - BUTTON - 2 && m_x <= x + width && m_y >= y && m_y <= y + BUTTON + 2;
	}

	@Override
	public Position getPosition() {
		return annotation.getPosition();
	}

	@Override
	public void setPosition(int _x, int _y) {
		annotation.getPosition().setLocation(_x, _y);
		x = _x;
		y = _y;
		update();
	}

	@Override
	public void draw(Graphics2D g2) {
		// Laying out again on every draw picks up text edits and expand toggles made elsewhere.
		layout();
		super.draw(g2);
	}

	@Override
	public void drawBackground(Graphics2D g2) {
		g2.setColor(background);
		g2.fillRect(0, 0, width, height);
		g2.setStroke(new BasicStroke(is_selected ? 2.0f : 1.0f));
		g2.setColor(is_selected ? new Color(200, 200, 40) : border);
		g2.drawRect(0, 0, width, height);
		g2.setFont(font);
		g2.setColor(Color.DARK_GRAY);
		int line_height = FontTools.getStringHeight(font);
		int ascent = FontTools.getAscent(font);
		for (int i = 0; i < lines.size(); i++) {
			g2.drawString(lines.get(i), MARGIN, MARGIN + i * line_height + ascent);
		}
		int bx = width - BUTTON - 2;
		int[] xs;
		int[] ys;
		if (annotation.isExpanded()) {
			xs = new int[] { bx, bx + BUTTON, bx + BUTTON / 2 };
			ys = new int[] { 2 + BUTTON, 2 + BUTTON, 2 };
		} else {
			xs = new int[] { bx, bx + BUTTON, bx + BUTTON / 2 };
			ys = new int[] { 2, 2, 2 + BUTTON };
		}
		g2.setColor(border);
		g2.fillPolygon(xs, ys, 3);
	}
}
