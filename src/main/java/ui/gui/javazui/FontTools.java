/*
 * Measures text width, line height and ascent against one shared render context, so widgets can
 * size text before any Graphics exists. It also shortens text with a trailing ellipsis, and
 * truncateEnd is the default that UILabel uses when no TruncationHandler is set.
 */
package ui.gui.javazui;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

/**
 * Measuring and shortening text without a Graphics object.
 */
public class FontTools {

	/**
	 * Identity transform, with antialiasing and fractional metrics on; every measurement below is
	 * rounded up to whole pixels.
	 */
	private static final FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);

	/**
	 * Shortens a text that is wider than the room it has.
	 */
	public interface TruncationHandler {
		public String truncate(String text, Font font, int max_width);
	}

	public static int getStringWidth(Font font, String text) {
		if (text == null || text.isEmpty()) {
			return 0;
		}
		return (int) Math.ceil(font.getStringBounds(text, frc).getWidth());
	}

	public static int getStringHeight(Font font) {
		// Measures a sample with a capital and a descender, so the height covers a full line.
		return (int) Math.ceil(font.getLineMetrics("Ag", frc).getHeight());
	}

	public static int getAscent(Font font) {
		return (int) Math.ceil(font.getLineMetrics("Ag", frc).getAscent());
	}

	/**
	 * Cuts the end of the text and appends "..." until it fits.
	 */
	public static String truncateEnd(String text, Font font, int max_width) {
		if (getStringWidth(font, text) <= max_width) {
			return text;
		}
		String s = text;
		// Drops one character at a time from the end. If even "..." alone is too wide, the loop
		// ends at the empty string and "..." is returned anyway, so the result can exceed
		// max_width.
		while (s.length() > 0 && getStringWidth(font, s + "...") > max_width) {
			s = s.substring(0, s.length() - 1);
		}
		return s + "...";
	}
}
