/*
 * Drives the real client window against a pipeline server in a separate process, shared by every
 * test, and checks the server features end to end: the login prompt and its saved password,
 * reopening sessions from Tools > Server sessions, the server library, administrator messages,
 * successor suggestions, recovery after a server restart and stopping from the terminal. Later
 * tests depend on what earlier ones leave behind. After the first test the login is saved, so no
 * later run shows the prompt. The file added to the server library in c is one of the suggestions
 * expected in e.
 */
package ui.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ui.gui.GuiTestSupport.WAIT;
import static ui.gui.GuiTestSupport.button;
import static ui.gui.GuiTestSupport.click;
import static ui.gui.GuiTestSupport.dialog;
import static ui.gui.GuiTestSupport.find;
import static ui.gui.GuiTestSupport.menuItem;
import static ui.gui.GuiTestSupport.onEdt;
import static ui.gui.GuiTestSupport.waitFor;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import network.ConnectionInfo;
import network.ConnectionManager;
import network.NetworkAdapter;
import network.net.ConnectionStatus;

import pipeline.Userdata;

import ui.gui.module.ModuleGUI;
import ui.gui.workflow.WorkflowGUI;

/**
 * The GUI client with a server in its own process: logging in, reopening a session, the server
 * library and messages with an administrator. The methods run in name order; the first saves the
 * login that the later ones use.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerSessionsTest {

	/**
	 * Started once for the class; its port is part of every module location, saved address and
	 * dialog title these tests look for, and its home holds the library folder.
	 */
	private static GuiTestSupport.Server server;
	private static PipelineFrame frame;
	/**
	 * Temporary folder holding the client's home, the generated sleep workflows and the terminal's
	 * output, so userdata.xml and the library cache land under it.
	 */
	private static File work;

	@BeforeClass
	public static void start() throws Exception {
		// The first argument gives the two accounts as user=password lines; the rest alternate a
		// path under the server home with its content, so the library starts with exactly two
		// workflows, which test c counts.
		server = new GuiTestSupport.Server("alice=secret\nadmin=adminpw\n", "admin",
				"library/pkg/copy-and-count.pipe", example("copy-and-count.pipe"),
				"library/pkg/echo-variable.pipe", example("echo-variable.pipe"));
		work = Files.createTempDirectory("gui-sessions").toFile();
		// The client home is work/home, so test a reads work/home/.pipeline/userdata.xml and test
		// c expects library downloads under work/home/.pipeline/library.
		frame = GuiTestSupport.start(new File(work, "home"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static String example(String name) throws Exception {
		// Resolved against the working directory, so the tests must run from the project root
		// where the examples folder sits.
		return new String(Files.readAllBytes(Paths.get("examples", name)), StandardCharsets.UTF_8);
	}

	/** Opens a workflow of one sleep module that runs on the server. */
	private static WorkflowGUI openSleep(int seconds) throws Exception {
		// A second call with the same number rewrites the same file.
		File f = new File(work, "sleep" + seconds + ".pipe");
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pipeline version=\".2\">"
				+ "<moduleGroup id=\"Sleep_1\" name=\"Sleep\" description=\"\" package=\"\" version=\"1\" posX=\"0\" posY=\"0\">"
				+ "<module id=\"Sleep_1\" name=\"Sleep\" description=\"\" package=\"\" version=\"\" posX=\"60\" posY=\"40\""
				+ " location=\"pipeline://127.0.0.1:" + server.port + "/bin/sleep\">"
				+ "<input id=\"Sleep_1.Seconds\" name=\"Seconds\" description=\"\" type=\"String\" required=\"true\""
				+ " enabled=\"true\" order=\"0\" cardinality=\"1\"><value>" + seconds + "</value></input>"
				+ "</module></moduleGroup></pipeline>\n").getBytes(StandardCharsets.UTF_8));
		// openWorkflow is called on the event thread, and its WorkflowGUI is handed back to the
		// test thread.
		return onEdt(() -> frame.getWorkflowArea().openWorkflow(f));
	}

	private static AbstractButton runButton() {
		// Looked up again on every call rather than kept, since it is read from whichever control
		// bar the frame shows at that moment.
		return find(frame.getControlBar(), AbstractButton.class, b -> "Run".equals(b.getText()));
	}

	private static boolean statusIs(String text) {
		// Exact text match on any label in the control bar, so "Workflow completed" does not match
		// a longer status that merely contains it.
		return find(frame.getControlBar(), JLabel.class, l -> text.equals(l.getText())) != null;
	}

	/** Types the login into the prompt and presses OK. */
	private static void login(String user, String password, boolean save) {
		// The prompt's title names the server address, which fails the lookup if the client asks
		// for another host.
		Window prompt = dialog("Password for 127.0.0.1:" + server.port);
		onEdt(() -> {
			// The user field is the one plain text field; JPasswordField extends JTextField, so it
			// has to be excluded explicitly.
			find(prompt, JTextField.class, f -> !(f instanceof JPasswordField)).setText(user);
			find(prompt, JPasswordField.class, f -> true).setText(password);
			// The dialog's only check box decides whether the login is stored in userdata.
			find(prompt, JCheckBox.class, c -> true).setSelected(save);
		});
		click(button(prompt, "OK"));
	}

	@Test
	public void a_firstConnectionAsksTheLoginAndReportsAWrongOne() throws Exception {
		openSleep(1);
		click(runButton());
		// A wrong password with save ticked must neither authenticate nor be written to userdata,
		// as checked at the end.
		login("alice", "wrong", true);
		Window error = dialog("Run");
		String message = onEdt(() -> find(error, JOptionPane.class, p -> true).getMessage().toString());
		assertTrue(message, message.contains("Authentication failed"));
		click(button(error, "OK"));
		// After the failed attempt the Run button has to come back before the second click can
		// start anything.
		waitFor("Run enabled again", () -> runButton().isEnabled(), WAIT);

		click(runButton());
		login("alice", "secret", true);
		waitFor("the run on the server to complete", () -> statusIs("Workflow completed"), WAIT);
		// ORed over every saved connection, so any one entry with this address, user alice and a
		// stored password satisfies the check.
		boolean saved = false;
		for (ConnectionInfo ci : Userdata.getUserdata().getConnections()) {
			saved |= ci.address.equals("127.0.0.1:" + server.port) && ci.username.equals("alice") && ci.hasPassword;
		}
		assertTrue("the login is saved", saved);
		String userdata = new String(Files.readAllBytes(new File(work, "home/.pipeline/userdata.xml").toPath()),
				StandardCharsets.UTF_8);
		// The accepted password appears as the password attribute, while the rejected "wrong"
		// appears nowhere in the file.
		assertTrue(userdata, userdata.contains("password=\"secret\"") && !userdata.contains("wrong"));
	}

	/** Tools > Server sessions..., List, and Open on the session listed in that state. */
	private static Window open(String sessionId, String state) {
		click(menuItem(frame, "Tools", "Server sessions..."));
		Window sessions = dialog("Server Sessions");
		// Sets the address in the combo box's editor, as typing would, and does not pick an item
		// from its list.
		onEdt(() -> find(sessions, JComboBox.class, c -> true).getEditor().setItem("127.0.0.1:" + server.port));
		click(button(sessions, "List"));
		JTable table = find(sessions, JTable.class, t -> true);
		waitFor("the session listed " + state, () -> {
			for (int r = 0; r < table.getRowCount(); r++) {
				// The state is read through the table, but column 3 is read from the model, whose
				// cell holds the SessionRAM, and it is matched by id.
				if (state.equals(table.getValueAt(r, 2))
						&& sessionId.equals(((entity.ram.SessionRAM) table.getModel().getValueAt(r, 3)).getId())) {
					// Selection happens inside the wait condition, so the row that matched is the
					// one Open acts on. The dialog is returned so the caller can hide it after the
					// workflow appears.
					table.setRowSelectionInterval(r, r);
					return true;
				}
			}
			return false;
		}, WAIT);
		click(button(sessions, "Open"));
		return sessions;
	}

	/** Runs a sleep and closes its tab, the run going on; its session. */
	private static String runAndClose(int seconds) throws Exception {
		WorkflowGUI w = openSleep(seconds);
		click(runButton());
		// A temporary key stands until the server assigns the real session id. Closing earlier
		// would return an id the sessions list never shows.
		waitFor("the session id", () -> w.getSessionId() != null && !w.isSessionKeyTemp(), WAIT);
		// Closing the tab does not stop the remote run, which is what lets it be listed as Running
		// later.
		onEdt(() -> frame.getWorkflowArea().closeWorkflow(w));
		return w.getSessionId();
	}

	@Test
	public void b_aRunningSessionIsReopenedAndFollowedToItsEnd() throws Exception {
		// the user leaves: the tab is closed and the connection dropped, the run goes on
		String sessionId = runAndClose(10);
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		// Dropping every connection leaves the client unaware of the session, so the reopened tab
		// can only come from the sessions dialog.
		cm.getListOfConnections().forEach(c -> cm.disconnect(c.communicatorID));
		waitFor("no connection", () -> cm.getListOfConnections().isEmpty(), WAIT);

		Window sessions = open(sessionId, "Running");
		waitFor("the reopened workflow", () -> frame.getWorkflowArea().getWorkflowBySessionKey(sessionId) != null, WAIT);
		WorkflowGUI reopened = onEdt(() -> frame.getWorkflowArea().getWorkflowBySessionKey(sessionId));
		// The sleep lasts 10 seconds, so the reopened workflow must still be executing and marked
		// as reconnected.
		assertTrue(onEdt(reopened::isReconnected));
		assertTrue("still running when reopened", onEdt(reopened::isExecuting));
		// The sessions dialog is only hidden, and the test then waits for the reopened tab to
		// follow the run to completion.
		onEdt(() -> sessions.setVisible(false));
		waitFor("the end of the run", () -> !reopened.isExecuting() && statusIs("Workflow completed"), WAIT);
	}

	@Test
	public void c_updateLibraryListsTheServerLibraryAndOpensAnEntry() throws Exception {
		click(menuItem(frame, "Tools", "Update Library"));
		JList<?> list = find(frame.getLibraryServer(), JList.class, l -> true);
		// The two entries are the workflows the server was started with.
		waitFor("the two workflows of the server library", () -> list.getModel().getSize() == 2, WAIT);
		onEdt(() -> {
			list.setSelectedIndex(1);
			// A double click (click count 2) at a point inside the list opens the selected entry.
			// Here that is index 1, which the next wait expects to be echo-variable.pipe.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2,
					false));
		});
		waitFor("the workflow opened", () -> "echo-variable.pipe"
				.equals(frame.getWorkflowArea().getCurrentWorkflow().toString()), WAIT);
		// Opened library workflows are stored in a folder named after the server address under the
		// local library directory.
		assertEquals(new File(new File(work, "home/.pipeline/library"), "127.0.0.1:" + server.port),
				onEdt(() -> frame.getWorkflowArea().getCurrentWorkflow().getFile().getParentFile()));

		// a file added to the server's library folder comes with the next update
		Files.write(new File(server.home, "library/pkg/count-several-files.pipe").toPath(),
				example("count-several-files.pipe").getBytes(StandardCharsets.UTF_8));
		click(menuItem(frame, "Tools", "Update Library"));
		// Only a new Update Library picks up the third file; the list does not refresh by itself.
		waitFor("the workflow added on the server", () -> list.getModel().getSize() == 3, WAIT);
	}

	@Test
	public void d_anAdministratorsMessageIsShownAndTheReplyReachesHim() throws Exception {
		// the administrator's side, as the terminal window sends it, over a connection of its own
		CompletableFuture<String> admin = new CompletableFuture<>();
		ConnectionManager.getConnectionManager().getConnection("127.0.0.1", server.port, "admin", "adminpw",
				new NetworkAdapter() {
					@Override
					public void netConnectionStatus(ConnectionStatus cs) {
						// The first status callback carries the new connection's communicator id,
						// which the message is sent through.
						admin.complete(cs.getCommunicatorID());
					}
				});
		// Fails with a timeout if no status arrives within WAIT milliseconds.
		String adminComm = admin.get(WAIT, TimeUnit.MILLISECONDS);
		assertNotNull(adminComm);
		// Sent from the admin connection to user alice, so the client's own connection as alice
		// receives it.
		GUIManager.getGUIManager().sendUserMessage("Server restarts at noon", adminComm, Arrays.asList("alice"));

		Window message = GuiTestSupport.window(w -> w instanceof java.awt.Dialog
				&& ((java.awt.Dialog) w).getTitle().startsWith("Message from admin"));
		assertTrue(onEdt(() -> find(message, JTextArea.class, t -> "Server restarts at noon".equals(t.getText())) != null));
		click(button(message, "Reply"));
		onEdt(() -> find(message, JTextArea.class, JTextArea::isEditable).setText("OK, thanks"));
		click(button(message, "Send"));
		click(button(dialog("Message sent"), "OK"));

		// Both connections live in this process, so the reply to admin also shows up here as a
		// message from alice.
		Window reply = GuiTestSupport.window(w -> w instanceof java.awt.Dialog
				&& ((java.awt.Dialog) w).getTitle().startsWith("Message from alice"));
		assertTrue(onEdt(() -> find(reply, JTextArea.class, t -> "OK, thanks".equals(t.getText())) != null));
	}

	@Test
	public void e_suggestSuccessorListsTheServerLibraryModulesThatTakeTheOutput() throws Exception {
		File f = new File(work, "remote-copy.pipe");
		// Every location starting with "/" is rewritten to point at the test server, so all
		// modules of the copy run remotely.
		Files.write(f.toPath(), example("copy-and-count.pipe").replace("location=\"/", "location=\"pipeline://127.0.0.1:"
				+ server.port + "/").getBytes(StandardCharsets.UTF_8));
		WorkflowGUI w = onEdt(() -> frame.getWorkflowArea().openWorkflow(f));
		ModuleGUI copy = onEdt(() -> w.getCurrentModuleGroupPainter().getModuleGUIs().stream()
				.filter(m -> m.getModule().getName().equals("Copy")).findFirst().get());
		// A left press and release first select Copy. Then a right press with the popup-trigger
		// flag set opens its context menu, at a point 10 units inside the module scaled by the
		// zoom.
		for (int button : new int[] { MouseEvent.BUTTON1, MouseEvent.BUTTON3 }) {
			onEdt(() -> {
				java.awt.Component c = w.getCurrentModuleGroupPainter().getViewport().getView();
				float z = w.getCurrentModuleGroupPainter().getZoomLevel();
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
						(int) ((copy.getX() + 10) * z), (int) ((copy.getY() + 10) * z), 1, button == MouseEvent.BUTTON3, button));
				if (button == MouseEvent.BUTTON1) {
					c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
							(int) ((copy.getX() + 10) * z), (int) ((copy.getY() + 10) * z), 1, false, button));
				}
			});
		}
		// One-element array so the lambda can keep the first matching item across windows and
		// polls.
		JMenuItem[] item = new JMenuItem[1];
		waitFor("the right-click menu", () -> {
			for (Window x : Window.getWindows()) {
				item[0] = item[0] != null ? item[0]
						: find(x, JMenuItem.class, i -> i.isShowing() && "Suggest Successor...".equals(i.getText()));
			}
			return item[0] != null;
		}, WAIT);
		click(item[0]);

		JList<?> list = find(dialog("Suggested Modules"), JList.class, l -> true);
		// Done only when three entries are listed and the first is no longer the waiting
		// placeholder.
		waitFor("the server's answer", () -> list.getModel().getSize() == 3
				&& !"Asking the server...".equals(list.getModel().getElementAt(0)), WAIT);
		// A TreeSet sorts the entries, so the check does not depend on the order the server
		// answers in. The count-several-files entry exists only because test c added that file to
		// the server library.
		java.util.Set<Object> listed = new java.util.TreeSet<>();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			listed.add(list.getModel().getElementAt(i));
		}
		assertEquals("[Copy (copy-and-count.pipe), Count (copy-and-count.pipe), Count (count-several-files.pipe)]",
				listed.toString());
		// The answer is also stored on the workflow for the Copy module and the SUCCESSOR type.
		assertNotNull("kept for the module", onEdt(() -> w.getModuleSuggestResponse(copy.getModule(),
				crawler.ModuleSuggestRequest.Type.SUCCESSOR)));
	}

	@Test
	public void f_aSessionLostWithItsServerIsFollowedAgainInItsTab() throws Exception {
		WorkflowGUI w = openSleep(8);
		click(runButton());
		waitFor("the session id", () -> w.getSessionId() != null && !w.isSessionKeyTemp(), WAIT);
		String sessionId = w.getSessionId();
		// Three of the eight seconds pass before the restart, so the module is mid-run when the
		// connection drops.
		GuiTestSupport.sleep(3000); // the module runs
		server.restart();
		waitFor("the lost connection", w::isConnectionLost, WAIT);
		Window sessions = open(sessionId, "Running");
		waitFor("the session followed again", () -> w.isExecuting() && !w.isConnectionLost(), WAIT);
		onEdt(() -> sessions.setVisible(false));
		waitFor("the end of the run", () -> !w.isExecuting() && statusIs("Workflow completed"), WAIT);
		// The session is followed again in its original tab, with no second tab opened for it.
		assertEquals(w, onEdt(() -> frame.getWorkflowArea().getWorkflowBySessionKey(sessionId)));
	}

	@Test
	public void g_aSessionStoppedFromTheTerminalReadsStopped() throws Exception {
		// A 30-second sleep keeps the session running until the terminal stops it.
		String sessionId = runAndClose(30);
		// NetworkTerminal runs in its own JVM with the same class path, its home set to the work
		// folder and its combined output written to terminal.out.
		Process terminal = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + work, "-cp", System.getProperty("java.class.path"), "network.NetworkTerminal")
				.redirectErrorStream(true).redirectOutput(new File(work, "terminal.out")).start();
		try {
			Writer in = new OutputStreamWriter(terminal.getOutputStream(), StandardCharsets.UTF_8);
			// Sent in order: connect, host, port, admin user and password, an empty line, then
			// stop and the session id, followed by another empty line.
			for (String line : new String[] { "connect", "127.0.0.1", String.valueOf(server.port), "admin", "adminpw", "",
					"stop", sessionId, "" }) {
				// the terminal reads each answer after its prompt; the pause keeps them apart
				GuiTestSupport.sleep(line.isEmpty() ? 2000 : 500);
				in.write(line + "\n");
				in.flush();
			}
		} finally {
			// Killed in any case, since the script never quits the terminal itself.
			terminal.destroyForcibly();
		}
		Window sessions = open(sessionId, "Stopped");
		// Opening a stopped session shows "Workflow stopped" in the status label.
		waitFor("the stopped session shown", () -> statusIs("Workflow stopped"), WAIT);
		onEdt(() -> sessions.setVisible(false));
	}
}
