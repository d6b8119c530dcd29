/*
 * Saves the variables dialog's location and size to Userdata on each move or resize, in addition
 * to the handling DialogListener provides.
 */
package ui.gui.listeners;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import pipeline.Userdata;

import ui.gui.dialogs.VariablesDialog;

public class VariablesDialogListener extends DialogListener implements ComponentListener {

	private VariablesDialog dialog;
	private Userdata userdata;

	public VariablesDialogListener(VariablesDialog dialog) {

		super(dialog);

		this.dialog = dialog;
		userdata = Userdata.getUserdata();
	}

	@Override
	public void componentHidden(ComponentEvent e) {

	}

	@Override
	public void componentMoved(ComponentEvent e) {

		Point location = dialog.getLocation();

		// A location of (200, 80) is stored as "200,80".
		userdata.setData("varFrameLocation", location.x + "," + location.y);

	}

	@Override
	public void componentResized(ComponentEvent e) {

		Dimension size = dialog.getSize();

		// Stored as "width,height", for example "500,350".
		userdata.setData("varFrameSize", size.width + "," + size.height);

	}

	@Override
	public void componentShown(ComponentEvent e) {

	}

}
