/*
 * Draws a hover box with a bold title, a description wrapped to the box width, and optionally a
 * diagonal stack of output thumbnails read from disk. Callers set the title, description, painter,
 * image paths and image count, then update computes the wrapped lines and height and calls
 * updatePosition and updateBounds, after which updateImage loads the thumbnails and draw paints
 * everything. Positions are in canvas units: the viewport's rectangle is divided by the painter's
 * zoom so the box stays inside the visible area. Width, anchor, fonts, padding and colours come
 * from PopupInfoBox.
 */
package ui.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JViewport;

import ui.gui.javazui.FontTools;
import ui.gui.javazui.ImageManager;
import ui.gui.module.ModuleGroupPainter;

/**
 * The larger popup that follows the info box after a while: a title, a description wrapped to
 * the box width, and for executed outputs up to a few thumbnails at the left of the anchor. It
 * is kept inside the visible part of the canvas.
 */
public class PopupDescriptionBox extends PopupInfoBox {

	private static final Logger logger = Logger.getLogger(PopupDescriptionBox.class.getName());
	/**
	 * Side length, in pixels, of the square each thumbnail is scaled to fit.
	 */
	private static final int THUMB = 128;

	private final JViewport viewport;
	private String title = "";
	private String description = "";
	private final Font titleFont = FontManager.getInstance().getFont("Lucida Grande", Font.BOLD, 12);
	private List<String> lines = new ArrayList<String>();
	/**
	 * Sparse, indexed by setImage; only the first imageCount entries are ever read.
	 */
	private final List<String> imagePaths = new ArrayList<String>();
	private final List<BufferedImage> images = new ArrayList<BufferedImage>();
	private int imageCount = 0;
	private Rectangle imageBounds = new Rectangle();
	private ModuleGroupPainter mgp;

	public PopupDescriptionBox(JViewport viewport) {
		this.viewport = viewport;
	}

	public void setTitle(String title) {
		this.title = title == null ? "" : title;
	}

	public void setDescription(String description) {
		this.description = description == null ? "" : description;
	}

	public void setMGP(ModuleGroupPainter mgp) {
		this.mgp = mgp;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setImage(int index, String path) {
		// Pads with nulls up to the index, e.g. setImage(2, p) on an empty list gives [null, null,
		// p].
		while (imagePaths.size() <= index) {
			imagePaths.add(null);
		}
		imagePaths.set(index, path);
	}

	public int getImageCount() {
		return imageCount;
	}

	public void setImageCount(int count) {
		imageCount = count;
	}

	public Rectangle getImageBounds() {
		return imageBounds;
	}

	/**
	 * Wraps the description to the box width and sizes the box.
	 */
	@Override
	public void update(Graphics2D g2) {
		// Wraps greedily word by word; the -1 limit keeps trailing empty paragraphs, so "a\n"
		// gives two lines, the second empty. A single word wider than the box still gets its own
		// line, since a line is broken only when it already holds something.
		lines = new ArrayList<String>();
		int inner = width - 2 * PADDING;
		for (String paragraph : description.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ")) {
				String candidate = line.length() == 0 ? word : line + " " + word;
				if (FontTools.getStringWidth(font, candidate) > inner && line.length() > 0) {
					lines.add(line.toString());
					line = new StringBuilder(word);
				} else {
					line = new StringBuilder(candidate);
				}
			}
			lines.add(line.toString());
		}
		int lineHeight = FontTools.getStringHeight(font);
		// Height is padding on both sides, the title line, a 4-pixel gap and one line height per
		// wrapped line; the position is computed before the thumbnail bounds.
		height = 2 * PADDING + FontTools.getStringHeight(titleFont) + 4 + lines.size() * lineHeight;
		updatePosition();
		updateBounds();
	}

