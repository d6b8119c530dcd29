package ui.gui.listeners;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.OpenFilesHandler;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;

import pipeline.PipelineLock;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.actions.ShowPreferencesAction;
import ui.gui.runnables.OpenWorkflowRunnable;

/**
 * Listeners for OSX
 */
public class OSXListeners {

	/**
	 * Registers handlers with the Apple application object. With a null frame, only the open-file
	 * handler is installed.
	 */
	public OSXListeners(PipelineFrame frame) {
		
		final PipelineFrame myFrame = frame;
		Application pipeApp = Application.getApplication();
		
		// About, preferences and quit handlers need a frame to act on
		if (myFrame != null) {
		
			// Application menu About clicks show the frame's about box.
			pipeApp.setAboutHandler(new AboutHandler() {
				@Override
				public void handleAbout(AppEvent.AboutEvent ae) {
					myFrame.showAboutBoxDialog();
				}
			});
			
			// Application menu Preferences clicks lead to the ShowPreferencesAction class.
			pipeApp.setPreferencesHandler(new PreferencesHandler() {
			
				@Override
				public void handlePreferences(AppEvent.PreferencesEvent pe) {
					new ShowPreferencesAction().actionPerformed(null);						
				}
			});
			
			pipeApp.setQuitHandler(new QuitHandler() {
			
				@Override
				public void handleQuitRequestWith(AppEvent.QuitEvent qe, QuitResponse qr) {
					// Every other frame is closed with false first, then myFrame with true, so
					// myFrame's close always runs last.
					GUIManager guiManager = GUIManager.getGUIManager();
					List<PipelineFrame> plFrames = guiManager.getPLFrames();
					
					if (plFrames.size() > 1) { // There are multiple PipelineFrames opened.
						for (PipelineFrame plFrame : plFrames) {
							if (!plFrame.equals(myFrame)) { // Close all the other frames except for myFrame.
								plFrame.closeProgramAction(false);
							}
						}
					}
					
					myFrame.closeProgramAction(true); // Close myFrame
				}
			});
		}
		
		pipeApp.setOpenFileHandler(new OpenFilesHandler() {
			
			@Override
			public void openFiles(AppEvent.OpenFilesEvent ofe) {

				List<File> files = ofe.getFiles();
				
				try {
					// Paths are joined with ';' and split again, so tryLock gets one entry per
					// file.
					StringBuilder arguments = new StringBuilder("");
					for (File f : files) {
						if (arguments.length() != 0) { arguments.append(";"); } // append delimiter just in case there are more than one files.
						arguments.append(f.getPath());
					}
					
					// A refused lock stops the open. An exception from the lock is only printed,
					// and opening still goes ahead.
					if (!PipelineLock.tryLock(arguments.toString().split(";"))) {return;} // Should not open files
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				// Opening is queued on the Swing event thread.
				SwingUtilities.invokeLater( new OpenWorkflowRunnable(files) );
				
			}
		});
		
	}
}
