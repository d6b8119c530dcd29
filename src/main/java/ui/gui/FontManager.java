/*
 * Caches Font objects in a lazily created singleton, keyed by family, style and size joined with
 * dashes. For example, family Dialog, Font.PLAIN (0) and size 12 give the key "Dialog-0-12". Both
 * methods are synchronized, so callers on any thread share one map.
 */
package ui.gui;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out fonts by family, style and size, making each only once.
 */
public class FontManager {

	private static FontManager instance;

	private final Map<String, Font> fonts = new HashMap<String, Font>();

	public static synchronized FontManager getInstance() {
		if (instance == null) {
			instance = new FontManager();
		}
		return instance;
	}

	public synchronized Font getFont(String family, int style, int size) {
		String key = family + "-" + style + "-" + size;
		Font font = fonts.get(key);
		if (font == null) {
			font = new Font(family, style, size);
			fonts.put(key, font);
		}
		return font;
	}
}
