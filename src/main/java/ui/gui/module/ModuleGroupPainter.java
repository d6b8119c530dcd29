/*
 * Shows one module group as an editable canvas, building a GUI for each module and annotation of
 * the group and one line per connection between their nodes. The inner Canvas draws everything
 * scaled by the zoom level, and PainterListener turns mouse and key events into selection changes,
 * drags and commands handed to the workflow's command manager, or run at once when there is no
 * workflow. Mouse positions are divided by the zoom, so all hit tests work in model coordinates.
 * Both inner classes share the lists of modules, annotations and lines and the selection sets, and
 * every repaint also resizes the canvas to fit its content.
 */
package ui.gui.module;

import data.Annotation;
import data.WorkflowItem;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.Parameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.PopupInfoBox;
import ui.gui.PopupManager;
import ui.gui.PrestagingGUI;
import ui.gui.actions.SuggestModulesDownAction;
import ui.gui.actions.SuggestModulesUpAction;
import ui.gui.commands.DeleteWorkflowItemListCommand;
import ui.gui.commands.DisableSmartlineCommand;
import ui.gui.commands.ExpandAnnotationCommand;
import ui.gui.commands.ExportDisabledParameterCommand;
import ui.gui.commands.ExportParameterCommand;
import ui.gui.commands.MakeConnectionCommand;
import ui.gui.commands.RemoveConnectionCommand;
import ui.gui.dialogs.EditModuleDialog;
import ui.gui.dialogs.ExecutionLogDialog;
import ui.gui.workflow.WorkflowConnectionLostMessageGUI;
import ui.gui.workflow.WorkflowDesigner;
import ui.gui.workflow.WorkflowGUI;

/**
 * The canvas of one module group: its modules, connection lines and annotations, drawn at the
 * current zoom inside a scroll pane. Click selects, drag moves the selection or draws a
 * selection rectangle, a drag from a node to another node connects them, a double-click on a
 * group opens it and on another module opens its editor (its execution log while the execution
 * status is shown), a right-click opens the menu of a module or connection, Delete removes the
 * selection.
 */
public class ModuleGroupPainter extends JScrollPane {

	private static final long serialVersionUID = 1L;
	/**
	 * Extra space in model units added to the right of and below the furthest item, scaled by the
	 * zoom with the content.
	 */
	private static final int MARGIN = 200;

	private final ModuleGroup moduleGroup;
	private final ModuleGroupPainter parentMGP;
	private final WorkflowGUI workflow;
	/**
	 * The group's own module GUI on the parent canvas; when it is null, the Export parameter menu
	 * is not offered.
	 */
	private final ModuleGUI moduleGUISelf;
	private final Canvas canvas;
	private final PopupManager popupManager;

	/**
	 * List order is drawing order: later modules draw on top, and hit tests scan from the end so
	 * the topmost wins.
	 */
	private final List<ModuleGUI> moduleGUIs = new ArrayList<ModuleGUI>();
	private final List<AnnotationGUI> annotations = new ArrayList<AnnotationGUI>();
	private final List<ModuleConnectLine> connectionLines = new ArrayList<ModuleConnectLine>();
	/**
	 * Insertion-ordered, so copies and the delete command see modules in the order they were
	 * selected.
	 */
	private final LinkedHashSet<ModuleGUI> selectedModules = new LinkedHashSet<ModuleGUI>();
	private final LinkedHashSet<AnnotationGUI> selectedAnnotations = new LinkedHashSet<AnnotationGUI>();
	/**
	 * At most one selected connection; selecting it clears the module and annotation selection.
	 */
	private ModuleConnectLine selectedConnection;

	private float zoomLevel = 1.0f;
	private boolean showNodeLabels = false;
	private boolean showDiff = false;
	private String currentIteration;
	private PopupInfoBox popupInfoBox;
	private AnnotationGUI hoveredAnnotation;
	private AnnotationGUI lastExpandedOrCollapsedAnnotation;

	// mouse state
	private Point pressPoint;
	/**
	 * Previous drag position, so each drag event moves the selection by the step since the last
	 * event rather than by the distance from the press.
	 */
	private Point lastDragPoint;
	/**
	 * Set when a press lands on a node, which makes the drag draw a rubber-band line to connect
	 * it.
	 */
	private ModuleConnectNode dragNode;
	/**
	 * Null until the first drag event, so a press without a drag draws no rubber band.
	 */
	private Point dragNodeEnd;
	/**
	 * Non-null only while a rubber-band selection is in progress.
	 */
	private Rectangle selectionRect;
	/**
	 * Whether this press and drag actually moved something; it decides whether the workflow is
	 * marked modified and whether an Alt-click toggles the overview box.
	 */
	private boolean moved;

	private final PainterListener listener = new PainterListener();

