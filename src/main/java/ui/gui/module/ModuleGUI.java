package ui.gui.module;

import data.Position;
import data.WorkflowItem;
import data.module.Module;
import data.parameter.Parameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Set;

import ui.common.ModuleExecutionStatus;
import ui.gui.AnnotationGUI;
import ui.gui.PopupDescriptionBox;

/**
 * Drawable form of a workflow module. ModuleConnectNode relies on several points here.
 * getOrientation() returns 0 or 1: 0 is the default and rotates node labels, and 1 lays them flat.
 * getParentModuleGroupPainter() may be null. isSelected() also tints the module's nodes. getX(),
 * getY() and setPosition() are used to move smartline modules when a connected node moves.
 * MODULESHAPE_RECTANGLE doubles as the default node orientation, 0.
 */
public interface ModuleGUI extends Comparable<ModuleGUI>, WorkflowItem {

    /**
     * Module graphical shape
     */
    public final static int MODULESHAPE_RECTANGLE = 0, MODULESHAPE_CIRCLE = 1;

    /**
     * Does this module contain the given rectangle
     *
     * @param x
     * @param y
     * @param width
     * @param height
     * @return
     */
    public boolean contains(float x, float y, float width, float height);

    /**
     * Does this module contain (x, y)
     *
     * @param x
     * @param y
     * @return
     */
    public boolean contains(float x, float y);

    /**
     * Does this module contain (x, y)
     *
     * @param x
     * @param y
     * @return
     */
    public boolean contains(int x, int y);

    /**
     * Does this module contain point
     *
     * @param point
     * @return
     */
    public boolean contains(Point2D point);

    /**
     * Does this module contain 'rect'
     *
     * @param rect
     * @return
     */
    public boolean contains(Rectangle2D rect);

    /**
     * Is connect node contained within this GUI?
     *
     * @param node
     * @return
     */
    public boolean containsNode(ModuleConnectNode node);

    /**
     * Check if given (x, y) position is a connection node
     *
     * @param x
     * @param y
     * @return
     */
    public ModuleConnectNode connectNodeContains(double x, double y);

    // checks whether the module has an error during execution
    public boolean hasError();

    /**
     * Read together with getIterations().
     */
    public boolean hasIterations();

    /**
     * Does this module intersect 'rect'
     *
     * @param rect
     * @return
     */
    public boolean intersects(Rectangle2D rect);

    /**
     * Is animating
     *
     * @return
     */
    public boolean isAnimating();

    /**
     * Is executing
     *
     * @return
     */
    public boolean isExecuting();

    public boolean isIncomplete();
        
    /**
     * Is redraw needed?
     *
     * @return
     */
    public boolean isRedrawNeeded();

    /**
     * Is selected
     *
     * @return
     */
    public boolean isSelected();

    /**
     * Is showing execution status
     *
     * @return
     */
    public boolean isShowingExecutionStatus();

    /**
     * Is showing overview box
     *
     * @return
     */
    public boolean isShowOverviewBox();
    
    /**
     * Get the icon for this AbstractModuleGUI
     *
     * @return
     */
    public BufferedImage getIcon();

    /**
     * The colour the module is filled with
     *
     * @return
     */
    public Color getFillColor();

    /**
     * The colour of the module's outline
     *
     * @return
     */
    public Color getOutlineColor();

    /**
     * The colour of the module's name
     *
     * @return
     */
    public Color getLabelColor();

    /**
     * Get the status colour of the module
     *
     * @return
     */
    public Color getStatusColor();

    /**
     * Get height Not the overall size
     *
     * @return Height
     */
    public int getHeight();

    /**
     * Get orientation
     *
     * @return
     */
    public int getOrientation();

    /**
     * Get previous orientation
     *
     * @return
     */
    public int getPreviousOrientation();

    /**
     * Get width Not the overall size
     *
     * @return Width
     */
    public int getWidth();

    /**
     * Get x
     *
     * @return
     */
    public int getX();

    /**
     * Get y
     *
     * @return
     */
    public int getY();

    /**
     * Get previous x
     *
     * @return
     */
    public int getPreviousX();

    /**
     * Get previous y
     *
     * @return
     */
    public int getPreviousY();

    /**
     * Set nearest annotation (if not null)
     *
     * @param annotation
     */
    public void setNearestAnnotation(AnnotationGUI annotation);

    /**
     * Get nearest annotation (if not null)
     *
     * @return
     */
    public AnnotationGUI getNearestAnnotation();

    /**
     * Set nearest annotation position
     *
     * @param pos_x
     * @param pos_y
     */
    public void setNearestAnnotationPosition(int pos_x, int pos_y);

    /**
     * Paired with getNearestAnnotationPreviousY(). Both refer to the annotation set with
     * setNearestAnnotation.
     */
    public int getNearestAnnotationPreviousX();

    public int getNearestAnnotationPreviousY();

    /**
     * Get connect nodes
     *
     * @return
     */
    public Map<Parameter, ModuleConnectNode> getConnectNodes();

