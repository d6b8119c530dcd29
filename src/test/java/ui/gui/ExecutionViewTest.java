/*
 * Drives the client window end to end against workflow files built from the examples folder by
 * plain text substitution, each opened as a new tab of one shared frame. Class setup writes a
 * client preference allowing one job at a time, starts a server process and saves a connection to
 * it, so remote tests only rewrite module locations into the form onServer builds. Each test
 * starts a run from the control bar and waits on the status label and module states. It then
 * drives the Execution Log dialog by module name, instance spinner and tab, and reads its titled
 * fields and text areas. Every widget read goes through onEdt, and every wait polls until a
 * timeout.
 */
package ui.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ui.gui.GuiTestSupport.button;
import static ui.gui.GuiTestSupport.click;
import static ui.gui.GuiTestSupport.dialog;
import static ui.gui.GuiTestSupport.find;
import static ui.gui.GuiTestSupport.menuItem;
import static ui.gui.GuiTestSupport.onEdt;
import static ui.gui.GuiTestSupport.waitFor;
import static ui.gui.GuiTestSupport.window;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import network.ConnectionInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pipeline.Userdata;

import ui.gui.dialogs.ExecutionLogDialog;
import ui.gui.module.ModuleGUI;
import ui.gui.workflow.WorkflowGUI;

/**
 * The execution view of the GUI client through its window: module states on the canvas, the
 * execution log with its actions, pause and resume, and the output file viewer. Local runs and
 * runs on a server started in its own process.
 */
public class ExecutionViewTest {

