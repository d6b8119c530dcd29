/*
 * Gives each manager a named mailbox: other managers put messages on its blocking queue, and run()
 * takes them one at a time until a message whose body is "kill" arrives. Each message taken goes
 * to handleMessage, which in CLI mode calls the subclass's executeMessage on the run thread and
 * otherwise wraps it in a MessageHandler for a ten-thread pool, so several messages can be handled
 * at once. Subscribers are kept by name and receive broadcasts, and the createMessage methods
 * stamp this manager's name as sender and reject null parts. preRun and postRun bracket the loop,
 * and stop() ends it and shuts the pool down.
 */
package messaging;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import network.message.NetworkMessageFactory;

import pipeline.Constants;

import util.ThreadPool;

public abstract class AbstractManager implements Manager {

    protected static final Logger logger = Logger.getLogger("AbstractManager");
    /**
     * Volatile because stop() can run on a pool thread while the run loop reads the flag on
     * another thread. The loop checks it only after each take, so clearing it alone does not wake
     * a loop that is waiting on an empty queue.
     */
    protected volatile boolean continueToRun = true;
    private String name;
    /**
     * Keyed by manager name, so adding a second manager with the same name replaces the first.
     * Broadcasts go to every value here.
     */
    private final HashMap<String, Manager> subscribers = new HashMap<String, Manager>();
    private final LinkedBlockingQueue<Message> messageQueue =
            new LinkedBlockingQueue<Message>();
    private final NetworkMessageFactory networkMessageFactory;
    private final ThreadPool threadPool;

    public AbstractManager(String name) {
        this.name = name;
        // Ten worker threads, created with this manager's name, handle messages when not in CLI
        // mode.
        threadPool = ThreadPool.createFixed(10, name);
        networkMessageFactory = new NetworkMessageFactory(name);
    }

    @Override
    public void addSubscriber(Manager m) {
        // Uses the subscriber's name at the time it is added, so renaming it later with setName
        // does not rekey this map.
        subscribers.put(m.getName(), m);
    }

    @Override
    public HashMap<String, Manager> getSubscriber() {
        // Returns the live map, not a copy, so callers such as CommandManager can remove entries
        // directly.
        return subscribers;
    }

