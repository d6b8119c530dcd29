/*
 * Registers an application listener with the macOS Application singleton and enables the
 * Preferences menu item. About, Preferences, open-file and quit events are routed to the given
 * frame. An opened file first passes through PipelineLock.tryLock, and the workflow is then opened
 * later on the Swing event thread. Quit closes every other registered frame before the given one.
 */
package ui.gui.listeners;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.util.List;

import javax.swing.SwingUtilities;

import pipeline.PipelineLock;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.actions.ShowPreferencesAction;
import ui.gui.runnables.OpenWorkflowRunnable;

public class OSXListenersOld {
	
	public OSXListenersOld(PipelineFrame frame) {
		
		final PipelineFrame myFrame = frame;
		Application pipeApp = Application.getApplication();
		pipeApp.setEnabledPreferencesMenu(true);
		// Add an application listener
		pipeApp.addApplicationListener(new ApplicationAdapter() {
			
			@Override
			public void handleAbout(ApplicationEvent e){
				myFrame.showAboutBoxDialog();
				// Marks the event as consumed by this handler.
				e.setHandled(true);
			}
			
			@Override
			public void handleOpenApplication(ApplicationEvent e) {}
			
			@Override
			public void handleOpenFile(ApplicationEvent e) {
				
				String[] files = {e.getFilename()};
				
				// Returning early leaves the event unhandled, so no workflow is opened.
				if (!PipelineLock.tryLock(files)) {return;} // Should not open files
				
				SwingUtilities.invokeLater( new OpenWorkflowRunnable(files) );
				e.setHandled(true);
				
			}
			
			@Override
			public void handlePreferences(ApplicationEvent e) {
				new ShowPreferencesAction().actionPerformed(null);						
				e.setHandled(true);
			}
			
			@Override
			public void handlePrintFile(ApplicationEvent e) {}
			
			@Override
			public void handleQuit(ApplicationEvent e) {
				
				GUIManager guiManager = GUIManager.getGUIManager();
				// Marking the quit event unhandled stops the system from ending the application
				// itself; closing is left to closeProgramAction below.
				e.setHandled(false);
				
				List<PipelineFrame> plFrames = guiManager.getPLFrames();
				
				if (plFrames.size() > 1) { // There are multiple PipelineFrames opened.
					for (PipelineFrame plFrame : plFrames) {
						if (!plFrame.equals(myFrame)) { // Close all the other frames except for myFrame.
							// Other frames get false; only the final call, for the given frame,
							// passes true.
							plFrame.closeProgramAction(false);
						}
					}
				}
				
				myFrame.closeProgramAction(true); // Close myFrame
				
			}
			
		});
	}
}
