/*
 * Shows one workflow as a Swing panel: a toolbar with a tools popup on top, the module graph
 * painter in the center and, when preferences allow it, an XML text editor switched in from a
 * footer bar. It owns the workflow's module group, file, title and modified flag, and keeps the
 * frame's shared menus, tab title and status bar in step with them whenever this tab is the
 * current one. Execution callbacks (started, paused, resumed, stopped, completed, cleared) walk
 * every module GUI, including those nested in groups, and rewrite their per-iteration states. The
 * map from module ID to module GUI is filled only by startAnimating, so ID lookups find nothing
 * before a run begins. A network listener marks the run as lost when one of its connections
 * breaks, and a file monitor reports outside changes to the saved file.
 */
package ui.gui.workflow;

import com.mxgraph.layout.hierarchical.mxHierarchicalLayout;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.view.mxGraph;

import crawler.ModuleSuggestRequest;
import crawler.ModuleSuggestResponse;

import data.PreferencesConstants;
import data.loaders.Loader;
import data.module.CloudStorageModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.SmartlineModule;
import data.parameter.Parameter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.styles.RoundedBalloonStyle;
import net.java.balloontip.utils.FadingUtils;

import network.ConnectionManager;
import network.NetworkAdapter;
import network.PLConnection;
import network.net.ConnectionStatus;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import pipeline.Preferences;

import ui.common.ModuleExecutionStatus;
import ui.common.UICommandManager;
import ui.common.Workflow;
import ui.gui.AnnotationGUI;
import ui.gui.ComponentFactory;
import ui.gui.FontManager;
import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.PipelineMenuBar;
import ui.gui.PipelineMenuBar.Item;
import ui.gui.PrestagingGUI;
import ui.gui.actions.ChangeAnnotationVisibilityAction;
import ui.gui.actions.CollapseAnnotationsAction;
import ui.gui.actions.ExpandAnnotationsAction;
import ui.gui.actions.ShowParameterNamesAction;
import ui.gui.actions.ShowVariablesAction;
import ui.gui.actions.ShowWorkflowPropertiesAction;
import ui.gui.actions.WorkflowLayoutAction;
import ui.gui.actions.ZoomActualAction;
import ui.gui.actions.ZoomInAction;
import ui.gui.actions.ZoomOutAction;
import ui.gui.commands.RotateModuleCommand;
import ui.gui.dialogs.DataSinkOutputsDialog;
import ui.gui.dialogs.DiffWorkflowsDialog;
import ui.gui.dialogs.ExecutionLogDialog;
import ui.gui.dialogs.ModuleSuggestDialog;
import ui.gui.javazui.ImageManager;
import ui.gui.module.ConcreteModuleGUI;
import ui.gui.module.DataModuleGUI;
import ui.gui.module.ModuleConnectLine;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.module.StudyModuleGUI;

import util.FileChangeListener;
import util.FileMonitor;
import util.aggregator.Aggregator;
import util.xml.JDOMUtils;

import validation.exceptions.ValidationException;

/**
 * A WorkflowGUI is used by the {@link WorkflowArea} to display a data workflow.
 * 
 */
public class WorkflowGUI extends JPanel implements Workflow, FileChangeListener {
	// XML View
	// XML Edit
	private boolean wasModifiedBeforeXMLEdit;
	/**
	 * Raised only while setXMLView replaces the editor text, so the undo listener neither records
	 * that change nor marks the workflow modified.
	 */
	private boolean ignoreXMLEditorEvents;
	/**
	 * Read once in the constructor. When false, the editor, its scroll pane and the footer buttons
	 * are never created, and setXMLView returns at once.
	 */
	private boolean isXMLEditAllowed;
	private JScrollPane xmlEditorScrollPane;
	private JTextArea xmlEditor;
	private boolean isXMLView; // true if the XML view is currently showing
	/**
	 * Caret position saved on leaving the XML view and restored, clamped to the text length, the
	 * next time the XML view opens.
	 */
	private int xmlPrevCaretLocation;

	/**
	 * Built in the constructor from the animator and the module group present at that time, and
	 * reset each time a run starts.
	 */
	private Aggregator aggregator;
	private boolean isModified;
	/**
	 * These run flags are set together by the execution callbacks below; updateMenu and the
	 * control bar read them to enable or disable actions.
	 */
	private boolean is_validating;
	private boolean is_executing;
	private boolean is_paused;
	private boolean is_editable;
	private boolean is_connection_lost;
	/**
	 * Workflow-wide status object, emptied by executionCleared.
	 */
	private ModuleExecutionStatus execStatus;
	private ModuleGroup moduleGroup;
	/**
	 * Only stored and returned here.
	 */
	private ModuleGroup processedModuleGroup;
	private UICommandManager cmdManager;
	private List<ValidationException> validationExceptions;
	private WorkflowAnimator workflow_animator;
	private PrestagingGUI prestagingGUI;
	private WorkflowConnectionLostMessageGUI workflowConnectionLostMessageGUI;
	/**
	 * Connections used by the current run. Null until setConnections is called and again after
	 * executionCleared; while it is null the network listener ignores every event.
	 */
	private Collection<PLConnection> executionConnections;
	private WorkflowNetworkListener workflowNetworkListener;
	private PipelineFrame mainFrame;
	private File file;
	private String title;
	private PipelineMenuBar menus;
	/**
	 * Split pane holding the workflow toolbar on the left and the tools button on the right; see
	 * the constructor for how its divider is hidden.
	 */
	private JSplitPane toolbar;
	private JToolBar footbar;
	private WorkflowToolbar workflowToolbar;
	private JButton workflowToolsButton;
	private JButton workflowViewButton;
	private JButton xmlViewButton;
	// Actions
	private ZoomInAction zoomInAction;
	private ZoomOutAction zoomOutAction;
	private ZoomActualAction zoomActualAction;
	private ShowParameterNamesAction showParameterNamesAction;
	private ChangeAnnotationVisibilityAction changeAnnotationVisibilityAction;
	private CollapseAnnotationsAction collapseAnnotationsAction;
	private ExpandAnnotationsAction expandAnnotationsAction;
	private ShowWorkflowPropertiesAction showWorkflowPropertiesAction;
	private ShowVariablesAction showVariablesAction;
	private WorkflowLayoutAction workflowLayoutAction;
	/**
	 * Popup shown from the tools button. Item positions matter: updateMenu inserts or removes the
	 * annotation entries at indices 0 to 3, and showAddedVars restyles the second-last item.
	 */
	private JPopupMenu workflowToolsMenu;
	private ExecutionLogDialog executionLogDialog;
	private DataSinkOutputsDialog dataSinkDialog;

