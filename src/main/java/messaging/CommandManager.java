/*
 * Acts as the central router and shutdown coordinator for the other managers. preRun gets their
 * threads from ManagerLoader.startManagers and, outside CLI mode, also initializes the datastore
 * behind a splash progress bar. Messages addressed to this manager are control requests:
 * "requestStop" broadcasts "stop" and records which live managers must answer, each "readyToStop"
 * ticks one off, and when none are left it kills itself so that postRun can kill the rest. Any
 * other message is routed to its named subscribers, or to all of them when none are named. Names
 * with no matching subscriber produce a "bounceMessage" sent back to the sender.
 */
package messaging;

import data.Datastore;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import logging.LoggingManager;

import network.NetworkSourceStruct;

import pipeline.Constants;

import ui.gui.SplashWindow;

public class CommandManager extends AbstractManager {

    /**
     * Maps each manager that was alive when a stop was requested to whether it has answered
     * readyToStop. A readyToStop from a name that is not in the map adds that name as already
     * true.
     */
    private HashMap<String, Boolean> readyToStopChecklist = new HashMap<String, Boolean>();
    /**
     * Filled in preRun before the message loop starts, which initStopProcess relies on.
     */
    private HashMap<String, Thread> managerThreads = null;
    private String[] clArgs = null;
    ManagerLoader managerLoader = null;