	/**
	 * Moves the box so it stays inside the visible part of the canvas.
	 */
	public void updatePosition() {
		// The box starts OFFSET right and below the anchor. If it would pass the right edge it
		// moves to end 2 units inside, but not left of the view: right 500, width 200, x 400 gives
		// 298. If it would pass the bottom it flips above the anchor, but not above the view's
		// top.
		int bx = x + OFFSET;
		int by = y + OFFSET;
		if (viewport != null) {
			Rectangle view = viewport.getViewRect();
			float zoom = mgp == null ? 1.0f : mgp.getZoomLevel();
			int right = (int) ((view.x + view.width) / zoom);
			int bottom = (int) ((view.y + view.height) / zoom);
			if (bx + width > right) {
				bx = Math.max((int) (view.x / zoom), right - width - 2);
			}
			if (by + height > bottom) {
				by = Math.max((int) (view.y / zoom), y - height - 4);
			}
		}
		// One extra unit each way covers the right and bottom border lines that drawRect paints.
		bounds = new Rectangle(bx, by, width + 1, height + 1);
	}

	/**
	 * The thumbnails sit at the left of the anchor, each a little lower than the one before.
	 */
	public void updateBounds() {
		// The first thumbnail starts 148 units left of the anchor, its 128 plus a 20 gap, and each
		// further one is shifted 8 down and right; three images give a square of 128 + 16 + 1 =
		// 145.
		if (imageCount > 0) {
			imageBounds = new Rectangle(x - 148, y - 20, THUMB + 8 * (imageCount - 1) + 1,
					THUMB + 8 * (imageCount - 1) + 1);
		} else {
			imageBounds = new Rectangle();
		}
	}

	/**
	 * Reads the thumbnails that are on disk.
	 */
	public void updateImage() {
		// Keeps a null for a missing or unreadable file, so image i always matches offset i in the
		// stack; only the thumbnail area is repainted, so imageBounds must be current first.
		images.clear();
		for (int i = 0; i < imageCount && i < imagePaths.size(); i++) {
			String path = imagePaths.get(i);
			BufferedImage img = null;
			if (path != null && new File(path).canRead()) {
				try {
					img = ImageIO.read(new File(path));
				} catch (Exception e) {
					logger.log(Level.FINE, "Unreadable thumbnail " + path, e);
				}
			}
			images.add(img);
		}
		if (mgp != null) {
			mgp.repaint(imageBounds);
		}
	}

	@Override
	public void draw(Graphics2D g2) {
		g2.setColor(fillColor);
		// Fill and border use width and height, not the one-unit larger bounds.
		g2.fillRect(bounds.x, bounds.y, width, height);
		g2.setColor(borderColor);
		g2.drawRect(bounds.x, bounds.y, width, height);
		int ty = bounds.y + PADDING + FontTools.getAscent(titleFont);
		g2.setColor(Color.BLACK);
		g2.setFont(titleFont);
		g2.drawString(title, bounds.x + PADDING, ty);
		// Moves ty from the title's baseline to the top of the description, 4 pixels below the
		// title line.
		ty += FontTools.getStringHeight(titleFont) + 4 - FontTools.getAscent(titleFont);
		g2.setFont(font);
		int lineHeight = FontTools.getStringHeight(font);
		for (String line : lines) {
			g2.drawString(line, bounds.x + PADDING, ty + FontTools.getAscent(font));
			ty += lineHeight;
		}
		for (int i = 0; i < images.size(); i++) {
			BufferedImage img = images.get(i);
			// A missing image leaves an empty slot at its offset rather than shifting later
			// thumbnails.
			if (img == null) {
				continue;
			}
			int ix = imageBounds.x + 8 * i;
			int iy = imageBounds.y + 8 * i;
			AffineTransform t = ImageManager.getTransformScaleToFit(img, THUMB, THUMB);
			AffineTransform at = AffineTransform.getTranslateInstance(ix, iy);
			at.concatenate(t);
			g2.drawImage(img, at, null);
			g2.setColor(borderColor);
			g2.drawRect(ix, iy, THUMB, THUMB);
		}
	}
}
