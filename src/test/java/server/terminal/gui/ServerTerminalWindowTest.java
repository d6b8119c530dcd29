/*
 * Checks that an administrator in the terminal window can stop another user's running workflow,
 * and that a non-administrator is refused. A command-line client is started in a child process
 * with a 60-second sleep module on the test server, and the test waits until that client reports
 * it is running. Saved connections for both accounts are then written under a temporary home, and
 * `user.home` is pointed there before the terminal's `Main` starts, so the connect dialog offers
 * those connections. The test logs in as admin, stops the only listed session and checks that the
 * client exits with status 1. It then reconnects as bob and waits for the refusal.
 */
package server.terminal.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ui.gui.GuiTestSupport.WAIT;
import static ui.gui.GuiTestSupport.button;
import static ui.gui.GuiTestSupport.click;
import static ui.gui.GuiTestSupport.dialog;
import static ui.gui.GuiTestSupport.find;
import static ui.gui.GuiTestSupport.onEdt;
import static ui.gui.GuiTestSupport.waitFor;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.Test;

import ui.gui.GuiTestSupport;

/**
 * The terminal window as the README starts it, against a server in its own process: an
 * administrator stops a running workflow from the Active Workflows tab; a user who is not an
 * administrator is refused.
 */
public class ServerTerminalWindowTest {

    @Test
    public void anAdministratorStopsARunningWorkflowAndAUserIsRefused() throws Exception {
        // Two accounts are given as name=password lines and only admin is passed as the second
        // argument, so bob is the account the server must refuse later.
        GuiTestSupport.Server server = new GuiTestSupport.Server("admin=adminpw\nbob=pw\n", "admin");
        File home = Files.createTempDirectory("terminal-window").toFile();
        File workflow = new File(home, "sleep.pipe");
        // Sixty seconds keeps the workflow running long enough for the terminal to list and stop
        // it; the module's location carries the test server's port.
        Files.write(workflow.toPath(), ("<pipeline version=\".2\"><moduleGroup id=\"wf\" name=\"wf\"><module id=\"Sleep_1\" name=\"Sleep\""
                + " location=\"pipeline://127.0.0.1:" + server.port + "/bin/sleep\"><input id=\"Sleep_1.Seconds\" name=\"Seconds\""
                + " type=\"String\" order=\"0\"><value>60</value></input></module></moduleGroup></pipeline>").getBytes(StandardCharsets.UTF_8));
        File out = new File(home, "client.out");
        // The client gets its own home under `home/client`, so its files stay apart from the
        // terminal's user data written below.
        Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + new File(home, "client"), "-cp",
                System.getProperty("java.class.path"), "pipeline.Main", workflow.getPath(), "-username", "bob", "-password", "pw")
                .redirectErrorStream(true).redirectOutput(out).start();
        new File(home, ".pipeline").mkdirs();
        // `%1$s` fills both the connection name and the username, so `connectAs` can pick a
        // connection by account name.
        String connection = "<connection name=\"%1$s\" address=\"127.0.0.1:" + server.port
                + "\" username=\"%1$s\" hasPassword=\"true\" password=\"%2$s\"/>";
        Files.write(new File(home, ".pipeline/userdata.xml").toPath(), ("<userdata>" + String.format(connection, "admin", "adminpw")
                + String.format(connection, "bob", "pw") + "</userdata>").getBytes(StandardCharsets.UTF_8));
        // This is process-wide and is not restored, so the terminal started below in this same JVM
        // reads the `userdata.xml` just written.
        System.setProperty("user.home", home.getPath());
        try {
            // Without this wait the Active Workflows table could still be empty; the assertion
            // fails once `WAIT` passes or the client process exits first.
            for (long end = System.currentTimeMillis() + WAIT; !new String(Files.readAllBytes(out.toPath())).contains("running");) {
                assertTrue("the workflow did not start", System.currentTimeMillis() < end && client.isAlive());
                Thread.sleep(200);
            }
            // `Main.main` runs on its own thread so the test can go on driving the dialogs; the
            // frame is then fetched through the static getter.
            new Thread(() -> Main.main(new String[0]), "terminal-main").start();
            connectAs("admin");
            ServerUtilFrame frame = ServerUtilFrame.getServerUtilFrame();
            waitFor("the login", () -> frame.getStatusText().endsWith("-> Connected"), WAIT);
            // Index 2 is taken to be the Active Workflows tab.
            onEdt(() -> find(frame, JTabbedPane.class, t -> true).setSelectedIndex(2));
            // The session table is the only `JTable` with four columns, and column 1 holds the
            // user name.
            JTable sessions = find(frame, JTable.class, t -> t.getColumnCount() == 4);
            waitFor("bob's workflow listed", () -> sessions.getRowCount() == 1 && "bob".equals(sessions.getValueAt(0, 1)), WAIT);
            onEdt(() -> sessions.setRowSelectionInterval(0, 0));
            click(button(frame, "Stop Workflow"));
            // Stopping asks for confirmation in a dialog of the same title, so the stop only
            // happens after OK.
            click(button(dialog("Stop Workflow"), "OK"));
            assertTrue(client.waitFor(30, TimeUnit.SECONDS));
            String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            // A stopped workflow must end the client with status 1; the client's output is the
            // assertion message.
            assertEquals(text, 1, client.exitValue());
            assertTrue(text, text.contains("Workflow stopped"));

            click(button(frame, "Connect..."));
            connectAs("bob");
            waitFor("the refusal", () -> frame.getStatusText().startsWith("The server refused"), WAIT);
        } finally {
            // The client is killed even after a clean stop, in case an assertion failed before it
            // ended.
            client.destroyForcibly();
            server.stop();
        }
    }

    /**
     * A "Connect to server" dialog must already be open; the item is chosen on the event thread
     * because Swing components are not thread-safe.
     */
    private static void connectAs(String name) {
        Window connect = dialog("Connect to server");
        onEdt(() -> find(connect, JComboBox.class, c -> true).setSelectedItem(name));
        click(button(connect, "Connect"));
    }
}
