/*
 * Runs the managers of one simulated process on daemon threads, joined by a small router named
 * CommandManager. The router hands each message to every recipient it knows by name and drops
 * names it does not know, where CommandManager would bounce them. Probe keeps every message it
 * receives in inbox and offers send, sendRemote and await helpers.
 */
package messaging;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The managers of one process in the test JVM, wired by a router in place of CommandManager, and
 * a probe that sends messages and keeps those it receives.
 */
public class TestProcess {

    public static class Probe extends AbstractManager {
        public final BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();

        public Probe(String name) {
            super(name);
        }

        @Override
        protected void executeMessage(Message m) {
            inbox.add(m);
        }

        public void send(Message m) {
            broadcastMessage(m);
        }

        public void sendRemote(String communicatorID, Message m) {
            // Sends through the given communicator, so the message goes to another process.
            broadcastMessage(communicatorID, m);
        }

        /**
         * Polls in 100 ms steps for up to ten seconds. Messages with another body are taken from
         * the inbox and lost, and a timeout throws AssertionError.
         */
        public Message await(String body) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                Message m = inbox.poll(100, TimeUnit.MILLISECONDS);
                if (m != null && m.getMessage().equals(body)) {
                    return m;
                }
            }
            throw new AssertionError("no " + body);
        }
    }

    /** Starts the managers and a router that delivers each message to those it names, as CommandManager does. */
    public static void start(Manager... managers) {
        // Named CommandManager so that messages addressed to CommandManager reach it.
        AbstractManager router = new AbstractManager("CommandManager") {
            @Override
            protected void executeMessage(Message m) {
                for (String to : m.getTo()) {
                    Manager target = getSubscriber(to);
                    if (target != null) {
                        target.enqueueMessage(m);
                    }
                }
            }
        };
        // Each manager and the router subscribe to each other before any thread starts, so no
        // early message lacks a route.
        for (Manager m : managers) {
            router.addSubscriber(m);
            m.addSubscriber(router);
            daemon(m);
        }
        daemon(router);
    }

    /**
     * Daemon threads do not keep the JVM alive once the tests end.
     */
    public static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
