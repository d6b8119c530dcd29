/*
 * Drives the real PipelineFrame that GuiTestSupport starts in a temporary home, the way a user
 * would: menu clicks, the Properties editor, file choosers, and mouse and key events dispatched to
 * the canvas. Reads and writes of Swing components go through onEdt to run on the event thread,
 * and waitFor polls for changes that land later. The helpers build on one another. insert opens an
 * editor and returns the new module, sourceAndCount builds a data source wired to a module running
 * wc -l, connect drags from one parameter node to another, and save writes the workflow through a
 * file chooser. All tests share one frame, and each test opens its own tab with newWorkflow, so
 * earlier workflows stay out of its way.
 */
package ui.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ui.gui.GuiTestSupport.button;
import static ui.gui.GuiTestSupport.click;
import static ui.gui.GuiTestSupport.dialog;
import static ui.gui.GuiTestSupport.find;
import static ui.gui.GuiTestSupport.menuItem;
import static ui.gui.GuiTestSupport.onEdt;
import static ui.gui.GuiTestSupport.waitFor;

import java.awt.Component;
import java.awt.Window;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import data.Variable;
import data.WorkflowItem;
import data.module.DataModule;
import data.module.ModuleGroup;
import data.parameter.Parameter;

import ui.gui.dialogs.ExecutionLogDialog;
import ui.gui.commands.DisableSmartlineCommand;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.panels.SuggestionGlassPane;
import ui.gui.workflow.WorkflowGUI;

/** Builds workflows on the canvas of the real window: insert, connect, copy and paste, group, double-click. */
public class WorkflowEditingTest {

	/**
	 * A class rule, so one folder serves the whole class and is removed after the last test. The
	 * home, input files, saved workflows and command-line run folders all live in it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set once in start and shared by every test.
	 */
	private static PipelineFrame frame;

	@BeforeClass
	public static void start() throws Exception {
		frame = GuiTestSupport.start(tmp.newFolder("home"));
	}

	/**
	 * Reads the tab count before clicking File > New, so the wait can tell when the new tab has
	 * appeared. It then returns the workflow of the now-current tab.
	 */
	private static WorkflowGUI newWorkflow() {
		int tabs = onEdt(() -> frame.getWorkflowArea().getTabCount());
		click(menuItem(frame, "File", "New"));
		waitFor("a new tab", () -> frame.getWorkflowArea().getTabCount() == tabs + 1, GuiTestSupport.WAIT);
		return onEdt(() -> frame.getWorkflowArea().getCurrentWorkflow());
	}

	/**
	 * Always asks for the current workflow's painter. After a double-click into a group, this is
	 * the group's canvas.
	 */
	private static ModuleGroupPainter canvas() {
		return onEdt(() -> frame.getWorkflowArea().getCurrentWorkflow().getCurrentModuleGroupPainter());
	}

	/** Insert > item, then in the editor that opens: the name, what edit does, OK. */
	private static ModuleGUI insert(String item, String name, Consumer<Window> edit) {
		// The first text field in the editor is taken as the name field. Once OK closes the
		// editor, the module returned is the first selected one, since the newly inserted module
		// is expected to be the selection.
		click(menuItem(frame, "Insert", item));
		Window d = dialog("Properties");
		onEdt(() -> find(d, JTextField.class, f -> true).setText(name));
		if (edit != null) {
			edit.accept(d);
		}
		click(button(d, "OK"));
		waitFor("the editor to close", () -> !d.isShowing(), GuiTestSupport.WAIT);
		return onEdt(() -> canvas().getSelectedModules().iterator().next());
	}

	/**
	 * Selects the tab with that title in the first tabbed pane that has it.
	 */
	private static void tab(Window d, String title) {
		onEdt(() -> {
			JTabbedPane tabs = find(d, JTabbedPane.class, t -> t.indexOfTab(title) >= 0);
			tabs.setSelectedIndex(tabs.indexOfTab(title));
		});
	}

