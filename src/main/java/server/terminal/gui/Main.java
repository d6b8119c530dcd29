/*
 * Starts the window terminal. It marks the process as the server utility interface, then runs a
 * GUITerminal, whose start builds the window.
 */
package server.terminal.gui;

import pipeline.Constants;

/**
 * Server terminal with a window. Like network.NetworkTerminal it runs its own manager, not a
 * CommandManager.
 */
public class Main {

    public static void main(String[] args) {
        // set before Constants loads: the terminal keeps its data in the user's folder, not a
        // server's port folder
        System.setProperty("pipeline.interface", Constants.serverUtil);
        new GUITerminal().run();
    }
}
