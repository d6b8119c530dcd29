/*
 * These tests drive the running GUI client through its menus, buttons and dialogs, checking the
 * state behind them. One frame is started once for the whole class, using a temporary home
 * directory whose user data already holds a saved Variables window location and size. Each test
 * writes `.pipe` XML files into the temporary directory, opens them or starts a tool, waits for
 * the expected dialog, and reads Swing and model state through `onEdt`. Workflows opened by one
 * test stay open as tabs in the shared frame. Tests that add a tab therefore count tabs first, and
 * `tabNamed` searches every tab.
 */
package ui.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ui.gui.GuiTestSupport.button;
import static ui.gui.GuiTestSupport.click;
import static ui.gui.GuiTestSupport.dialog;
import static ui.gui.GuiTestSupport.find;
import static ui.gui.GuiTestSupport.menuItem;
import static ui.gui.GuiTestSupport.onEdt;
import static ui.gui.GuiTestSupport.waitFor;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import data.Variable;

import ui.gui.dialogs.DiffWorkflowsDialog;
import ui.gui.module.AbstractModuleGUI;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

/**
 * The workflow tools of the GUI client, through its window: the required variables asked for
 * before a run, the comparison of two workflows, and outside changes of an open workflow file.
 */
public class WorkflowToolsTest {