	/**
	 * All module GUIs must exist before connection lines are made, because lines look up nodes
	 * across every module on this canvas.
	 */
	public ModuleGroupPainter(ModuleGroup moduleGroup, ModuleGroupPainter parentMGP, WorkflowGUI workflow,
			ModuleGUI moduleGUISelf) {
		this.moduleGroup = moduleGroup;
		this.parentMGP = parentMGP;
		this.workflow = workflow;
		this.moduleGUISelf = moduleGUISelf;
		canvas = new Canvas();
		canvas.setBackground(Color.WHITE);
		canvas.setFocusable(true);
		canvas.addMouseListener(listener);
		canvas.addMouseMotionListener(listener);
		canvas.addKeyListener(listener);
		setViewportView(canvas);
		getVerticalScrollBar().setUnitIncrement(16);
		getHorizontalScrollBar().setUnitIncrement(16);
		for (Module m : moduleGroup.getModules()) {
			ModuleGUI mgui = ModuleGUIFactory.createModuleGUI(m, this);
			// When the factory returns null for a module, that module is left off the canvas.
			if (mgui != null) {
				moduleGUIs.add(mgui);
			}
		}
		for (Annotation a : moduleGroup.getAnnotations()) {
			annotations.add(new AnnotationGUI(a));
		}
		createConnectionLines();
		popupManager = new PopupManager(this);
		// Sizes the canvas to its content once the lists are filled.
		updateCanvasSize();
	}

	/**
	 * One line per pair of connected parameters whose nodes are both on this canvas.
	 */
	private void createConnectionLines() {
		for (ModuleGUI mgui : moduleGUIs) {
			// Iterates over a copy of the node values, so changes to the map during the loop do
			// not disturb iteration.
			for (ModuleConnectNode node : new ArrayList<ModuleConnectNode>(mgui.getConnectNodes().values())) {
				Parameter p = node.getParameter();
				// Lines are built only from the output side, so each connection, which both
				// parameters list, gets one line; nodes without a parameter are skipped.
				if (p == null || p.isInput()) {
					continue;
				}
				for (Parameter other : p.getConnections()) {
					ModuleConnectNode otherNode = findNode(other);
					// Connections to parameters with no node on this canvas get no line, and
					// isConnectedTo stops a second line for a pair already joined.
					if (otherNode != null && !node.isConnectedTo(otherNode)) {
						ModuleConnectLine line = new ModuleConnectLine();
						line.setNode1(node);
						line.setNode2(otherNode);
						node.addConnectionLine(line);
						otherNode.addConnectionLine(line);
						connectionLines.add(line);
					}
				}
			}
		}
	}

	/**
	 * Returns the first node showing the parameter on any module of this canvas, in list order, or
	 * null when none does.
	 */
	private ModuleConnectNode findNode(Parameter p) {
		for (ModuleGUI mgui : moduleGUIs) {
			ModuleConnectNode n = mgui.getNode(p);
			if (n != null) {
				return n;
			}
		}
		return null;
	}

	// ---- model and hierarchy

	public ModuleGroup getModuleGroup() {
		return moduleGroup;
	}

	public WorkflowGUI getWorkflow() {
		return workflow;
	}

	public ModuleGroupPainter getParentModuleGroupPainter() {
		return parentMGP;
	}

	public ModuleGUI getModuleGUISelf() {
		return moduleGUISelf;
	}

	/**
	 * Returns the live list; callers that change the canvas while iterating should use
	 * getModuleGUIsList.
	 */
	public List<ModuleGUI> getModuleGUIs() {
		return moduleGUIs;
	}

	/**
	 * A copy, so it can be iterated while modules are added or removed.
	 */
	public List<ModuleGUI> getModuleGUIsList() {
		return new ArrayList<ModuleGUI>(moduleGUIs);
	}

	/**
	 * Matches modules by identity, not by equals.
	 */
	public ModuleGUI getModuleGUI(Module m) {
		for (ModuleGUI mgui : moduleGUIs) {
			if (mgui.getModule() == m) {
				return mgui;
			}
		}
		return null;
	}

	/**
	 * A null id never matches, so the result is then null.
	 */
	public ModuleGUI getModuleGUIByID(String id) {
		for (ModuleGUI mgui : moduleGUIs) {
			if (id != null && id.equals(mgui.getModule().getID())) {
				return mgui;
			}
		}
		return null;
	}

	/**
	 * Adds a module GUI to this canvas (the module itself is added to the group by the caller).
	 */
	public void addModuleGUI(ModuleGUI mgui) {
		moduleGUIs.add(mgui);
		updateCanvasSize();
	}

	/**
	 * Also drops the module from the selection so a later delete or move does not act on it; its
	 * connection lines are not touched here.
	 */
	public void removeModuleGUI(ModuleGUI mgui) {
		moduleGUIs.remove(mgui);
		selectedModules.remove(mgui);
		updateCanvasSize();
	}

	public List<AnnotationGUI> getAnnotations() {
		return annotations;
	}

