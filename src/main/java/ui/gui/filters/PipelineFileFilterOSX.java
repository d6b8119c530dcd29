/*
 * Accepts names ending in .pipe in any letter case; the directory argument is ignored, and folders
 * get no special pass here.
 */
package ui.gui.filters;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Name filter for workflow files (*.pipe), for the native file dialog.
 */
public class PipelineFileFilterOSX implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(".pipe");
	}
}
