package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import data.PreferencesConstants;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import messaging.CommandManager;
import messaging.GenericMessage;

import network.net.CommunicatorCollector;

import org.junit.Test;

import pipeline.Constants;
import pipeline.Preferences;

import server.util.TimeoutConnectionThread;

/**
 * A server in this JVM drops a connection whose client stopped answering, once it has been idle
 * past the time-out.
 */
public class IdleConnectionTest {

    @Test
    public void aConnectionIdlePastTheTimeOutIsDropped() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("server-home").toString());
        // unset, it reads as the server, the default that Constants gives it
        String savedInterface = System.getProperty("pipeline.interface", Constants.server);
        Preferences prefs = Preferences.getPreferences();
        Map<String, String> savedPrefs = prefs.getPrefs();
        System.setProperty("pipeline.interface", Constants.server);
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File accounts = Files.createTempFile("accounts", ".properties").toFile();
        Files.write(accounts.toPath(), "admin=secret\n".getBytes("UTF-8"));
        prefs.setPref(PreferencesConstants.KEY_ServerPort, String.valueOf(port));
        prefs.setPref(PreferencesConstants.KEY_ServerAdmins, "admin");
        prefs.setPref("AccountsFile", accounts.getPath());

        CommandManager cm = new CommandManager(new String[0]);
        Thread cmThread = new Thread(cm, "server");
        cmThread.start();
        ServerTest.Terminal t = null;
        TimeoutConnectionThread timeout = new TimeoutConnectionThread(1, 1);
        CommunicatorCollector cc = CommunicatorCollector.getCommunicatorCollector();
        try {
            long end = System.currentTimeMillis() + 20000;
            while (!listening(port)) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
            Set<String> others = new HashSet<String>(cc.generalCommunicatorKeySet());
            t = new ServerTest.Terminal(port);
            t.connect("admin", "secret");
            t.expect("-> Connected");
            t.type("thread");
            t.expect("Peak Thread Count:");
            Set<String> terminal = new HashSet<String>(cc.generalCommunicatorKeySet());
            terminal.removeAll(others);
            assertEquals(1, terminal.size());

            // the terminal hangs: it reads nothing and answers no ping
            new ProcessBuilder("kill", "-STOP", String.valueOf(t.process.pid())).start().waitFor();
            Thread.sleep(1200);
            timeout.start();
            end = System.currentTimeMillis() + 20000;
            while (cc.generalCommunicatorKeySet().containsAll(terminal)) {
                assertTrue("still connected", System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
        } finally {
            timeout.setContinueToRun(false);
            if (t != null) {
                t.process.destroyForcibly();
            }
            cm.enqueueMessage(new GenericMessage("Test", Collections.singletonList("CommandManager"), "requestStop"));
            cmThread.join(15000);
            prefs.setPrefs(savedPrefs);
            System.setProperty("pipeline.interface", savedInterface);
        }
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