	/**
	 * Scratch directory for the client home, the rewritten workflow files, helper scripts and sink
	 * outputs; removed together with the server home after all tests.
	 */
	private static File dir;
	/**
	 * The one client window for the whole class; tests add tabs to it and close none, so status()
	 * reads whichever tab is selected.
	 */
	private static PipelineFrame frame;
	private static GuiTestSupport.Server server;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("execution-view").toFile();
		File home = new File(dir, "home");
		// Files.newOutputStream below fails unless the parent .pipeline directory already exists.
		new File(home, ".pipeline").mkdirs();
		// One job at a time, so that the later instances of a module wait.
		Properties prefs = new Properties();
		prefs.setProperty("MaximumThreadPoolSize", "1");
		// Written before start is called, so the client finds the one-job limit from its first
		// run.
		try (java.io.OutputStream out = Files.newOutputStream(new File(home, ".pipeline/preferences.xml").toPath())) {
			prefs.storeToXML(out, null);
		}
		// One account, which is also the server admin; the constructor returns only once the
		// server accepts connections.
		server = new GuiTestSupport.Server("alice=secret\n", "alice");
		frame = GuiTestSupport.start(home);
		ConnectionInfo ci = new ConnectionInfo();
		// Host name and port match what onServer writes into module locations.
		ci.address = host() + ":" + server.port;
		ci.username = "alice";
		ci.password = "secret";
		ci.hasPassword = true;
		// Saved in the client's user data, with its password, before any remote run.
		Userdata.getUserdata().addConnection(ci);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
		// The server's home is deleted too; if the server never started, its slot is null and
		// skipped.
		for (File f : new File[] { dir, server == null ? null : server.userHome }) {
			if (f != null) {
				try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(f.toPath())) {
					// Reverse order puts each file before its directory, so every directory is
					// empty when it is deleted.
					files.sorted(java.util.Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
				}
			}
		}
	}

	/** A workflow file made from an example, with its text replaced, opened in a tab. */
	private static WorkflowGUI open(String example, String name, String... replacements) throws Exception {
		// The examples folder is resolved against the working directory, so tests must run from
		// the project root.
		String text = new String(Files.readAllBytes(Paths.get("examples", example)), StandardCharsets.UTF_8);
		// Replacements come as pairs of text and new text, applied in order to every occurrence;
		// an odd count throws at i + 1.
		for (int i = 0; i < replacements.length; i += 2) {
			text = text.replace(replacements[i], replacements[i + 1]);
		}
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// The returned tab is what the later helpers read state from.
		return onEdt(() -> frame.getWorkflowArea().openWorkflow(f));
	}

	/** This machine by its name: the client runs modules at localhost itself. */
	private static String host() throws Exception {
		return java.net.InetAddress.getLocalHost().getHostName();
	}

	private static String onServer(String location) throws Exception {
		return "pipeline://" + host() + ":" + server.port + location;
	}

	private static void run(WorkflowGUI w) {
		// the bar follows the tab shown a moment after it changes
		AbstractButton run = button(frame.getControlBar(), "Run");
		// Run is looked up and awaited until enabled, because the control bar switches to a newly
		// opened tab only after a delay.
		waitFor("Run enabled", () -> onEdt(run::isEnabled), GuiTestSupport.WAIT);
		click(run);
		// Both a session id and the executing flag are required, so later waits cannot see the end
		// of a run that has not begun.
		waitFor("the run to start", () -> w.getSessionId() != null && w.isExecuting(), GuiTestSupport.WAIT);
	}

	private static String status() {
		// The control bar label starting with Workflow carries the selected tab's end text;
		// without such a label the result is empty, and waitForEnd treats that as not ended.
		return onEdt(() -> find(frame.getControlBar(), JLabel.class, l -> l.getText().startsWith("Workflow")) == null ? ""
				: find(frame.getControlBar(), JLabel.class, l -> l.getText().startsWith("Workflow")).getText());
	}

	private static void waitForEnd(WorkflowGUI w) {
		// Not executing is not enough on its own: the end text must also show, and it can follow
		// the flag. A minute allows for slow scripts and server transfers.
		waitFor("the end of the run", () -> !w.isExecuting() && !status().isEmpty(), 60000);
	}

	private static int state(WorkflowGUI w, String moduleId) {
		// The module state comes back as a bare number, and tests compare it directly.
		return onEdt(() -> w.getModuleGUIByID(moduleId).getExecutionStatus(null).getState());
	}

	private static String label(WorkflowGUI w, String moduleId) {
		return onEdt(() -> {
			ModuleGUI m = w.getModuleGUIByID(moduleId);
			return m.getStatusDescription(null);
		});
	}

	/** Window > Log viewer, with a module and instance chosen. */
	private static ExecutionLogDialog log(String moduleName, int instance) {
		// The menu item is clicked on each call. Tests keep the first dialog returned and call log
		// again only to change its selection.
		click(menuItem(frame, "Window", "Log viewer"));
		ExecutionLogDialog d = (ExecutionLogDialog) dialog("Execution Log");
		onEdt(() -> {
			@SuppressWarnings("unchecked")
			JList<ModuleGUI> list = find(d.getContentPane(), JList.class, l -> true);
			// Every match is selected in turn, so with duplicate names the last one wins; no match
			// leaves the selection unchanged.
			for (int i = 0; i < list.getModel().getSize(); i++) {
				if (list.getModel().getElementAt(i).getModule().getName().equals(moduleName)) {
					list.setSelectedIndex(i);
				}
			}
			// The instance is set after the module and the Command tab chosen last, so the titled
			// fields that are read belong to that instance.
			find(d.getContentPane(), JSpinner.class, s -> true).setValue(instance);
			find(d.getContentPane(), JTabbedPane.class, t -> true).setSelectedIndex(ExecutionLogDialog.TAB_COMMAND);
		});
		return d;
	}

	/** The text of a titled field of the execution panel shown. */
	private static String field(ExecutionLogDialog d, String title) {
		return onEdt(() -> {
			// Only showing fields count, since each tab has its own titled fields; a missing field
			// yields an empty string, which waits treat as not ready.
			JTextField f = find(d.getContentPane(), JTextField.class, t -> t.isShowing()
					&& t.getBorder() instanceof TitledBorder && title.equals(((TitledBorder) t.getBorder()).getTitle()));
			return f == null ? "" : f.getText().trim();
		});
	}

	private static String text(ExecutionLogDialog d, String starts) {
		return onEdt(() -> {
			// The area is matched by the start of its text, for example Output stream for the log
			// area or a script path for the command line; the first match, depth first, wins.
			JTextArea a = find(d.getContentPane(), JTextArea.class, t -> t.getText().startsWith(starts));
			return a == null ? "" : a.getText();
		});
	}

	/** Actions > the item, in the panel shown. */
	private static void action(ExecutionLogDialog d, String item) {
		click(button(d.getContentPane(), "Actions \u25be"));
		java.util.concurrent.atomic.AtomicReference<JMenuItem> mi = new java.util.concurrent.atomic.AtomicReference<>();
		// The actions menu opens as a popup, which may sit in its own window, so all windows are
		// searched until the item shows.
		waitFor("the menu item " + item, () -> {
			for (Window w : Window.getWindows()) {
				JMenuItem found = find(w, JMenuItem.class, m -> m.isShowing() && item.equals(m.getText()));
				if (found != null) {
					// The last showing match across all windows is kept.
					mi.set(found);
				}
			}
			return mi.get() != null;
		}, GuiTestSupport.WAIT);
		click(mi.get());
	}

	/** A data sink Out after Copy, writing to the file kept. */
	private static String[] sink(File kept) {
		// This replaces the opening connections tag: the Out module is inserted just before the
		// block, and its connection from Copy_1.Destination becomes the first one in it. Tests
		// edit the second element to add values or change the source.
		return new String[] { "<connections>", "<dataModule id=\"Out_1\" name=\"Out\" source=\"false\">"
				+ "<value>" + kept + "</value><input id=\"Out_1.Input\" name=\"Input\" type=\"File\" required=\"true\" enabled=\"true\" order=\"0\" cardinality=\"1\"/>"
				+ "</dataModule><connections><connection source=\"Copy_1.Destination\" sink=\"Out_1.Input\"/>" };
	}

	@Test
	public void aFailedModuleShowsFailedAndTheRunSaysSo() throws Exception {
		String[] failing = sink(new File(dir, "never/kept.txt"));
		// Copy is given a file that does not exist, so it fails and every module after it is
		// skipped, including the sink.
		WorkflowGUI w = open("copy-and-count.pipe", "fail.pipe", "/etc/passwd", "/nonexistent/file.txt", failing[0], failing[1]);
		run(w);
		waitForEnd(w);
		assertEquals("Workflow failed", status());
		assertEquals(8, state(w, "Copy_1"));
		assertEquals("Failed", label(w, "Copy_1"));
		assertEquals("Skipped", label(w, "Count_1"));
		assertEquals("Skipped", label(w, "Out_1"));
		// a good run in another tab says so there; this tab still reads failed
		WorkflowGUI good = open("copy-and-count.pipe", "good.pipe");
		run(good);
		waitForEnd(good);
		assertEquals("Workflow completed", status());
		// Selecting the failed tab again must bring back its own end text, because the status
		// label follows the selected tab.
		onEdt(() -> frame.getWorkflowArea().setSelectedComponent(w));
		assertEquals("Workflow failed", status());
	}

	/** wc that takes a second, so that with one job at a time the later instances wait. */
	private static String slowWc() throws Exception {
		File f = new File(dir, "slow-wc");
		// Waits one second, then execs wc with the same arguments, so its output matches plain wc.
		Files.write(f.toPath(), "#!/bin/sh\nsleep 1\nexec /usr/bin/wc \"$@\"\n".getBytes(StandardCharsets.UTF_8));
		// Must be executable to stand in as the module's program location.
		f.setExecutable(true);
		return f.getPath();
	}

	/** Each instance's command and output; a restarted instance runs again as another job. */
	private static void logsAndRestart(WorkflowGUI w, String end) {
		// Instance i is expected to count files[i - 1]; its command area must end with that path.
		String[] files = { "/etc/passwd", "/etc/group", "/etc/os-release" };
		// Opened once; the later log calls change this same dialog's selection.
		ExecutionLogDialog d = log("Count", 1);
		for (int i = 1; i <= 2; i++) {
			final String file = files[i - 1];
			log("Count", i);
			// Both the Completed status and the matching command line are awaited, since the panel
			// can update its fields before its text.
			waitFor("the command of instance " + i, () -> field(d, "Status").equals("Completed")
					&& onEdt(() -> find(d.getContentPane(), JTextArea.class, a -> a.isShowing() && a.getText().endsWith(" " + file)) != null), GuiTestSupport.WAIT);
			// The Logs tab holds the output area; the next log() call switches back to Command.
			onEdt(() -> find(d.getContentPane(), JTabbedPane.class, t -> true).setSelectedIndex(ExecutionLogDialog.TAB_LOGS));
			waitFor("the output of instance " + i, () -> text(d, "Output stream").contains(file), GuiTestSupport.WAIT);
		}
		log("Count", 1);
		// The job id is read before the restart, so the wait below can detect the new job by a
		// changed id.
		waitFor("the job of instance 1", () -> !field(d, "Job ID").isEmpty(), GuiTestSupport.WAIT);
		String job = field(d, "Job ID");
		action(d, "Restart instance");
		// Both conditions are needed: a changed id alone would pass while the new job is still
		// running.
		waitFor("instance 1 to run again", () -> !field(d, "Job ID").equals(job) && field(d, "Status").equals("Completed"),
				GuiTestSupport.WAIT);
		waitForEnd(w);
		assertEquals(end, status());
		onEdt(() -> d.setVisible(false));
	}

	@Test
	public void logsRestartAndCancelOfInstancesHereAndOnAServer() throws Exception {
		// Swaps wc for the one-second script; with one job slot, instances queue behind each
		// other.
		WorkflowGUI w = open("count-several-files.pipe", "count-here.pipe", "/usr/bin/wc", slowWc());
		run(w);
		ExecutionLogDialog d = log("Count", 3);
		// Made, not started: it waits for the one job slot.
		waitFor("instance 3 to wait", () -> field(d, "Status").equals("Initialized"), GuiTestSupport.WAIT);
		action(d, "Cancel instance");
		waitFor("instance 3 to be cancelled", () -> field(d, "Status").equals("Cancelled"), GuiTestSupport.WAIT);
		waitForEnd(w);
		// One cancelled instance makes the run end as stopped rather than completed, and the text
		// stays stopped after a restart.
		assertEquals("Workflow stopped", status());
		logsAndRestart(w, "Workflow stopped");

		WorkflowGUI remote = open("count-several-files.pipe", "count-there.pipe", "location=\"/usr/bin/wc",
				"location=\"" + onServer(slowWc()));
		run(remote);
		assertTrue("runs on the server", onEdt(() -> remote.getSingleRemoteConnection() != null));
		waitForEnd(remote);
		// No instance is cancelled on the server, so that run ends completed even after the
		// restart.
		logsAndRestart(remote, "Workflow completed");
	}

	@Test
	public void restartOfAFailedInstanceRunsItAloneThenRestartOfTheModuleRunsItAndTheSinkAgain() throws Exception {
		// Input of instance 2; it does not exist until after the first run fails.
		File missing = new File(dir, "made-later.txt");
		// Count copies each file to a data sink
		File kept = new File(dir, "restarted/kept.txt");
		String[] sink = sink(kept);
		// Three sink values, one per Count instance, and the sink's source moved from Copy's
		// destination to Count's new output.
		sink[1] = sink[1].replace(kept + "</value>", kept + "</value><value>" + kept + ".2</value><value>" + kept + ".3</value>")
				.replace("Copy_1.Destination", "Count_1.Output");
		// Count runs cp instead of wc and gets an output port after its input, so each instance
		// copies its file on to the sink.
		WorkflowGUI w = open("count-several-files.pipe", "restart-failed.pipe", "/etc/group", missing.getPath(), "/usr/bin/wc", "/bin/cp",
				"</input>", "</input><output id=\"Count_1.Output\" name=\"Output\" type=\"File\" required=\"true\" enabled=\"true\" order=\"1\" cardinality=\"1\"/>",
				sink[0], sink[1]);
		run(w);
		waitForEnd(w);
		assertEquals("Workflow failed", status());
		assertEquals("Skipped", label(w, "Out_1"));
		ExecutionLogDialog d = log("Count", 1);
		// Instance 1's job id is kept, to show later that restarting instance 2 leaves it alone.
		waitFor("the job of instance 1", () -> field(d, "Status").equals("Completed") && !field(d, "Job ID").isEmpty(), GuiTestSupport.WAIT);
		String job1 = field(d, "Job ID");
		log("Count", 2);
		waitFor("instance 2 to fail", () -> field(d, "Status").equals("Failed"), GuiTestSupport.WAIT);
		onEdt(() -> find(d.getContentPane(), JTabbedPane.class, t -> true).setSelectedIndex(ExecutionLogDialog.TAB_LOGS));
		waitFor("its error", () -> text(d, "Output stream").contains(missing.getName()), GuiTestSupport.WAIT);
		// The missing file is written now, so the restarted instance succeeds.
		Files.write(missing.toPath(), "one\ntwo\n".getBytes(StandardCharsets.UTF_8));
		onEdt(() -> find(d.getContentPane(), JTabbedPane.class, t -> true).setSelectedIndex(ExecutionLogDialog.TAB_COMMAND));
		action(d, "Restart instance");
		// onEdt runs after the queued click, so by then the restart has begun and the old failed
		// text must already be cleared.
		assertEquals("the old end text goes", "", onEdt(() -> w.getExecutionStatusText()));
		waitFor("instance 2 to complete", () -> field(d, "Status").equals("Completed"), GuiTestSupport.WAIT);
		onEdt(() -> find(d.getContentPane(), JTabbedPane.class, t -> true).setSelectedIndex(ExecutionLogDialog.TAB_LOGS));
		// The output area must be refreshed: the error stream heading is present and the earlier
		// missing-file message is gone.
		waitFor("its old error gone", () -> text(d, "Output stream").contains("Error stream")
				&& !text(d, "Output stream").contains(missing.getName()), GuiTestSupport.WAIT);
		waitForEnd(w);
		assertEquals("Workflow completed", status());
		assertEquals(13, state(w, "Count_1"));
		// The sink, skipped before, runs once all Count instances have succeeded.
		assertEquals("the sink follows the new result", "Completed", label(w, "Out_1"));
		log("Count", 1);
		// An unchanged job id shows that instance 1 was not run again.
		waitFor("instance 1 not run again", () -> field(d, "Status").equals("Completed") && field(d, "Job ID").equals(job1), GuiTestSupport.WAIT);
		// the whole module again: the sink after it follows it and writes its files anew
		File kept3 = new File(kept + ".3");
		// Deleted so that its reappearance proves the sink wrote its files again after Restart
		// module.
		kept3.delete();
		action(d, "Restart module");
		waitForEnd(w);
		assertEquals("Workflow completed", status());
		assertEquals("Completed", label(w, "Count_1"));
		assertEquals("Completed", label(w, "Out_1"));
		assertTrue(kept3.exists());
		onEdt(() -> d.setVisible(false));
	}

	@Test
	public void cancelOfARunningInstanceEndsItsProcessAndNothingRunsOnIt() throws Exception {
		File slow = new File(dir, "slow-cp");
		// Only the instance copying /etc/passwd sleeps for a minute, which leaves time to cancel
		// it while it runs; the others copy at once.
		Files.write(slow.toPath(), "#!/bin/sh\n[ \"$1\" = /etc/passwd ] && sleep 60\nexec /bin/cp \"$@\"\n".getBytes(StandardCharsets.UTF_8));
		slow.setExecutable(true);
		File kept = new File(dir, "cancelled/kept.txt");
		String[] sink = sink(kept);
		sink[1] = sink[1].replace(kept + "</value>", kept + "</value><value>" + kept + ".2</value><value>" + kept + ".3</value>");
		// Three Copy inputs and three sink targets, so the cancelled instance's file is the one
		// that stays missing.
		WorkflowGUI w = open("copy-and-count.pipe", "cancel-running.pipe", "/bin/cp", slow.getPath(),
				"<value>/etc/passwd</value>", "<value>/etc/passwd</value><value>/etc/group</value><value>/etc/os-release</value>",
				sink[0], sink[1]);
		run(w);
		ExecutionLogDialog d = log("Copy", 1);
		waitFor("instance 1 to run", () -> field(d, "Status").equals("Running") && !field(d, "Job ID").isEmpty(), GuiTestSupport.WAIT);
		String copy = text(d, slow.getPath());
		// The last word of the command line is Copy's output path, used later to match Count's
		// command.
		String output = copy.substring(copy.lastIndexOf(' ') + 1).trim();
		// The test treats the Job ID of a local run as a process id.
		ProcessHandle process = ProcessHandle.of(Long.parseLong(field(d, "Job ID"))).get();
		java.util.List<ProcessHandle> all = new java.util.ArrayList<>();
		all.add(process);
		// Every descendant seen, including the sleep, is collected, so the check below still
		// covers processes that leave the tree.
		waitFor("the sleep", () -> process.descendants().peek(all::add).count() > 0, GuiTestSupport.WAIT);
		action(d, "Cancel instance");
		waitFor("instance 1 to be cancelled", () -> field(d, "Status").equals("Cancelled"), GuiTestSupport.WAIT);
		// The whole process tree gets three seconds to end after the cancel.
		waitFor("its processes to end", () -> all.stream().noneMatch(ProcessHandle::isAlive), 3000);
		String time = field(d, "Running Time");
		// After a pause of more than a second, an unchanged running time shows that the clock
		// stopped at the cancel.
		GuiTestSupport.sleep(1500);
		assertEquals("the run time of a cancelled instance stays", time, field(d, "Running Time"));
		waitForEnd(w);
		assertEquals("Workflow stopped", status());
		// kept.txt belongs to the cancelled first instance; the sink files of the other two
		// instances exist.
		assertTrue("the sink copies the others, nothing of a cancelled instance", !kept.exists()
				&& new File(kept + ".2").exists() && new File(kept + ".3").exists());
		log("Count", 1);
		// Count's first instance received the cancelled copy's output and is cancelled too; its
		// command ends with that path.
		waitFor("Count on the cancelled copy to be cancelled", () -> field(d, "Status").equals("Cancelled")
				&& text(d, "/usr/bin/wc").endsWith(output), GuiTestSupport.WAIT);
		onEdt(() -> d.setVisible(false));
	}

	@Test
	public void pauseThenResumeAndTheModuleCompletes() throws Exception {
		// Echo's program becomes sleep and its argument 3, so the module runs for about three
		// seconds.
		WorkflowGUI w = open("echo-variable.pipe", "sleep.pipe", "location=\"/bin/echo\"", "location=\"/bin/sleep\"",
				"{$greeting} from the workflow", "3");
		run(w);
		waitFor("the module to run", () -> state(w, "Echo_1") == 2, GuiTestSupport.WAIT);
		click(menuItem(frame, "Execution", "Pause"));
		waitFor("the pause", () -> w.isPaused() && "Paused".equals(label(w, "Echo_1")), GuiTestSupport.WAIT);
		assertTrue(onEdt(() -> menuItem(frame, "Execution", "Resume").isEnabled()));
		ExecutionLogDialog d = log("Echo", 1);
		waitFor("the log to show the pause", () -> field(d, "Status").equals("Paused"), GuiTestSupport.WAIT);
		onEdt(() -> d.setVisible(false));
		// While the run is paused, neither a new run nor a reset is offered.
		assertFalse("no new run while paused", onEdt(() -> menuItem(frame, "Execution", "Run").isEnabled()
				|| menuItem(frame, "Execution", "Reset").isEnabled()));
		// Four seconds is longer than the three-second sleep, so an empty end text afterwards
		// shows that the pause held the run back.
		GuiTestSupport.sleep(4000);
		assertTrue("still paused", w.isPaused() && status().isEmpty());
		click(button(frame.getControlBar(), "Resume"));
		waitForEnd(w);
		assertEquals("Workflow completed", status());
		assertEquals(13, state(w, "Echo_1"));
	}

	/** The Output Files tab of the log: the file selected opens in the text viewer. */
	private static void viewOutput(WorkflowGUI w) throws Exception {
		ExecutionLogDialog d = log("Copy", 1);
		onEdt(() -> find(d.getContentPane(), JTabbedPane.class, t -> true).setSelectedIndex(ExecutionLogDialog.TAB_OUTPUT_FILES));
		// Only a showing list whose first entry is a data.URL counts, which rules out the dialog's
		// module list; that entry is selected for View.
		waitFor("the output file", () -> {
			JList<?> files = find(d.getContentPane(), JList.class, l -> l.isShowing() && l.getModel().getSize() > 0
					&& l.getModel().getElementAt(0) instanceof data.URL);
			if (files == null) {
				return false;
			}
			files.setSelectedIndex(0);
			return true;
		}, GuiTestSupport.WAIT);
		click(button(d.getContentPane(), "View"));
		Window viewer = window(x -> x instanceof java.awt.Dialog && ((java.awt.Dialog) x).getTitle().startsWith("Text View"));
		String shown = onEdt(() -> find((java.awt.Container) viewer, JTextArea.class, a -> true).getText());
		// Both sides are trimmed, so line ends at the edges do not matter.
		assertEquals(new String(Files.readAllBytes(Paths.get("/etc/passwd")), StandardCharsets.UTF_8).trim(), shown.trim());
		onEdt(() -> {
			viewer.dispose();
			d.setVisible(false);
		});
	}

	@Test
	public void theOutputFileOfARunOpensInTheTextViewer() throws Exception {
		WorkflowGUI w = open("copy-and-count.pipe", "copy-here.pipe");
		run(w);
		waitForEnd(w);
		viewOutput(w);
		// Every location attribute starting with / moves to the server.
		WorkflowGUI remote = open("copy-and-count.pipe", "copy-there.pipe", "location=\"/", "location=\"" + onServer("/"));
		run(remote);
		assertTrue("runs on the server", onEdt(() -> remote.getSingleRemoteConnection() != null));
		waitForEnd(remote);
		assertEquals("Workflow completed", status());
		viewOutput(remote);
	}

	@Test
	public void aDataSinkOpenedAfterARunListsItsFile() throws Exception {
		File kept = new File(dir, "kept.txt");
		// The array from sink is passed as the replacement pairs.
		WorkflowGUI w = open("copy-and-count.pipe", "sink.pipe", sink(kept));
		// never run: each module chosen in the log viewer, the sink too, shows its empty panel
		for (String module : new String[] { "Copy", "Count", "Out" }) {
			log(module, 1);
		}
		ExecutionLogDialog d = (ExecutionLogDialog) dialog("Execution Log");
		onEdt(() -> d.setVisible(false));
		run(w);
		waitForEnd(w);
		assertEquals("Workflow completed", status());
		// closed after the run with no module chosen, it raises nothing
		List<Throwable> raised = new CopyOnWriteArrayList<>();
		// Uncaught exceptions, including those on the event thread, are collected while the dialog
		// is closed.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> raised.add(e));
		click(menuItem(frame, "Window", "Log viewer"));
		waitFor("the log viewer", d::isShowing, GuiTestSupport.WAIT);
		onEdt(() -> {
			find(d.getContentPane(), JList.class, l -> true).clearSelection();
			d.setVisible(false);
		});
		// An empty task on the event thread waits out everything queued before it, so any
		// exception from the close has been raised by now.
		onEdt(() -> null);
		Thread.setDefaultUncaughtExceptionHandler(null);
		// An empty list prints as [], meaning nothing was raised.
		assertEquals("[]", raised.toString());
		log("Out", 1);
		// Choosing Out opens a separate sink outputs window instead of the log panel.
		Window sink = window(x -> x instanceof ui.gui.dialogs.DataSinkOutputsDialog && x.isShowing());
		waitFor("the sink's file", () -> onEdt(() -> find((java.awt.Container) sink, JList.class,
				l -> l.getModel().getSize() == 1 && kept.getPath().equals(((data.URL) l.getModel().getElementAt(0)).getPath())) != null),
				GuiTestSupport.WAIT);
		onEdt(() -> sink.setVisible(false));
	}

	@Test
	public void aClientFileStagedForAServerRunShowsTheOverlayWhileItMoves() throws Exception {
		File big = new File(dir, "big.bin");
		try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(big, "rw")) {
			// setLength gives a file of 1 << 30 = 1073741824 bytes without writing its contents;
			// its transfer lasts long enough to catch the overlay.
			f.setLength(1L << 30);
		}
		try {
			// alongside, a run whose file of this machine is missing: its module fails with the reason
			WorkflowGUI missing = open("count-several-files.pipe", "missing.pipe", "<value>/etc/group</value>",
					"<value>pipeline://pipelineclient" + new File(dir, "none.txt") + "</value>", "location=\"/",
					"location=\"" + onServer("/"));
			run(missing);
			// the big file of this machine first, then small ones
			WorkflowGUI w = open("count-several-files.pipe", "staging.pipe", "<value>/etc/passwd</value>",
					"<value>" + big + "</value><value>/etc/passwd</value>", "<value>/", "<value>pipeline://pipelineclient/",
					"location=\"/", "location=\"" + onServer("/"));
			run(w);
			waitFor("the staging overlay", () -> w.getPrestagingGUI().isPrestaging(), GuiTestSupport.WAIT);
			waitForEnd(w);
			assertEquals("Workflow completed", status());

			// Selected so that status() reads this tab's end text.
			onEdt(() -> frame.getWorkflowArea().setSelectedComponent(missing));
			waitForEnd(missing);
			assertEquals("Workflow failed", status());
			assertEquals("Failed", label(missing, "Count_1"));
			assertFalse("no staging overlay left", onEdt(() -> missing.getPrestagingGUI().isPrestaging()));
			ExecutionLogDialog d = log("Count", 1);
			onEdt(() -> find(d.getContentPane(), JTabbedPane.class, t -> true).setSelectedIndex(ExecutionLogDialog.TAB_LOGS));
			waitFor("the reason", () -> text(d, "Output stream").contains("Unable to transfer file: (problem=source file does not exist"),
					GuiTestSupport.WAIT);
			onEdt(() -> d.setVisible(false));
		} finally {
			// Removed even when an assertion fails.
			big.delete();
		}
	}
}
