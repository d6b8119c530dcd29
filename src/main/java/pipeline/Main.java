/*
 * Sets pipeline.interface to the CLI class name so the server default in Constants does not apply,
 * then runs CommandManager with the arguments.
 */
package pipeline;

import messaging.CommandManager;

/**
 * Command-line entry point.
 *
 */
public class Main {

    public static void main(String[] args) {
        System.setProperty("pipeline.interface", Constants.cli);
        CommandManager cm = new CommandManager(args);
        cm.run();
    }
}