    public CommandManager(String[] args) {
        super("CommandManager");
        // In CLI mode no home directory is created and the logging manager is not set up here.
        if (!Constants.isCLI()) {
            File pipelineHome = new File(Constants.pipelineHome());
            if (!pipelineHome.exists()) {
                if (!pipelineHome.mkdirs()) {
                    System.err.println("Unable to create the Pipeline's home directory\n"
                            + "Things may not work properly.");
                }
            }
            try {
                LoggingManager.getLoggingManager();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        clArgs = args;
    }

    @Override
    protected void executeMessage(Message message) {
        try {
            // A message that names this manager is handled as a control message and is never
            // routed onward, even if it also lists other recipients.
            if (message.getTo().contains(getName())) {//CM is the target for this message
                String msgText = message.getMessage();
                if (msgText.equals("requestStop")) {
                    initStopProcess();
                    logger.log(Level.INFO, "{0} has sent a stop request\n", message.
                            getFrom());
                    return;
                } else if (msgText.equals("readyToStop")) {
                    readyToStop(message.getFrom());
                    logger.log(Level.INFO, "{0} is ready to stop\n", message.getFrom());
                    return;
                } else if (msgText.equals("shutdown")) {
                    logger.log(Level.INFO, "{0} has sent request to shutdown all managers\n", message.getFrom());
                    Message killMessage =
                            createMessage(message.getFrom(), "kill");
                    // The sender is removed from the subscriber map before it is sent "kill", so
                    // later broadcasts and routing no longer reach it.
                    Manager managerToDie = getSubscriber().remove(message.getFrom());
                    managerToDie.enqueueMessage(killMessage);
                }
                // Any other body addressed to this manager is dropped without action.
                return;
            }
            routeMessage(message);
        } catch (NullPointerException ex) {
            logger.log(Level.WARNING, "Trying to execute a NULL message\n", ex);
        }
    }

    private void initStopProcess() {
        // Only managers whose thread is still alive are awaited, so one that has already ended
        // cannot hold up shutdown.
        Collection<String> managerNames = managerThreads.keySet();
        for (String name : managerNames) {
            if (managerThreads.get(name).isAlive()) {
                readyToStopChecklist.put(name, false);
            }
        }

        // Built with no sink and broadcast to every subscriber. Shutdown finishes only after each
        // awaited manager answers with readyToStop.
        Message sendToAll = createMessage("stop");
        broadcastMessage(sendToAll);
    }

    private void readyToStop(String managerName) {
        readyToStopChecklist.put(managerName, true);

        logger.log(Level.FINEST, "The following managers are ready to stop {0}\n",
                readyToStopChecklist);
        // Finishes only once no entry is false. For example, with A and B awaited, A's reply
        // leaves B false and nothing happens, and B's reply then triggers the kill.
        if (!readyToStopChecklist.containsValue(false)) {
            // Outside CLI mode this runs on a pool thread while the run thread waits in the
            // queue; the kill wakes it so that it leaves its loop and postRun kills the others.
            // It is queued before stop(), which interrupts this pool thread.
            enqueueMessage(createMessage(getName(), "kill"));
            stop();
            logger.
                    finest("Stopping Program\n");
        }
    }

    private void routeMessage(Message message) {
        List<String> destination = message.getTo();
        // A single recipient of the form "NetworkManager@..." is readdressed to its manager part
        // and wrapped for its communicator. The wrapper's own recipients are then used for
        // delivery.
        if (destination.size() == 1
                && destination.get(0).startsWith("NetworkManager@")) {
            String to = message.getTo().get(0);
            NetworkSourceStruct nss =
                    new NetworkSourceStruct(to);
            message.setTo(nss.sourceManager);
            message = createNetworkMessage(nss.communicatorID, message);
            destination = message.getTo();
        }
        Collection<Manager> dest = new LinkedList<Manager>();
        List<String> undelivered = new LinkedList<String>();
        if (!destination.isEmpty()) {

            for (String name : destination) {
                // Null names are skipped without a bounce. Unknown names are collected so that one
                // bounce covers all of them.
                if (name != null) {
                    Manager manager = getSubscriber(name);
                    if (manager != null) {
                        dest.add(manager);
                    } else {
                        undelivered.add(name);
                    }
                }
            }
        }
        else {
            // An empty recipient list means every subscriber.
            dest.addAll(getSubscriber().values());
        }

        // Known recipients get the message before the bounce is sent, so a partly deliverable
        // message still reaches the managers that exist.
        submitMessageTo(message, dest);

        if (!undelivered.isEmpty()) {
            bounceMessage(message, undelivered);
        }
    }

    private void bounceMessage(Message message, List<String> undeliverableAddress) {
        Collection<Manager> returnAddress = new LinkedList<Manager>();
        // Carries the original message and the undeliverable names. The later cast to Serializable
        // succeeds because HashMap implements it.
        Map<MessageKeys, Object> bounceAttacment = new HashMap<MessageKeys, Object>();
        Message bounceBack;

        bounceAttacment.put(MessageKeys.OriginalMessage, message);
        bounceAttacment.put(MessageKeys.ListOfUndeliverables, undeliverableAddress);

        bounceBack = bounceBack =
                createMessage(message.getFrom(), "bounceMessage",
                (Serializable) bounceAttacment);
        // A remote sender gets the bounce through the "NetworkManager" subscriber, readdressed to
        // the sender's manager and wrapped for the sender's communicator.
        if (message.getFrom().startsWith("NetworkManager@")) {
            returnAddress.add(getSubscriber("NetworkManager"));
            NetworkSourceStruct nss =
                    new NetworkSourceStruct(message.getFrom());
            bounceBack.setTo(nss.sourceManager);
            bounceBack =
                    createNetworkMessage(nss.communicatorID, bounceBack);
        } else {
            returnAddress.add(getSubscriber(message.getFrom()));
        }

        submitMessageTo(bounceBack, returnAddress);

    }

    private void submitMessageTo(Message message, Collection<Manager> submitList) {
        for (Manager manager : submitList) {
            try {
                // A message is never delivered back to the manager named as its sender, so a
                // broadcast does not echo to its source.
                if (!manager.getName().equals(message.getFrom())) {
                    manager.enqueueMessage(message);
                }
            } catch (NullPointerException ex) {
                logger.
                        log(Level.WARNING, "Unable to route message to "
                                + (manager == null ? null : manager.getName()) + "\n", ex);
            }
        }
    }

    @Override
    protected void postRun() {
        // For each subscriber, a kill addressed to it is broadcast to all subscribers, so each one
        // receives every kill. A manager built on AbstractManager stops at the first of them.
        Collection<Manager> managers = getSubscriber().values();
        for (Manager m : managers) {
            Message killMessage =
                    createMessage(m.getName(), "kill");
            broadcastMessage(killMessage);
        }

    }

    @Override
    protected void preRun() {
        SplashWindow.SplashWindowProgress swp = null;
        if (!Constants.isCLI()) {
            // A progress total of 4: one step before the datastore starts and two after it. The
            // window is released once the managers have been started.
            swp = SplashWindow.allocSplashWindowProgress(4);
            swp.increaseProgress(1);
            Datastore.
                    init();
            swp.increaseProgress(2);
        }

        managerLoader = new ManagerLoader(this, clArgs);
        // The returned map of names to threads is what initStopProcess uses to decide which
        // managers to wait for.
        managerThreads = managerLoader.startManagers();
        if (swp != null) {
            swp.release();
        }
    }
}