	public void addAnnotation(AnnotationGUI a) {
		annotations.add(a);
		updateCanvasSize();
	}

	/**
	 * Also clears the hover reference, so hoveredAnnotation never points at a removed annotation.
	 */
	public void removeAnnotation(AnnotationGUI a) {
		annotations.remove(a);
		selectedAnnotations.remove(a);
		if (hoveredAnnotation == a) {
			hoveredAnnotation = null;
		}
	}

	public List<ModuleConnectLine> getConnectionLines() {
		return connectionLines;
	}

	public void addConnectionLine(ModuleConnectLine line) {
		connectionLines.add(line);
	}

	/**
	 * Deselects the line so it is not drawn as selected if it is added again.
	 */
	public void removeConnectionLine(ModuleConnectLine line) {
		connectionLines.remove(line);
		line.setSelected(false);
		if (selectedConnection == line) {
			selectedConnection = null;
		}
	}

	// ---- selection

	public Collection<ModuleGUI> getSelectedModules() {
		return new ArrayList<ModuleGUI>(selectedModules);
	}

	/**
	 * Smartline modules are left out; the rest keep selection order.
	 */
	public Collection<ModuleGUI> getSelectedModulesFilterSmartline() {
		List<ModuleGUI> list = new ArrayList<ModuleGUI>();
		for (ModuleGUI m : selectedModules) {
			if (!(m instanceof SmartlineModuleGUI)) {
				list.add(m);
			}
		}
		return list;
	}

	public Collection<AnnotationGUI> getSelectedAnnotations() {
		return new ArrayList<AnnotationGUI>(selectedAnnotations);
	}

	/**
	 * Replaces the module selection only; selected annotations and the selected connection stay as
	 * they are.
	 */
	public void setSelectedModules(List<ModuleGUI> modules) {
		clearSelectedModules();
		for (ModuleGUI m : modules) {
			m.setSelected(true);
			selectedModules.add(m);
		}
		selectionChanged();
	}

	public void setSelectedAnnotations(List<AnnotationGUI> list) {
		for (AnnotationGUI a : selectedAnnotations) {
			a.setSelected(false);
		}
		selectedAnnotations.clear();
		for (AnnotationGUI a : list) {
			a.setSelected(true);
			selectedAnnotations.add(a);
		}
		selectionChanged();
	}

	/**
	 * Also hides each module's overview box, so the box is off when the module is selected again.
	 */
	public void clearSelectedModules() {
		for (ModuleGUI m : selectedModules) {
			m.setSelected(false);
			m.setShowOverviewBox(false);
		}
		selectedModules.clear();
	}

	/**
	 * Clears modules, annotations and the selected connection but neither updates the menu nor
	 * repaints; callers follow with selectionChanged.
	 */
	private void clearSelection() {
		clearSelectedModules();
		for (AnnotationGUI a : selectedAnnotations) {
			a.setSelected(false);
		}
		selectedAnnotations.clear();
		if (selectedConnection != null) {
			selectedConnection.setSelected(false);
			selectedConnection = null;
		}
	}

	public ModuleConnectLine getSelectedConnection() {
		return selectedConnection;
	}

	/**
	 * The menu is updated only when this canvas is the one being shown, so a hidden nested canvas
	 * does not change the menu.
	 */
	private void selectionChanged() {
		if (workflow != null && workflow.getCurrentModuleGroupPainter() == this) {
			workflow.updateMenu();
		}
		repaint();
	}

	// ---- display state

	public boolean isShowingExecutionStatus() {
		// True if any module on this canvas shows its execution status; nested canvases are not
		// asked.
		for (ModuleGUI m : moduleGUIs) {
			if (m.isShowingExecutionStatus()) {
				return true;
			}
		}
		return false;
	}

	public boolean isShowingNodeLabels() {
		return showNodeLabels;
	}

	/**
	 * Recurses into every nested group's painter, so the setting holds on all levels below this
	 * one.
	 */
	public void setShowingNodeLabels(boolean show) {
		showNodeLabels = show;
		for (ModuleGUI m : moduleGUIs) {
			if (m.getModuleGroupPainter() != null) {
				m.getModuleGroupPainter().setShowingNodeLabels(show);
			}
		}
		repaint();
	}

	public KeyListener getModuleGroupPainterListener() {
		return listener;
	}

	public void clearIterations() {
		currentIteration = null;
	}

	public String getCurrentIteration() {
		return currentIteration;
	}

	public float getZoomLevel() {
		return zoomLevel;
	}

	/**
	 * The canvas's preferred size scales with the zoom, so the scroll bars follow it.
	 */
	public void setZoomLevel(float zoomLevel) {
		this.zoomLevel = zoomLevel;
		updateCanvasSize();
		repaint();
	}

