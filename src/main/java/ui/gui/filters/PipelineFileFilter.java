/*
 * Swing chooser filter that shows folders, plus files whose names end in .pipe in any letter case.
 */
package ui.gui.filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for workflow files (*.pipe), folders included so they can be browsed.
 */
public class PipelineFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".pipe");
	}

	@Override
	public String getDescription() {
		return "Pipeline workflows (*.pipe)";
	}
}