    /**
     * Get module
     *
     * @return
     */
    public Module getModule();

    /**
     * Get connect node by identifier
     *
     * @param id
     * @return
     */
    public ModuleConnectNode getConnectNodeByID(String id);

    /**
     * Get connect node by name
     *
     * @param name
     * @return
     */
    public ModuleConnectNode getConnectNodeByName(String name);

    /**
     * Return node for parameter
     *
     * @param parameter
     * @return
     */
    public ModuleConnectNode getNode(Parameter parameter);

    /**
     * Get the execution status of a module or module group from a module id and
     * the status type.
     *
     * @param status_type The status type to getExecutionStatus (Modules can
     * have multiple status types through loops and modulegroups)
     *
     * @return The execution status of the module and corresponding status type
     */
    public ModuleExecutionStatus getExecutionStatus(String status_type);

    /**
     * Get module group painter
     *
     * @return
     */
    public ModuleGroupPainter getModuleGroupPainter();

    /**
     * Get parent module group painter
     *
     * @return
     */
    public ModuleGroupPainter getParentModuleGroupPainter();

    /**
     * Get the progress animation corresponding to this module
     *
     * @return
     */
    public ModuleGUIProgress getProgressAnimation();

    /**
     * Set popup box
     *
     * @param box
     */
    public void setPopupDescriptionBox(PopupDescriptionBox box);

    /**
     * Get popup box
     *
     * @return
     */
    public PopupDescriptionBox getPopupDescriptionBox();

    /**
     * Get overview box display in low-detail mode
     *
     * @return
     */
    public ModuleOverviewBox getOverviewBox();

    /**
     * Overrides WorkflowItem.getPosition().
     */
    @Override
    public Position getPosition();

    /**
     * getWidth() and getHeight() exclude part of the module's full size. Code that needs the whole
     * area must pick among the three bounds below.
     */
    public Rectangle getAnimationBounds();

    public Rectangle getBounds();

    public Rectangle getOverallBounds();

    /**
     * Get status message
     *
     * @param type
     * @return 
     */
    public String getStatus(int type);

    /**
     * Get status message
     *
     * @param status_type
     * @return 
     */
    public String getStatusDescription(String status_type);

    /**
     * Add a connect node
     *
     * @param node
     */
    public void addNode(ModuleConnectNode node);

    /**
     * Remove node
     *
     * @param parameter
     */
    public void removeNode(Parameter parameter);

    /**
     * Set whether the module is executing
     *
     * @param executing
     */
    public void setExecuting(boolean executing);

    /**
     * Set module
     *
     * @param module
     */
    public void setModule(Module module);

    /**
     * Set orientation
     *
     * @param new_orientation
     */
    public void setOrientation(int new_orientation);

    /**
     * Set position
     *
     * @param x
     * @param y
     */
    @Override
    public void setPosition(int x, int y);

    /**
     * Set whether redraw is needed
     *
     * @param redraw_needed
     */
    public void setRedrawNeeded(boolean redraw_needed);

    /**
     * Set selected
     *
     * @param selected
     */
    public void setSelected(boolean selected);

    /**
     * Set whether to show the status text on the parent mgui labels across the
     * top of the module
     *
     * @param showStatusText Whether to show the execution status of the module
     * or not
     */
    public void setShowExecutionStatus(boolean showStatusText);

    /**
     * Set to show the quickview box for the module execution status This box is
     * shown instead of the ModuleGUI which draws all of this module's labels
     * (the status, file name and merge points)
     *
     * @param showQuickViewBox Whether to show the execution status of the
     * module or not
     */
    public void setShowOverviewBox(boolean showQuickViewBox);

    /**
     * Set state of module (e.g. RUNNING, READY, DONE, ITERATION, MERGE)
     *
     * @param new_state
     * @param status_label_safe
     */
    public void setState(String new_state, int status_label_safe);

    /**
     * Set status mode
     *
     * @param new_state
     */
    public void setStatusMode(int new_state);

    /**
     * Set status
     *
     * @param type
     * @param status_label
     */
    public void setStatus(int type, String... status_label);

    /**
     * Set status
     *
     * @param status
     * @param status_label
     */
    public void setStatus(int status, String status_label);

    /**
     * Get iterations
     *
     * @return
     */
    public Set<String> getIterations();

    /**
     * Clear the execution status maps
     */
    public void clearExecutionStatusMap();

    /**
     * Start animating
     */
    public void startAnimation();

    /**
     * Stop animating
     */
    public void stopAnimation();

    /**
     * Draw
     *
     * @param g2
     */
    public void draw(Graphics2D g2);

    /**
     * Update connect nodes
     */
    public void updateConnectNodes();

    /**
     * Update module-specific properties (such as dimensions, parameters, etc.)
     */
    public void updateModule();

    /**
     * Takes the text directly, unlike the typed setStatus variants.
     */
    public void updateStatusLabel(String status_text);

    /**
     * Update
     */
    public void update();

    /**
     * Release
     *
     */
    public void release();

}
