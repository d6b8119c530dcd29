/*
 * Launches the GUI client by selecting the GUI interface, claiming the single-instance lock,
 * showing a splash window, and then passing the command-line arguments to a CommandManager and
 * running it.
 */
package ui.gui;

import messaging.CommandManager;

import pipeline.PipelineLock;

/**
 * Starts the GUI client.
 */
public class Main {

	public static void main(String[] args) {
		// Must be set before Constants loads, since the data home and lock file depend on it.
		System.setProperty("pipeline.interface", "ui.gui.GUIManager");
		// A second start hands its arguments to the running client and ends.
		if (!PipelineLock.tryLock(args)) {
			return;
		}
		SplashWindow.showSplash();
		CommandManager cm = new CommandManager(args);
		cm.run();
	}
}