	// mg is null for a new workflow, filepath is null when the workflow has no file
	public WorkflowGUI(ModuleGroup mg, String filepath, DiffWorkflowsDialog diffWorkflowsDialog) {
		// The frame can be null here; menus then stays null and the frame-dependent steps later in
		// the constructor are guarded by null checks.
		mainFrame = PipelineFrame.getPipelineFrame();
		if (filepath != null) {
			file = new File(filepath);
		} else {
			file = null;
		}
		if (mainFrame != null) {
			menus = mainFrame.getMenus();
		}
		// A new workflow gets a group named "Untitled"; setFile later replaces that name with the
		// file's base name.
		if (mg != null) {
			moduleGroup = mg;
		} else {
			moduleGroup = new ModuleGroup(null);
			moduleGroup.setName("Untitled");
		}
		this.diffWorkflowsDialog = diffWorkflowsDialog;
		// diff is true only for a workflow drawn inside the diff dialog, and the zoom actions
		// receive it.
		boolean diff = false;
		if (diffWorkflowsDialog != null) {
			diff = true;
		}
		this.cmdManager = new UICommandManager(this);
		// The root painter must exist before the tools menu, because the annotation actions are
		// built around it; setCurrentModuleGroupPainter at the end of the constructor puts it on
		// screen.
		this.rootMGP = new ModuleGroupPainter(moduleGroup, null, this, null);
		// Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
		// a missing preference leaves XML editing off.
		isXMLEditAllowed = Boolean.parseBoolean(Preferences.getPreferences().getPref(PreferencesConstants.KEY_GUIAllowXMLEdit));
		if (isXMLEditAllowed) {
			xmlEditor = new JTextArea();
			xmlEditor.setFont(FontManager.getInstance().getFont("Verdana", Font.PLAIN, 12));
			// One undo manager shared by the edit listener and both key actions below; nothing
			// outside these closures holds it.
			final UndoManager undo = new UndoManager();
			Document doc = xmlEditor.getDocument();
			// Listen for undo and redo events
			doc.addUndoableEditListener(new UndoableEditListener() {
				@Override
				public void undoableEditHappened(UndoableEditEvent evt) {
					// Edits made while the text is replaced programmatically are neither recorded
					// nor counted as changes.
					if (!ignoreXMLEditorEvents) {
						undo.addEdit(evt.getEdit());
						// Only a workflow that was clean when the XML view opened needs to be
						// flagged here; one already modified stays modified.
						if (!wasModifiedBeforeXMLEdit) {
							setModified(true);
						}
					}
				}
			});
			// Create an undo action and add it
			xmlEditor.getActionMap().put("Undo", new AbstractAction("Undo") {
				static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent evt) {
					try {
						// Ctrl+Z first undoes recorded edits; only once nothing is left does it
						// clear the modified flag, and only if the workflow was clean before. With
						// one edit, the first press undoes it and the second press marks the
						// workflow clean.
						if (undo.canUndo()) {
							undo.undo();
						} else if (!wasModifiedBeforeXMLEdit) {
							setModified(false);
						}
					} catch (CannotUndoException e) {
					}
				}
			});
			// Bind the undo action to ctl-Z
			xmlEditor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, GUIManager.MenuShortcutKeyMask), "Undo");
			// Create a redo action and add it
			xmlEditor.getActionMap().put("Redo", new AbstractAction("Redo") {
				static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent evt) {
					try {
						// A successful redo makes the text differ again, so a workflow that was
						// clean before the XML view is flagged modified once more.
						if (undo.canRedo()) {
							undo.redo();
							if (!wasModifiedBeforeXMLEdit) {
								setModified(true);
							}
						}
					} catch (CannotRedoException e) {
					}
				}
			});
			// Bind the redo action to ctl-Y
			xmlEditor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, GUIManager.MenuShortcutKeyMask), "Redo");
			// The scroll pane, not the editor, is what setXMLView places in the center of the
			// panel.
			xmlEditorScrollPane = new JScrollPane(xmlEditor);
		}
		this.prestagingGUI = new PrestagingGUI(this);
		workflowToolbar = new WorkflowToolbar(this);
		// The height of 24 sets the toolbar's row height.
		workflowToolbar.setPreferredSize(new Dimension(5, 24));
		workflowToolsButton = ComponentFactory.button("");
		workflowToolsButton.setPreferredSize(new Dimension(20, 20));
		workflowToolsButton.setIcon(new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/wrench.png")));
		toolbar = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		toolbar.add(workflowToolbar, JSplitPane.LEFT);
		toolbar.add(workflowToolsButton, JSplitPane.RIGHT);
		// A resize weight of 1.0 gives all extra width to the toolbar, and a zero divider size
		// hides the split so the tools button sits flush at the right.
		toolbar.setResizeWeight(1.0);
		toolbar.setDividerSize(0);
		setLayout(new BorderLayout());
		add(toolbar, BorderLayout.NORTH);
		if (isXMLEditAllowed) {
			workflowViewButton = ComponentFactory.button("Workflow");
			workflowViewButton.setSelected(true);
			workflowViewButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// The two footer buttons act as a toggle through their selected flags:
					// pressing the one already selected does nothing, and setXMLView flips both
					// flags.
					if (!workflowViewButton.isSelected()) {
						setXMLView(false);
					}
				}
			});
			xmlViewButton = ComponentFactory.button("XML");
			xmlViewButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if (!xmlViewButton.isSelected()) {
						setXMLView(true);
					}
				}
			});
			footbar = new JToolBar();
			footbar.add(workflowViewButton);
			footbar.add(xmlViewButton);
			add(footbar, BorderLayout.SOUTH);
		}
		// The menu starts with 8 entries: three zoom items, a separator and four view items,
		// matching workflowToolsMenuCountWithoutAnnotations. The three annotation actions are
		// created but not added here; updateMenu inserts them with a separator when the workflow
		// has annotations, giving 12.
		workflowToolsMenu = new JPopupMenu();
		// Add the actions for the popup menu
		changeAnnotationVisibilityAction = new ChangeAnnotationVisibilityAction(rootMGP);
		changeAnnotationVisibilityAction.setEnabled(true);
		collapseAnnotationsAction = new CollapseAnnotationsAction(rootMGP);
		collapseAnnotationsAction.setEnabled(true);
		expandAnnotationsAction = new ExpandAnnotationsAction(rootMGP);
		expandAnnotationsAction.setEnabled(true);
		zoomInAction = new ZoomInAction(this, diff);
		// Zoom and view actions start disabled; updateMenu enables them once this tab is shown as
		// the current workflow.
		zoomInAction.setEnabled(false);
		workflowToolsMenu.add(zoomInAction);
		zoomOutAction = new ZoomOutAction(this, diff);
		zoomOutAction.setEnabled(false);
		workflowToolsMenu.add(zoomOutAction);
		zoomActualAction = new ZoomActualAction(this, diff);
		zoomActualAction.setEnabled(false);
		workflowToolsMenu.add(zoomActualAction);
		workflowToolsMenu.addSeparator();
		showParameterNamesAction = new ShowParameterNamesAction();
		showParameterNamesAction.setEnabled(false);
		workflowToolsMenu.add(showParameterNamesAction);
		showWorkflowPropertiesAction = new ShowWorkflowPropertiesAction(true);
		showWorkflowPropertiesAction.setEnabled(false);
		workflowToolsMenu.add(showWorkflowPropertiesAction);
		showVariablesAction = new ShowVariablesAction(true);
		showVariablesAction.setEnabled(false);
		workflowToolsMenu.add(showVariablesAction);
		workflowLayoutAction = new WorkflowLayoutAction();
		workflowLayoutAction.setEnabled(false);
		workflowToolsMenu.add(workflowLayoutAction);
		// Get the default font of the menu to reuse later
		Font font = workflowToolsMenu.getComponent(0).getFont();
		defaultFontName = font.getName();
		defaultFontStyle = font.getStyle();
		defaultFontSize = font.getSize();
		workflowToolsButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Show the extra workflow tools popup menu
				workflowToolsMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});
		// While true, the next updateMenu that finds annotations hidden shows the balloon; it is
		// cleared right away when the balloon is already shown at construction.
		isHiddenNotificationNeeded = true;
		// Check for hidden annotations
		if (mg != null && !mg.getAnnotations().isEmpty() && !mg.areAnnotationsVisible()) {
			// The balloon fades out on its own; the empty listener means nothing runs when the
			// fade ends.
			BalloonTip balloonTip = new BalloonTip(workflowToolsButton, new JLabel(hiddenAnnotationsMessage),
					hiddenAnnotationsBalloonStyle, BalloonTip.Orientation.RIGHT_BELOW, BalloonTip.AttachLocation.SOUTH,
					15, 15, false);
			FadingUtils.fadeOutBalloon(balloonTip, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
				}
			}, 3000, 24);
			isHiddenNotificationNeeded = false;
		}
		// Status flags start in the idle, editable state that executionCleared also restores.
		sessionId = null;
		is_validating = false;
		is_executing = false;
		is_editable = true;
		is_connection_lost = false;
		is_session_key_temp = false;
		setFocusable(false);
		executionLogDialog = new ExecutionLogDialog(this);
		dataSinkDialog = new DataSinkOutputsDialog(this);
		// Stays empty until startAnimating fills it, so getModuleGUIByID returns null before a
		// run.
		workflowModules = new HashMap<String, ModuleGUI>();
		validationExceptions = new LinkedList<ValidationException>();
		workflow_animator = new WorkflowAnimator(this);
		workflowNetworkListener = new WorkflowNetworkListener(this);
		// With no connection manager, no network events reach this workflow.
		ConnectionManager connManager = ConnectionManager.getConnectionManager();
		if (connManager != null) {
			connManager.addNetworkListener(workflowNetworkListener);
		}
		workflowConnectionLostMessageGUI = new WorkflowConnectionLostMessageGUI(this);
		// The aggregator and the status object are bound to the group present now.
		aggregator = new Aggregator(workflow_animator, moduleGroup);
		execStatus = new ModuleExecutionStatus(moduleGroup);
		moduleSuggestResponseDownMap = new HashMap<Module, ModuleSuggestResponse>();
		moduleSuggestResponseUpMap = new HashMap<Module, ModuleSuggestResponse>();
		// Must come after the toolbar exists, because outside the diff dialog this hands the
		// painter to the toolbar; updateFileMonitor then starts watching the file, if there is
		// one.
		setCurrentModuleGroupPainter(rootMGP);
		updateFileMonitor();
	}

	public JButton getWorkflowToolsButton() {
		return workflowToolsButton;
	}

	/**
	 * Removes any file monitoring from this workflow.
	 */
	public void removeFileMonitor() {
		// Drops every monitor registered for this listener, whatever file it watches.
		FileMonitor fileMonitor = FileMonitor.getFileMonitor();
		fileMonitor.removeAllFileMonitors(this);
	}

	/**
	 * Updates file monitoring for this workflow.
	 */
	public void updateFileMonitor() {
		// Clearing before adding means that after a save under a new name only the new file is
		// watched; with a null file nothing is watched, which close relies on.
		FileMonitor fileMonitor = FileMonitor.getFileMonitor();
		fileMonitor.removeAllFileMonitors(this);
		if (file != null) {
			fileMonitor.addFileMonitor(file, this);
		}
	}

	/**
	 * Switches between the workflow view and the XML editor.
	 */
	public void setXMLView(boolean xmlView) {
		// Does nothing when the requested view is already showing or XML editing is turned off.
		if ((isXMLView != xmlView) && (isXMLEditAllowed)) {
			if (xmlView) {
				// Remembered so that undo to an empty stack, or cancelling invalid XML, can
				// restore the clean state.
				wasModifiedBeforeXMLEdit = isModified;
				// The text is produced by wrapping the module group in a "pipeline" root element
				// carrying a version attribute and serialising it with JDOM.
				org.jdom.Document doc = new org.jdom.Document();
				doc.setRootElement(new Element("pipeline"));
				Element root = doc.getRootElement();
				root.setAttribute("version", ".2");
				root.addContent(JDOMUtils.toXMLHelper(moduleGroup, root));
				String xmlContent = null;
				try {
					// Pretty format with an eight-space indent; ByteArrayOutputStream.toString
					// decodes with the platform default charset.
					XMLOutputter xmlo = new XMLOutputter(Format.getPrettyFormat().setIndent("        "));
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					xmlo.output(doc, baos);
					xmlContent = baos.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// If output failed, xmlContent is null and the graph painter stays in the center.
				if (xmlContent != null) {
					// Don't record the programmatic text change as an edit
					ignoreXMLEditorEvents = true;
					xmlEditor.setText(xmlContent);
					ignoreXMLEditorEvents = false;
					// The saved caret is clamped to the new text: a saved position of 5000 in a
					// 3200-character text becomes 3200, and zero or less starts at the top.
					if (xmlPrevCaretLocation > 0) {
						xmlEditor.setCaretPosition(Math.min(xmlPrevCaretLocation, xmlEditor.getDocument().getLength()));
					} else {
						xmlEditor.setCaretPosition(0);
					}
					// Both components are removed before the scroll pane is added, so the center
					// holds exactly one of them.
					remove(currMGP);
					remove(xmlEditorScrollPane);
					add(xmlEditorScrollPane, BorderLayout.CENTER);
					validate();
					repaint();
				}
				xmlViewButton.setSelected(true);
				workflowViewButton.setSelected(false);
			} else {
				// Leaving the XML view reparses the edited text; a null result means it could not
				// be loaded as a workflow.
				ModuleGroup mg = Loader.loadWorkflow(xmlEditor.getText());
				if (mg == null) {
					int response = JOptionPane.showConfirmDialog(this,
							"Errors found after validating the new XML file.\n"
									+ "Would you like to cancel your changes ?", "Invalid XML", JOptionPane.YES_NO_OPTION,
							JOptionPane.ERROR_MESSAGE, null);
					// YES discards the edits and returns to the graph with the old group; NO
					// returns at once, leaving the XML view open with the text as typed.
					if (response == JOptionPane.NO_OPTION) {
						return;
					}
					if (!wasModifiedBeforeXMLEdit) {
						setModified(false);
					}
				} else {
					// A valid text replaces the group and builds a new root painter, so the view
					// returns to the top level even if a nested group was open before.
					moduleGroup = mg;
					rootMGP = new ModuleGroupPainter(moduleGroup, null, this, null);
				}
				// Saved before the scroll pane leaves the panel, for the next switch to XML.
				xmlPrevCaretLocation = xmlEditor.getCaretPosition();
				remove(xmlEditorScrollPane);
				setCurrentModuleGroupPainter(rootMGP);
				xmlViewButton.setSelected(false);
				workflowViewButton.setSelected(true);
			}
			// Reached only when the switch went through; the early return keeps the old value.
			isXMLView = xmlView;
		}
	}

	@Override
	public void fileChanged() {
		// Called on the file monitor's polling thread: the workflow area asks and reloads on the
		// event thread, while the poller goes on watching the other files. A workflow that is no
		// longer a tab by then (closed, or shown in the diff dialog) is left alone.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				WorkflowArea area = mainFrame.getWorkflowArea();
				if (area.indexOfComponent(WorkflowGUI.this) >= 0) {
					area.workflowExternallyChanged(WorkflowGUI.this);
				}
			}
		});
	}

	public void executionCleared() {
		// Returns the workflow to its idle, editable state and wipes every trace of the last run
		// from the modules, connections, log dialog and status bar.
		workflow_animator.stop();
		workflow_animator.reset();
		workflowConnectionLostMessageGUI.hide();
		is_paused = false;
		is_validating = false;
		is_executing = false;
		is_editable = true;
		is_connection_lost = false;
		is_session_key_temp = false;
		List<ModuleGUI> allModuleGUIs = getAllModuleGUIsList();
		for (ModuleGUI m : allModuleGUIs) {
			m.setExecuting(false);
			m.setShowExecutionStatus(false);
			m.stopAnimation();
			// Each iteration's status is cleared before the whole status map is emptied.
			for (String iteration : m.getIterations()) {
				m.getExecutionStatus(iteration).clear();
			}
			m.clearExecutionStatusMap();
			if (m instanceof DataModuleGUI) {
				DataModuleGUI dmgui = (DataModuleGUI) m;
				dmgui.resetDataModules();
			} else if (m instanceof StudyModuleGUI) {
				StudyModuleGUI smgui = (StudyModuleGUI) m;
				smgui.resetSturyErrorColor();
			}
			// Reset all connections between the modules
			if (m.getModuleGroupPainter() != null) {
				ModuleGroupPainter mgp = m.getModuleGroupPainter();
				List<ModuleConnectLine> groupLines = mgp.getConnectionLines();
				for (ModuleConnectLine line : groupLines) {
					line.setBadConnection(false);
				}
				mgp.clearIterations();
			}
		}
		repaint();
		if (validationExceptions != null) {
			validationExceptions.clear();
		}
		setExecutionStatusText("");
		// The menus belong to the frame and are shared by all tabs, so only the visible workflow
		// may update them.
		if (this == mainFrame.getWorkflowArea().getCurrentWorkflow()) {
			updateMenu();
		}
		executionLogDialog.setState(ExecutionLogDialog.State.DISABLED);
		// Forgetting the connections makes the network listener ignore later status events for
		// this workflow.
		executionConnections = null;
		execStatus.clear();
		mainFrame.getServerLibraryAnimator().stateChanged(new ChangeEvent(this));
	}

	public void executionCompleted() {
		List<ModuleGUI> allModuleGUIs = getAllModuleGUIsList();
		for (ModuleGUI m : allModuleGUIs) {
			// States -1, 8, 9, 10, 13 and 15 are kept as they are; any other state is set to 13.
			// An iteration still at state 2 when the run ends therefore becomes 13.
			for (String iteration : m.getIterations()) {
				ModuleExecutionStatus execStatus = m.getExecutionStatus(iteration);
				int state = execStatus.getState();
				switch (state) {
				case -1:
				case 8:
				case 9:
				case 10:
				case 13:
				case 15:
					break;
				default:
					m.setState(iteration, 13);
				}
			}
			m.setExecuting(false);
		}
		// The animator is told the run completed before the flags are cleared and prestaging is
		// reset.
		workflow_animator.complete();
		is_paused = false;
		is_executing = false;
		is_connection_lost = false;
		prestagingGUI.resetPrestaging();
		repaint();
		if (this == mainFrame.getWorkflowArea().getCurrentWorkflow()) {
			updateMenu();
		}
	}

	public void executionStarted() {
		List<ModuleGUI> allModuleGUIs = getAllModuleGUIsList();
		for (ModuleGUI m : allModuleGUIs) {
			for (String iteration : m.getIterations()) {
				// Every known iteration of every module GUI is set to state 2 before the animator
				// starts and the aggregator is reset.
				m.setState(iteration, 2);
			}
		}
		workflow_animator.start();
		aggregator.reset();
		if (this == mainFrame.getWorkflowArea().getCurrentWorkflow()) {
			updateMenu();
		}
		executionLogDialog.setState(ExecutionLogDialog.State.ENABLED);
	}

	/**
	 * Walks downstream through each output's connections, depth first. A module already at state 2
	 * keeps it; any other gets state 16. A module reached by two paths is visited twice, and a
	 * child whose ID is not in the lookup map is skipped.
	 */
	private void setRecursiveRestarting(ModuleGUI moduleGUI, String iteration) {
		Module m = moduleGUI.getModule();
		ModuleExecutionStatus execStatus = moduleGUI.getExecutionStatus(iteration);
		if (execStatus.getState() != 2) {
			moduleGUI.setState(iteration, 16);
		}
		moduleGUI.updateStatusLabel(iteration);
		moduleGUI.stopAnimation();
		for (Parameter output : m.getOutputs()) {
			for (Parameter connection : output.getConnections()) {
				String childId = connection.getModule().getID();
				ModuleGUI childModuleGUI = getModuleGUIByID(childId);
				if (childModuleGUI != null) {
					setRecursiveRestarting(childModuleGUI, iteration);
				}
			}
		}
	}

	public void executionRestart(ModuleGUI moduleGUI, boolean instanceRestart) {
		// A restart puts the workflow back into the executing state whether it was paused or
		// stopped.
		is_paused = false;
		is_executing = true;
		String iteration = null;
		// the module and those after it follow the new result, and the old end text goes
		setRecursiveRestarting(moduleGUI, iteration);
		setExecutionStatusText("");
		workflow_animator.restart();
		if (this == mainFrame.getWorkflowArea().getCurrentWorkflow()) {
			updateMenu();
		}
		executionLogDialog.setRerunState(ExecutionLogDialog.State.ENABLED);
	}

	/**
	 * This is used to reset the module statuses of all module whose IDs are in the list provided.
	 * 
	 * @param nodeList
	 *        A list of module IDs
	 */
	public void resetModuleStatuses(List<String> nodeList) {
		// IDs with no module GUI in the lookup map, such as before startAnimating has run, are
		// skipped.
		for (String nodeId : nodeList) {
			ModuleGUI m = getModuleGUIByID(nodeId);
			if (m != null) {
				// the old states go; the module runs again, a data sink too until the end marks it
				Set<String> iterations = m.getIterations();
				m.clearExecutionStatusMap();
				// Each iteration key read above gets state 2 and a refreshed status label.
				for (String iteration : iterations) {
					m.setState(iteration, 2);
					m.updateStatusLabel(iteration);
				}
			}
		}
	}

	/**
	 * Stops the animation of all modules. The individual instances are not reset.
	 * 
	 * @param nodeInstances
	 *        A map between a module ID and the list of its instances.
	 */
	public void resetInstanceStatuses(Map<String, List<Integer>> nodeInstances) {
		// Stops the animation of every module GUI, nested ones included.
		List<ModuleGUI> allModuleGUIs = getAllModuleGUIsList();
		for (ModuleGUI m : allModuleGUIs) {
			m.stopAnimation();
		}
	}

	public void executionStopped() {
		is_paused = false;
		is_executing = false;
		// The animator is told the run stopped and is not paused before it is stopped further
		// down.
		workflow_animator.setExecutionStopped(true);
		workflow_animator.setExecutionPaused(false);
		List<ModuleGUI> allModuleGUIs = getAllModuleGUIsList();
		for (ModuleGUI m : allModuleGUIs) {
			m.setExecuting(false);
			for (String iteration : m.getIterations()) {
				ModuleExecutionStatus execStatus = m.getExecutionStatus(iteration);
				int module_state = execStatus.getState();
				// NOT_RUN, 8 and 1 are left alone; 0 becomes 1 and any other state becomes 9, so
				// an iteration at 2 ends at 9. The status object is written directly, then the
				// label is refreshed.
				if ((module_state != ModuleExecutionStatus.NOT_RUN) && (module_state != 8) && (module_state != 1)) {
					if (module_state == 0) {
						execStatus.setState(1);
					} else {
						execStatus.setState(9);
					}
					m.updateStatusLabel(iteration);
				}
			}
		}
		prestagingGUI.resetPrestaging();
		workflow_animator.stop();
		repaint();
		if (this == mainFrame.getWorkflowArea().getCurrentWorkflow()) {
			updateMenu();
		}
	}

	public void executionPaused() {
		is_paused = true;
		is_executing = false;
		workflow_animator.setExecutionStopped(true);
		List<ModuleGUI> allModuleGUIs = getAllModuleGUIsList();
		for (ModuleGUI m : allModuleGUIs) {
			m.setExecuting(false);
			for (String iteration : m.getIterations()) {
				ModuleExecutionStatus execStatus = m.getExecutionStatus(iteration);
				int module_state = execStatus.getState();
				// NOT_RUN, 8, 13, 1 and 15 are left alone; every other state becomes 7. Except for
				// state 2, the log dialog first resets that module's waiting instances, so a state
				// 5 iteration is reset in the log and then set to 7, while one at 2 only becomes
				// 7.
				if ((module_state != ModuleExecutionStatus.NOT_RUN) && (module_state != 8) && (module_state != 13) && (module_state != 1)
						&& (module_state != 15)) {
					// Reset waiting instances unless the module is running
					if (module_state != 2) {
						executionLogDialog.resetWaitingInstances(m.getModule().getID(), iteration);
					}
					m.setState(iteration, 7);
					m.updateStatusLabel(iteration);
				}
			}
		}
		prestagingGUI.resetPrestaging();
		workflow_animator.stop();
		// Populate execution log dialog instances
		executionLogDialog.populateInstances();
		repaint();
		if (this == mainFrame.getWorkflowArea().getCurrentWorkflow()) {
			updateMenu();
		}
	}

	public void executionResumed() {
		is_paused = false;
		is_executing = true;
		List<ModuleGUI> allModuleGUIs = getAllModuleGUIsList();
		for (ModuleGUI m : allModuleGUIs) {
			for (String iteration : m.getIterations()) {
				ModuleExecutionStatus execStatus = m.getExecutionStatus(iteration);
				// Only iterations that executionPaused put at 7 return to 2, and only their
				// modules are marked as executing again.
				if (execStatus.getState() == 7) {
					m.setExecuting(true);
					m.setState(iteration, 2);
					m.updateStatusLabel(iteration);
				}
			}
		}
		workflow_animator.start();
		if (this == mainFrame.getWorkflowArea().getCurrentWorkflow()) {
			updateMenu();
		}
		executionLogDialog.populateInstances();
		executionLogDialog.setRerunState(ExecutionLogDialog.State.ENABLED);
	}

	/**
	 * Returns all module GUIs of the workflow, including those nested in module groups.
	 */
	public List<ModuleGUI> getAllModuleGUIsList() {
		// Breadth first: the head of tempList is taken off and, for a group GUI, its children are
		// appended. Group GUIs are kept in the result ahead of their contents, so a root of [A, G]
		// with G holding [B] yields [A, G, B].
		List<ModuleGUI> tempList = rootMGP.getModuleGUIsList();
		List<ModuleGUI> retList = new LinkedList<ModuleGUI>();
		while (tempList.size() > 0) {
			ModuleGUI mod = tempList.remove(0);
			if (mod instanceof ModuleGroupGUI) {
				tempList.addAll(mod.getModuleGroupPainter().getModuleGUIs());
			}
			retList.add(mod);
		}
		return retList;
	}

	public UICommandManager getCommandManager() {
		return cmdManager;
	}

	/**
	 * Returns a list of lines which connect the two provided modules.
	 */
	public List<ModuleConnectLine> getConnectionsBetweenModules(ModuleGUI m1, ModuleGUI m2) {
		// For every connect node of m1, each line that also touches m2 is collected; the list is
		// empty when the two are not connected.
		List<ModuleConnectLine> connections = new ArrayList<ModuleConnectLine>();
		Map<Parameter, ModuleConnectNode> nodes1 = m1.getConnectNodes();
		for (Iterator<ModuleConnectNode> it = nodes1.values().iterator(); it.hasNext();) {
			ModuleConnectNode node1 = it.next();
			List<ModuleConnectLine> connection_lines = node1.getConnectionLines();
			for (ModuleConnectLine line : connection_lines) {
				if (line.isConnectedTo(m2)) {
					connections.add(line);
				}
			}
		}
		return connections;
	}

	public KeyListener getCurrentKeyListener() {
		return currMGP.getModuleGroupPainterListener();
	}

	public ModuleGroupPainter getCurrentModuleGroupPainter() {
		return currMGP;
	}

	public String getDescription() {
		return moduleGroup.getDescription();
	}

	public ExecutionLogDialog getExecutionLogDialog() {
		return executionLogDialog;
	}

	public DataSinkOutputsDialog getDataSinkDialog() {
		return dataSinkDialog;
	}

	public File getFile() {
		return file;
	}

	public ModuleGroup getModuleGroup() {
		return moduleGroup;
	}

	/**
	 * Returns null before startAnimating has filled the map, or for an unknown ID.
	 */
	public ModuleGUI getModuleGUIByID(String id) {
		return workflowModules.get(id);
	}

	public PrestagingGUI getPrestagingGUI() {
		return prestagingGUI;
	}

	public ModuleGroupPainter getRootModuleGroupPainter() {
		return rootMGP;
	}

	public String getSessionId() {
		return sessionId;
	}

	public List<ValidationException> getValidationExceptions() {
		return validationExceptions;
	}

	public void addValidationException(ValidationException e) {
		validationExceptions.add(e);
	}

	public void clearValidationExceptions() {
		validationExceptions.clear();
	}

	public WorkflowAnimator getWorkflowAnimator() {
		return workflow_animator;
	}

	public WorkflowConnectionLostMessageGUI getWorkflowConnectionLostMessageGUI() {
		return workflowConnectionLostMessageGUI;
	}

	public WorkflowToolbar getWorkflowToolbar() {
		return workflowToolbar;
	}

	/**
	 * A save clears the modified flag and the command history, and re-registers the file monitor
	 * in case the file changed.
	 */
	public void hasBeenSaved() {
		setModified(false);
		cmdManager.clearCommands();
		updateFileMonitor();
	}

	public boolean isPaused() {
		return is_paused;
	}

	public boolean isValidating() {
		return is_validating;
	}

	public boolean isExecuting() {
		return is_executing;
	}

	public boolean isEditable() {
		return is_editable;
	}

	public boolean isModified() {
		return isModified;
	}

	public boolean isShowingExecutionStatus() {
		return currMGP.isShowingExecutionStatus();
	}

	public boolean isCurrentWorkflow() {
		return (mainFrame.getWorkflowArea().getCurrentWorkflow() == this);
	}

	public boolean isConnectionLost() {
		return is_connection_lost;
	}

	public void setConnectionLost(boolean b) {
		is_connection_lost = b;
	}

	/**
	 * After a redo there is something to undo and the workflow differs from the saved state; redo
	 * is disabled once nothing is left to redo.
	 */
	public void redoCommand() {
		cmdManager.redoCommand();
		repaint();
		menus.enableMenuItem(Item.EDIT_UNDO, true);
		setModified(true);
		if (!cmdManager.canRedo()) {
			menus.enableMenuItem(Item.EDIT_REDO, false);
		}
	}

	/**
	 * Releases the painters, modules and dialogs and nulls the fields, so no other method may run
	 * on this workflow afterwards; removeListeners must be called first.
	 */
	public void close() {
		cmdManager = null;
		for (ModuleGUI mg : currMGP.getModuleGUIs()) {
			mg.release();
		}
		for (Module m : moduleGroup.getModules()) {
			moduleGroup.removeModule(m);
		}
		moduleGroup.removeAllParameters();
		moduleGroup = null;
		currMGP.release();
		currMGP = null;
		rootMGP.release();
		rootMGP = null;
		workflow_animator.release();
		workflow_animator = null;
		aggregator = null;
		workflowToolbar = null;
		workflowConnectionLostMessageGUI = null;
		workflowNetworkListener = null;
		prestagingGUI = null;
		executionLogDialog.release();
		executionLogDialog = null;
		dataSinkDialog = null;
		// Suggestion responses are dropped below, so an open suggestion dialog is hidden.
		ModuleSuggestDialog msd = PipelineFrame.getPipelineFrame().getModuleSuggestDialog();
		if (msd != null && msd.isVisible()) {
			msd.setVisible(false);
		}
		moduleSuggestResponseDownMap = null;
		moduleSuggestResponseUpMap = null;
		// With the file set to null, updateFileMonitor removes all monitoring and adds none.
		file = null;
		updateFileMonitor();
	}

	/**
	 * Must run before close, which nulls the log dialog and network listener this method
	 * unregisters. The server stops sending the status of the session this tab follows.
	 */
	public void removeListeners() {
		PipelineFrame.getPipelineFrame().getWorkflowArea().removeChangeListener(executionLogDialog);
		ConnectionManager.getConnectionManager().removeNetworkListener(workflowNetworkListener);
		// Status updates are deregistered only for a session that exists and whose key is not
		// temporary.
		if (sessionId != null && !isSessionKeyTemp()) {
			GUIManager.getGUIManager().deregisterStatusUpdates(this);
		}
	}

	public void setConnections(Collection<PLConnection> executionConnections) {
		this.executionConnections = executionConnections;
	}

	public Collection<PLConnection> getConnections() {
		return executionConnections;
	}

	public PLConnection getSingleRemoteConnection() {
		// Returns the only non-local connection of the run. With one local and one remote
		// connection it returns the remote one; with none, with no remote connection, or with two
		// or more remote connections it returns null.
		if (executionConnections != null && executionConnections.size() > 0) {
			List<PLConnection> remotePLC = new LinkedList<PLConnection>();
			for (PLConnection plc : executionConnections) {
				if (!plc.isLocal()) {
					remotePLC.add(plc);
				}
			}
			if (remotePLC.size() == 1) {
				return remotePLC.get(0);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public final void setCurrentModuleGroupPainter(ModuleGroupPainter currMGP) {
		// currMGP is null on the first call from the constructor, so there is nothing to remove
		// yet.
		if (this.currMGP != null) {
			remove(this.currMGP);
		}
		this.currMGP = currMGP;
		add(this.currMGP, BorderLayout.CENTER);
		validate();
		// Only set these up if this is not the diff dialog's workflow
		if (diffWorkflowsDialog == null) {
			workflowToolbar.setCurrentModuleGroupPainter(this.currMGP);
			if (mainFrame != null) {
				mainFrame.getVariablesDialog().setCurrentModuleGroup(currMGP.getModuleGroup());
			}
		}
		this.currMGP.repaint();
	}

	public void setFile(File file) {
		this.file = file;
		// Renames the group only when it is still "Untitled" or empty, stripping the text after
		// the last dot: "run.v2.pipe" gives "run.v2". A null file only updates monitoring.
		if (file != null) {
			String filename = file.getName();
			if (moduleGroup.getName().equals("Untitled") || (moduleGroup.getName().length() == 0)) {
				if (filename.contains(".")) {
					filename = filename.substring(0, filename.lastIndexOf("."));
				}
				moduleGroup.setName(filename);
				workflowToolbar.updateCrumbBar();
			}
		}
		updateFileMonitor();
	}

	public void setTitle(String title) {
		setTitle(title, true);
	}

	/**
	 * setProperty is false when setModified shows a starred title, so the stored title stays free
	 * of the star.
	 */
	private void setTitle(String title, boolean setProperty) {
		if (setProperty) {
			this.title = title;
		}
		WorkflowArea workflowArea = mainFrame.getWorkflowArea();
		int tabCount = workflowArea.getTabCount();
		int i;
		// Linear search for this panel's tab index.
		for (i = 0; (i < tabCount) && (workflowArea.getComponentAt(i) != this); i++) {
			;
		}
		workflowArea.setTitleAt(i, title);
	}

	@Override
	public void setModified(boolean modified) {
		// Ignored for the diff dialog's workflow, which has no tab, menus or save state.
		if (diffWorkflowsDialog == null) {
			isModified = modified;
			// The macOS look and feel reads these root pane properties to mark the window as
			// having unsaved changes.
			getRootPane().putClientProperty("Window.documentModified", isModified);
			getRootPane().putClientProperty("windowModified", isModified);
			menus.enableMenuItem(PipelineMenuBar.Item.FILE_SAVE, isModified);
			// The title shown is the file name, else the stored title, else "Untitled", with "* "
			// added when modified: "a.pipe" shows as "* a.pipe".
			String modifiedTitle = "Untitled";
			if (file != null) {
				modifiedTitle = file.getName();
			} else if (title != null) {
				modifiedTitle = title;
			}
			if (isModified && (!modifiedTitle.startsWith("* "))) {
				modifiedTitle = "* " + modifiedTitle;
			}
			setTitle(modifiedTitle, false);
		}
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setSessionKeyTemp(boolean isSessionKeyTemp) {
		this.is_session_key_temp = isSessionKeyTemp;
	}

	public boolean isSessionKeyTemp() {
		return is_session_key_temp;
	}

	public String getTitle() {
		// The title may or may not have a * before it
		if (isModified && (title != null) && (title.startsWith("* "))) {
			return title.substring(2);
		} else {
			return title;
		}
	}

	public void startAnimating() {
		// Any open suggestion dialog is hidden before the run starts.
		ModuleSuggestDialog msd = PipelineFrame.getPipelineFrame().getModuleSuggestDialog();
		if ((msd != null) && msd.isVisible()) {
			msd.setVisible(false);
		}
		// Rebuilds the ID lookup map over every module GUI, nested ones included, keyed by module
		// ID; a later GUI with the same ID replaces an earlier one.
		workflowModules.clear();
		List<ModuleGUI> tempList = rootMGP.getModuleGUIsList();
		while (tempList.size() > 0) {
			ModuleGUI modGUI = tempList.remove(0);
			if (modGUI instanceof ModuleGroupGUI) {
				tempList.addAll(modGUI.getModuleGroupPainter().getModuleGUIsList());
			}
			workflowModules.put(modGUI.getModule().getID(), modGUI);
		}
		// Status left from an earlier run is cleared first, which also resets the run flags before
		// they are set again below.
		if (isShowingExecutionStatus()) {
			executionCleared();
		}
		is_executing = true;
		is_editable = false;
		List<ModuleGUI> allModuleGUIs = getAllModuleGUIsList();
		// Each module GUI is marked executing and showing status, its progress animation is reset
		// and its old states are cleared before it gets state 2.
		for (ModuleGUI m : allModuleGUIs) {
			m.setExecuting(true);
			m.setShowExecutionStatus(true);
			m.getProgressAnimation().reset();
			m.clearExecutionStatusMap();
			m.setState(null, 2);
		}
		if (mainFrame != null) {
			if (this == mainFrame.getWorkflowArea().getCurrentWorkflow()) {
				updateMenu();
			}
			// The server library animator is notified even when this tab is not the current one.
			mainFrame.getServerLibraryAnimator().stateChanged(new ChangeEvent(this));
		}
	}

	@Override
	public String toString() {
		// File name first; an empty string once close has nulled the group; "Untitled" when the
		// group name is null or empty.
		if (file != null) {
			return file.getName();
		} else if (moduleGroup == null) {
			return "";
		} else {
			if ((moduleGroup.getName() == null) || (moduleGroup.getName().equals(""))) {
				return "Untitled";
			} else {
				return moduleGroup.getName();
			}
		}
	}

	public void undoCommand() {
		cmdManager.undoCommand();
		repaint();
		menus.enableMenuItem(Item.EDIT_REDO, true);
		// Once no command is left to undo, the workflow counts as unmodified again: after a single
		// command, one undo makes it clean.
		if (!cmdManager.canUndo()) {
			setModified(false);
			menus.enableMenuItem(Item.EDIT_UNDO, false);
		}
	}

	/**
	 * Keeps how this workflow's last run ended, and shows it in the status bar while this tab is
	 * the one shown.
	 */
	public void setExecutionStatusText(String text) {
		// Stored so the text can be shown again when this tab becomes current; the status bar only
		// changes now when this tab is current.
		executionStatusText = text;
		if (this == mainFrame.getWorkflowArea().getCurrentWorkflow()) {
			mainFrame.getControlBar().setStatusLabelText(text);
		}
	}

	public String getExecutionStatusText() {
		return executionStatusText;
	}

	public void updateControlBar() {
		mainFrame.getControlBar().updateBar(this);
	}

	@Override
	public void updateMenu() {
		// These three values are computed once and reused across the menu rules below.
		boolean isShowingExecutionStatus = currMGP.isShowingExecutionStatus();
		boolean isAnyWorkflowItemSelected = isAnyWorkflowItemSelected();
		boolean isAnyModuleSelected = isAnyModuleSelected();
		// doing File menu
		menus.enableMenuItem(Item.FILE_CLOSE, true);
		menus.enableMenuItem(Item.FILE_SAVETO, true);
		menus.enableMenuItem(Item.FILE_SAVEAS, true);
		menus.enableMenuItem(Item.FILE_SAVE, isModified);
		menus.enableMenuItem(Item.FILE_EMAIL, true);
		menus.enableMenuItem(Item.FILE_PRINT, true);
		menus.enableMenuItem(Item.FILE_PROPERTIES, true);
		showWorkflowPropertiesAction.setEnabled(true);
		showVariablesAction.setEnabled(true);
		workflowLayoutAction.setEnabled(true);
		// doing Edit menu
		menus.enableMenuItem(Item.EDIT_UNDO, cmdManager.canUndo());
		menus.enableMenuItem(Item.EDIT_REDO, cmdManager.canRedo());
		menus.enableMenuItem(Item.EDIT_CUT, isAnyWorkflowItemSelected);
		menus.enableMenuItem(Item.EDIT_COPY, isAnyWorkflowItemSelected);
		// Copy with inputs needs a selection, execution status showing and no run in progress.
		menus.enableMenuItem(Item.EDIT_COPYWINPUT,
				(isAnyWorkflowItemSelected() && isShowingExecutionStatus && (!isExecuting())));
		menus.enableMenuItem(Item.EDIT_PASTE, mainFrame.clipboardHasWorkflowItems());
		// Grouping needs at least one module and more than one selected item, counting annotations
		// and non-smartline modules.
		menus.enableMenuItem(Item.EDIT_GROUP, (isAnyModuleSelected && isMoreThanOneWorkflowItemSelected() && (!isShowingExecutionStatus)));
		menus.enableMenuItem(Item.EDIT_UNGROUP, isOnlyModuleGroupsSelected() && (!isShowingExecutionStatus));
		menus.enableMenuItem(Item.EDIT_SELECTALL, true);
		menus.enableMenuItem(Item.EDIT_DELETE, ((isAnyWorkflowItemSelected() || (currMGP.getSelectedConnection() != null)) && (!isShowingExecutionStatus)));
		menus.enableMenuItem(Item.EDIT_ROTATE, isAnyModuleSelected && (!isShowingExecutionStatus));
		menus.enableMenuItem(Item.EDIT_PROPERTIES, isOnlyOneWorkflowItemSelected() && (!isShowingExecutionStatus));
		// doing View menu
		menus.enableMenuItem(Item.VIEW_ZOOMIN, true);
		zoomInAction.setEnabled(true);
		menus.enableMenuItem(Item.VIEW_ZOOMOUT, true);
		zoomOutAction.setEnabled(true);
		menus.enableMenuItem(Item.VIEW_ZOOMACTUAL, true);
		zoomActualAction.setEnabled(true);
		menus.enableMenuItem(Item.VIEW_SHOWPARAMNAMES, true);
		showParameterNamesAction.setEnabled(true);
		if (currMGP.isShowingNodeLabels()) {
			menus.changeMenuItemText(Item.VIEW_SHOWPARAMNAMES, "Hide parameter names");
			showParameterNamesAction.putValue(Action.NAME, "Hide parameter names");
		} else {
			menus.changeMenuItemText(Item.VIEW_SHOWPARAMNAMES, "Show parameter names");
			showParameterNamesAction.putValue(Action.NAME, "Show parameter names");
		}
		// The tools menu has 12 items with the annotation entries and 8 without. With no
		// annotations and more than 8 items, the first four are removed; with annotations and
		// fewer than 12, the three actions and a separator are inserted at the top.
		int menuItemCount = workflowToolsMenu.getComponentCount();
		if (moduleGroup.getAnnotations().isEmpty()) {
			menus.enableMenuItem(Item.VIEW_CHANGEANNOTATIONVISIBILITY, false);
			if (menuItemCount > workflowToolsMenuCountWithoutAnnotations) {
				workflowToolsMenu.remove(0);
				workflowToolsMenu.remove(0);
				workflowToolsMenu.remove(0);
				workflowToolsMenu.remove(0);
			}
		} else {
			menus.enableMenuItem(Item.VIEW_CHANGEANNOTATIONVISIBILITY, true);
			if (menuItemCount < workflowToolsMenuCountWithAnnotations) {
				workflowToolsMenu.insert(changeAnnotationVisibilityAction, 0);
				workflowToolsMenu.insert(collapseAnnotationsAction, 1);
				workflowToolsMenu.insert(expandAnnotationsAction, 2);
				workflowToolsMenu.insert(new JPopupMenu.Separator(), 3);
			}
			// Visible annotations restore the plain icon and font and re-arm the balloon; hidden
			// ones set the first item in bold, switch to the orange icon and show the balloon once
			// until annotations are shown again.
			if (currMGP.getModuleGroup().areAnnotationsVisible()) {
				menus.changeMenuItemText(Item.VIEW_CHANGEANNOTATIONVISIBILITY, "Hide Annotations");
				changeAnnotationVisibilityAction.putValue(Action.NAME, "Hide Annotations");
				workflowToolsButton.setIcon(new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/wrench.png")));
				workflowToolsMenu.getComponent(0).setFont(
						FontManager.getInstance().getFont(defaultFontName, defaultFontStyle, defaultFontSize));
				isHiddenNotificationNeeded = true;
			} else {
				menus.changeMenuItemText(Item.VIEW_CHANGEANNOTATIONVISIBILITY, "Show Annotations");
				changeAnnotationVisibilityAction.putValue(Action.NAME, "Show Annotations");
				workflowToolsMenu.getComponent(0).setFont(FontManager.getInstance().getFont(defaultFontName, Font.BOLD, defaultFontSize));
				workflowToolsButton
						.setIcon(new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/wrench_orange.png")));
				if (isHiddenNotificationNeeded) {
					BalloonTip balloonTip = new BalloonTip(workflowToolsButton, new JLabel(hiddenAnnotationsMessage),
							hiddenAnnotationsBalloonStyle, BalloonTip.Orientation.RIGHT_BELOW, BalloonTip.AttachLocation.SOUTH,
							15, 15, false);
					FadingUtils.fadeOutBalloon(balloonTip, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
						}
					}, 3000, 24);
					isHiddenNotificationNeeded = false;
				}
			}
		}
		menus.enableMenuItem(Item.VIEW_INCREASEFONT, true);
		menus.enableMenuItem(Item.VIEW_DECREASEFONT, true);
		// doing Insert Menu
		menus.enableMenuItem(Item.INSERT_MODULE, !isShowingExecutionStatus);
		menus.enableMenuItem(Item.INSERT_MODULE_FROM_HELPFILE, !isShowingExecutionStatus);
		menus.enableMenuItem(Item.INSERT_DATASOURCE, !isShowingExecutionStatus);
		menus.enableMenuItem(Item.INSERT_DATASINK, !isShowingExecutionStatus);
		menus.enableMenuItem(Item.INSERT_CLOUDSOURCE, !isShowingExecutionStatus);
		menus.enableMenuItem(Item.INSERT_CLOUDSINK, !isShowingExecutionStatus);
		menus.enableMenuItem(Item.INSERT_CONDITIONAL, !isShowingExecutionStatus);
		menus.enableMenuItem(Item.INSERT_TRANSFORMER, !isShowingExecutionStatus);
		menus.enableMenuItem(Item.INSERT_LOOP, !isShowingExecutionStatus);
		menus.enableMenuItem(Item.INSERT_WEBSERVICE, !isShowingExecutionStatus);
		menus.enableMenuItem(Item.INSERT_VIEWER, !isShowingExecutionStatus);
		menus.enableMenuItem(Item.INSERT_ANNOTATION, true);
		menus.enableMenuItem(Item.INSERT_IMAGE, true);
		// doing suggest menu
		boolean isRemoteModuleSelected = isOneRemoteConcreteModuleSelected() && !isShowingExecutionStatus;
		menus.enableMenuItem(Item.SUGGEST_MODULEDOWN, isRemoteModuleSelected);
		menus.enableMenuItem(Item.SUGGEST_MODULEUP, isRemoteModuleSelected);
		// doing Execute Menu
		boolean isReadOnly = mainFrame.isReadOnlySession(sessionId);
		if (isReadOnly) {
			menus.enableMenuItem(Item.EXECUTION_VALIDATE, false);
			menus.enableMenuItem(Item.EXECUTION_RUN, false);
			menus.enableMenuItem(Item.EXECUTION_RESET, false);
		} else {
			// a paused run is still under way, as on the control bar
			boolean running = isExecuting() || isPaused();
			menus.enableMenuItem(Item.EXECUTION_VALIDATE, !running);
			menus.enableMenuItem(Item.EXECUTION_RUN, !running);
			// Reset is offered only when no run is under way and there is status to clear.
			menus.enableMenuItem(Item.EXECUTION_RESET, !running && isShowingExecutionStatus);
		}
		// doing Servers Menu
		menus.enableMenuItem(Item.TOOLS_SERVERCHANGER, true);
		// doing Window Menu
		menus.enableMenuItem(Item.WINDOW_LOGVIEWER, true);
		// Update toolbar
		updateControlBar();
	}

	public void validationStarted() {
		// The flag is set and the menus refreshed before every iteration is set to state 5.
		is_validating = true;
		if (this == mainFrame.getWorkflowArea().getCurrentWorkflow()) {
			updateMenu();
		}
		List<ModuleGUI> allModuleGUIs = getAllModuleGUIsList();
		for (ModuleGUI m : allModuleGUIs) {
			for (String iteration : m.getIterations()) {
				m.setState(iteration, 5);
			}
		}
	}

	public boolean isAnyAnnotationSelected() {
		if (currMGP.getSelectedAnnotations().size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isAnyModuleSelected() {
		if (currMGP.getSelectedModules().size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isOneRemoteConcreteModuleSelected() {
		// Exactly one selected module GUI is required; any other count gives false.
		if (currMGP.getSelectedModules().size() == 1) {
			ModuleGUI mgui = currMGP.getSelectedModules().iterator().next();
			if (mgui instanceof ConcreteModuleGUI) {
				ConcreteModuleGUI cgui = (ConcreteModuleGUI) mgui;
				if (!cgui.isLocalhost() && !(cgui.getModule() instanceof CloudStorageModule)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isAnyWorkflowItemSelected() {
		if (isAnyAnnotationSelected() || isAnyModuleSelected()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isOnlyOneWorkflowItemSelected() {
		// Annotations plus selected modules other than smartlines are counted, so one module and
		// one smartline selected counts as 1 and gives true.
		if (currMGP.getSelectedAnnotations().size() + currMGP.getSelectedModulesFilterSmartline().size() == 1) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isMoreThanOneWorkflowItemSelected() {
		if (currMGP.getSelectedAnnotations().size() + currMGP.getSelectedModulesFilterSmartline().size() > 1) {
			return true;
		} else {
			return false;
		}
	}

	public void setMainFrame(PipelineFrame mainFrame) {
		this.mainFrame = mainFrame;
	}

	public boolean isOnlyModuleGroupsSelected() {
		// False when any annotation is selected or no module is; otherwise true only if every
		// selected module GUI is a group.
		if (currMGP.getSelectedAnnotations().isEmpty() && (currMGP.getSelectedModules().size() > 0)) {
			for (ModuleGUI m : currMGP.getSelectedModules()) {
				if (!(m instanceof ModuleGroupGUI)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public ModuleExecutionStatus getExecutionStatus() {
		return this.execStatus;
	}

	public void selectAll() {
		// Selects everything in the current painter only, not inside nested groups.
		currMGP.setSelectedModules(currMGP.getModuleGUIsList());
		currMGP.setSelectedAnnotations(currMGP.getAnnotations());
		currMGP.repaint();
	}

	public Aggregator getAggregator() {
		return aggregator;
	}

	public void showAddedVars(List<String> addedVars, List<String> ignoredVars) {
		// Builds HTML lines for the balloon: 3 added and 1 ignored gives "3 variables added.<br>1
		// duplicate variable ignored.<br>". Null or empty lists add nothing, and an empty result
		// shows no balloon.
		final StringBuilder sb = new StringBuilder();
		if ((addedVars != null) && (!addedVars.isEmpty())) {
			if (addedVars.size() == 1) {
				sb.append("1 variable added.");
			} else {
				sb.append(addedVars.size()).append(" variables added.");
			}
			sb.append("<br>");
		}
		if ((ignoredVars != null) && (!ignoredVars.isEmpty())) {
			if (ignoredVars.size() == 1) {
				sb.append("1 duplicate variable ignored.");
			} else {
				sb.append(ignoredVars.size()).append(" duplicate variables ignored.");
			}
			sb.append("<br>");
		}
		if (sb.length() > 0) {
			// The second-last tools item is the variables action in both menu layouts: index 6 of
			// 8 without annotation items and index 10 of 12 with them. It stays bold until
			// resetWorkflowToolsVariables.
			workflowToolsMenu.getComponent(workflowToolsMenu.getComponentCount() - 2).setFont(
					FontManager.getInstance().getFont(defaultFontName, Font.BOLD, defaultFontSize));
			workflowToolsButton
					.setIcon(new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/wrench_orange.png")));
			BalloonTip balloonTip = new BalloonTip(workflowToolsButton, new JLabel("<html>" + sb.toString() + "</html>"), hiddenAnnotationsBalloonStyle,
					BalloonTip.Orientation.RIGHT_BELOW, BalloonTip.AttachLocation.SOUTH, 15, 15, false);
			FadingUtils.fadeOutBalloon(balloonTip, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
				}
			}, 3000, 24);
		}
	}

	public void showRemovedVars(List<String> removedVars) {
		final StringBuilder sb = new StringBuilder();
		// Same scheme as showAddedVars: 2 removed gives "2 variables removed.<br>", and null or
		// empty input shows nothing.
		if ((removedVars != null) && (!removedVars.isEmpty())) {
			if (removedVars.size() == 1) {
				sb.append("1 variable removed.");
			} else {
				sb.append(removedVars.size()).append(" variables removed.");
			}
			sb.append("<br>");
		}
		if (sb.length() > 0) {
			workflowToolsMenu.getComponent(workflowToolsMenu.getComponentCount() - 2).setFont(
					FontManager.getInstance().getFont(defaultFontName, Font.BOLD, defaultFontSize));
			workflowToolsButton
					.setIcon(new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/wrench_orange.png")));
			BalloonTip balloonTip = new BalloonTip(workflowToolsButton, new JLabel("<html>" + sb.toString() + "</html>"), hiddenAnnotationsBalloonStyle,
					BalloonTip.Orientation.RIGHT_BELOW, BalloonTip.AttachLocation.SOUTH, 15, 15, false);
			FadingUtils.fadeOutBalloon(balloonTip, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
				}
			}, 3000, 24);
		}
	}

	public void resetWorkflowToolsVariables() {
		// Undoes the bold variables item and orange icon set by showAddedVars and showRemovedVars.
		workflowToolsMenu.getComponent(workflowToolsMenu.getComponentCount() - 2).setFont(
				FontManager.getInstance().getFont(defaultFontName, Font.PLAIN, defaultFontSize));
		workflowToolsButton.setIcon(new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/wrench.png")));
	}

	public DiffWorkflowsDialog getDiffWorkflowsDialog() {
		return diffWorkflowsDialog;
	}

	public void setDiffWorkflowsDialog(DiffWorkflowsDialog diffWorkflowsDialog) {
		this.diffWorkflowsDialog = diffWorkflowsDialog;
	}

	public void undoGraphLayout() {
		// Moves each module and its paired annotation back to the stored previous positions and
		// rotates back any module whose orientation differs; smartlines are skipped, as in
		// graphLayout.
		List<ModuleGUI> listOfModuleGUIs = getCurrentModuleGroupPainter().getModuleGUIs();
		for (ModuleGUI moduleGUI : listOfModuleGUIs) {
			if (moduleGUI.getModule() instanceof SmartlineModule) {
				continue;
			}
			moduleGUI.setPosition(moduleGUI.getPreviousX(), moduleGUI.getPreviousY());
			moduleGUI.setNearestAnnotationPosition(moduleGUI.getNearestAnnotationPreviousX(),
					moduleGUI.getNearestAnnotationPreviousY());
			if (moduleGUI.getOrientation() != moduleGUI.getPreviousOrientation()) {
				new RotateModuleCommand(moduleGUI).execute();
			}
		}
	}

	public void graphLayout(boolean diff) {
		// Pairs each annotation with a module, builds an mxGraph with one vertex per module of the
		// current painter and one edge per output connection, runs a hierarchical layout from the
		// root vertices and writes the new positions back.
		ModuleGroupPainter currentMGP = getCurrentModuleGroupPainter();
		List<AnnotationGUI> listOfAnnotations = currentMGP.getAnnotations();
		List<ModuleGUI> listOfModuleGUIs = currentMGP.getModuleGUIs();
		// Map the annotations into modules
		for (ModuleGUI moduleGUI : listOfModuleGUIs) {
			moduleGUI.setNearestAnnotation(null);
		}
		// For each annotation the first non-smartline module is taken unconditionally, then
		// replaced only by a closer module with no annotation yet. With A at distance 50 and free,
		// and B at 20 already paired, A is chosen.
		for (AnnotationGUI annotation : listOfAnnotations) {
			ModuleGUI nearestModule = null;
			double nearestDistance = 0.0;
			for (ModuleGUI moduleGUI : listOfModuleGUIs) {
				if (moduleGUI.getModule() instanceof SmartlineModule) {
					continue;
				}
				double distance = Math.sqrt(Math.pow(annotation.x - moduleGUI.getX(), 2)
						+ Math.pow(annotation.y - moduleGUI.getY(), 2));
				if (nearestModule == null || (distance < nearestDistance && moduleGUI.getNearestAnnotation() == null)) {
					nearestModule = moduleGUI;
					nearestDistance = distance;
				}
			}
			if (nearestModule != null) {
				nearestModule.setNearestAnnotation(annotation);
			}
		}
		mxGraph graph = new mxGraph();
		Object parent = graph.getDefaultParent();
		HashMap<ModuleGUI, Object> vertexHash = new HashMap<ModuleGUI, Object>();
		List<Object> rootVertices = new LinkedList<Object>();
		Object v1 = null, v2 = null;
		graph.getModel().beginUpdate();
		// Insert the vertexes into the graph and register any parent connections
		for (ModuleGUI moduleGUI : listOfModuleGUIs) {
			// Rotate modules with orientation 1 before the layout
			if (moduleGUI.getOrientation() == 1) {
				new RotateModuleCommand(moduleGUI).execute();
			}
			v1 = vertexHash.get(moduleGUI);
			if (v1 == null) {
				// In the diff dialog a vertex is as wide as the module's overall bounds; otherwise
				// it is widened by the paired annotation's width so the layout leaves room for the
				// annotation.
				if (diff) {
					v1 = graph.insertVertex(parent, moduleGUI.getModule().getID(), moduleGUI, moduleGUI.getX(),
							moduleGUI.getY(), moduleGUI.getOverallBounds().width, moduleGUI.getHeight());
				} else {
					AnnotationGUI nearestAnnotation = moduleGUI.getNearestAnnotation();
					if (nearestAnnotation == null) {
						v1 = graph.insertVertex(parent, moduleGUI.getModule().getID(), moduleGUI, moduleGUI.getX(),
								moduleGUI.getY(), moduleGUI.getWidth(), moduleGUI.getHeight());
					} else {
						v1 = graph.insertVertex(parent, moduleGUI.getModule().getID(), moduleGUI, moduleGUI.getX(),
								moduleGUI.getY(), moduleGUI.getWidth() + nearestAnnotation.getWidth(), moduleGUI.getHeight());
					}
				}
				vertexHash.put(moduleGUI, v1);
			}
			// Check to see if this module is a root vertex (i.e. all inputs are not connected)
			boolean root = true;
			for (Parameter param : moduleGUI.getModule().getParameters()) {
				for (Parameter conn : param.getConnections()) {
					// Any connected input makes the module a non-root; each output connection adds
					// an edge from this module to the connected module, creating that module's
					// vertex on first sight.
					if (param.isInput()) {
						root = false;
						continue;
					}
					Module module = conn.getModule();
					for (ModuleGUI connModuleGUI : listOfModuleGUIs) {
						if (connModuleGUI.getModule() == module) {
							v2 = vertexHash.get(connModuleGUI);
							if (v2 == null) {
								if (diff) {
									v2 = graph.insertVertex(parent, connModuleGUI.getModule().getID(), connModuleGUI,
											connModuleGUI.getX(), connModuleGUI.getY(), connModuleGUI.getOverallBounds().width,
											connModuleGUI.getHeight());
								} else {
									AnnotationGUI nearestAnnotation = connModuleGUI.getNearestAnnotation();
									if (nearestAnnotation == null) {
										v2 = graph.insertVertex(parent, connModuleGUI.getModule().getID(), connModuleGUI,
												connModuleGUI.getX(), connModuleGUI.getY(), connModuleGUI.getWidth(),
												connModuleGUI.getHeight());
									} else {
										v2 = graph.insertVertex(parent, connModuleGUI.getModule().getID(), connModuleGUI,
												connModuleGUI.getX(), connModuleGUI.getY(),
												connModuleGUI.getWidth() + nearestAnnotation.getWidth(), connModuleGUI.getHeight());
									}
								}
								vertexHash.put(connModuleGUI, v2);
							}
							// Now insert the edge
							if ((v1 != null) && (v2 != null)) {
								graph.insertEdge(parent, moduleGUI.getModule().getID() + " - " + connModuleGUI.getModule().getID(),
										"Edge", v1, v2);
							}
							// Stops at the first module GUI that owns the connected module.
							break;
						}
					}
				}
			}
			if (root) {
				rootVertices.add(v1);
			}
		}
		graph.setAllowNegativeCoordinates(false);
		// Now layout the graph
		mxHierarchicalLayout hierarchicalLayout = new mxHierarchicalLayout(graph);
		// Spacing values are in graph coordinates; the layout uses the vertex bounding boxes when
		// placing cells.
		hierarchicalLayout.setUseBoundingBox(true);
		hierarchicalLayout.setInterHierarchySpacing(100);
		hierarchicalLayout.setInterRankCellSpacing(100);
		hierarchicalLayout.setIntraCellSpacing(150);
		hierarchicalLayout.setParallelEdgeSpacing(100);
		// The layout starts from the modules with no connected inputs; roots were collected while
		// walking the modules above.
		hierarchicalLayout.execute(parent, rootVertices);
		// Now assign the module postions to the new coordinates
		for (ModuleGUI moduleGUI : listOfModuleGUIs) {
			Object obj = vertexHash.get(moduleGUI);
			mxCell vertex = (mxCell) obj;
			mxGeometry geom = vertex.getGeometry();
			Module module = moduleGUI.getModule();
			if (module instanceof SmartlineModule) {
				continue;
			}
			// Vertex corners are shifted by the module height and width: a vertex at (200, 40) for
			// a module 80 wide and 30 high places it at (280, 70), and its annotation at 280 plus
			// the overall width.
			int x = (int) geom.getX();
			int y = (int) geom.getY() + moduleGUI.getHeight();
			int offsetX = moduleGUI.getWidth();
			if (diff) {
				offsetX = moduleGUI.getOverallBounds().width;
			}
			moduleGUI.setPosition(x + offsetX, y);
			moduleGUI.setNearestAnnotationPosition(x + offsetX + moduleGUI.getOverallBounds().width, y);
		}
	}

	public ModuleSuggestResponse getModuleSuggestResponse(Module m, ModuleSuggestRequest.Type requestType) {
		// Cached suggestion responses per module: SUCCESSOR requests use the down map, PREDECESSOR
		// the up map; null when none was stored.
		ModuleSuggestResponse response = null;
		switch (requestType) {
		case SUCCESSOR:
			response = moduleSuggestResponseDownMap.get(m);
			break;
		case PREDECESSOR:
			response = moduleSuggestResponseUpMap.get(m);
			break;
		}
		return response;
	}

	public void setModuleSuggestResponse(Module m, ModuleSuggestResponse response) {
		// The response's own request type chooses the map, and a new response replaces the one
		// stored for that module.
		switch (response.getRequest().getRequestType()) {
		case SUCCESSOR:
			moduleSuggestResponseDownMap.put(m, response);
			break;
		case PREDECESSOR:
			moduleSuggestResponseUpMap.put(m, response);
			break;
		}
	}
	
	public boolean hasPendingRestarts() {
		return hasPendingRestarts;
	}
	
	public void setPendingRestarts(boolean hasPendingRestarts) {
		this.hasPendingRestarts = hasPendingRestarts;
		// The status text is only set when restarts become pending; clearing the flag leaves the
		// text as it is.
		if (hasPendingRestarts) {
			mainFrame.getControlBar().setStatusLabelText("Restarting...");
		}	
	}

	/**
	 * Whether this workflow is reconnected.
	 * 
	 * @return isReconnected
	 */
	public boolean isReconnected() {
		return isReconnected;
	}

	/**
	 * Sets whether or not this workflow is reconnected.
	 * 
	 * @param isReconnected
	 */
	public void setIsReconnected(boolean isReconnected) {
		this.isReconnected = isReconnected;
	}

	/** Balloon-tip styles and messages. */
	private final RoundedBalloonStyle hiddenAnnotationsBalloonStyle = new RoundedBalloonStyle(3, 3, Color.white, Color.red);
	private final String hiddenAnnotationsMessage = "Workflow contains hidden annotations";
	/**
	 * Cleared once the hidden-annotation balloon has been shown, set again when annotations become
	 * visible.
	 */
	private boolean isHiddenNotificationNeeded;

	// The workflow tools menu's default font
	private String defaultFontName;
	private int defaultFontStyle;
	private int defaultFontSize;
	/**
	 * Item counts of the tools menu with and without the three annotation actions and their
	 * separator.
	 */
	private final int workflowToolsMenuCountWithAnnotations = 12;
	private final int workflowToolsMenuCountWithoutAnnotations = 8;
	
	private boolean isReconnected;
	/**
	 * How the last run ended; empty when cleared.
	 */
	private String executionStatusText = "";

	private ModuleGroupPainter currMGP;
	private ModuleGroupPainter rootMGP;
	// Only set if the WorkflowGUI is drawn in the DiffWorkflowsDialog
	private DiffWorkflowsDialog diffWorkflowsDialog;
	/**
	 * Filled only by startAnimating and read by getModuleGUIByID.
	 */
	private Map<String, ModuleGUI> workflowModules; // Map that stores the module IDs as
														// keys and the module GUIs as values.
	private String sessionId;
	private boolean is_session_key_temp=false;
	/**
	 * Cached suggestion responses keyed by module, one map per direction; both are nulled by
	 * close.
	 */
	private Map<Module, ModuleSuggestResponse> moduleSuggestResponseDownMap;
	private Map<Module, ModuleSuggestResponse> moduleSuggestResponseUpMap;
    private boolean hasPendingRestarts;
	static final long serialVersionUID = 1L;

	public ModuleGroup getProcessedModuleGroup() {
		return processedModuleGroup;
	}

	public void setProcessedModuleGroup(ModuleGroup processedModuleGroup) {
		this.processedModuleGroup = processedModuleGroup;
	}

	/**
	 * Turns connection status events into the lost-connection state: a broken connection used by
	 * the run stops the execution and shows the message panel, and later statuses update that
	 * panel.
	 */
	private class WorkflowNetworkListener extends NetworkAdapter {

		private WorkflowGUI workflow;

		public WorkflowNetworkListener(final WorkflowGUI workflow) {
			this.workflow = workflow;
		}

		@Override
		public void netConnectionStatus(ConnectionStatus connStatus) {
			// Without run connections there is nothing the event could belong to.
			if (executionConnections == null) {
				return;
			}
			String currentStatus = connStatus.getCurrentStatus();
			// Matched by exact status text. Only connections whose communicator ID equals the
			// event's are treated as lost, and only while the execution has not ended.
			if ((currentStatus.equals("Broken Connection") || currentStatus.equals("Not Connected"))
					&& (is_executing || is_paused)) {
				// Find corresponding connection and notify message GUI
				for (PLConnection conn : executionConnections) {
					String commID = conn.communicatorID;
					if (commID != null && commID.equals(connStatus.getCommunicatorID())) {
						// Every connection whose ID matches runs these steps, so the message panel
						// ends up showing the last matching one.
						executionStopped();
						setConnectionLost(true);
						workflowConnectionLostMessageGUI.setConnection(conn);
						workflowConnectionLostMessageGUI.show();
						WorkflowGUI.this.repaint();
						mainFrame.getControlBar().updateBar(workflow);
					}
				}
			} else {
				// if the message GUI is already showing, then update status
				if (workflowConnectionLostMessageGUI.isShowing()) {
					workflowConnectionLostMessageGUI.setStatus(currentStatus);
					WorkflowGUI.this.repaint();
				}
			}
		}
	}
}
