/*
 * Keeps the active-frame records pointing at this frame whenever it gains focus, and passes window
 * closing and iconify state to the frame. It also saves the frame's size and location in Userdata
 * whenever they change.
 */
package ui.gui.listeners;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import pipeline.Userdata;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;

public class PipelineFrameListener implements WindowListener, ComponentListener {

	private PipelineFrame pf;
	private Userdata userdata;

	public PipelineFrameListener(PipelineFrame frame) {

		pf = frame;
		userdata = Userdata.getUserdata();

	}

	@Override
	public void windowActivated(WindowEvent e) {
		
		// Updates both the static record in PipelineFrame and the GUIManager's record, so either
		// lookup returns the focused frame.
		PipelineFrame.setActiveFrame(pf);
        GUIManager.getGUIManager().setActivePLFrame(pf);
        // Always-on-top is turned off once the frame gains focus.
        if (pf.isAlwaysOnTop()) {
        	pf.setAlwaysOnTop(false);
        }
        
	}

	@Override
	public void windowClosed(WindowEvent e) {
		
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// Close requests go through closeProgramAction with false instead of the window being
		// disposed here.
		pf.closeProgramAction(false);
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
		
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
		pf.setIconified(false);
	}

	@Override
	public void windowIconified(WindowEvent e) {
		pf.setIconified(true);
	}

	@Override
	public void windowOpened(WindowEvent e) {
		
	}

	@Override
	public void componentResized(ComponentEvent e) {

		Dimension size = pf.getSize();

		// A 1024 by 768 frame is stored as "1024,768"; adjustNewWorkflowButton is then called on
		// every resize.
		userdata.setData("mainFrameSize", size.width + "," + size.height);
		pf.adjustNewWorkflowButton();

	}

	@Override
	public void componentMoved(ComponentEvent e) {

		Point location = pf.getLocation();

		// Stored as "x,y" under mainFrameLocation.
		userdata.setData("mainFrameLocation", location.x + "," + location.y);

	}

	@Override
	public void componentShown(ComponentEvent e) {
		
	}

	@Override
	public void componentHidden(ComponentEvent e) {
		
	}

}
