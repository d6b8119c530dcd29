/*
 * Runs a thread that takes SchedulerCommand objects from an unbounded blocking queue and hands
 * each one to a pool made by ThreadPool.createFixed with 3, so queued commands run alongside each
 * other. Subclasses enqueue through putCommand. The volatile keepRunning flag is shared by the
 * loop and the pool tasks, and it is the only switch for stopping. shutdownScheduler clears the
 * flag, drains the queue, calls stop on running commands and enqueues a ShutdownCommand so that
 * the blocked take returns; the loop then drops that command and calls postRun, which shuts the
 * pool down.
 */
package execution;

import execution.command.ShutdownCommand;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import util.ThreadPool;

public abstract class AbstractScheduler extends Thread {

    public AbstractScheduler() {

        keepRunning = true;
    }

    /**
     * This will be a BLOCKING call (including the Queue internals).
     */
    private SchedulerCommand getCommand() throws InterruptedException {

        return commandQ.take();
    }

    public void putCommand(SchedulerCommand command) throws InterruptedException {

        // Holding the queue's lock keeps a put from interleaving with the drainTo in
        // shutdownScheduler, which takes the same lock.
        synchronized (commandQ) {

            commandQ.put(command);
        }
    }

    protected void postRun() {
        threadPool.shutdown();
    }

    /**
     * Called before run loop is executed
     */
    protected void preRun() {
    }

    @Override
    public void run() {
        preRun();

        while (keepRunning) {
            try {
                //blocking call
                SchedulerCommand cmd = getCommand();

                // Rechecked after the take, so the ShutdownCommand, or anything taken once
                // shutdown has begun, is discarded instead of run.
                if (keepRunning) {

                    CommandRunnable cr = new CommandRunnable(cmd);
                    threadPool.execute(cr);
                }

            } catch (InterruptedException ex) {
                //DO NOTHING
            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }

        postRun();
    }

    private class CommandRunnable implements Runnable {

        private final SchedulerCommand command;

        private CommandRunnable(SchedulerCommand command) {

            this.command = command;
        }

        @Override
        public void run() {
            try {
                Thread.currentThread().setName(getClass().getSimpleName() + "::" + command);

                // Commands handed to the pool before shutdown but not yet started skip execution.
                // Only commands that pass this check enter activeCommands, where shutdownScheduler
                // can reach them with stop.
                if (keepRunning) {
                    activeCommands.add(command);
                    command.execute();
                    activeCommands.remove(command);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {

                Thread.currentThread().setName(getClass().getSimpleName() + ":: (idle)");
            }
        }
    }

    protected void stopRunning() {

        keepRunning = false;
    }

    public boolean isRunning() {

        return keepRunning;
    }

    protected List<SchedulerCommand> shutdownScheduler() {

        keepRunning = false;

        List<SchedulerCommand> unprocessCommands = new LinkedList<SchedulerCommand>();

        /**
         * Clear all enqueued cmds
         */
        synchronized (commandQ) {
            commandQ.drainTo(unprocessCommands);
        }

        /**
         * Stop all running cmds
         */
        synchronized (activeCommands) {

            // Iterating a synchronized list requires holding its lock, and that lock also keeps
            // pool threads from adding or removing entries meanwhile.
            for (SchedulerCommand sc : activeCommands) {

                sc.stop();
            }
        }

        /**
         * Submit the end "goodbye" cmd to wake up the blocking run loop
         */
        try {

            putCommand(new ShutdownCommand());

        } catch (InterruptedException ex) {
            Logger.getLogger(AbstractScheduler.class.getName()).log(Level.SEVERE, null, ex);
        }

        return unprocessCommands;
    }
    private final ThreadPool threadPool = ThreadPool.createFixed(3, "CommandRunnable");
    private final LinkedBlockingQueue<SchedulerCommand> commandQ = new LinkedBlockingQueue<SchedulerCommand>();
    protected volatile boolean keepRunning;
    protected final List<SchedulerCommand> activeCommands = Collections.synchronizedList(new LinkedList<SchedulerCommand>());
}
