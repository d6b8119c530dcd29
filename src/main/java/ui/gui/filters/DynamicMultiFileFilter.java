/*
 * Accepts folders and any file whose name ends with one of several extensions, compared in lower
 * case.
 */
package ui.gui.filters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for several extensions (given with or without the dot), folders included.
 */
public class DynamicMultiFileFilter extends FileFilter {

	private final List<String> extensions = new ArrayList<String>();
	private final String description;

	public DynamicMultiFileFilter(List<String> extensions, String description) {
		for (String e : extensions) {
			// Each extension is lower-cased and given a leading dot, so "txt" and ".TXT" both
			// become ".txt"; duplicates are kept and only repeat a test.
			this.extensions.add(e.startsWith(".") ? e.toLowerCase() : "." + e.toLowerCase());
		}
		this.description = description;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName().toLowerCase();
		// Returns on the first suffix that matches; with an empty list, only folders are accepted.
		for (String e : extensions) {
			if (name.endsWith(e)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
