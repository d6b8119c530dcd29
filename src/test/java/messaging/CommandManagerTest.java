/*
 * Runs a CommandManager with three test managers in place of the program's own and checks its
 * routing. It covers delivery by name and bounces for unknown recipients that carry the original
 * message. Addresses of the form NetworkManager@communicator&manager must be forwarded through the
 * manager named NetworkManager, and bounces for such remote senders must go the same way. On stop,
 * the command manager, each manager thread and their worker pools must all end. TestCommandManager
 * overrides preRun to link each test manager with the command manager both ways and start one
 * thread per manager. The latch lets the test wait for that linking before it sends anything.
 */
package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import network.message.NetworkMessageTransferMessage;

public class CommandManagerTest {

    /** Keeps what it is sent and answers "stop" as every manager must. */
    static class TestManager extends AbstractManager {
        /**
         * Collects every message except stop, in arrival order, for next().
         */
        final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

        TestManager(String name) {
            super(name);
        }

        @Override
        protected void executeMessage(Message m) {
            // Replies readyToStop to CommandManager on stop, which the shutdown checked at the end
            // of the test waits for; other messages are kept.
            if (m.getMessage().equals("stop")) {
                broadcastMessage(createMessage("CommandManager", "readyToStop"));
            } else {
                received.add(m);
            }
        }

        /**
         * Exposes the inherited broadcastMessage so the test can send as this manager.
         */
        void send(Message m) {
            broadcastMessage(m);
        }

        /**
         * Waits up to five seconds and returns null if nothing arrived, which then fails the
         * caller's assert or dereference.
         */
        Message next() throws InterruptedException {
            return received.poll(5, TimeUnit.SECONDS);
        }
    }

    /** Starts the test managers instead of the program's, linked as ManagerLoader links them. */
    static class TestCommandManager extends CommandManager {
        final List<TestManager> managers;
        /**
         * Kept for the test, which joins these threads at shutdown.
         */
        final Map<String, Thread> threads = new HashMap<String, Thread>();
        /**
         * Counted down once in preRun, after every manager is subscribed and started.
         */
        final CountDownLatch linked = new CountDownLatch(1);

        TestCommandManager(TestManager... managers) {
            super(new String[0]);
            this.managers = Arrays.asList(managers);
        }

        @Override
        protected void preRun() {
            // Builds the map locally first, so the same map goes to the test's field and to
            // CommandManager.
            HashMap<String, Thread> started = new HashMap<String, Thread>();
            for (TestManager m : managers) {
                // Two-way subscription: the manager can reach CommandManager, and CommandManager
                // can find the manager by name.
                m.addSubscriber(this);
                addSubscriber(m);
                // Each thread takes the manager's name, which poolThreadsAlive matches against.
                Thread t = new Thread(m, m.getName());
                started.put(m.getName(), t);
                t.start();
            }
            threads.putAll(started);
            linked.countDown();
            try {
                // Puts the started threads into CommandManager's private managerThreads field. If
                // that field cannot be found or set, preRun throws IllegalStateException.
                Field f = CommandManager.class.getDeclaredField("managerThreads");
                f.setAccessible(true);
                f.set(this, started);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    @BeforeClass
    public static void tempHome() throws Exception {
        // Takes effect only if Constants is not loaded yet; its home is read once.
        System.setProperty("user.home", Files.createTempDirectory("pl-home").toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void routesBouncesAndStops() throws Exception {
        TestManager a = new TestManager("TestA");
        TestManager b = new TestManager("TestB");
        TestManager net = new TestManager("NetworkManager");
        TestCommandManager cm = new TestCommandManager(a, b, net);
        // The thread is named CommandManager so poolThreadsAlive also covers it.
        Thread cmThread = new Thread(cm, "CommandManager");
        cmThread.start();
        // The return value is ignored; if linking takes longer than five seconds, the test goes on
        // and fails at the first reply it misses.
        cm.linked.await(5, TimeUnit.SECONDS);

        // Delivery by name: b receives the message with a as its sender.
        a.send(a.createMessage("TestB", "hello"));
        Message got = b.next();
        assertEquals("hello", got.getMessage());
        assertEquals("TestA", got.getFrom());

        // Nobody is subscribed as Nobody, so the message comes back to a as a bounce. The
        // attachment lists the names it could not reach and holds the very same message object.
        Message lost = a.createMessage("Nobody", "hello");
        a.send(lost);
        Message bounce = a.next();
        assertEquals("bounceMessage", bounce.getMessage());
        Map<MessageKeys, Object> info = (Map<MessageKeys, Object>) bounce.getObject();
        assertEquals(Arrays.asList("Nobody"), info.get(MessageKeys.ListOfUndeliverables));
        assertSame(lost, info.get(MessageKeys.OriginalMessage));

        // A remote recipient goes out through NetworkManager, readdressed to the remote manager.
        a.send(a.createMessage("NetworkManager@comm1&RemoteManager", "hello"));
        NetworkMessageTransferMessage out = (NetworkMessageTransferMessage) net.next();
        assertEquals("comm1", out.getCommunicatorID());
        assertEquals(Arrays.asList("RemoteManager"), out.getMessageToSend().getTo());

        // A bounce for a remote sender goes back the same way, to the sender's manager.
        Message remote = a.createMessage("Nobody", "hello");
        remote.setFrom("NetworkManager@comm2&RemoteSender");
        cm.enqueueMessage(remote);
        NetworkMessageTransferMessage back = (NetworkMessageTransferMessage) net.next();
        assertNotNull(back);
        assertEquals("comm2", back.getCommunicatorID());
        assertEquals("bounceMessage", back.getMessageToSend().getMessage());
        assertEquals(Arrays.asList("RemoteSender"), back.getMessageToSend().getTo());

        // A stop request from any manager starts the shutdown. The command manager's thread and
        // each manager thread then get five seconds to end.
        b.send(b.createMessage("CommandManager", "requestStop"));
        cmThread.join(5000);
        assertFalse("CommandManager still runs", cmThread.isAlive());
        for (Thread t : cm.threads.values()) {
            t.join(5000);
            assertFalse(t.getName() + " still runs", t.isAlive());
        }
        // The managers' worker pools end as well.
        long end = System.currentTimeMillis() + 5000;
        while (poolThreadsAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse("pool threads still run", poolThreadsAlive());
    }

    private static boolean poolThreadsAlive() {
        // Looks at every thread in the JVM for a live one whose name is a manager's name or starts
        // with it followed by "-", " (" or "::".
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (String manager : new String[] {"TestA", "TestB", "NetworkManager", "CommandManager"}) {
                String n = t.getName();
                if (t.isAlive() && (n.equals(manager) || n.startsWith(manager + "-")
                        || n.startsWith(manager + " (") || n.startsWith(manager + "::"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