	/** Picks the files in the file chooser that is open. */
	private static void choose(File... files) {
		// The lambda cannot assign a local variable, so the chooser found while polling is kept in
		// an AtomicReference. Once it is set, later windows are not searched.
		AtomicReference<JFileChooser> chooser = new AtomicReference<>();
		waitFor("a file chooser", () -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && chooser.get() == null) {
					chooser.set(GuiTestSupport.find(w, JFileChooser.class, c -> true));
				}
			}
			return chooser.get() != null;
		}, GuiTestSupport.WAIT);
		onEdt(() -> {
			// A single-selection chooser takes only the first file. approveSelection then closes
			// it as if Open or Save had been pressed.
			if (chooser.get().isMultiSelectionEnabled()) {
				chooser.get().setSelectedFiles(files);
			} else {
				chooser.get().setSelectedFile(files[0]);
			}
			chooser.get().approveSelection();
		});
	}

	/**
	 * Opens the Values tab of a data module's editor, presses Add... and picks the files in the
	 * chooser that opens.
	 */
	private static void values(Window d, File... files) {
		tab(d, "Values");
		click(button(d, "Add..."));
		choose(files);
	}

	/**
	 * Coordinates are in canvas units and are scaled by the zoom level to view pixels. For
	 * example, x 200 at zoom 0.5 is sent at pixel 100. Drag events carry BUTTON1_DOWN_MASK so they
	 * read as moves with the left button held. With later set, the event is queued and the call
	 * returns at once, so a handler that opens a dialog does not stall the test.
	 */
	private static void mouse(int id, int x, int y, int clicks, boolean later) {
		Runnable r = () -> {
			Component c = canvas().getViewport().getView();
			float z = canvas().getZoomLevel();
			c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
					id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0, (int) (x * z), (int) (y * z),
					clicks, false, MouseEvent.BUTTON1));
		};
		if (later) {
			SwingUtilities.invokeLater(r);
		} else {
			onEdt(r);
		}
	}

	/** Drags from the node of the first parameter to the node of the second. */
	private static void connect(ModuleGUI from, Parameter out, ModuleGUI to, Parameter in) {
		// Press, drag and release at the centres of the two parameter nodes. The final assert
		// makes the caller fail right here when the drop did not land on the target node.
		ModuleConnectNode a = onEdt(() -> from.getNode(out));
		ModuleConnectNode b = onEdt(() -> to.getNode(in));
		mouse(MouseEvent.MOUSE_PRESSED, a.x + a.width / 2, a.y + a.height / 2, 1, false);
		mouse(MouseEvent.MOUSE_DRAGGED, b.x + b.width / 2, b.y + b.height / 2, 0, false);
		mouse(MouseEvent.MOUSE_RELEASED, b.x + b.width / 2, b.y + b.height / 2, 1, false);
		assertTrue(onEdt(() -> out.getConnections().contains(in)));
	}

	/**
	 * A press and release, then a click event with a click count of 2, which is queued with
	 * invokeLater because it may open the editor.
	 */
	private static void doubleClick(ModuleGUI m) {
		int x = onEdt(() -> m.getX() + m.getWidth() / 2);
		int y = onEdt(() -> m.getY() + m.getHeight() / 2);
		mouse(MouseEvent.MOUSE_PRESSED, x, y, 1, false);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, 1, false);
		mouse(MouseEvent.MOUSE_CLICKED, x, y, 2, true);
	}

	/**
	 * Index 0 is a data source's output, a data sink's input, and the single parameter added to
	 * the Count module.
	 */
	private static Parameter param(ModuleGUI m, int i) {
		return onEdt(() -> m.getModule().getParameters().get(i));
	}

	/** A module running wc -l on its one input (the switch typed on its General tab), a data source before it. */
	private static ModuleGUI[] sourceAndCount(File... files) {
		// The data source holds the given files as its values, and its output is then connected to
		// the input of Count.
		ModuleGUI source = insert("Data source", "Files", d -> values(d, files));
		ModuleGUI count = insert("Module", "Count", d -> {
			// the Info tab's fields: name, package, version, executable
			List<JTextField> fields = new ArrayList<>();
			// The predicate adds each field and returns false, so find never stops early and every
			// text field is collected in order. Index 3 is the executable.
			find(d, JTextField.class, f -> !fields.add(f));
			onEdt(() -> fields.get(3).setText("/usr/bin/wc"));
			tab(d, "Parameters");
			click(button(d, "Add"));
			// Waits until the table shows the one parameter that Add created, before its switch
			// field is typed into.
			waitFor("the new parameter", () -> find(d, JTable.class, t -> t.getRowCount() == 1) != null,
					GuiTestSupport.WAIT);
			// The text field showing on the Parameters tab is taken to be the new parameter's
			// switch, and it is filled with -l.
			type(find(d, JTextField.class, JTextField::isShowing), "-l");
		});
		connect(source, param(source, 0), count, param(count, 0));
		return new ModuleGUI[] { source, count };
	}

	/** Types the text into the field, as keys do. */
	private static void type(JTextField f, String text) {
		// setText alone fires no key event. The KEY_RELEASED that follows lets key listeners that
		// read the field pick up the new text.
		onEdt(() -> {
			f.setText(text);
			f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
		});
	}

	/**
	 * Saves through File > Save, picks the file in the chooser, and waits until the file exists on
	 * disk.
	 */
	private static File save(String name) throws Exception {
		File f = new File(tmp.getRoot(), name);
		click(menuItem(frame, "File", "Save"));
		choose(f);
		waitFor("the saved file", f::isFile, GuiTestSupport.WAIT);
		return f;
	}

	/**
	 * TemporaryFolder.newFile throws if the name already exists, so each name can be used only
	 * once per class run.
	 */
	private static File text(String name, String content) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void insertedSourceWcAndSinkAreSavedAndRunWithTheCommandLineClient() throws Exception {
		newWorkflow();
		File a = text("a.txt", "one two\n");
		File b = text("b.txt", "three\nfour five six\n");
		ModuleGUI[] sc = sourceAndCount(a, b);
		// Both outputs sit in a copies folder that does not exist yet, so the run itself has to
		// create it.
		File outA = new File(tmp.getRoot(), "copies/a.txt");
		File outB = new File(tmp.getRoot(), "copies/b.txt");
		ModuleGUI sink = insert("Data sink", "Copies", d -> values(d, outA, outB));
		// The source's output now feeds both Count and the sink.
		connect(sc[0], param(sc[0], 0), sink, param(sink, 0));
		File pipe = save("count.pipe");

		// wc -l counts the lines of each file in the command-line client's run
		File cliTmp = tmp.newFolder("cli-tmp");
		// Runs pipeline.Main on the saved file in a separate JVM with the same class path, and
		// gives it its own home and temp directory, so its output streams can be found under
		// cliTmp.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + tmp.newFolder("cli"), "-Djava.io.tmpdir=" + cliTmp, "-cp",
				System.getProperty("java.class.path"), "pipeline.Main", pipe.getPath()));
		File cliLog = tmp.newFile("cli.log");
		// Standard error is merged into the log file. The whole log becomes the assertion message,
		// so a failure shows what the client printed.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(cliLog).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(Files.readAllBytes(cliLog.toPath()), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.exitValue());
		assertTrue(out, out.contains("Count_1 [1] completed") && out.contains("Count_1 [2] completed"));
		assertTrue(out, out.contains("Workflow completed: 2 of 2 instances completed"));
		List<java.nio.file.Path> streams;
		// Files.walk is closed by try-with-resources. The stream files of instances 1 and 2 are
		// sorted, so instance 1 comes first.
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(cliTmp.toPath())) {
			streams = files.filter(f -> f.getFileName().toString().matches("Count_1_[12]\\.out")).sorted()
					.collect(java.util.stream.Collectors.toList());
		}
		List<String> counts = new ArrayList<>();
		for (java.nio.file.Path f : streams) {
			counts.add(new String(Files.readAllBytes(f), StandardCharsets.UTF_8).trim());
		}
		// wc -l prints the line count and then the path. a.txt has one newline and b.txt has two,
		// giving "1 <path of a>" and "2 <path of b>".
		assertEquals(Arrays.asList("1 " + a.getPath(), "2 " + b.getPath()), counts);
		assertEquals("one two\n", new String(Files.readAllBytes(outA.toPath()), StandardCharsets.UTF_8));
		assertEquals("three\nfour five six\n", new String(Files.readAllBytes(outB.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aCloudSourceGivesAFileOutAndACloudSinkTakesOneIn() throws Exception {
		newWorkflow();
		ModuleGUI source = insert("Cloud source", "Download", null);
		ModuleGUI sink = insert("Cloud sink", "Upload", null);
		assertFalse(onEdt(() -> param(source, 0).isInput()));
		assertTrue(onEdt(() -> param(sink, 0).isInput()));
	}

	@Test
	public void insertedModulesLandApartInViewAndCancelAddsNone() throws Exception {
		java.awt.Dimension size = onEdt(() -> frame.getSize());
		// A fixed window size makes the available view the same on every run. The old size is put
		// back at the end.
		onEdt(() -> frame.setSize(1080, 640));
		WorkflowGUI w = newWorkflow();
		List<Rectangle> placed = new ArrayList<>();
		for (int i = 1; i <= 8; i++) {
			ModuleGUI m = insert("Module", "M" + i, null);
			// Module bounds are in canvas units, so they are scaled by the zoom to compare them
			// with the view rectangle in pixels.
			Rectangle r = onEdt(() -> {
				float z = canvas().getZoomLevel();
				Rectangle b = m.getBounds();
				return new Rectangle((int) (b.x * z), (int) (b.y * z), (int) (b.width * z), (int) (b.height * z));
			});
			assertTrue("M" + i + " at " + r, onEdt(() -> canvas().getViewport().getViewRect().contains(r)));
			// Each new module must lie fully inside the visible view and overlap none of the
			// modules placed before it.
			assertFalse("M" + i + " at " + r, placed.stream().anyMatch(r::intersects));
			placed.add(r);
		}
		click(menuItem(frame, "Insert", "Module"));
		Window d = dialog("Properties");
		click(button(d, "Cancel"));
		waitFor("the editor to close", () -> !d.isShowing(), GuiTestSupport.WAIT);
		// Cancel in the editor of a ninth insert must leave the count at eight.
		assertEquals(8, (int) onEdt(() -> w.getModuleGroup().getModules().size()));
		onEdt(() -> frame.setSize(size));
	}

	@Test
	public void pastedPairBringsItsVariableAndUndoRemovesThem() throws Exception {
		newWorkflow();
		ModuleGUI[] sc = sourceAndCount(text("p.txt", "x\n"));
		// the data source's file is the workflow variable x
		onEdt(() -> {
			// The workflow variable x is defined, and the source's value becomes a reference to
			// it. The lambda returns null so it takes onEdt's value-returning form.
			frame.getWorkflowArea().getCurrentWorkflow().getModuleGroup().setVariableValue("x", new Variable("x", "/etc/passwd"));
			((DataModule) sc[0].getModule()).getValues().get(0).setValue("{$x}");
			return null;
		});
		onEdt(() -> canvas().setSelectedModules(Arrays.asList(sc)));
		click(menuItem(frame, "Edit", "Copy"));
		waitFor("Paste enabled", () -> menuItem(frame, "Edit", "Paste").isEnabled(), GuiTestSupport.WAIT);
		WorkflowGUI w = newWorkflow();
		List<ModuleGUI> pasted = new ArrayList<>();
		// Pastes the copied pair twice. The first paste is expected to add the variable x, and the
		// second finds it already there and reports it as a duplicate.
		for (String notice : new String[] { "1 variable added.", "1 duplicate variable ignored." }) {
			click(menuItem(frame, "Edit", "Paste"));
			waitFor("the notice " + notice, () -> find(frame, JLabel.class, l -> l.isShowing() && l.getText() != null
					&& l.getText().contains(notice)) != null, GuiTestSupport.WAIT);
			pasted.addAll(onEdt(() -> canvas().getSelectedModules()));
		}
		assertEquals(4, pasted.size());
		assertEquals(4, (int) onEdt(() -> w.getModuleGroup().getModules().size()));
		assertEquals("[x]", onEdt(() -> w.getModuleGroup().getVariables().keySet().toString()));
		ModuleGUI src = pasted.stream().filter(m -> m.getModule().getName().equals("Files")).findFirst().get();
		ModuleGUI cnt = pasted.stream().filter(m -> m.getModule().getName().equals("Count")).findFirst().get();
		assertTrue(onEdt(() -> param(src, 0).getConnections().contains(param(cnt, 0))));
		for (int i = 0; i < 4; i++) {
			ModuleGUI m = pasted.get(i);
			ModuleGUI original = m.getModule().getName().equals("Files") ? sc[0] : sc[1];
			// The first two pasted modules come from the first paste and the next two from the
			// second. A module copied from x is expected at x + 40, then at x + 80.
			assertEquals(original.getModule().getPosition().x + (i < 2 ? 40 : 80), m.getModule().getPosition().x);
			assertTrue(onEdt(() -> canvas().getViewport().getViewRect().contains(m.getBounds())));
		}
		// One connection line for each pasted pair.
		assertEquals(2, (int) onEdt(() -> canvas().getConnectionLines().size()));
		// Each undo reverts one paste. The first leaves two modules and keeps x, and the second
		// also removes the variable that the first paste added.
		click(menuItem(frame, "Edit", "Undo"));
		waitFor("two modules", () -> w.getModuleGroup().getModules().size() == 2, GuiTestSupport.WAIT);
		assertTrue(onEdt(() -> w.getModuleGroup().getVariables().containsKey("x")));
		click(menuItem(frame, "Edit", "Undo"));
		waitFor("no module", () -> w.getModuleGroup().getModules().isEmpty(), GuiTestSupport.WAIT);
		assertTrue(onEdt(() -> w.getModuleGroup().getVariables().isEmpty()));
		assertEquals(0, (int) onEdt(() -> canvas().getConnectionLines().size()));
	}

	@Test
	public void anInputAddedToAConditionalIsOfferedOnItsConditionTab() throws Exception {
		newWorkflow();
		insert("Conditional", "If", d -> {
			tab(d, "Parameters");
			click(button(d, "Add"));
			JTable table = find(d, JTable.class, JTable::isShowing);
			waitFor("the new input", () -> table.getRowCount() == 1, GuiTestSupport.WAIT);
			// The new row becomes an input named "input", which the Condition tab should then
			// offer.
			onEdt(() -> table.setValueAt("input", 0, 0));
			tab(d, "Condition");
			JTextPane text = find(d, JTextPane.class, x -> true);
			onEdt(() -> {
				text.setText("input");
				// A typed '.' after the input's name should open the suggestion glass pane listing
				// its functions. The text is cleared again before OK.
				text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '.'));
			});
			waitFor("the functions of input", () -> ((JDialog) d).getGlassPane() instanceof SuggestionGlassPane
					&& ((JDialog) d).getGlassPane().isVisible(), GuiTestSupport.WAIT);
			onEdt(() -> text.setText(""));
		});
	}

	@Test
	public void groupIsSavedWithItsExportsAndUngroupGivesTheModulesBack() throws Exception {
		newWorkflow();
		ModuleGUI[] sc = sourceAndCount(text("g.txt", "x\n"));
		ModuleGUI sink = insert("Data sink", "Copies", d -> values(d, new File(tmp.getRoot(), "g-copy.txt")));
		connect(sc[0], param(sc[0], 0), sink, param(sink, 0));
		onEdt(() -> canvas().setSelectedModules(Arrays.asList(sc)));
		click(menuItem(frame, "Edit", "Group"));
		// The group replaces Files and Count, so the canvas shows the group plus the sink.
		waitFor("a group", () -> canvas().getModuleGUIs().size() == 2, GuiTestSupport.WAIT);
		File pipe = save("group.pipe");
		click(menuItem(frame, "File", "Close"));

		onEdt(() -> frame.getWorkflowArea().openWorkflow(pipe));
		waitFor("the reopened workflow", () -> frame.getWorkflowArea().getCurrentWorkflow() != null
				&& pipe.equals(frame.getWorkflowArea().getCurrentWorkflow().getFile()), GuiTestSupport.WAIT);
		WorkflowGUI w = onEdt(() -> frame.getWorkflowArea().getCurrentWorkflow());
		ModuleGUI group = onEdt(() -> canvas().getModuleGUIs().stream().filter(m -> m instanceof ModuleGroupGUI)
				.findFirst().orElse(null));
		assertNotNull(group);
		ModuleGroup g = (ModuleGroup) group.getModule();
		assertEquals(2, g.getModules().size());
		// The source's link to the sink crosses the group boundary, so the reopened group has one
		// exported parameter, and it is connected to Copies.
		assertEquals(1, g.getParameters().size());
		Parameter export = g.getParameters().get(0);
		assertTrue(export.getConnections().get(0).getModule().getName().equals("Copies"));
		assertEquals(1, (int) onEdt(() -> canvas().getConnectionLines().size()));

		onEdt(() -> canvas().setSelectedModules(Arrays.asList(group)));
		click(menuItem(frame, "Edit", "Ungroup"));
		// Ungroup gives back the three modules and both connection lines. Files' output again
		// feeds Count and the sink.
		waitFor("three modules", () -> w.getModuleGroup().getModules().size() == 3, GuiTestSupport.WAIT);
		assertEquals(2, (int) onEdt(() -> canvas().getConnectionLines().size()));
		ModuleGUI files = onEdt(() -> canvas().getModuleGUIs().stream()
				.filter(m -> m.getModule().getName().equals("Files")).findFirst().get());
		ModuleGUI count = onEdt(() -> canvas().getModuleGUIs().stream()
				.filter(m -> m.getModule().getName().equals("Count")).findFirst().get());
		assertTrue(param(files, 0).getConnections().contains(param(count, 0)));
		assertEquals(2, param(files, 0).getConnections().size());
	}

	@Test
	public void exportParameterOpensTheGroupsEditorOnTheNewExport() throws Exception {
		newWorkflow();
		ModuleGUI[] sc = sourceAndCount(text("e.txt", "x\n"));
		onEdt(() -> canvas().setSelectedModules(Arrays.asList(sc)));
		click(menuItem(frame, "Edit", "Group"));
		waitFor("a group", () -> canvas().getModuleGUIs().size() == 1, GuiTestSupport.WAIT);
		// Double-clicking the group opens its inner canvas, where canvas() now shows Files and
		// Count.
		doubleClick(onEdt(() -> canvas().getModuleGUIs().get(0)));
		waitFor("the group's canvas", () -> canvas().getModuleGUIs().size() == 2, GuiTestSupport.WAIT);
		onEdt(() -> {
			Component c = canvas().getViewport().getView();
			float z = canvas().getZoomLevel();
			Rectangle b = sc[1].getBounds();
			// A right-button press flagged as a popup trigger at the centre of Count opens the
			// context menu.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
					(int) ((b.x + b.width / 2) * z), (int) ((b.y + b.height / 2) * z), 1, true, MouseEvent.BUTTON3));
		});
		AtomicReference<javax.swing.JMenuItem> item = new AtomicReference<>();
		// The menu shows up in a popup window, so every window is searched for a showing Export
		// parameter menu that has a New parameter 1 entry.
		waitFor("Export parameter > New parameter 1", () -> {
			for (Window x : Window.getWindows()) {
				javax.swing.JMenu export = find(x, javax.swing.JMenu.class, m -> m.isShowing() && m.getText().equals("Export parameter"));
				if (export != null) {
					item.set(find(export.getPopupMenu(), javax.swing.JMenuItem.class, m -> m.getText().equals("New parameter 1")));
				}
			}
			return item.get() != null;
		}, GuiTestSupport.WAIT);
		click(item.get());
		Window d = dialog("Properties");
		JTable exports = find(d, JTable.class, JTable::isShowing);
		// The group's editor must open with the new export as the selected row of its table.
		assertEquals("New parameter 1", onEdt(() -> exports.getValueAt(exports.getSelectedRow(), 0)));
		click(button(d, "Cancel"));
		waitFor("the editor to close", () -> !d.isShowing(), GuiTestSupport.WAIT);
	}

	@Test
	public void doubleClickOpensTheEditorAndAfterARunTheLog() throws Exception {
		WorkflowGUI w = newWorkflow();
		ModuleGUI count = sourceAndCount(text("d.txt", "x\n"))[1];
		// Before any run, a double-click opens the module's editor, whose first text field holds
		// its name.
		doubleClick(count);
		Window d = dialog("Properties");
		assertEquals("Count", onEdt(() -> find(d, JTextField.class, f -> true).getText()));
		click(button(d, "Cancel"));
		waitFor("the editor to close", () -> !d.isShowing(), GuiTestSupport.WAIT);

		click(menuItem(frame, "Execution", "Run"));
		// Waits up to 60 s for the run to finish while the execution status is showing.
		waitFor("the execution status", () -> w.isShowingExecutionStatus() && !w.isExecuting(), 60000);
		doubleClick(count);
		ExecutionLogDialog log = onEdt(() -> w.getExecutionLogDialog());
		waitFor("the execution log", log::isShowing, GuiTestSupport.WAIT);
		// After the run, a double-click shows the execution log instead of the editor, so no
		// Properties dialog may be open.
		assertFalse(onEdt(() -> Arrays.stream(Window.getWindows()).anyMatch(x -> x.isShowing()
				&& x instanceof java.awt.Dialog && "Properties".equals(((java.awt.Dialog) x).getTitle()))));
	}

	@Test
	public void redoOfConnectDirectlyMakesOneConnection() throws Exception {
		// Attributes shared by every file parameter in the workflow below, which runs Files
		// through a smartline running /bin/cat into Sink.
		String file = "type=\"File\" required=\"true\" enabled=\"true\" cardinality=\"1\"><filetype extension=\"\" description=\"File\"/>";
		final File pipe = text("smartline.pipe", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><pipeline version=\".2\">"
				+ "<moduleGroup id=\"W_1\" name=\"Through a smartline\" description=\"\" package=\"\" version=\"\" posX=\"0\" posY=\"0\">"
				+ "<dataModule id=\"Files_1\" name=\"Files\" posX=\"60\" posY=\"40\" source=\"true\" parameterType=\"File\">"
				+ "<value>/etc/passwd</value><output id=\"Files_1.Output\" name=\"Output\" order=\"0\" " + file + "</output></dataModule>"
				+ "<smartlineModule id=\"S_1\" name=\"Smartline\" posX=\"60\" posY=\"200\" location=\"/bin/cat\">"
				+ "<input id=\"S_1.In\" name=\"In\" order=\"0\" " + file + "</input>"
				+ "<output id=\"S_1.Out\" name=\"Out\" order=\"1\" " + file + "</output></smartlineModule>"
				+ "<dataModule id=\"Sink_1\" name=\"Sink\" posX=\"60\" posY=\"360\" source=\"false\" parameterType=\"File\">"
				+ "<value>" + new File(tmp.getRoot(), "s-copy") + "</value>"
				+ "<input id=\"Sink_1.Input\" name=\"Input\" order=\"0\" " + file + "</input></dataModule>"
				+ "<connections><connection source=\"Files_1.Output\" sink=\"S_1.In\"/>"
				+ "<connection source=\"S_1.Out\" sink=\"Sink_1.Input\"/></connections></moduleGroup></pipeline>");
		final WorkflowGUI w = onEdt(new Callable<WorkflowGUI>() {
			@Override
			public WorkflowGUI call() {
				return frame.getWorkflowArea().openWorkflow(pipe);
			}
		});
		onEdt(new Runnable() {
			@Override
			public void run() {
				List<WorkflowItem> items = new ArrayList<WorkflowItem>();
				for (ModuleGUI m : canvas().getModuleGUIs()) {
					if (m.getModule().getName().equals("Smartline")) {
						items.add(m);
					}
				}
				assertEquals(1, items.size());
				// The command is added for the single smartline, then undone and redone within one
				// task on the event thread.
				w.getCommandManager().addCommand(new DisableSmartlineCommand(canvas(), items));
				w.undoCommand();
				w.redoCommand();
			}
		});
		// After the redo, exactly one connection line must exist, and the first module's first
		// parameter must have exactly one connection.
		assertEquals(1, (int) onEdt(new Callable<Integer>() {
			@Override
			public Integer call() {
				return canvas().getConnectionLines().size();
			}
		}));
		assertEquals(1, (int) onEdt(new Callable<Integer>() {
			@Override
			public Integer call() {
				return w.getModuleGroup().getModules().get(0).getParameters().get(0).getConnections().size();
			}
		}));
	}
}