	/**
	 * Temporary directory holding the fake home, every written workflow file and the final
	 * screenshot.
	 */
	private static File dir;
	/**
	 * Shared by all tests, so tabs, dialogs and variables left by one test are still there for the
	 * next.
	 */
	private static PipelineFrame frame;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("h17-tools").toFile();
		// where the Variables window was left
		write("home/.pipeline/userdata.xml", "<userdata><data key=\"varFrameLocation\" value=\"300,200\"/>"
				+ "<data key=\"varFrameSize\" value=\"500,250\"/></userdata>");
		// The user data is written before the frame starts, and the Variables test expects the
		// bounds given there (300,200 and 500,250).
		frame = GuiTestSupport.start(new File(dir, "home"));
	}

	@AfterClass
	public static void screenshot() {
		// Runs once after all tests and keeps a picture of the window as they left it.
		GuiTestSupport.screenshot(new File(dir, "last.png"));
	}

	/**
	 * Creates missing parent folders, so nested names such as `home/.pipeline/userdata.xml` work.
	 * An existing file is overwritten, which is how one test changes an open workflow behind the
	 * GUI's back.
	 */
	private static File write(String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Module name to the diff colour of its ring. */
	private static Map<String, Color> rings(ModuleGroupPainter painter) {
		// Read on the event thread. The TreeMap orders entries by module name, so `toString` gives
		// a fixed order such as `{Copy=…, Count=…, Tar=…}`, which the assertions compare as text.
		// Two modules with the same name would keep only one entry.
		return onEdt(() -> {
			Map<String, Color> ret = new TreeMap<>();
			for (ModuleGUI m : painter.getModuleGUIs()) {
				// The cast expects every painted module GUI to be an `AbstractModuleGUI`.
				ret.put(m.getModule().getName(), ((AbstractModuleGUI) m).getDiffStatus().getColor());
			}
			return ret;
		});
	}

	@Test
	public void comparingTwoVersionsShowsTheModifiedAddedAndRemovedModules() throws Exception {
		// Read relative to the working directory, so the test must run from the project root.
		String original = new String(Files.readAllBytes(new File("examples/copy-and-count.pipe").toPath()),
				StandardCharsets.UTF_8);
		// Replaces the `<connections>` tag. It inserts a Sort module, opens the connections again
		// and adds a connection from `Copy_1.Destination` to `Sort_1.Input` first.
		String sort = "<module id=\"Sort_1\" name=\"Sort\" description=\"Sorts lines.\" package=\"coreutils\" version=\"\""
				+ " posX=\"260\" posY=\"200\" location=\"/usr/bin/sort\">"
				+ "<input id=\"Sort_1.Input\" name=\"Input\" description=\"The file to sort\" type=\"File\" required=\"true\""
				+ " enabled=\"true\" order=\"0\" cardinality=\"1\"><filetype extension=\"\" description=\"File\"/></input></module>"
				+ "<connections><connection source=\"Copy_1.Destination\" sink=\"Sort_1.Input\"/>";
		// and one unconnected module only on the left, another only on the right
		String alone = "<module id=\"%1$s_1\" name=\"%1$s\" description=\"\" package=\"%2$s\" version=\"\" posX=\"260\""
				+ " posY=\"40\" location=\"%3$s\"/><connections>";
		// Changing the wc location to head makes Count a modified module. The Sort text ends with
		// `<connections>` again, so the second replace places the Date module before it. The right
		// side therefore gains Sort and Date.
		String changed = original.replace("location=\"/usr/bin/wc\"", "location=\"/usr/bin/head\"")
				.replace("<connections>", sort).replace("<connections>", String.format(alone, "Date", "clock", "/bin/date"));
		// Tar is added only to the first file, so the comparison must report it as removed.
		original = original.replace("<connections>", String.format(alone, "Tar", "archive", "/bin/tar"));
		File first = write("first.pipe", original);
		File second = write("second.pipe", changed);

		click(menuItem(frame, "Tools", "Compare workflows..."));
		DiffWorkflowsDialog d = (DiffWorkflowsDialog) dialog("Compare Two Pipeline Workflows");
		onEdt(() -> {
			// The first lookup fills one empty field, which then no longer matches. The second
			// lookup therefore reaches the other field.
			find(d.getContentPane(), JTextField.class, f -> f.getText().isEmpty()).setText(first.getPath());
			find(d.getContentPane(), JTextField.class, f -> f.getText().isEmpty()).setText(second.getPath());
		});
		click(button(d.getContentPane(), "Run Diff"));
		// Polled until the second painter exists and shows the diff, or until `WAIT` runs out.
		waitFor("the comparison", () -> d.getSecondWorkflowPainter() != null && d.getSecondWorkflowPainter().isShowDiff(),
				GuiTestSupport.WAIT);

		Map<String, Color> left = rings(d.getFirstWorkflowPainter());
		Map<String, Color> right = rings(d.getSecondWorkflowPainter());
		// Left side: Copy is unchanged, Count is modified (new location) and Tar is removed. Right
		// side: Copy, Count, and the added Date and Sort.
		assertEquals("{Copy=" + d.getUnchangedColor() + ", Count=" + d.getModifiedColor() + ", Tar=" + d.getRemovedColor()
				+ "}", left.toString());
		assertEquals("{Copy=" + d.getUnchangedColor() + ", Count=" + d.getModifiedColor() + ", Date=" + d.getAddedColor()
				+ ", Sort=" + d.getAddedColor() + "}", right.toString());
	}

	@Test
	public void aRequiredVariableWithoutValueIsAskedForAndCancelRunsNothing() throws Exception {
		// Exists only if the touch module really runs with the value entered for `target`.
		File made = new File(dir, "made-by-touch");
		// The group declares `target` as required with an empty value, and Touch's Path input
		// takes `{$target}`. Running the workflow therefore needs a value first.
		File pipe = write("touch.pipe", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><pipeline version=\".2\">"
				+ "<moduleGroup id=\"T_1\" name=\"Touch\" description=\"\" package=\"\" version=\"\" posX=\"0\" posY=\"0\">"
				+ "<variables><variable name=\"target\" value=\"\" description=\"The file to make\" required=\"true\""
				+ " secret=\"false\" order=\"0\"/></variables>"
				+ "<module id=\"Touch_1\" name=\"Touch\" description=\"\" package=\"\" version=\"\" posX=\"60\" posY=\"40\""
				+ " location=\"/usr/bin/touch\"><input id=\"Touch_1.Path\" name=\"Path\" description=\"\" type=\"String\""
				+ " required=\"true\" enabled=\"true\" order=\"0\" cardinality=\"1\"><value>{$target}</value></input></module>"
				+ "</moduleGroup></pipeline>");
		// The returned tab is kept so its execution state and variables can be checked later.
		WorkflowGUI w = onEdt(() -> frame.getWorkflowArea().openWorkflow(pipe));

		click(menuItem(frame, "Execution", "Run"));
		Window ask = dialog("Missing variable value");
		click(button(ask, "Cancel"));
		waitFor("the dialog to close", () -> !ask.isShowing(), GuiTestSupport.WAIT);
		// After Cancel, the tab is not executing and has no session id, so no run was started.
		assertFalse(onEdt(w::isExecuting));
		assertNull(onEdt(w::getSessionId));

		click(menuItem(frame, "Execution", "Run"));
		Window again = dialog("Missing variable value");
		// Types the path into the dialog's visible text field.
		onEdt(() -> find(again, JTextField.class, JTextField::isVisible).setText(made.getPath()));
		click(button(again, "OK"));
		// The file appears only once touch has run with the entered value substituted for
		// `{$target}`.
		waitFor("the module to make " + made, made::exists, GuiTestSupport.WAIT);
		// The value entered is stored in the group's variable, not used just for this one run.
		assertEquals(made.getPath(), w.getModuleGroup().getVariables().get("target").getRawValue());
		assertTrue("the stored value marks the workflow modified", onEdt(w::isModified));
	}

	@Test
	public void theVariablesWindowOpensWhereAndAsLargeAsItWasLeft() throws Exception {
		click(menuItem(frame, "Window", "Variables..."));
		Window v = dialog("Variables");
		// Matches the location (300,200) and size (500,250) written into the user data in `start`.
		assertEquals(new java.awt.Rectangle(300, 200, 500, 250), onEdt(() -> v.getBounds()));
		onEdt(() -> v.setVisible(false));
	}

	@Test
	public void aSecondStartOpensItsFileInTheRunningWindowWhileAnOutsideChangeIsAskedAbout() throws Exception {
		String original = new String(Files.readAllBytes(new File("examples/copy-and-count.pipe").toPath()),
				StandardCharsets.UTF_8);
		// The first file is opened. The second has a different group name, so its tab can be
		// recognised later.
		File open = write("open.pipe", original);
		File other = write("other.pipe", original.replace("Copy and count", "The other one"));
		onEdt(() -> frame.getWorkflowArea().openWorkflow(open));
		// Rewrites the open file under a new name, which should raise the "File changed" question.
		write("open.pipe", original.replace("Copy and count", "Changed outside"));
		Window question = dialog("File changed");
		// `askingThread` finds the thread blocked in a `JOptionPane.show…` call and checks that it
		// is the event dispatch thread.
		assertTrue("the question is shown on the event thread", askingThread().startsWith("AWT-EventQueue"));

		// A second start hands its arguments over through the watched command file.
		Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
				"ui.gui.Main", other.getPath()).inheritIO().start();
		// Waits up to `WAIT` milliseconds. An exit value of 0 means the second start finished
		// normally instead of staying open.
		assertTrue(second.waitFor(GuiTestSupport.WAIT, TimeUnit.MILLISECONDS));
		assertEquals(0, second.exitValue());
		// The second file opens as a new tab even while the change question is still open.
		waitFor("the second start's workflow", () -> tabNamed("The other one"), GuiTestSupport.WAIT);
		assertTrue(onEdt(question::isShowing));

		// Answering Yes reloads the changed file, so a tab with the new group name appears.
		click(button(question, "Yes"));
		waitFor("the reload", () -> tabNamed("Changed outside"), GuiTestSupport.WAIT);
	}

	/** The name of the thread that waits for the answer to a question. */
	private static String askingThread() {
		// Scans the stacks of all live threads and returns the first thread inside a `JOptionPane`
		// method whose name starts with "show". If no thread matches, it returns "none". The map
		// order is not defined, so if several threads match, any of them may be returned.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : e.getValue()) {
				if (frame.getClassName().equals(JOptionPane.class.getName()) && frame.getMethodName().startsWith("show")) {
					return e.getKey().getName();
				}
			}
		}
		return "none";
	}

	/**
	 * Casts each tab to `WorkflowGUI` and returns true if any open workflow's group has exactly
	 * this name.
	 */
	private static boolean tabNamed(String name) {
		for (int i = 0; i < frame.getWorkflowArea().getTabCount(); i++) {
			WorkflowGUI w = (WorkflowGUI) frame.getWorkflowArea().getComponentAt(i);
			if (name.equals(w.getModuleGroup().getName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void validateReportsASinkShortOfValues() throws Exception {
		// Shared attribute tail for the File parameters: required, enabled and cardinality 1.
		String file = "type=\"File\" required=\"true\" enabled=\"true\" cardinality=\"1\"><filetype extension=\"\" description=\"File\"/>";
		// The Files source holds two values that pass through Count, while Sink holds only one
		// value. Validation should therefore report "given 1 value(s) but receives 2".
		String pipe = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><pipeline version=\".2\">"
				+ "<moduleGroup id=\"W_1\" name=\"Count to sink\" description=\"\" package=\"\" version=\"\" posX=\"0\" posY=\"0\">"
				+ "<dataModule id=\"Files_1\" name=\"Files\" posX=\"60\" posY=\"40\" source=\"true\" parameterType=\"File\">"
				+ "<value>/etc/passwd</value><value>/etc/group</value>"
				+ "<output id=\"Files_1.Output\" name=\"Output\" order=\"0\" " + file + "</output></dataModule>"
				+ "<module id=\"Count_1\" name=\"Count\" posX=\"60\" posY=\"200\" location=\"/usr/bin/wc\">"
				+ "<input id=\"Count_1.Input\" name=\"Input\" order=\"0\" " + file + "</input>"
				+ "<output id=\"Count_1.Lines\" name=\"Lines\" order=\"1\" " + file + "</output></module>"
				+ "<dataModule id=\"Sink_1\" name=\"Sink\" posX=\"60\" posY=\"360\" source=\"false\" parameterType=\"File\">"
				+ "<value>" + new File(dir, "lines1") + "</value>"
				+ "<input id=\"Sink_1.Input\" name=\"Input\" order=\"0\" " + file + "</input></dataModule>"
				+ "<connections><connection source=\"Files_1.Output\" sink=\"Count_1.Input\"/>"
				+ "<connection source=\"Count_1.Lines\" sink=\"Sink_1.Input\"/></connections></moduleGroup></pipeline>";
		onEdt(() -> frame.getWorkflowArea().openWorkflow(write("short-sink.pipe", pipe)));
		click(menuItem(frame, "Execution", "Validate"));
		// The dialog title carries the number of problems found, here 1.
		Window problems = dialog("Validation found 1 problem(s)");
		assertTrue(onEdt(() -> find(problems, javax.swing.JTextArea.class, t -> t.getText()
				.contains("Sink: Parameter \"Input\" is given 1 value(s) but receives 2")) != null));
		click(button(problems, "OK"));
	}

	@Test
	public void renamingAVariableToAnInvalidNameKeepsItUnderItsOldName() throws Exception {
		// Counted first because earlier tests may have left tabs open.
		final int tabs = onEdt(new Callable<Integer>() {
			@Override
			public Integer call() {
				return frame.getWorkflowArea().getTabCount();
			}
		});
		click(menuItem(frame, "File", "New"));
		waitFor("a new tab", new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return frame.getWorkflowArea().getTabCount() == tabs + 1;
			}
		}, GuiTestSupport.WAIT);
		final WorkflowGUI w = onEdt(new Callable<WorkflowGUI>() {
			@Override
			public WorkflowGUI call() throws Exception {
				WorkflowGUI current = frame.getWorkflowArea().getCurrentWorkflow();
				// Adds variable x=1 to the new group and points the Variables dialog at it, so x
				// is row 0 of the table.
				current.getModuleGroup().setVariableValue("x", new Variable("x", "1"));
				frame.getVariablesDialog().setCurrentModuleGroup(current.getModuleGroup());
				return current;
			}
		});
		// Takes the first table found in the Variables dialog.
		final JTable table = find(frame.getVariablesDialog().getContentPane(), JTable.class, new Predicate<JTable>() {
			@Override
			public boolean test(JTable t) {
				return true;
			}
		});
		onEdt(new Runnable() {
			@Override
			public void run() {
				// Tries to rename x (column 0) to `a$b`, a name the test expects to be rejected.
				table.getModel().setValueAt("a$b", 0, 0);
			}
		});
		// The group still holds only x, and the table shows the old name again.
		assertEquals("[x]", onEdt(new Callable<String>() {
			@Override
			public String call() {
				return w.getModuleGroup().getVariables().keySet().toString();
			}
		}));
		assertEquals("x", onEdt(new Callable<Object>() {
			@Override
			public Object call() {
				return table.getModel().getValueAt(0, 0);
			}
		}));
	}

	@Test
	public void aSecretValueIsAskedForInADialogThatWaitsForOK() throws Exception {
		int tabs = onEdt(() -> frame.getWorkflowArea().getTabCount());
		click(menuItem(frame, "File", "New"));
		waitFor("a new tab", () -> frame.getWorkflowArea().getTabCount() == tabs + 1, GuiTestSupport.WAIT);
		WorkflowGUI w = onEdt(() -> {
			WorkflowGUI current = frame.getWorkflowArea().getCurrentWorkflow();
			// An empty secret value makes a double click on the value cell ask for the value in a
			// dialog.
			Variable key = new Variable("key", "");
			key.setSecret(true);
			current.getModuleGroup().setVariableValue("key", key);
			frame.getVariablesDialog().setCurrentModuleGroup(current.getModuleGroup());
			return current;
		});
		JTable table = find(frame.getVariablesDialog().getContentPane(), JTable.class, t -> true);
		// Set only after the dispatched mouse press returns.
		AtomicBoolean returned = new AtomicBoolean();
		// The press is dispatched on the event thread with a click count of 2 on row 0, column 1
		// (the value). Because it uses `invokeLater`, the test thread stays free to handle the
		// dialog while the event thread is busy with the press.
		SwingUtilities.invokeLater(() -> {
			Rectangle cell = table.getCellRect(0, 1, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
					cell.x + 2, cell.y + 2, 2, false, MouseEvent.BUTTON1));
			returned.set(true);
		});
		Window ask = dialog("Enter Value");
		// The dialog is up while the press has not returned, so the dialog blocks until it is
		// answered.
		assertFalse("the double click returned before OK", returned.get());
		// The secret is typed into a password field, not a plain text field.
		onEdt(() -> find(ask, JPasswordField.class, f -> f.isVisible()).setText("s3cret"));
		click(button(ask, "OK"));
		waitFor("the double click to return", () -> returned.get(), GuiTestSupport.WAIT);
		// The value typed is stored as the variable's raw value.
		assertEquals("s3cret", onEdt(() -> w.getModuleGroup().getVariables().get("key").getRawValue()));
	}
}