	public void setShowDiff(boolean showDiff) {
		this.showDiff = showDiff;
		for (ModuleGUI m : moduleGUIs) {
			// Only abstract module GUIs take the diff setting; other module GUIs keep their look.
			if (m instanceof AbstractModuleGUI) {
				((AbstractModuleGUI) m).setShowDiff(showDiff);
			}
		}
		repaint();
	}

	public boolean isShowDiff() {
		return showDiff;
	}

	/**
	 * The overview box of the one selected module that shows it, or null.
	 */
	public ModuleOverviewBox getModuleOverviewBox() {
		// Returns the box of the first selected module, in selection order, that shows one.
		for (ModuleGUI m : selectedModules) {
			if (m.isShowOverviewBox()) {
				return m.getOverviewBox();
			}
		}
		return null;
	}

	// ---- annotations

	/**
	 * Shows the annotations of this group if hidden, else hides them; nested groups follow.
	 */
	public void changeAnnotationVisibility() {
		// Flips this group first, then flips each nested group that now differs, so every level
		// ends up with this group's new visibility even if some started out of step.
		moduleGroup.setAnnotationVisibility(!moduleGroup.areAnnotationsVisible());
		for (ModuleGUI m : moduleGUIs) {
			if (m instanceof ModuleGroupGUI) {
				ModuleGroupPainter nested = m.getModuleGroupPainter();
				if (nested.getModuleGroup().areAnnotationsVisible() != moduleGroup.areAnnotationsVisible()) {
					nested.changeAnnotationVisibility();
				}
			}
		}
		repaint();
	}

	public void collapseOrExpandAnnotations(boolean expand) {
		// Sets every annotation to the same state, here and in all nested groups, and refreshes
		// each annotation's buttons to match.
		for (AnnotationGUI a : annotations) {
			a.getAnnotation().setExpanded(expand);
			a.showButtons();
		}
		for (ModuleGUI m : moduleGUIs) {
			if (m instanceof ModuleGroupGUI) {
				m.getModuleGroupPainter().collapseOrExpandAnnotations(expand);
			}
		}
		repaint();
	}

	public AnnotationGUI getHoveredAnnotation() {
		return hoveredAnnotation;
	}

	public AnnotationGUI getLastExpandedOrCollapsedAnnotation() {
		return lastExpandedOrCollapsedAnnotation;
	}

	public void setLastExpandedOrCollapsedAnnotation(AnnotationGUI a) {
		lastExpandedOrCollapsedAnnotation = a;
	}

	// ---- popups and drawing

	public PopupInfoBox getPopupInfoBox() {
		return popupInfoBox;
	}

	public void setPopupInfoBox(PopupInfoBox box) {
		popupInfoBox = box;
	}

	public PopupManager getPopupManager() {
		return popupManager;
	}

	/**
	 * Before the canvas is displayable it has no graphics, so the graphics of a 1x1 image is
	 * returned and callers always get a Graphics2D; nothing drawn on it appears on screen.
	 */
	public Graphics2D getGraphics2D() {
		Graphics g = canvas.getGraphics();
		if (g == null) {
			g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
		}
		return (Graphics2D) g;
	}

	/**
	 * Lines through a smartline module attached to the node follow the node's module.
	 */
	public void updateSmartlineModule(ModuleConnectNode node) {
		if (node == null) {
			return;
		}
		for (ModuleConnectLine line : node.getConnectionLines()) {
			ModuleConnectNode other = line.getNode1() == node ? line.getNode2() : line.getNode1();
			if (other != null && other.isSmartlineNode()) {
				other.getModuleGUI().updateModule();
			}
			// Every line at the node is recomputed, whether or not it leads to a smartline module.
			line.calculateLines();
		}
		repaint();
	}

	@Override
	public void repaint(Rectangle r) {
		// Repaints the whole canvas whatever rectangle is given.
		if (canvas != null) {
			canvas.repaint();
		}
		super.repaint(r);
	}

	@Override
	public void repaint() {
		// canvas is null while the JScrollPane constructor runs, before this class's fields are
		// assigned.
		if (canvas != null) {
			updateCanvasSize();
			canvas.repaint();
		}
		super.repaint();
	}

	/**
	 * The size is the furthest right and bottom edge of any module's overall bounds or any
	 * annotation, plus MARGIN, times the zoom; a furthest edge of 800 at zoom 1.5 gives (800 +
	 * 200) * 1.5 = 1500. It revalidates only when the size changes, because every repaint calls
	 * this.
	 */
	private void updateCanvasSize() {
		if (canvas == null) {
			return;
		}
		int w = 0;
		int h = 0;
		for (ModuleGUI m : moduleGUIs) {
			Rectangle r = m.getOverallBounds();
			w = Math.max(w, r.x + r.width);
			h = Math.max(h, r.y + r.height);
		}
		for (AnnotationGUI a : annotations) {
			w = Math.max(w, a.x + a.getWidth());
			h = Math.max(h, a.y + a.getHeight());
		}
		Dimension d = new Dimension((int) ((w + MARGIN) * zoomLevel), (int) ((h + MARGIN) * zoomLevel));
		if (!d.equals(canvas.getPreferredSize())) {
			canvas.setPreferredSize(d);
			canvas.revalidate();
		}
	}

