/*
 * Opens workflow files as tabs of the main window. The paths are fixed when the object is built,
 * and run() opens every one that is an existing regular file.
 */
package ui.gui.runnables;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ui.gui.PipelineFrame;

/**
 * Opens workflow files as tabs of the active window; run on the Swing event thread.
 */
public class OpenWorkflowRunnable implements Runnable {

	private final List<File> files = new ArrayList<File>();

	public OpenWorkflowRunnable(List<File> files) {
		// The files are copied into a list of this object's own, so later changes to the caller's
		// list do not affect what run() opens.
		this.files.addAll(files);
	}

	public OpenWorkflowRunnable(String[] paths) {
		for (String p : paths) {
			files.add(new File(p));
		}
	}

	@Override
	public void run() {
		PipelineFrame frame = PipelineFrame.getPipelineFrame();
		// With no main window there is nowhere to open the files, so nothing happens.
		if (frame == null) {
			return;
		}
		for (File f : files) {
			// Paths that are missing or point to folders are skipped without any message.
			if (f.isFile()) {
				frame.getWorkflowArea().openWorkflow(f);
			}
		}
	}
}
