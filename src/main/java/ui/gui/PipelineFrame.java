/*
 * Builds and runs the main window: the constructor assembles the library, workflow tabs, control
 * bar, menu bar and dialogs, and the action methods called from the menus act on whichever
 * workflow tab is current. A static reference tracks the active window so other classes can reach
 * it without holding the frame. Each window keeps its own clipboard, a detached group holding
 * copied modules, annotations and the variables they mention, which pastes reuse any number of
 * times. Closing works tab by tab and stops at the first workflow the user keeps open, and saving
 * leaves the workflow's file and saved state untouched when writing fails.
 */
package ui.gui;

import data.InvalidVariableNameException;
import data.Variable;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.Parameter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.animation.ServerLibraryAnimator;
import ui.gui.commands.PasteWorkflowItemsCommand;
import ui.gui.dialogs.ModuleSuggestDialog;
import ui.gui.dialogs.VariablesDialog;
import ui.gui.filters.PipelineFileFilter;
import ui.gui.listeners.OSXListeners;
import ui.gui.listeners.PipelineFrameListener;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.panels.LibraryPanel;
import ui.gui.workflow.WorkflowArea;
import ui.gui.workflow.WorkflowGUI;

import util.ModuleUtils;
import util.xml.JDOMUtils;

/**
 * The main window: menus, the library at the left, the workflow tabs, and the control bar.
 */
