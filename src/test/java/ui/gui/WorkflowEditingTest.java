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
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import data.module.ModuleGroup;
import data.parameter.Parameter;

import ui.gui.dialogs.ExecutionLogDialog;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

/** Builds workflows on the canvas of the real window: insert, connect, copy and paste, group, double-click. */
public class WorkflowEditingTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static PipelineFrame frame;

	@BeforeClass
	public static void start() throws Exception {
		frame = GuiTestSupport.start(tmp.newFolder("home"));
	}

	private static WorkflowGUI newWorkflow() {
		int tabs = onEdt(() -> frame.getWorkflowArea().getTabCount());
		click(menuItem(frame, "File", "New"));
		waitFor("a new tab", () -> frame.getWorkflowArea().getTabCount() == tabs + 1, GuiTestSupport.WAIT);
		return onEdt(() -> frame.getWorkflowArea().getCurrentWorkflow());
	}

	private static ModuleGroupPainter canvas() {
		return onEdt(() -> frame.getWorkflowArea().getCurrentWorkflow().getCurrentModuleGroupPainter());
	}

	/** Insert > item, then in the editor that opens: the name, what edit does, OK. */
	private static ModuleGUI insert(String item, String name, Consumer<Window> edit) {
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

	private static void tab(Window d, String title) {
		onEdt(() -> {
			JTabbedPane tabs = find(d, JTabbedPane.class, t -> t.indexOfTab(title) >= 0);
			tabs.setSelectedIndex(tabs.indexOfTab(title));
		});
	}

	/** Picks the files in the file chooser that is open. */
	private static void choose(File... files) {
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
			if (chooser.get().isMultiSelectionEnabled()) {
				chooser.get().setSelectedFiles(files);
			} else {
				chooser.get().setSelectedFile(files[0]);
			}
			chooser.get().approveSelection();
		});
	}

	private static void values(Window d, File... files) {
		tab(d, "Values");
		click(button(d, "Add..."));
		choose(files);
	}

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
		ModuleConnectNode a = onEdt(() -> from.getNode(out));
		ModuleConnectNode b = onEdt(() -> to.getNode(in));
		mouse(MouseEvent.MOUSE_PRESSED, a.x + a.width / 2, a.y + a.height / 2, 1, false);
		mouse(MouseEvent.MOUSE_DRAGGED, b.x + b.width / 2, b.y + b.height / 2, 0, false);
		mouse(MouseEvent.MOUSE_RELEASED, b.x + b.width / 2, b.y + b.height / 2, 1, false);
		assertTrue(onEdt(() -> out.getConnections().contains(in)));
	}

	private static void doubleClick(ModuleGUI m) {
		int x = onEdt(() -> m.getX() + m.getWidth() / 2);
		int y = onEdt(() -> m.getY() + m.getHeight() / 2);
		mouse(MouseEvent.MOUSE_PRESSED, x, y, 1, false);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, 1, false);
		mouse(MouseEvent.MOUSE_CLICKED, x, y, 2, true);
	}

	private static Parameter param(ModuleGUI m, int i) {
		return onEdt(() -> m.getModule().getParameters().get(i));
	}

	/** A module running wc on its one input, a data source of two files before it. */
	private static ModuleGUI[] sourceAndCount(File... files) {
		ModuleGUI source = insert("Data source", "Files", d -> values(d, files));
		ModuleGUI count = insert("Module", "Count", d -> {
			// the Info tab's fields: name, package, version, executable
			List<JTextField> fields = new ArrayList<>();
			find(d, JTextField.class, f -> !fields.add(f));
			onEdt(() -> fields.get(3).setText("/usr/bin/wc"));
			tab(d, "Parameters");
			click(button(d, "Add"));
			waitFor("the new parameter", () -> find(d, javax.swing.JTable.class, t -> t.getRowCount() == 1) != null,
					GuiTestSupport.WAIT);
		});
		connect(source, param(source, 0), count, param(count, 0));
		return new ModuleGUI[] { source, count };
	}

	private static File save(String name) throws Exception {
		File f = new File(tmp.getRoot(), name);
		click(menuItem(frame, "File", "Save"));
		choose(f);
		waitFor("the saved file", f::isFile, GuiTestSupport.WAIT);
		return f;
	}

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
		File outA = new File(tmp.getRoot(), "copies/a.txt");
		File outB = new File(tmp.getRoot(), "copies/b.txt");
		ModuleGUI sink = insert("Data sink", "Copies", d -> values(d, outA, outB));
		connect(sc[0], param(sc[0], 0), sink, param(sink, 0));
		File pipe = save("count.pipe");

		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + tmp.newFolder("cli"), "-cp", System.getProperty("java.class.path"), "pipeline.Main",
				pipe.getPath()));
		File log = tmp.newFile("cli.log");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.exitValue());
		assertTrue(out, out.contains("Count_1 [1] completed") && out.contains("Count_1 [2] completed"));
		assertTrue(out, out.contains("Workflow completed: 2 of 2 instances completed"));
		assertEquals("one two\n", new String(Files.readAllBytes(outA.toPath()), StandardCharsets.UTF_8));
		assertEquals("three\nfour five six\n", new String(Files.readAllBytes(outB.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void pastedPairIsConnectedAndUndoRemovesIt() throws Exception {
		WorkflowGUI w = newWorkflow();
		ModuleGUI[] sc = sourceAndCount(text("p.txt", "x\n"));
		onEdt(() -> canvas().setSelectedModules(Arrays.asList(sc)));
		click(menuItem(frame, "Edit", "Copy"));
		waitFor("Paste enabled", () -> menuItem(frame, "Edit", "Paste").isEnabled(), GuiTestSupport.WAIT);
		click(menuItem(frame, "Edit", "Paste"));
		waitFor("four modules", () -> w.getModuleGroup().getModules().size() == 4, GuiTestSupport.WAIT);
		List<ModuleGUI> pasted = new ArrayList<>(onEdt(() -> canvas().getSelectedModules()));
		assertEquals(2, pasted.size());
		assertFalse(pasted.contains(sc[0]) || pasted.contains(sc[1]));
		ModuleGUI src = pasted.get(0).getModule().getName().equals("Files") ? pasted.get(0) : pasted.get(1);
		ModuleGUI cnt = src == pasted.get(0) ? pasted.get(1) : pasted.get(0);
		assertTrue(onEdt(() -> param(src, 0).getConnections().contains(param(cnt, 0))));
		assertTrue(onEdt(() -> !src.getModule().getID().equals(sc[0].getModule().getID())
				&& src.getModule().getPosition().x == sc[0].getModule().getPosition().x + 40));
		assertEquals(2, (int) onEdt(() -> canvas().getConnectionLines().size()));
		click(menuItem(frame, "Edit", "Undo"));
		waitFor("two modules", () -> w.getModuleGroup().getModules().size() == 2, GuiTestSupport.WAIT);
		assertEquals(1, (int) onEdt(() -> canvas().getConnectionLines().size()));
	}

	@Test
	public void groupIsSavedWithItsExportsAndUngroupGivesTheModulesBack() throws Exception {
		newWorkflow();
		ModuleGUI[] sc = sourceAndCount(text("g.txt", "x\n"));
		ModuleGUI sink = insert("Data sink", "Copies", d -> values(d, new File(tmp.getRoot(), "g-copy.txt")));
		connect(sc[0], param(sc[0], 0), sink, param(sink, 0));
		onEdt(() -> canvas().setSelectedModules(Arrays.asList(sc)));
		click(menuItem(frame, "Edit", "Group"));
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
		assertEquals(1, g.getParameters().size());
		Parameter export = g.getParameters().get(0);
		assertTrue(export.getConnections().get(0).getModule().getName().equals("Copies"));
		assertEquals(1, (int) onEdt(() -> canvas().getConnectionLines().size()));

		onEdt(() -> canvas().setSelectedModules(Arrays.asList(group)));
		click(menuItem(frame, "Edit", "Ungroup"));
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
	public void doubleClickOpensTheEditorAndAfterARunTheLog() throws Exception {
		WorkflowGUI w = newWorkflow();
		ModuleGUI count = sourceAndCount(text("d.txt", "x\n"))[1];
		doubleClick(count);
		Window d = dialog("Properties");
		assertEquals("Count", onEdt(() -> find(d, JTextField.class, f -> true).getText()));
		click(button(d, "Cancel"));
		waitFor("the editor to close", () -> !d.isShowing(), GuiTestSupport.WAIT);

		click(menuItem(frame, "Execution", "Run"));
		waitFor("the execution status", () -> w.isShowingExecutionStatus() && !w.isExecuting(), 60000);
		doubleClick(count);
		ExecutionLogDialog log = onEdt(() -> w.getExecutionLogDialog());
		waitFor("the execution log", log::isShowing, GuiTestSupport.WAIT);
		assertFalse(onEdt(() -> Arrays.stream(Window.getWindows()).anyMatch(x -> x.isShowing()
				&& x instanceof java.awt.Dialog && "Properties".equals(((java.awt.Dialog) x).getTitle()))));
	}
}
