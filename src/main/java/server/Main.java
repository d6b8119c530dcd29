/*
 * Starts the program by building a command manager from the command-line arguments and running it.
 */
package server;

import messaging.CommandManager;

/**
 * Server entry point. The interface stays at the Constants default, the server manager; the port
 * comes from the system property pipeline.serverPort.
 */
public class Main {

    public static void main(String[] args) {
        CommandManager cm = new CommandManager(args);
        cm.run();
    }
}
