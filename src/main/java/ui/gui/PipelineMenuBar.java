/*
 * Builds the main window's menus once and records each keyed item under an Item value, so that the
 * current workflow can later enable and relabel items by key. Most handlers act on the workflow in
 * the current tab through current() and do nothing when there is none; the rest call the frame,
 * GUIManager or an Action object. insertModule and insertAnnotation place new content near the
 * top-left corner of the visible canvas. They convert view pixels to canvas coordinates by
 * dividing by the zoom level, then add the content through the workflow's command manager.
 */
package ui.gui;

import data.Annotation;
import data.Position;
import data.module.CloudStorageModule;
import data.module.ConcreteModule;
import data.module.ConditionalModule;
import data.module.DataModule;
import data.module.LoopGroup;
import data.module.Module;
import data.module.TransformerModule;
import data.module.ViewerModule;
import data.module.WebServiceModule;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import ui.gui.actions.ChangeAnnotationVisibilityAction;
import ui.gui.actions.ShowParameterNamesAction;
import ui.gui.actions.ShowPreferencesAction;
import ui.gui.actions.ShowVariablesAction;
import ui.gui.actions.ShowWorkflowPropertiesAction;
import ui.gui.actions.SuggestModulesDownAction;
import ui.gui.actions.SuggestModulesUpAction;
import ui.gui.actions.UndoAction;
import ui.gui.actions.UngroupAction;
import ui.gui.actions.UpdateLibraryAction;
import ui.gui.actions.ValidateWorkflowAction;
import ui.gui.actions.WorkflowLayoutAction;
import ui.gui.actions.ZoomActualAction;
import ui.gui.actions.ZoomInAction;
import ui.gui.actions.ZoomOutAction;
import ui.gui.commands.AddAnnotationCommand;
import ui.gui.commands.AddModuleCommand;
import ui.gui.commands.CreateModuleGroupCommand;
import ui.gui.commands.RotateModuleListCommand;
import ui.gui.dialogs.ConnectionsDialog;
import ui.gui.dialogs.DiffWorkflowsDialog;
import ui.gui.dialogs.EditModuleDialog;
import ui.gui.dialogs.PersonalLibraryDialog;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

import util.ModuleUtils;

/**
 * The menus of the main window. The items are shared by all workflows; the workflow of the
 * current tab enables and relabels them ({@link WorkflowGUI#updateMenu()}).
 */
public class PipelineMenuBar extends JMenuBar {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys of the items that enableMenuItem and changeMenuItemText can reach. Items created
	 * directly with new JMenuItem, such as Connections or Pause, have no key.
	 */
	public enum Item {
		FILE_NEW, FILE_OPEN, FILE_CLOSE, FILE_SAVE, FILE_SAVEAS, FILE_SAVETO, FILE_EMAIL, FILE_PRINT,
		FILE_PROPERTIES, FILE_QUIT,
		EDIT_UNDO, EDIT_REDO, EDIT_CUT, EDIT_COPY, EDIT_COPYWINPUT, EDIT_PASTE, EDIT_GROUP, EDIT_UNGROUP,
		EDIT_SELECTALL, EDIT_DELETE, EDIT_ROTATE, EDIT_PROPERTIES,
		VIEW_ZOOMIN, VIEW_ZOOMOUT, VIEW_ZOOMACTUAL, VIEW_SHOWPARAMNAMES, VIEW_CHANGEANNOTATIONVISIBILITY,
		VIEW_INCREASEFONT, VIEW_DECREASEFONT, VIEW_LAYOUT,
		INSERT_MODULE, INSERT_MODULE_FROM_HELPFILE, INSERT_DATASOURCE, INSERT_DATASINK, INSERT_CLOUDSOURCE,
		INSERT_CLOUDSINK, INSERT_CONDITIONAL, INSERT_TRANSFORMER, INSERT_LOOP, INSERT_WEBSERVICE, INSERT_VIEWER,
		INSERT_ANNOTATION, INSERT_IMAGE,
		SUGGEST_MODULEDOWN, SUGGEST_MODULEUP,
		EXECUTION_VALIDATE, EXECUTION_RUN, EXECUTION_STOP, EXECUTION_RESET,
		TOOLS_SERVERCHANGER,
		WINDOW_LOGVIEWER, WINDOW_VARIABLES,
		HELP_ABOUT
	}

