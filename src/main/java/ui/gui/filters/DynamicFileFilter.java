/*
 * Accepts folders and any file whose name ends with the given extension, ignoring case.
 */
package ui.gui.filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for one extension (given with or without the dot), folders included.
 */
public class DynamicFileFilter extends FileFilter {

	private final String extension;
	private final String description;

	public DynamicFileFilter(String extension, String description) {
		// The extension is lower-cased and given a leading dot, so "PDF" and ".pdf" both match
		// "report.Pdf"; a null extension throws here.
		this.extension = extension.startsWith(".") ? extension.toLowerCase() : "." + extension.toLowerCase();
		this.description = description;
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(extension);
	}

	@Override
	public String getDescription() {
		return description;
	}
}
