/*
 * Holds one module's state on the canvas: its box position and size, its connection nodes keyed by
 * parameter, the execution status of each iteration, and flags for selection, animation, overview
 * box and diff display. Position, orientation and parameter changes all lead to
 * updateConnectNodes, which sizes the box to its fuller edge and lays the nodes out along both
 * edges. setState records a state, turns on the status display and refreshes the drawn label. Most
 * changes raise redraw_needed, which draw clears.
 */
package ui.gui.module;

import data.Position;
import data.Variable;
import data.module.Module;
import data.parameter.Parameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ui.common.ModuleExecutionStatus;
import ui.gui.AnnotationGUI;
import ui.gui.FontManager;
import ui.gui.PopupDescriptionBox;
import ui.gui.javazui.FontTools;

/**
 * The drawing of one module on the canvas: a rounded box with the module's name, its input nodes
 * on the top edge (left edge when rotated) and its output nodes on the bottom (right) edge, and
 * the execution state of each iteration.
 */
public abstract class AbstractModuleGUI implements ModuleGUI {

	public static final int WIDTH = 130;
	public static final int HEIGHT = 44;
	/**
	 * Distance between neighbouring nodes along an edge; the box grows once the nodes need more
	 * than its default length.
	 */
	private static final int NODE_SPACING = 20;
	/**
	 * Key under which the module-wide status, the null iteration, is stored, since key() maps null
	 * to it for both status maps.
	 */
	private static final String NO_ITERATION = "";

	protected Module module;
	protected final ModuleGroupPainter parentMGP;
	protected int x;
	protected int y;
	protected int width = WIDTH;
	protected int height = HEIGHT;
	protected int orientation = MODULESHAPE_RECTANGLE;
	/**
	 * Coordinates held before the last setPosition, readable through getPreviousX and
	 * getPreviousY.
	 */
	private int previous_x;
	private int previous_y;
	private int previous_orientation = MODULESHAPE_RECTANGLE;
	private AnnotationGUI nearest_annotation;
	private int nearest_annotation_previous_x;
	private int nearest_annotation_previous_y;

	protected final Map<Parameter, ModuleConnectNode> connect_nodes = new LinkedHashMap<Parameter, ModuleConnectNode>();
	/**
	 * Linked maps keep iterations in first-seen order, which is the order getIterations returns.
	 */
	private final Map<String, ModuleExecutionStatus> execution_status = new LinkedHashMap<String, ModuleExecutionStatus>();
	/**
	 * Label cached per iteration by updateStatusLabel; getStatusDescription prefers it to the
	 * state's computed label.
	 */
	private final Map<String, String> status_labels = new LinkedHashMap<String, String>();
	private final ModuleGUIProgress progress = new ModuleGUIProgress();
	private final ModuleDiffGUI diff_status;
	private ModuleOverviewBox overview_box;
	private PopupDescriptionBox popup_description_box;

	private boolean selected = false;
	private boolean executing = false;
	private boolean animating = false;
	private boolean show_execution_status = false;
	private boolean show_overview_box = false;
	private boolean redraw_needed = true;
	private boolean show_diff = false;
	private String corresponding_module_id;
	private int status_mode = 0;
	private String status_text = "";

	protected Color fillColour = new Color(225, 230, 245);
	protected Color outlineColour = new Color(117, 133, 193);
	protected Color labelColour = new Color(40, 40, 60);

	public AbstractModuleGUI(Module module, ModuleGroupPainter parentMGP) {
		this.module = module;
		this.parentMGP = parentMGP;
		Position p = module.getPosition();
		if (p != null) {
			x = p.x;
			y = p.y;
		}
		// The previous position starts equal to the current one, so before any move the two match.
		previous_x = x;
		previous_y = y;
		// The diff marker is sized from the default width rather than the actual one, and it is
		// drawn centred on the box.
		diff_status = new ModuleDiffGUI(WIDTH / 2.0f + 10);
		// Builds the nodes only once the position is known, because placing them reads x and y.
		updateModule();
	}

	// ---- geometry