public class PipelineFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(PipelineFrame.class.getName());

	/**
	 * Shared by every window; it is set to the first frame ever constructed and afterwards changes
	 * only through setActiveFrame, so it may still name a disposed frame.
	 */
	private static PipelineFrame activeFrame;

	private final GUIManager guiManager;
	private final WorkflowArea workflowArea;
	private final LibraryPanel libraryPanel;
	private final JSplitPane splitPane;
	private final ControlBar controlBar;
	private final PipelineMenuBar menus;
	private final ServerLibraryAnimator serverLibraryAnimator;
	private final VariablesDialog variablesDialog;
	private final ModuleSuggestDialog moduleSuggestDialog;
	private final JButton newWorkflowButton;
	private boolean iconified = false;
	/**
	 * Null until the first copy; copyAction replaces it with a new group and pasteAction never
	 * consumes it.
	 */
	private ModuleGroup clipboard;

	public PipelineFrame(GUIManager guiManager) {
		super("Pipeline " + Constants.pipelineVersion);
		this.guiManager = guiManager;
		// The static reference, the tabs, the split pane and the library must exist before the
		// library animator, which reads them through getPipelineFrame().
		if (activeFrame == null) {
			activeFrame = this;
		}
		workflowArea = new WorkflowArea();
		libraryPanel = new LibraryPanel();
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, libraryPanel, workflowArea);
		// The library column starts 200 pixels wide.
		splitPane.setDividerLocation(200);
		controlBar = new ControlBar(this);
		// For the first window, previous is already this frame, so nothing changes; for a later
		// window the animator is built while activeFrame points to the new frame, and then the
		// earlier window becomes active again.
		PipelineFrame previous = activeFrame;
		activeFrame = this;
		serverLibraryAnimator = new ServerLibraryAnimator();
		activeFrame = previous;
		// PipelineMenuBar reads the control bar's stop, pause and resume actions while it is
		// built, so controlBar must be assigned before this line.
		menus = new PipelineMenuBar(this);
		setJMenuBar(menus);
		newWorkflowButton = ComponentFactory.button("+");
		newWorkflowButton.setToolTipText("New workflow");
		newWorkflowButton.setMargin(new Insets(0, 0, 0, 0));
		newWorkflowButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				workflowArea.newWorkflow();
			}
		});
		// The button floats in the layered pane above the tab strip rather than sitting in a
		// layout; it has no size or place until adjustNewWorkflowButton sets its bounds.
		getLayeredPane().add(newWorkflowButton, JLayeredPane.PALETTE_LAYER);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(splitPane, BorderLayout.CENTER);
		getContentPane().add(controlBar, BorderLayout.SOUTH);
		variablesDialog = new VariablesDialog(this);
		moduleSuggestDialog = new ModuleSuggestDialog(this);
		// Closing the window does nothing by itself; the frame goes away only when code disposes
		// it, for example through closeProgramAction.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Runs before the window and component listener is attached.
		restoreBounds();
		PipelineFrameListener listener = new PipelineFrameListener(this);
		addWindowListener(listener);
		addComponentListener(listener);
		if (Constants.isOSX) {
			new OSXListeners(this);
		}
	}

	/**
	 * Reads the saved size as "width,height" and location as "x,y", e.g. "900, 600" becomes 900 by
	 * 600 because each part is trimmed. Without saved data the window is 1100 by 750 and centered
	 * on the screen. A malformed value such as "900" throws an index or number-format exception,
	 * which is caught: anything parsed before it stays, the rest keeps its default.
	 */
	private void restoreBounds() {
		Dimension size = new Dimension(1100, 750);
		Point location = null;
		Userdata userdata = Userdata.getUserdata();
		try {
			String s = userdata.getData("mainFrameSize");
			if (s != null) {
				String[] wh = s.split(",");
				size = new Dimension(Integer.parseInt(wh[0].trim()), Integer.parseInt(wh[1].trim()));
			}
			String l = userdata.getData("mainFrameLocation");
			if (l != null) {
				String[] xy = l.split(",");
				location = new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
			}
		} catch (RuntimeException e) {
			logger.log(Level.FINE, "Ignoring saved window bounds", e);
		}
		setSize(size);
		if (location != null) {
			setLocation(location);
		} else {
			setLocationRelativeTo(null);
		}
	}

	/**
	 * Null until the first PipelineFrame has been constructed.
	 */
	public static PipelineFrame getPipelineFrame() {
		return activeFrame;
	}

	public static void setActiveFrame(PipelineFrame frame) {
		activeFrame = frame;
	}

	public PipelineMenuBar getMenus() {
		return menus;
	}

	public WorkflowArea getWorkflowArea() {
		return workflowArea;
	}

	public ControlBar getControlBar() {
		return controlBar;
	}

	public ServerLibraryAnimator getServerLibraryAnimator() {
		return serverLibraryAnimator;
	}

	public ModuleSuggestDialog getModuleSuggestDialog() {
		return moduleSuggestDialog;
	}

	public VariablesDialog getVariablesDialog() {
		return variablesDialog;
	}

	public LibraryPanel getLibraryServer() {
		return libraryPanel;
	}

	public JSplitPane getSplitPane() {
		return splitPane;
	}

	/**
	 * Whether Edit > Copy or Cut has put workflow items in the clipboard.
	 */
	public boolean clipboardHasWorkflowItems() {
		// False before the first copy and when the last copy selected nothing.
		return clipboard != null && (!clipboard.getModules().isEmpty() || !clipboard.getAnnotations().isEmpty());
	}

	/**
	 * Copies the selected modules (with the connections among them) and annotations of the
	 * current workflow to the clipboard; with inputs, also the modules that feed the selected ones.
	 */
	public void copyAction(boolean withInputs) {
		// Nothing happens when no workflow tab is open.
		WorkflowGUI w = workflowArea.getCurrentWorkflow();
		if (w == null) {
			return;
		}
		ModuleGroupPainter mgp = w.getCurrentModuleGroupPainter();
		List<Module> modules = new ArrayList<Module>();
		for (ModuleGUI m : mgp.getSelectedModules()) {
			modules.add(m.getModule());
		}
		if (withInputs) {
			// Iterates a snapshot, so modules added here are not themselves expanded: with A
			// feeding B feeding C and only C selected, B is added but A is not. A feeder is taken
			// only when the current canvas shows it, so modules outside this group are skipped.
			for (Module m : new ArrayList<Module>(modules)) {
				for (Parameter p : m.getParameters()) {
					if (p.isInput()) {
						for (Parameter q : p.getConnections()) {
							if (!modules.contains(q.getModule()) && mgp.getModuleGUI(q.getModule()) != null) {
								modules.add(q.getModule());
							}
						}
					}
				}
			}
		}
		ModuleUtils.idWorkflow(w.getModuleGroup());
		// The copy has no parent group, so it is independent of the workflow it came from.
		ModuleGroup copy = new ModuleGroup(null);
		ModuleUtils.cloneInto(modules, copy);
		for (AnnotationGUI a : mgp.getSelectedAnnotations()) {
			copy.getAnnotations().add(a.getAnnotation().clone());
		}
		// with the variables that the modules refer to as {$name}
		String text = new XMLOutputter().outputString(JDOMUtils.toXMLHelper(copy, null));
		// Walks from the current group out through its parents; because a name already copied is
		// skipped, the innermost definition wins when an inner and an outer group both define the
		// same variable.
		for (ModuleGroup g = mgp.getModuleGroup(); g != null; g = g.getParentModule()) {
			for (Variable v : g.getVariables().values()) {
				if (text.contains("{$" + v.getName() + "}") && !copy.getVariables().containsKey(v.getName())) {
					try {
						// A variable whose name is rejected is logged and left out; the rest of
						// the copy still goes to the clipboard.
						copy.setVariableValue(v.getName(), ModuleUtils.copyVariable(v));
					} catch (InvalidVariableNameException e) {
						logger.log(Level.WARNING, null, e);
					}
				}
			}
		}
		clipboard = copy;
		// Lets the menus reflect the new clipboard, for example enabling Paste.
		w.updateMenu();
	}

	/**
	 * Pastes fresh copies of the clipboard's items into the current workflow.
	 */
	public void pasteAction() {
		WorkflowGUI w = workflowArea.getCurrentWorkflow();
		if (w != null && clipboardHasWorkflowItems()) {
			// The paste goes through the workflow's command manager like the other edits, and gets
			// the shared clipboard group, not a copy made here.
			w.getCommandManager().addCommand(new PasteWorkflowItemsCommand(w.getCurrentModuleGroupPainter(), clipboard));
		}
	}

	/**
	 * Whether the session belongs to a workflow opened only to watch it (no such workflows are
	 * opened by this window, so only an unknown session counts as read-only).
	 */
	public boolean isReadOnlySession(String sessionId) {
		// A null session is never read-only.
		return sessionId != null && workflowArea.getWorkflowBySessionKey(sessionId) == null;
	}

	public void setIconified(boolean iconified) {
		this.iconified = iconified;
	}

	/**
	 * Keeps the new-workflow button at the top right corner of the tabs.
	 */
	public void adjustNewWorkflowButton() {
		// Places the button 28 pixels in from the right edge and 2 below the top of the tab area,
		// converted to layered-pane coordinates; with a 24-pixel width that leaves a 4-pixel gap,
		// e.g. an 800-wide area puts it at area x 772.
		Point p = SwingUtilities.convertPoint(workflowArea, workflowArea.getWidth() - 28, 2, getLayeredPane());
		newWorkflowButton.setBounds(p.x, p.y, 24, 20);
	}

	/**
	 * Asks for module suggestions for the selected module (or the given one).
	 */
	public void suggestModulesAction(Module module, boolean successor) {
		moduleSuggestDialog.showSuggestions(module, successor);
	}

	public void showAboutBoxDialog() {
		JOptionPane.showMessageDialog(this, "Pipeline " + Constants.completeVersion, "About",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Closes this window after asking about unsaved workflows; with quit, or when it was the last
	 * window, the program ends.
	 */
	public void closeProgramAction(boolean quit) {
		// With quit, every other window must give up its workflows first, and the first refusal
		// stops everything before this window is touched; windows handled before the refusal have
		// already closed their workflows but stay open.
		if (quit) {
			// A copy of the list is iterated, because the second loop removes frames from the live
			// list.
			for (PipelineFrame f : new ArrayList<PipelineFrame>(guiManager.getPLFrames())) {
				if (f != this && !f.closeWorkflows()) {
					return;
				}
			}
		}
		if (!closeWorkflows()) {
			return;
		}
		variablesDialog.dispose();
		moduleSuggestDialog.dispose();
		if (quit) {
			// Every other window is disposed and the list is emptied, then this frame is put back,
			// so closePLFrame sees this window as the only one left.
			for (PipelineFrame f : new ArrayList<PipelineFrame>(guiManager.getPLFrames())) {
				if (f != this) {
					f.dispose();
				}
				guiManager.getPLFrames().remove(f);
			}
			guiManager.getPLFrames().add(this);
		}
		guiManager.closePLFrame(this);
	}

	/**
	 * Closes this window's workflows, last tab first, asking about unsaved ones; false when one
	 * is kept open.
	 */
	private boolean closeWorkflows() {
		// Goes from the last tab down so the indices still to visit stay valid as tabs close, and
		// selects each tab first so the workflow being asked about is the one on screen.
		for (int i = workflowArea.getTabCount() - 1; i >= 0; i--) {
			WorkflowGUI w = (WorkflowGUI) workflowArea.getComponentAt(i);
			workflowArea.setSelectedIndex(i);
			if (!workflowArea.closeWorkflow(w)) {
				return false;
			}
		}
		return true;
	}

	public void openWorkflowAction() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new PipelineFileFilter());
		// Cancelling the chooser opens nothing.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			workflowArea.openWorkflow(chooser.getSelectedFile());
		}
	}

	public void closeWorkflowAction() {
		WorkflowGUI w = workflowArea.getCurrentWorkflow();
		if (w != null) {
			workflowArea.closeWorkflow(w);
		}
	}

	/**
	 * Saves the current workflow to its file, or to a file the user picks (always with saveAs).
	 */
	public void saveWorkflowAction(boolean saveAs) {
		WorkflowGUI w = workflowArea.getCurrentWorkflow();
		if (w == null) {
			return;
		}
		File file = w.getFile();
		// A workflow never saved always asks for a file; Save As starts the chooser on the current
		// file, and cancelling leaves everything unchanged.
		if (file == null || saveAs) {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileFilter(new PipelineFileFilter());
			if (file != null) {
				chooser.setSelectedFile(file);
			}
			if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			file = chooser.getSelectedFile();
			// The check is case-sensitive, so "flow" becomes "flow.pipe" and "flow.PIPE" becomes
			// "flow.PIPE.pipe".
			if (!file.getName().endsWith(".pipe")) {
				file = new File(file.getPath() + ".pipe");
			}
		}
		// File monitoring is switched off around the write; on failure it is restored and the
		// workflow keeps its old file and unsaved state.
		w.removeFileMonitor();
		Document doc = new Document();
		Element root = new Element("pipeline");
		// Documents are written with a "pipeline" root element carrying version ".2", and the
		// workflow's module group as its only child.
		root.setAttribute("version", ".2");
		doc.setRootElement(root);
		root.addContent(JDOMUtils.toXMLHelper(w.getModuleGroup(), root));
		// Try-with-resources closes the stream even when the outputter fails; any exception ends
		// in the error dialog.
		try (OutputStream out = new FileOutputStream(file)) {
			new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not save " + file, e);
			JOptionPane.showMessageDialog(this, "Could not save " + file.getPath() + ": " + e.getMessage(), "Save",
					JOptionPane.ERROR_MESSAGE);
			w.updateFileMonitor();
			return;
		}
		w.setFile(file);
		w.hasBeenSaved();
	}

	/**
	 * Runs the current workflow.
	 */
	public void runWorkflowAction() {
		WorkflowGUI w = workflowArea.getCurrentWorkflow();
		// A workflow already executing or paused is not started again.
		if (w != null && !w.isExecuting() && !w.isPaused()) {
			guiManager.executeWorkflow(w);
		}
	}
}