	private final PipelineFrame frame;
	/**
	 * Filled by item and action while the constructor runs.
	 */
	private final Map<Item, JMenuItem> items = new EnumMap<Item, JMenuItem>(Item.class);

	public PipelineMenuBar(PipelineFrame frame) {
		this.frame = frame;
		int mask = GUIManager.MenuShortcutKeyMask;

		JMenu file = new JMenu("File");
		add(file);
		file.add(item(Item.FILE_NEW, "New", KeyEvent.VK_N, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.getWorkflowArea().newWorkflow();
			}
		}));
		file.add(item(Item.FILE_OPEN, "Open...", KeyEvent.VK_O, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.openWorkflowAction();
			}
		}));
		file.add(item(Item.FILE_CLOSE, "Close", KeyEvent.VK_W, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.closeWorkflowAction();
			}
		}));
		file.addSeparator();
		file.add(item(Item.FILE_SAVE, "Save", KeyEvent.VK_S, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.saveWorkflowAction(false);
			}
		}));
		// A key of 0 means no accelerator; item skips setAccelerator for it.
		file.add(item(Item.FILE_SAVEAS, "Save As...", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.saveWorkflowAction(true);
			}
		}));
		// A null listener leaves the item without a handler, and the constructor's final loop
		// disables it.
		file.add(item(Item.FILE_SAVETO, "Save To...", 0, null));
		file.add(item(Item.FILE_EMAIL, "Email...", 0, null));
		file.add(item(Item.FILE_PRINT, "Print...", KeyEvent.VK_P, null));
		file.addSeparator();
		// An item built from an Action takes its label and enabled state from that Action and
		// counts as handled.
		file.add(action(Item.FILE_PROPERTIES, new ShowWorkflowPropertiesAction(true)));
		file.addSeparator();
		file.add(item(Item.FILE_QUIT, "Quit", KeyEvent.VK_Q, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.closeProgramAction(false);
			}
		}));

		JMenu edit = new JMenu("Edit");
		add(edit);
		edit.add(action(Item.EDIT_UNDO, new UndoAction()));
		edit.add(item(Item.EDIT_REDO, "Redo", KeyEvent.VK_Y, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				WorkflowGUI w = current();
				if (w != null) {
					w.redoCommand();
				}
			}
		}));
		edit.addSeparator();
		edit.add(item(Item.EDIT_CUT, "Cut", KeyEvent.VK_X, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.copyAction(false);
				// Cut reuses the first listener of the Delete item. Delete is added later in this
				// constructor, but the lookup only happens when the event fires, after
				// construction has finished.
				items.get(Item.EDIT_DELETE).getActionListeners()[0].actionPerformed(e);
			}
		}));
		edit.add(item(Item.EDIT_COPY, "Copy", KeyEvent.VK_C, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.copyAction(false);
			}
		}));
		edit.add(item(Item.EDIT_COPYWINPUT, "Copy with inputs", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.copyAction(true);
			}
		}));
		edit.add(item(Item.EDIT_PASTE, "Paste", KeyEvent.VK_V, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.pasteAction();
			}
		}));
		edit.addSeparator();
		edit.add(item(Item.EDIT_GROUP, "Group", KeyEvent.VK_G, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				WorkflowGUI w = current();
				// The selection check means an empty selection creates no group.
				if (w != null && w.isAnyModuleSelected()) {
					ModuleGroupPainter mgp = w.getCurrentModuleGroupPainter();
					w.getCommandManager().addCommand(new CreateModuleGroupCommand(mgp, mgp.getSelectedModulesFilterSmartline()));
				}
			}
		}));
		edit.add(action(Item.EDIT_UNGROUP, new UngroupAction()));
		edit.addSeparator();
		edit.add(item(Item.EDIT_SELECTALL, "Select All", KeyEvent.VK_A, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				WorkflowGUI w = current();
				if (w != null) {
					w.selectAll();
				}
			}
		}));
		edit.add(item(Item.EDIT_DELETE, "Delete", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				WorkflowGUI w = current();
				if (w != null) {
					// Delete replays a synthetic Delete key press on the workflow's key listener,
					// so the menu item and the key take the same path.
					w.getCurrentKeyListener().keyPressed(new KeyEvent(w, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
							KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
				}
			}
		}));
		edit.add(item(Item.EDIT_ROTATE, "Rotate", KeyEvent.VK_R, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				WorkflowGUI w = current();
				if (w != null && w.isAnyModuleSelected()) {
					w.getCommandManager().addCommand(new RotateModuleListCommand(w.getCurrentModuleGroupPainter().getSelectedModules()));
				}
			}
		}));
		edit.add(item(Item.EDIT_PROPERTIES, "Properties...", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				WorkflowGUI w = current();
				if (w != null && w.isAnyModuleSelected()) {
					// With several modules selected, only the first one the iterator returns is
					// edited.
					ModuleGUI m = w.getCurrentModuleGroupPainter().getSelectedModules().iterator().next();
					w.getCurrentModuleGroupPainter().editModule(m);
				}
			}
		}));

		JMenu view = new JMenu("View");
		add(view);
		view.add(action(Item.VIEW_ZOOMIN, new ZoomInAction(null, false)));
		view.add(action(Item.VIEW_ZOOMOUT, new ZoomOutAction(null, false)));
		view.add(action(Item.VIEW_ZOOMACTUAL, new ZoomActualAction(null, false)));
		view.addSeparator();
		view.add(action(Item.VIEW_SHOWPARAMNAMES, new ShowParameterNamesAction()));
		view.add(item(Item.VIEW_CHANGEANNOTATIONVISIBILITY, "Show/Hide Annotations", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				WorkflowGUI w = current();
				if (w != null) {
					// A new action is built on each click, bound to the painter of the tab that is
					// current at that moment.
					new ChangeAnnotationVisibilityAction(w.getCurrentModuleGroupPainter()).actionPerformed(e);
				}
			}
		}));
		view.add(action(Item.VIEW_LAYOUT, new WorkflowLayoutAction()));
		view.add(item(Item.VIEW_INCREASEFONT, "Increase font", 0, null));
		view.add(item(Item.VIEW_DECREASEFONT, "Decrease font", 0, null));

		JMenu insert = new JMenu("Insert");
		add(insert);
		insert.add(item(Item.INSERT_MODULE, "Module", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				insertModule(new ConcreteModule());
			}
		}));
		insert.add(item(Item.INSERT_MODULE_FROM_HELPFILE, "Module from help file...", 0, null));
		insert.add(item(Item.INSERT_DATASOURCE, "Data source", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				insertModule(dataModule(true));
			}
		}));
		insert.add(item(Item.INSERT_DATASINK, "Data sink", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				insertModule(dataModule(false));
			}
		}));
		insert.add(item(Item.INSERT_CLOUDSOURCE, "Cloud source", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				insertModule(cloudModule(true));
			}
		}));
		insert.add(item(Item.INSERT_CLOUDSINK, "Cloud sink", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				insertModule(cloudModule(false));
			}
		}));
		insert.add(item(Item.INSERT_CONDITIONAL, "Conditional", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				insertModule(new ConditionalModule());
			}
		}));
		insert.add(item(Item.INSERT_TRANSFORMER, "Transformer", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				insertModule(new TransformerModule());
			}
		}));
		insert.add(item(Item.INSERT_LOOP, "Loop", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				insertModule(new LoopGroup(null));
			}
		}));
		insert.add(item(Item.INSERT_WEBSERVICE, "Web service", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				insertModule(new WebServiceModule());
			}
		}));
		insert.add(item(Item.INSERT_VIEWER, "Viewer", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				insertModule(new ViewerModule());
			}
		}));
		insert.add(item(Item.INSERT_ANNOTATION, "Annotation", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				insertAnnotation();
			}
		}));
		insert.add(item(Item.INSERT_IMAGE, "Image...", 0, null));

		JMenu suggest = new JMenu("Suggest");
		add(suggest);
		suggest.add(action(Item.SUGGEST_MODULEDOWN, new SuggestModulesDownAction()));
		suggest.add(action(Item.SUGGEST_MODULEUP, new SuggestModulesUpAction()));

		JMenu execution = new JMenu("Execution");
		add(execution);
		execution.add(action(Item.EXECUTION_VALIDATE, new ValidateWorkflowAction()));
		// Run's accelerator is the shortcut mask plus Enter.
		execution.add(item(Item.EXECUTION_RUN, "Run", KeyEvent.VK_ENTER, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.runWorkflowAction();
			}
		}));
		// Stop is keyed so each workflow can enable it; the Pause and Resume items use the control
		// bar's actions directly and have no key.
		execution.add(action(Item.EXECUTION_STOP, frame.getControlBar().getStopAction()));
		execution.add(new JMenuItem(frame.getControlBar().getPauseAction()));
		execution.add(new JMenuItem(frame.getControlBar().getResumeAction()));
		execution.add(item(Item.EXECUTION_RESET, "Reset", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				WorkflowGUI w = current();
				if (w != null) {
					// Only a workflow with a session ID is reset through GUIManager;
					// executionCleared runs in either case.
					if (w.getSessionId() != null) {
						GUIManager.getGUIManager().resetWorkflowExecution(w.getSessionId());
					}
					w.executionCleared();
				}
			}
		}));

		JMenu tools = new JMenu("Tools");
		add(tools);
		tools.add(item(Item.TOOLS_SERVERCHANGER, "Server changer...", 0, null));
		JMenuItem connections = new JMenuItem("Connections...");
		connections.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new ConnectionsDialog(frame).setVisible(true);
			}
		});
		tools.add(connections);
		tools.add(new JMenuItem(new ShowPreferencesAction()));
		tools.add(new JMenuItem(new UpdateLibraryAction()));
		JMenuItem serverStats = new JMenuItem("Server statistics...");
		serverStats.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				GUIManager.getGUIManager().showServerStats();
			}
		});
		tools.add(serverStats);
		JMenuItem serverSessions = new JMenuItem("Server sessions...");
		serverSessions.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				GUIManager.getGUIManager().showServerSessions();
			}
		});
		tools.add(serverSessions);
		JMenuItem compare = new JMenuItem("Compare workflows...");
		compare.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new DiffWorkflowsDialog();
			}
		});
		tools.add(compare);

		JMenu window = new JMenu("Window");
		add(window);
		window.add(item(Item.WINDOW_LOGVIEWER, "Log viewer", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				WorkflowGUI w = current();
				if (w != null) {
					// The instances are reloaded before each showing, so the dialog reflects the
					// latest execution.
					w.getExecutionLogDialog().populateInstances();
					w.getExecutionLogDialog().setVisible(true);
				}
			}
		}));
		window.add(action(Item.WINDOW_VARIABLES, new ShowVariablesAction(false)));
		JMenuItem personalLibrary = new JMenuItem("Personal library");
		personalLibrary.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new PersonalLibraryDialog(frame).setVisible(true);
			}
		});
		window.add(personalLibrary);

		JMenu help = new JMenu("Help");
		add(help);
		help.add(item(Item.HELP_ABOUT, "About", 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.showAboutBoxDialog();
			}
		}));

		// Items with no handler yet stay disabled.
		for (Map.Entry<Item, JMenuItem> entry : items.entrySet()) {
			// An Action-based item counts as handled even when its Action is disabled.
			if (entry.getValue().getActionListeners().length == 0 && entry.getValue().getAction() == null) {
				entry.getValue().setEnabled(false);
			}
		}
	}

	/**
	 * Null when no workflow tab is open; every caller checks for that.
	 */
	private WorkflowGUI current() {
		return frame.getWorkflowArea().getCurrentWorkflow();
	}

	/**
	 * Every keyed accelerator uses the same shortcut mask.
	 */
	private JMenuItem item(Item id, String label, int key, ActionListener l) {
		JMenuItem mi = new JMenuItem(label);
		if (key != 0) {
			mi.setAccelerator(KeyStroke.getKeyStroke(key, GUIManager.MenuShortcutKeyMask));
		}
		if (l != null) {
			mi.addActionListener(l);
		}
		items.put(id, mi);
		return mi;
	}

	/**
	 * Registers an Action-based item under its key; the label comes from the Action.
	 */
	private JMenuItem action(Item id, Action a) {
		JMenuItem mi = new JMenuItem(a);
		items.put(id, mi);
		return mi;
	}

	private void insertAnnotation() {
		WorkflowGUI w = current();
		if (w == null) {
			return;
		}
		String text = JOptionPane.showInputDialog(frame, "Annotation text:", "Insert Annotation",
				JOptionPane.PLAIN_MESSAGE);
		// Cancel returns null and blank text is ignored, so neither adds an annotation.
		if (text == null || text.trim().isEmpty()) {
			return;
		}
		ModuleGroupPainter mgp = w.getCurrentModuleGroupPainter();
		Point p = mgp.getViewport().getViewPosition();
		// Dividing the view position by the zoom gives canvas coordinates. At zoom 2 with the view
		// at (400, 200), the annotation lands at (240, 140).
		Annotation a = new Annotation(text, new Position((int) (p.x / mgp.getZoomLevel()) + 40,
				(int) (p.y / mgp.getZoomLevel()) + 40));
		w.getCommandManager().addCommand(new AddAnnotationCommand(mgp, a));
	}

	/**
	 * Opens the module's editor and, on OK, adds the module in the visible part of the current
	 * canvas and selects it.
	 */
	private void insertModule(Module m) {
		WorkflowGUI w = current();
		if (w == null) {
			return;
		}
		ModuleGroupPainter mgp = w.getCurrentModuleGroupPainter();
		// getViewRect is in view pixels, so every edge is divided by the zoom before it is
		// compared with module bounds.
		Rectangle view = mgp.getViewport().getViewRect();
		float zoom = mgp.getZoomLevel();
		// left and top sit 40 units inside the visible corner, in canvas coordinates.
		int left = (int) (view.x / zoom) + 40;
		int top = (int) (view.y / zoom) + 40;
		// the first free place of the visible part, row by row; the first place when none is free
		Rectangle place = new Rectangle(left, top, 130, 80);
		boolean free = false;
		// Slots step 100 down and 180 across for a 130 by 80 box, and a slot counts only if the
		// whole box fits inside the view. With a view 800 pixels wide at zoom 1 starting at x 0,
		// the slots are x 40, 220, 400 and 580 (580 + 130 = 710 fits; 760 + 130 = 890 does not).
		for (int y = top; !free && y + 80 <= (view.y + view.height) / zoom; y += 100) {
			for (int x = left; !free && x + 130 <= (view.x + view.width) / zoom; x += 180) {
				free = true;
				// A slot is free only when it overlaps no module and no annotation; the !free
				// conditions end both loops at the first free slot.
				for (ModuleGUI other : mgp.getModuleGUIs()) {
					if (other.getBounds().intersects(new Rectangle(x, y, 130, 80))) {
						free = false;
					}
				}
				for (AnnotationGUI a : mgp.getAnnotations()) {
					if (a.getBounds().intersects(new Rectangle(x, y, 130, 80))) {
						free = false;
					}
				}
				if (free) {
					place = new Rectangle(x, y, 130, 80);
				}
			}
		}
		m.setPosition(place.x, place.y);
		// The position is set before the dialog opens. A null result means the user cancelled, so
		// nothing is added.
		if (new EditModuleDialog(m, 0).showDialog() == null) {
			return;
		}
		AddModuleCommand command = new AddModuleCommand(mgp, m);
		w.getCommandManager().addCommand(command);
		// The new module becomes the only selected module.
		mgp.setSelectedModules(Collections.singletonList(command.getModuleGUI()));
		// IDs after the name the user gave
		ModuleUtils.idWorkflow(w.getModuleGroup());
	}

	/**
	 * A data source with one output, or a data sink with one input, so it can be connected.
	 */
	private static Module dataModule(boolean source) {
		// DataModule(true) makes a source. setInput(!source) makes its one parameter an output for
		// a source and an input for a sink.
		DataModule d = new DataModule(source);
		ConcreteParameter p = new ConcreteParameter();
		p.setName(source ? "Output" : "Input");
		p.setInput(!source);
		// Uses the data module's own parameter type, where the cloud module uses the fixed file
		// type.
		p.setParameterType(d.getParameterType());
		d.addParameter(p);
		return d;
	}

	/**
	 * A cloud storage module with one file: the output of a source, the input of a sink.
	 */
	private static Module cloudModule(boolean source) {
		CloudStorageModule c = new CloudStorageModule();
		ConcreteParameter p = new ConcreteParameter();
		p.setName(source ? "Output" : "Input");
		p.setInput(!source);
		p.setParameterType(Parameter.TYPE_FILE);
		c.addParameter(p);
		return c;
	}

	/**
	 * Enables or disables an item; items with no handler stay disabled.
	 */
	public void enableMenuItem(Item item, boolean enabled) {
		JMenuItem mi = items.get(item);
		if (mi == null) {
			return;
		}
		// Handled means the item has a listener or an Action. Enabling an item without one
		// therefore has no effect, consistent with the constructor disabling such items.
		boolean handled = mi.getActionListeners().length > 0 || mi.getAction() != null;
		mi.setEnabled(enabled && handled);
	}

	public void changeMenuItemText(Item item, String text) {
		JMenuItem mi = items.get(item);
		// Unknown keys are ignored; only keyed items can be relabelled.
		if (mi != null) {
			mi.setText(text);
		}
	}
}