    @Override
    public Manager getSubscriber(String name) {
        return subscribers.get(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String newName) {
        name = newName;
    }

    @Override
    public void run() {
        preRun();
        // Each pass blocks in dequeueMessage until a message arrives, so the flag is only looked
        // at again after a message has been taken.
        while (continueToRun) {
            Message message = dequeueMessage();
            // A "kill" body is never passed to handleMessage. Stopping here makes it the last
            // message the loop takes, and postRun then runs on this same thread.
            if (message.getMessage().equals("kill")) {
                stop();
            } else {
                // Exceptions from handling are printed and the loop carries on, so one bad message
                // does not end the manager.
                try {
                    handleMessage(message);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        postRun();
    }

    protected void preRun() {
    }

    protected void postRun() {
        logger.log(Level.INFO, "{0} has stopped working.", getName());
    }

    protected void handleMessage(Message message) {
        // In CLI mode messages run one after another in queue order on the run thread. Otherwise
        // they go to the pool, where the order in which they finish is not fixed.
        if (Constants.isCLI()) {
            executeMessage(message);
        } else {
            MessageHandler msgHandler = new MessageHandler(message);
            threadPool.execute(msgHandler);
        }
    }

    /**
     * Its run() renames whichever thread is executing it for the length of one message and then
     * marks it idle. For example, under "CommandManager" it becomes "CommandManager:: requestStop"
     * and then "CommandManager (idle)".
     */
    private class MessageHandler extends Thread {

        private final Message message;

        public MessageHandler(Message message) {
            this.message = message;
        }

        @Override
        public void run() {
            try {
                Thread.currentThread().setName(name + ":: " + message.getMessage());
                executeMessage(message);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                Thread.currentThread().setName(name + " (idle)");
            }
        }
    }

    /**
     * This method should take a message and deal with it appropriately
     *
     * @param message the message to deal with
     */
    protected abstract void executeMessage(Message message);

    protected void stop() {
        // Clearing the flag ends the run loop once its current pass finishes. A run thread already
        // waiting on an empty queue stays there until another message arrives.
        continueToRun = false;
        threadPool.shutdownNow();
        logger.log(Level.INFO, getName() + " was stopped");
    }

    /**
     * This method puts a message in this manager's message queue
     *
     * @param m The message to enqueue
     */
    @Override
    public void enqueueMessage(Message m) {
        try {
            // The queue was built without a capacity, so put does not wait for space in practice.
            // A null message makes put throw NullPointerException, which is logged here and not
            // passed on to the caller.
            messageQueue.put(m);
        } catch (InterruptedException ex) {
            logger.log(Level.WARNING,
                    getName() + " was interrupted while trying to enqueue message\n\tMessage=" + m,
                    ex);
        } catch (NullPointerException ex) {
            logger.log(Level.SEVERE,
                    "Trying to enqueue a null message\n\tName=" + name + "\n\tMessage=" + m, ex);
        }
    }

    protected Message dequeueMessage() {
        try {
            // take waits until a message is queued. If the waiting thread is interrupted, the
            // method logs the interruption and returns null.
            return messageQueue.take();
        } catch (InterruptedException ex) {
            logger.log(Level.SEVERE,
                    "Dequeue Message has been interrupted\n\tName=" + name, ex);
        }
        return null;
    }

    protected void broadcastMessage(Message m) {
        try {
            Collection<Manager> c = subscribers.values();

            // Every subscriber receives the same Message object, so any change one of them makes
            // to it is seen by the others.
            for (Manager man : c) {
                if (man != null) {
                    man.enqueueMessage(m);
                }
            }
        } catch (NullPointerException ex) {
            logger.log(Level.SEVERE, "Trying to broadcast a null message", ex);
        }
    }

    protected void broadcastMessage(String communicatorID, Message m) {
        // Unlike createNetworkMessage, bad arguments here throw IllegalArgumentException. Valid
        // ones are wrapped for the given communicator and then broadcast to every subscriber.
        if (communicatorID == null || communicatorID.equals("")) {
            throw new IllegalArgumentException("CommunicatorID can not be null or empty");
        } else if (m == null) {
            throw new IllegalArgumentException("Message to broadcast can not be null");
        }
        broadcastMessage(networkMessageFactory.generateNetworkMessageTransferMessage(
                communicatorID, m));
    }

    @Override
    public final Message createMessage(String messageBody) {
        if (messageBody == null) {
            logger.log(Level.WARNING,
                    "Trying to create a null message for manager \n\tName={0}", name);
            throw new NullPointerException();
        }

        return new GenericMessage(getName(), messageBody);
    }

    @Override
    public final Message createMessage(List<String> sink, String messageBody) {
        if (sink == null) {
            logger.log(Level.WARNING,
                    "Trying to create a message with null sink list for "
                    + "manager \n\tName={0}", name);
            throw new NullPointerException();
        }

        if (messageBody == null) {
            logger.log(Level.WARNING,
                    "Trying to create a null message for manager \n\tName={0}",
                    name);
            throw new NullPointerException();
        }

        return new GenericMessage(getName(), sink, messageBody);
    }

    @Override
    public final Message createMessage(String sink, String messageBody) {
        if (sink == null) {
            logger.log(Level.WARNING,
                    "Trying to create a message with null sink for manager "
                    + "\n\tName={0}", name);
            throw new NullPointerException();
        }

        if (messageBody == null) {
            logger.log(Level.WARNING,
                    "Trying to create a null message for manager \n\tName={0}",
                    name);
            throw new NullPointerException();
        }

        // The single sink is wrapped in a one-element list before the message is built.
        List<String> sinks = new LinkedList<String>();
        sinks.add(sink);
        return new GenericMessage(getName(), sinks, messageBody);
    }

    @Override
    public final Message createMessage(List<String> sink, String messageBody,
            Object object) {
        if (sink == null) {
            logger.log(Level.WARNING,
                    "Trying to create a message with null sink list for manager "
                    + "\n\tName={0}", name);
            throw new NullPointerException();
        }

        if (messageBody == null) {
            logger.log(Level.WARNING,
                    "Trying to create a null message for manager \n\tName={0}",
                    name);
            throw new NullPointerException();
        }

        if (object == null) {
            logger.log(Level.WARNING,
                    "Trying to create a message with null object for manager "
                    + "\n\tName={0}", name);
            throw new NullPointerException();
        }

        // create the generic message and fill it in
        return new GenericMessage(getName(), sink, messageBody, object);
    }

    @Override
    public final Message createMessage(String sink, String messageBody, Object object) {
        if (sink == null) {
            logger.log(Level.WARNING,
                    "Trying to create a message with null sink for manager "
                    + "\n\tName={0}", name);
            throw new NullPointerException();
        }

        if (messageBody == null) {
            logger.log(Level.WARNING,
                    "Trying to create a null message for manager \n\tName={0}",
                    name);
            throw new NullPointerException();
        }

        if (object == null) {
            logger.log(Level.WARNING,
                    "Trying to create a message with null object for manager "
                    + "\n\tName={0}", name);
            throw new NullPointerException();
        }

        // create the generic message and fill it in
        return new GenericMessage(getName(), sink, messageBody, object);
    }

    protected final Message createNetworkMessage(String communicatorID, Message messageToSend) {
        // A null or empty communicator and a null message both log a warning and throw
        // NullPointerException. Valid arguments go to the factory, which wraps messageToSend for
        // transfer to that communicator.
        if (communicatorID == null || communicatorID.equals("")) {
            logger.log(Level.WARNING,
                    "Trying to create a network message with null communicator for "
                    + "manager \n\tName={0}", name);
            throw new NullPointerException("Communicator ID can not be null or empty.");
        } else if (messageToSend == null) {
            logger.log(Level.WARNING,
                    "Trying to create a null network message for manager "
                    + "\n\tName={0}", name);
            throw new NullPointerException();
        }
        return networkMessageFactory.generateNetworkMessageTransferMessage(
                communicatorID, messageToSend);
    }
}