	@Override
	public boolean contains(float cx, float cy, float cw, float ch) {
		// All contains tests use the box alone, so parts of nodes sticking out past its edges
		// don't count.
		return getBounds().contains(cx, cy, cw, ch);
	}

	@Override
	public boolean contains(float cx, float cy) {
		return getBounds().contains(cx, cy);
	}

	@Override
	public boolean contains(int cx, int cy) {
		return getBounds().contains(cx, cy);
	}

	@Override
	public boolean contains(Point2D point) {
		return getBounds().contains(point);
	}

	@Override
	public boolean contains(Rectangle2D rect) {
		return getBounds().contains(rect);
	}

	@Override
	public boolean intersects(Rectangle2D rect) {
		// Unlike contains, this uses the overall bounds, so a rectangle touched only by a node
		// still counts as intersecting.
		return getOverallBounds().intersects(rect);
	}

	@Override
	public int getX() {
		return x;
	}

	@Override
	public int getY() {
		return y;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getPreviousX() {
		return previous_x;
	}

	@Override
	public int getPreviousY() {
		return previous_y;
	}

	@Override
	public int getOrientation() {
		return orientation;
	}

	@Override
	public int getPreviousOrientation() {
		return previous_orientation;
	}

	@Override
	public Position getPosition() {
		return module.getPosition();
	}

	@Override
	public void setPosition(int new_x, int new_y) {
		// The old position is saved before being overwritten, so getPreviousX and getPreviousY
		// report where the module was.
		previous_x = x;
		previous_y = y;
		x = new_x;
		y = new_y;
		// Keeps the module's own position in step, then lays the nodes out again at the new spot.
		module.setPosition(new_x, new_y);
		updateConnectNodes();
		redraw_needed = true;
	}

	@Override
	public void setOrientation(int new_orientation) {
		previous_orientation = orientation;
		orientation = new_orientation;
		// Nodes take the new orientation first, because updateConnectNodes places them according
		// to it.
		for (ModuleConnectNode node : connect_nodes.values()) {
			node.setOrientation(new_orientation);
		}
		updateConnectNodes();
	}

	@Override
	public Rectangle getBounds() {
		return new Rectangle(x, y, width, height);
	}

	@Override
	public Rectangle getOverallBounds() {
		Rectangle r = getBounds();
		for (ModuleConnectNode node : connect_nodes.values()) {
			r.add(new Rectangle(node.x, node.y, node.width, node.height));
		}
		// Joins the box with every node's rectangle, then adds 6 px on each side: a 130 x 44 box
		// with a 10 px node starting 5 px above its top gives 142 x 61.
		r.grow(6, 6);
		return r;
	}

	@Override
	public Rectangle getAnimationBounds() {
		Rectangle r = getBounds();
		// The box plus 8 px on each side, leaving the nodes out.
		r.grow(8, 8);
		return r;
	}

	@Override
	public int compareTo(ModuleGUI other) {
		String a = module.getName() == null ? "" : module.getName();
		String b = other.getModule().getName() == null ? "" : other.getModule().getName();
		// Orders by name ignoring case, treating a null name as empty; equal names fall back to
		// the IDs when both are set, and otherwise compare equal.
		int c = a.compareToIgnoreCase(b);
		if (c == 0 && module.getID() != null && other.getModule().getID() != null) {
			c = module.getID().compareTo(other.getModule().getID());
		}
		return c;
	}

	// ---- annotations kept next to the module by the automatic layout

	@Override
	public void setNearestAnnotation(AnnotationGUI annotation) {
		nearest_annotation = annotation;
	}

	@Override
	public AnnotationGUI getNearestAnnotation() {
		return nearest_annotation;
	}

	@Override
	public void setNearestAnnotationPosition(int pos_x, int pos_y) {
		if (nearest_annotation == null) {
			return;
		}
		// Saves the annotation's old spot before moving it, so it can be read back; with no
		// nearest annotation nothing happens.
		nearest_annotation_previous_x = nearest_annotation.x;
		nearest_annotation_previous_y = nearest_annotation.y;
		nearest_annotation.setPosition(pos_x, pos_y);
	}

	@Override
	public int getNearestAnnotationPreviousX() {
		return nearest_annotation_previous_x;
	}

	@Override
	public int getNearestAnnotationPreviousY() {
		return nearest_annotation_previous_y;
	}

	// ---- connection nodes

	@Override
	public Map<Parameter, ModuleConnectNode> getConnectNodes() {
		// Returns the live map, so changes made through it alter this module's nodes directly.
		return connect_nodes;
	}

	@Override
	public boolean containsNode(ModuleConnectNode node) {
		return connect_nodes.containsValue(node);
	}

	@Override
	public ModuleConnectNode connectNodeContains(double px, double py) {
		for (ModuleConnectNode node : connect_nodes.values()) {
			// Returns the first node, in map order, whose area holds the point, or null if none
			// does.
			if (node.contains(px, py)) {
				return node;
			}
		}
		return null;
	}

	@Override
	public ModuleConnectNode getConnectNodeByID(String id) {
		for (ModuleConnectNode node : connect_nodes.values()) {
			// Nodes without a parameter are skipped; a null id throws.
			if (node.getParameter() != null && id.equals(node.getParameter().getID())) {
				return node;
			}
		}
		return null;
	}

	@Override
	public ModuleConnectNode getConnectNodeByName(String name) {
		for (ModuleConnectNode node : connect_nodes.values()) {
			if (node.getParameter() != null && name.equals(node.getParameter().getName())) {
				return node;
			}
		}
		return null;
	}

	@Override
	public ModuleConnectNode getNode(Parameter parameter) {
		return connect_nodes.get(parameter);
	}

	@Override
	public void addNode(ModuleConnectNode node) {
		// Keyed by the node's parameter, so a second node for the same parameter replaces the
		// first; placement only changes on the next updateConnectNodes.
		connect_nodes.put(node.getParameter(), node);
	}

	@Override
	public void removeNode(Parameter parameter) {
		connect_nodes.remove(parameter);
	}

	/**
	 * Whether a parameter gets a node: enabled parameters do.
	 */
	protected boolean showsNode(Parameter p) {
		return p.isEnabled();
	}

	/**
	 * Places the nodes along the input and output edges.
	 */
	@Override
	public void updateConnectNodes() {
		List<ModuleConnectNode> inputs = new ArrayList<ModuleConnectNode>();
		List<ModuleConnectNode> outputs = new ArrayList<ModuleConnectNode>();
		for (ModuleConnectNode node : connect_nodes.values()) {
			// A node with no parameter is laid out on the output side.
			if (node.getParameter() != null && node.getParameter().isInput()) {
				inputs.add(node);
			} else {
				outputs.add(node);
			}
		}
		// The box length follows the fuller edge: 7 inputs and 3 outputs give 7 * 20 + 10 = 150,
		// wider than 130, while 6 or fewer keep the default.
		int n = Math.max(inputs.size(), outputs.size());
		if (orientation == MODULESHAPE_RECTANGLE) {
			width = Math.max(WIDTH, n * NODE_SPACING + 10);
			// The other dimension is reset to its default each time, so after a change of
			// orientation the box keeps no stretch from before.
			height = HEIGHT;
		} else {
			width = WIDTH;
			height = Math.max(HEIGHT, n * NODE_SPACING + 10);
		}
		placeNodes(inputs, true);
		placeNodes(outputs, false);
		redraw_needed = true;
	}

	private void placeNodes(List<ModuleConnectNode> nodes, boolean input) {
		for (int i = 0; i < nodes.size(); i++) {
			ModuleConnectNode node = nodes.get(i);
			int nx;
			int ny;
			if (orientation == MODULESHAPE_RECTANGLE) {
				// The first node sits 8 px in from the corner, then one every 20 px; inputs are
				// centred on the top edge, outputs on the bottom edge.
				nx = x + 8 + i * NODE_SPACING;
				ny = input ? y - node.height / 2 : y + height - node.height / 2;
			} else {
				// Rotated shape: inputs are centred on the left edge and outputs on the right,
				// stepping down from 8 px below the top.
				nx = input ? x - node.width / 2 : x + width - node.width / 2;
				ny = y + 8 + i * NODE_SPACING;
			}
			node.setPosition(nx, ny);
		}
	}

	/**
	 * Brings the nodes in line with the module's parameters, keeping existing nodes (and their
	 * lines).
	 */
	@Override
	public void updateModule() {
		// Copies the current nodes, so a parameter seen before keeps its node object and whatever
		// is attached to it.
		Map<Parameter, ModuleConnectNode> old = new LinkedHashMap<Parameter, ModuleConnectNode>(connect_nodes);
		connect_nodes.clear();
		for (Parameter p : module.getParameters()) {
			// Parameters that showsNode rejects, by default the disabled ones, are left out, and
			// any node they had is dropped from the map.
			if (!showsNode(p)) {
				continue;
			}
			ModuleConnectNode node = old.get(p);
			if (node == null) {
				node = new ModuleConnectNode(this, p);
				// A new node takes the current orientation, while an existing one only refreshes
				// its satisfied state.
				node.setOrientation(orientation);
			} else {
				node.updateSatisfied();
			}
			connect_nodes.put(p, node);
		}
		// Lays out and resizes after the rebuild, then refreshes the parameter list of any
		// overview box.
		updateConnectNodes();
		if (overview_box != null) {
			overview_box.updateParameterBox();
		}
	}

	@Override
	public void update() {
		updateModule();
	}

	// ---- state

	@Override
	public Module getModule() {
		return module;
	}

	@Override
	public void setModule(Module module) {
		this.module = module;
		updateModule();
	}

	@Override
	public ModuleGroupPainter getModuleGroupPainter() {
		return null;
	}

	@Override
	public ModuleGroupPainter getParentModuleGroupPainter() {
		return parentMGP;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		redraw_needed = true;
	}

	@Override
	public boolean isExecuting() {
		return executing;
	}

	@Override
	public void setExecuting(boolean executing) {
		this.executing = executing;
	}

	@Override
	public boolean isAnimating() {
		return animating;
	}

	@Override
	public void startAnimation() {
		animating = true;
	}

	@Override
	public void stopAnimation() {
		animating = false;
		// Stopping also resets the progress animation.
		progress.reset();
	}

	/**
	 * One animation step; called by the workflow animator.
	 */
	public void animate() {
		if (animating) {
			// Advances only while animating, so calls between animations do nothing.
			progress.step();
		}
	}

	@Override
	public ModuleGUIProgress getProgressAnimation() {
		return progress;
	}

	@Override
	public boolean isRedrawNeeded() {
		return redraw_needed;
	}

	@Override
	public void setRedrawNeeded(boolean redraw_needed) {
		this.redraw_needed = redraw_needed;
	}

	@Override
	public boolean isShowingExecutionStatus() {
		return show_execution_status;
	}

	@Override
	public void setShowExecutionStatus(boolean show) {
		show_execution_status = show;
	}

	@Override
	public boolean isShowOverviewBox() {
		return show_overview_box;
	}

	@Override
	public void setShowOverviewBox(boolean show) {
		show_overview_box = show;
		// The box is made on first show and kept after hiding, so its parameter box is refreshed
		// even while hidden.
		if (show && overview_box == null) {
			overview_box = new ModuleOverviewBox(this);
		}
		if (overview_box != null) {
			overview_box.updateParameterBox();
		}
	}

	@Override
	public ModuleOverviewBox getOverviewBox() {
		return overview_box;
	}

	@Override
	public void setPopupDescriptionBox(PopupDescriptionBox box) {
		popup_description_box = box;
	}

	@Override
	public PopupDescriptionBox getPopupDescriptionBox() {
		return popup_description_box;
	}

	public void setShowDiff(boolean show_diff) {
		this.show_diff = show_diff;
	}

	public ModuleDiffGUI getDiffStatus() {
		return diff_status;
	}

	public void setCorrespondingModuleID(String id) {
		corresponding_module_id = id;
	}

	// ---- execution status per iteration; a null iteration is the module as a whole

	private static String key(String iteration) {
		return iteration == null ? NO_ITERATION : iteration;
	}

	@Override
	public ModuleExecutionStatus getExecutionStatus(String iteration) {
		String k = key(iteration);
		ModuleExecutionStatus status = execution_status.get(k);
		if (status == null) {
			// Created on first request, so asking about an unseen iteration also adds it; the
			// status is built with the module's parent.
			status = new ModuleExecutionStatus(module.getParentModule());
			execution_status.put(k, status);
		}
		return status;
	}

	@Override
	public void setState(String iteration, int state) {
		getExecutionStatus(iteration).setState(state);
		// Any state change turns the status display on, so from then on draw uses the status
		// colour and text.
		show_execution_status = true;
		updateStatusLabel(iteration);
	}

	@Override
	public Set<String> getIterations() {
		if (execution_status.isEmpty()) {
			// Seeds the module-wide entry so the set is never empty: a module that has not run
			// reports just the "" key.
			getExecutionStatus(null);
		}
		return new LinkedHashSet<String>(execution_status.keySet());
	}

	@Override
	public boolean hasIterations() {
		// Only more than one entry counts as iterations; the single module-wide entry alone does
		// not.
		return execution_status.size() > 1;
	}

	@Override
	public void clearExecutionStatusMap() {
		// The labels and the drawn text are cleared as well, while show_execution_status keeps its
		// value.
		execution_status.clear();
		status_labels.clear();
		status_text = "";
	}

	@Override
	public boolean hasError() {
		for (ModuleExecutionStatus s : execution_status.values()) {
			// State 8 is the one getStatus labels Failed; any single iteration in that state is
			// enough.
			if (s.getState() == 8) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isIncomplete() {
		for (ModuleConnectNode node : connect_nodes.values()) {
			Parameter p = node.getParameter();
			// A required input with no connection counts as incomplete unless one of its values
			// has non-empty raw text; optional inputs, connected inputs and outputs never do.
			if (p != null && p.isInput() && p.isRequired() && p.getConnections().isEmpty()) {
				boolean has_value = false;
				for (Variable v : p.getValues()) {
					if (v.getRawValue() != null && !v.getRawValue().isEmpty()) {
						has_value = true;
					}
				}
				if (!has_value) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The label of an execution state.
	 */
	@Override
	public String getStatus(int type) {
		// -1 and any code not listed give an empty label.
		switch (type) {
		case -1:
			return "";
		case 0:
			return "Waiting";
		case 1:
			return "Cancelled";
		case 2:
			return "Running";
		case 5:
			return "Validating";
		case 7:
			return "Paused";
		case 8:
			return "Failed";
		case 9:
			return "Stopped";
		case 10:
			return "Skipped";
		case 13:
			return "Completed";
		case 15:
			return "Completed with warnings";
		case 16:
			return "Restarting";
		default:
			return "";
		}
	}

	@Override
	public String getStatusDescription(String iteration) {
		String label = status_labels.get(key(iteration));
		// A cached, non-empty label wins; otherwise the state's label is computed, which also
		// creates the iteration's status if it was missing.
		if (label != null && !label.isEmpty()) {
			return label;
		}
		return getStatus(getExecutionStatus(iteration).getState());
	}

	@Override
	public void setStatusMode(int new_state) {
		status_mode = new_state;
	}

	@Override
	public void setStatus(int type, String... status_label) {
		status_mode = type;
		StringBuilder sb = new StringBuilder();
		for (String s : status_label) {
			// Joins the labels with single spaces, so ("3", "of", "5") gives "3 of 5", and no
			// labels give an empty text.
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(s);
		}
		status_text = sb.toString();
	}

	@Override
	public void setStatus(int status, String status_label) {
		status_mode = status;
		status_text = status_label;
	}

	@Override
	public void updateStatusLabel(String iteration) {
		// Caches the label for this iteration and makes it the drawn text, so the text shows
		// whichever iteration was updated last.
		status_labels.put(key(iteration), getStatus(getExecutionStatus(iteration).getState()));
		status_text = status_labels.get(key(iteration));
		redraw_needed = true;
	}

	/**
	 * Colour of the most telling state among the iterations: failed, running, paused, stopped,
	 * completed.
	 */
	@Override
	public Color getStatusColor() {
		// Notes which kinds of state occur among all iterations; the checks below go by priority,
		// so one failed iteration colours the whole module red even while others run.
		boolean running = false, paused = false, stopped = false, completed = false;
		for (ModuleExecutionStatus s : execution_status.values()) {
			int st = s.getState();
			if (st == 2 || st == 16) {
				running = true;
			}
			if (st == 7) {
				paused = true;
			}
			if (st == 1 || st == 9) {
				stopped = true;
			}
			if (st == 13 || st == 15) {
				completed = true;
			}
		}
		if (hasError()) {
			return new Color(220, 90, 90);
		} else if (running) {
			return new Color(120, 190, 120);
		} else if (paused) {
			return new Color(230, 200, 90);
		} else if (stopped) {
			return new Color(180, 180, 180);
		} else if (completed) {
			return new Color(90, 150, 220);
		}
		// With no recognised state, for example only waiting or validating, the normal fill is
		// kept.
		return fillColour;
	}

	@Override
	public Color getFillColor() {
		return fillColour;
	}

	@Override
	public Color getOutlineColor() {
		return outlineColour;
	}

	@Override
	public Color getLabelColor() {
		return labelColour;
	}

	@Override
	public BufferedImage getIcon() {
		return null;
	}

	@Override
	public String toString() {
		String name = module.getName();
		return name == null || name.isEmpty() ? String.valueOf(module.getID()) : name;
	}

	// ---- drawing

	protected String getLabel() {
		return module.getName() == null ? "" : module.getName();
	}

	@Override
	public void draw(Graphics2D g2) {
		// The diff marker is drawn first, behind the box; it is centred by translating to the box
		// centre, and the transform is restored afterwards.
		if (show_diff && diff_status.getColor() != null) {
			AffineTransform t = g2.getTransform();
			g2.translate(x + width / 2.0, y + height / 2.0);
			diff_status.draw(g2);
			g2.setTransform(t);
		}
		RoundRectangle2D.Float shape = new RoundRectangle2D.Float(x, y, width, height, 12, 12);
		// The fill takes the status colour only once the execution status display is on.
		g2.setColor(show_execution_status ? getStatusColor() : fillColour);
		g2.fill(shape);
		g2.setStroke(new BasicStroke(selected ? 3.0f : 1.5f));
		g2.setColor(selected ? ModuleConnectNode.colour_module_selected : outlineColour);
		g2.draw(shape);
		Font font = FontManager.getInstance().getFont("Gill Sans", Font.BOLD, 12);
		g2.setFont(font);
		g2.setColor(labelColour);
		// The name is cut to the box width less 10 px and centred across the box, with its
		// baseline 4 px below the middle.
		String label = FontTools.truncateEnd(getLabel(), font, width - 10);
		g2.drawString(label, x + (width - FontTools.getStringWidth(font, label)) / 2, y + height / 2 + 4);
		if (show_execution_status && status_text != null && !status_text.isEmpty()) {
			Font small = FontManager.getInstance().getFont("Gill Sans", Font.PLAIN, 10);
			g2.setFont(small);
			// The status text sits at the lower-left corner, under the name.
			g2.drawString(status_text, x + 6, y + height - 5);
		}
		if (animating) {
			progress.draw(g2, x, y, width, height);
		}
		// Nodes are drawn last, so they stay on top of the box edge they straddle.
		for (ModuleConnectNode node : connect_nodes.values()) {
			node.draw(g2);
		}
		// Cleared after painting; any setter that raises it again asks for the next repaint.
		redraw_needed = false;
	}

	@Override
	public void release() {
		// Releases each node, then empties the map and drops the references to the nearest
		// annotation and the popup box.
		for (ModuleConnectNode node : connect_nodes.values()) {
			node.release();
		}
		connect_nodes.clear();
		nearest_annotation = null;
		popup_description_box = null;
	}
}
