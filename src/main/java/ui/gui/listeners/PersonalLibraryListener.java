/*
 * Saves the personal library dialog's position and size to Userdata whenever it is moved or
 * resized, in addition to what DialogListener does for the dialog.
 */
package ui.gui.listeners;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import pipeline.Userdata;

import ui.gui.dialogs.PersonalLibraryDialog;

public class PersonalLibraryListener extends DialogListener implements ComponentListener{

	private PersonalLibraryDialog pl;
	private Userdata userdata;
	
	public PersonalLibraryListener(PersonalLibraryDialog pl) {
		
		super(pl);
		
		this.pl = pl;
		userdata = Userdata.getUserdata();
		
	}

	@Override
	public void componentHidden(ComponentEvent e) {
		
	}

	@Override
	public void componentMoved(ComponentEvent e) {
		
		Point location = pl.getLocation();
		
		// Stored as "x,y", for example a location of (120, 40) becomes "120,40".
		userdata.setData("personalLibraryFrameLocation", location.x + "," + location.y);
		
	}

	@Override
	public void componentResized(ComponentEvent e) {
		
		Dimension size = pl.getSize();
		
		// Stored as "width,height", for example "400,300".
		userdata.setData("personalLibraryFrameSize", size.width + "," + size.height);
		
	}

	@Override
	public void componentShown(ComponentEvent e) {
		
	}
	
}