	/**
	 * Releases each module, which also releases nested painters, then empties every list and
	 * selection set.
	 */
	public void release() {
		for (ModuleGUI m : moduleGUIs) {
			m.release();
		}
		for (ModuleConnectLine l : connectionLines) {
			l.release();
		}
		moduleGUIs.clear();
		connectionLines.clear();
		annotations.clear();
		selectedModules.clear();
		selectedAnnotations.clear();
	}

	/**
	 * Opens the module's editor, as Edit > Properties does; applied edits show on the canvas.
	 */
	public void editModule(ModuleGUI m) {
		// A null result leaves the module, the modified flag and the canvas untouched.
		if (new EditModuleDialog(m.getModule(), 0).showDialog() != null) {
			m.updateModule();
			if (workflow != null) {
				workflow.setModified(true);
			}
			repaint();
		}
	}

	/**
	 * The right-click menu of a module or connection: a smartline module (or a connection to one)
	 * can be replaced by a direct connection; inside a group, a module's parameters can be
	 * exported, a disabled one enabled on the way; the one selected module run by a server offers
	 * Suggest Successor and Predecessor.
	 *
	 * @return whether a menu was shown
	 */
	private boolean showPopupMenu(MouseEvent e, Point p) {
		// No menu when there is no workflow, the workflow cannot be edited or execution status is
		// showing; the caller then handles the right-click as a normal press.
		if (workflow == null || !workflow.isEditable() || workflow.isShowingExecutionStatus()) {
			return false;
		}
		ModuleGUI hit = null;
		// Scans from the end so the topmost module wins, as in mousePressed.
		for (int i = moduleGUIs.size() - 1; i >= 0 && hit == null; i--) {
			if (moduleGUIs.get(i).contains(p.x, p.y)) {
				hit = moduleGUIs.get(i);
			}
		}
		ModuleGUI smartline = hit instanceof SmartlineModuleGUI ? hit : null;
		// Lines are tested only when no module was hit; a line with a smartline module at either
		// end offers the same Connect directly item.
		for (int i = 0; hit == null && smartline == null && i < connectionLines.size(); i++) {
			ModuleConnectLine l = connectionLines.get(i);
			if (l.contains(p.x, p.y)) {
				// If both ends are smartline modules, node2's module is the one used.
				for (ModuleConnectNode n : new ModuleConnectNode[] { l.getNode1(), l.getNode2() }) {
					if (n.getModuleGUI() instanceof SmartlineModuleGUI) {
						smartline = n.getModuleGUI();
					}
				}
			}
		}
		JPopupMenu menu = new JPopupMenu();
		if (smartline != null) {
			final List<WorkflowItem> items = new ArrayList<WorkflowItem>();
			items.add(smartline);
			JMenuItem direct = new JMenuItem("Connect directly");
			direct.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent a) {
					addCommand(new DisableSmartlineCommand(ModuleGroupPainter.this, items));
				}
			});
			menu.add(direct);
		} else if (hit != null && moduleGUISelf != null) {
			// Reached only when moduleGUISelf is set, that is, on the canvas of a group whose
			// parameters can be exported.
			final ModuleGUI m = hit;
			JMenu export = new JMenu("Export parameter");
			for (final Parameter param : m.getModule().getParameters()) {
				// Parameters that are already exported are left out, and the submenu is added only
				// if any remain.
				if (param.isExported()) {
					continue;
				}
				JMenuItem item = new JMenuItem(param.getName());
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent a) {
						// An enabled parameter with a node is exported through that node;
						// otherwise, including when it has no node, the disabled-parameter command
						// is used.
						addCommand(param.isEnabled() && m.getNode(param) != null
								? new ExportParameterCommand(m.getNode(param)) : new ExportDisabledParameterCommand(m, param));
						// the group's exported parameters, the new one highlighted, to name and order it
						if (new EditModuleDialog(moduleGroup, 1, param).showDialog() != null) {
							moduleGUISelf.updateModule();
							workflow.setModified(true);
							repaint();
						}
					}
				});
				export.add(item);
			}
			if (export.getItemCount() > 0) {
				menu.add(export);
			}
		}
		// where the Suggest menu's items are enabled: on the one selected module, run by a server
		if (hit != null && selectedModules.contains(hit) && workflow.isOneRemoteConcreteModuleSelected()) {
			for (Action a : new Action[] { new SuggestModulesDownAction(true),
					new SuggestModulesUpAction(true) }) {
				a.setEnabled(true);
				menu.add(a);
			}
		}
		// An empty menu is not shown, and false lets the press fall through to selection.
		if (menu.getComponentCount() == 0) {
			return false;
		}
		menu.show(canvas, e.getX(), e.getY());
		return true;
	}

	/**
	 * Divides by the zoom and truncates; at zoom 2 a click at (101, 51) maps to (50, 25).
	 */
	private Point toModel(MouseEvent e) {
		return new Point((int) (e.getX() / zoomLevel), (int) (e.getY() / zoomLevel));
	}

	/**
	 * With a workflow the command goes through its command manager so that manager records it;
	 * with none the command simply runs.
	 */
	private void addCommand(Command c) {
		if (workflow != null) {
			workflow.getCommandManager().addCommand(c);
		} else {
			c.execute();
		}
	}

	/**
	 * The drawing surface inside the scroll pane.
	 */
	private class Canvas extends JPanel {

		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// Draws on a copy, so the hints and scale set here do not carry over to the graphics
			// Swing passed in.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			AffineTransform base = g2.getTransform();
			// Everything up to setTransform(base) is drawn in model coordinates.
			g2.scale(zoomLevel, zoomLevel);
			// Later items draw on top: annotations under lines, lines under modules, then the
			// rubber band, selection rectangle, overview box and info box.
			if (moduleGroup.areAnnotationsVisible()) {
				for (AnnotationGUI a : annotations) {
					a.draw(g2);
				}
			}
			for (ModuleConnectLine l : connectionLines) {
				l.draw(g2);
			}
			for (ModuleGUI m : moduleGUIs) {
				m.draw(g2);
			}
			if (dragNode != null && dragNodeEnd != null) {
				g2.setColor(Color.GRAY);
				g2.setStroke(new BasicStroke(1.5f));
				// The rubber band starts at the node's centre; dragNodeEnd is already in model
				// coordinates.
				g2.drawLine(dragNode.x + dragNode.width / 2, dragNode.y + dragNode.height / 2, dragNodeEnd.x, dragNodeEnd.y);
			}
			if (selectionRect != null) {
				g2.setColor(new Color(117, 133, 193, 60));
				g2.fill(selectionRect);
				g2.setColor(new Color(117, 133, 193));
				g2.setStroke(new BasicStroke(1.0f));
				g2.draw(selectionRect);
			}
			ModuleOverviewBox box = getModuleOverviewBox();
			if (box != null) {
				box.draw(g2);
			}
			if (popupInfoBox != null) {
				popupInfoBox.update(g2);
				popupInfoBox.draw(g2);
			}
			// The prestaging and connection-lost overlays are drawn unscaled, and only on the
			// canvas currently shown.
			g2.setTransform(base);
			if (workflow != null && workflow.getCurrentModuleGroupPainter() == ModuleGroupPainter.this) {
				PrestagingGUI prestaging = workflow.getPrestagingGUI();
				if (prestaging != null) {
					prestaging.draw(g2);
				}
				WorkflowConnectionLostMessageGUI lost = workflow.getWorkflowConnectionLostMessageGUI();
				if (lost != null && lost.isShowing()) {
					// The lost-connection message is placed against the visible part of the view,
					// so it stays in sight when scrolled.
					lost.draw(g2, getViewport().getViewRect());
				}
			}
			g2.dispose();
		}
	}

	/**
	 * Mouse and key handling of the canvas.
	 */
	private class PainterListener extends MouseAdapter implements KeyListener {

		@Override
		public void mousePressed(MouseEvent e) {
			// Takes focus so later Delete key presses reach keyPressed.
			canvas.requestFocusInWindow();
			popupManager.clearTarget();
			Point p = toModel(e);
			// Only a right-click that produced a menu stops here; otherwise it carries on as a
			// normal press.
			if (SwingUtilities.isRightMouseButton(e) && showPopupMenu(e, p)) {
				return;
			}
			pressPoint = p;
			lastDragPoint = p;
			moved = false;
			boolean editable = workflow == null || workflow.isEditable();
			ModuleOverviewBox box = getModuleOverviewBox();
			// An overview box that takes the press ends handling before nodes or modules are
			// tested.
			if (box != null && box.mousePressed(p.x, p.y)) {
				repaint();
				return;
			}
			// Nodes are tested before module bodies, so pressing a node starts a connection rather
			// than a selection; smartline nodes, and any node when the workflow is read-only, fall
			// through to selection.
			for (int i = moduleGUIs.size() - 1; i >= 0; i--) {
				ModuleConnectNode node = moduleGUIs.get(i).connectNodeContains(p.x, p.y);
				if (node != null && editable && !node.isSmartlineNode()) {
					dragNode = node;
					return;
				}
			}
			ModuleGUI hit = null;
			for (int i = moduleGUIs.size() - 1; i >= 0; i--) {
				if (moduleGUIs.get(i).contains(p.x, p.y)) {
					hit = moduleGUIs.get(i);
					break;
				}
			}
			if (hit != null) {
				// A modifier toggles the module in or out of the selection; a plain press on a
				// module already selected keeps the whole selection, so several modules can be
				// dragged together.
				if (e.isShiftDown() || e.isControlDown() || e.isMetaDown()) {
					if (selectedModules.contains(hit)) {
						selectedModules.remove(hit);
						hit.setSelected(false);
					} else {
						selectedModules.add(hit);
						hit.setSelected(true);
					}
				} else if (!selectedModules.contains(hit)) {
					clearSelection();
					selectedModules.add(hit);
					hit.setSelected(true);
				}
				selectionChanged();
				return;
			}
			if (moduleGroup.areAnnotationsVisible()) {
				for (int i = annotations.size() - 1; i >= 0; i--) {
					AnnotationGUI a = annotations.get(i);
					if (a.getBounds().contains(p)) {
						// hoveredAnnotation is set to the pressed annotation before the expand
						// command is built from this painter.
						if (a.expandButtonContains(p.x, p.y)) {
							hoveredAnnotation = a;
							addCommand(new ExpandAnnotationCommand(ModuleGroupPainter.this));
							return;
						}
						if (!selectedAnnotations.contains(a)) {
							// Shift adds the annotation to the current selection; a plain press
							// replaces the selection.
							if (!e.isShiftDown()) {
								clearSelection();
							}
							selectedAnnotations.add(a);
							a.setSelected(true);
						}
						selectionChanged();
						return;
					}
				}
			}
			// Lines are tested after modules and annotations, so those on top win.
			for (ModuleConnectLine l : connectionLines) {
				if (l.contains(p.x, p.y)) {
					clearSelection();
					selectedConnection = l;
					l.setSelected(true);
					selectionChanged();
					return;
				}
			}
			// A press on empty space clears everything and starts a selection rectangle anchored
			// at pressPoint.
			clearSelection();
			selectionRect = new Rectangle(p.x, p.y, 0, 0);
			selectionChanged();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			Point p = toModel(e);
			// One mode per drag, fixed at the press: connect, rectangle select or move.
			if (dragNode != null) {
				dragNodeEnd = p;
			} else if (selectionRect != null) {
				// Normalised so the size is never negative whichever way the mouse goes; a press
				// at (100, 100) dragged to (40, 130) gives x 40, y 100, 60 by 30.
				selectionRect = new Rectangle(Math.min(p.x, pressPoint.x), Math.min(p.y, pressPoint.y),
						Math.abs(p.x - pressPoint.x), Math.abs(p.y - pressPoint.y));
			} else if ((!selectedModules.isEmpty() || !selectedAnnotations.isEmpty())
					&& (workflow == null || workflow.isEditable())) {
				// Moves by the step since the last event; last (50, 50) and now (53, 48) move
				// every selected item by (3, -2).
				int dx = p.x - lastDragPoint.x;
				int dy = p.y - lastDragPoint.y;
				for (ModuleGUI m : selectedModules) {
					m.setPosition(m.getX() + dx, m.getY() + dy);
					if (m.getOverviewBox() != null) {
						m.getOverviewBox().updateParameterBox();
					}
				}
				for (AnnotationGUI a : selectedAnnotations) {
					a.setPosition(a.x + dx, a.y + dy);
				}
				moved = moved || dx != 0 || dy != 0;
			}
			// Updated in every mode, so a later move starts from the latest point.
			lastDragPoint = p;
			repaint();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			Point p = toModel(e);
			if (dragNode != null) {
				ModuleConnectNode target = null;
				// The last module in list order with a node under the point wins; releasing on the
				// starting node connects nothing.
				for (ModuleGUI m : moduleGUIs) {
					ModuleConnectNode n = m.connectNodeContains(p.x, p.y);
					if (n != null && n != dragNode) {
						target = n;
					}
				}
				if (target != null) {
					Parameter a = dragNode.getParameter();
					Parameter b = target.getParameter();
					// Orders the pair as output then input for the check; when both are inputs or
					// both outputs, canBeConnected gets them in that order and decides.
					Parameter out = a.isInput() ? b : a;
					Parameter in = a.isInput() ? a : b;
					String problem = WorkflowDesigner.canBeConnected(out, in, 0, false);
					// The command is added only when canBeConnected reports no problem; with no
					// workflow a refused connection is dropped without a message.
					if (problem == null) {
						addCommand(new MakeConnectionCommand(ModuleGroupPainter.this, dragNode, target));
					} else if (workflow != null) {
						JOptionPane.showMessageDialog(canvas, problem, "Cannot connect",
								JOptionPane.WARNING_MESSAGE);
					}
				}
				// Cleared whether or not a connection was made, which ends the rubber band.
				dragNode = null;
				dragNodeEnd = null;
			} else if (selectionRect != null) {
				List<ModuleGUI> list = new ArrayList<ModuleGUI>();
				for (ModuleGUI m : moduleGUIs) {
					// Any overlap selects, not only full containment; annotations are included
					// only while they are visible.
					if (selectionRect.intersects(m.getBounds())) {
						list.add(m);
					}
				}
				List<AnnotationGUI> alist = new ArrayList<AnnotationGUI>();
				if (moduleGroup.areAnnotationsVisible()) {
					for (AnnotationGUI a : annotations) {
						if (selectionRect.intersects(a.getBounds())) {
							alist.add(a);
						}
					}
				}
				selectionRect = null;
				// The rectangle replaces the selection, and both setters update the menu and
				// repaint.
				setSelectedModules(list);
				setSelectedAnnotations(alist);
			} else if (moved && workflow != null) {
				// A move is marked modified once, at release; positions were changed during the
				// drag without commands.
				workflow.setModified(true);
			}
			// An Alt-click on a single selected, unmoved module that is not a smartline toggles
			// its overview box.
			if (selectedModules.size() == 1 && !moved) {
				ModuleGUI m = selectedModules.iterator().next();
				if (!(m instanceof SmartlineModuleGUI) && e.getClickCount() == 1 && e.isAltDown()) {
					m.setShowOverviewBox(!m.isShowOverviewBox());
				}
			}
			moved = false;
			repaint();
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// Only left double-clicks act, and only when there is a workflow.
			if (e.getClickCount() != 2 || workflow == null || !SwingUtilities.isLeftMouseButton(e)) {
				return;
			}
			Point p = toModel(e);
			// Groups are checked in their own pass first, so a double-click on a group always
			// opens it instead of an editor.
			for (ModuleGUI m : moduleGUIs) {
				if (m.contains(p.x, p.y) && m instanceof ModuleGroupGUI) {
					// Switches the workflow's view to the group's own painter, which the group GUI
					// keeps for as long as it exists.
					workflow.setCurrentModuleGroupPainter(m.getModuleGroupPainter());
					return;
				}
			}
			for (ModuleGUI m : moduleGUIs) {
				if (m.contains(p.x, p.y) && !(m instanceof SmartlineModuleGUI)) {
					// While execution status shows, the status tab of the execution log opens
					// instead of the editor.
					if (workflow.isShowingExecutionStatus()) {
						workflow.getExecutionLogDialog().display(m, ExecutionLogDialog.TAB_STATUS);
					} else {
						editModule(m);
					}
					return;
				}
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			Point p = toModel(e);
			ModuleOverviewBox box = getModuleOverviewBox();
			if (box != null && box.mouseMoved(p.x, p.y)) {
				repaint();
				return;
			}
			// Reset on every move; of the visible annotations under the point, the last in list
			// order becomes hovered.
			hoveredAnnotation = null;
			if (moduleGroup.areAnnotationsVisible()) {
				for (AnnotationGUI a : annotations) {
					if (a.getBounds().contains(p)) {
						hoveredAnnotation = a;
					}
				}
			}
			Object target = null;
			// The last module in list order with a node or body under the point wins, and a node
			// wins over its own module's body.
			for (ModuleGUI m : moduleGUIs) {
				ModuleConnectNode n = m.connectNodeContains(p.x, p.y);
				if (n != null) {
					target = n;
				} else if (m.contains(p.x, p.y)) {
					target = m;
				}
			}
			if (target != null) {
				popupManager.setTarget(target, p.x, p.y);
			} else if (!popupManager.insideThumbnail(p.x, p.y)) {
				// The current target is kept while the pointer is inside the thumbnail.
				popupManager.clearTarget();
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			// The target is kept while a thumbnail shows.
			if (!popupManager.isShowingThumbnail()) {
				popupManager.clearTarget();
			}
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// Keys do nothing on a read-only workflow but still work when there is no workflow.
			if (workflow != null && !workflow.isEditable()) {
				return;
			}
			int code = e.getKeyCode();
			// Backspace acts like Delete.
			if (code == KeyEvent.VK_DELETE || code == KeyEvent.VK_BACK_SPACE) {
				// A selected connection is removed on its own; modules and annotations are deleted
				// only when no connection is selected.
				if (selectedConnection != null) {
					addCommand(new RemoveConnectionCommand(ModuleGroupPainter.this, selectedConnection));
					selectedConnection = null;
				} else if (!selectedModules.isEmpty() || !selectedAnnotations.isEmpty()) {
					List<WorkflowItem> items = new ArrayList<WorkflowItem>(selectedModules);
					items.addAll(selectedAnnotations);
					// The selection is cleared before the command runs, so nothing selected refers
					// to a deleted item.
					clearSelection();
					addCommand(new DeleteWorkflowItemListCommand(ModuleGroupPainter.this, items));
				}
				selectionChanged();
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}

		@Override
		public void keyTyped(KeyEvent e) {
		}
	}
}
