/*
 * Passes null for every command argument, and execute does nothing, so running it has no effect.
 */
package execution.command;

import execution.SchedulerCommand;

/**
 * Wakes a scheduler that is waiting for a command so that it can see it has been shut down. It is
 * never executed.
 */
public class ShutdownCommand extends SchedulerCommand {

    public ShutdownCommand() {
        super(null, null, null, null);
    }

    @Override
    public void execute() {
    }
}
