/*
 * Represents one parameter of a module as a small clickable shape and draws it on the canvas,
 * holding the connection lines attached to it. A ModuleGUI creates the node, and setParameter
 * picks input or output type from the parameter. setPosition places it and rebuilds the shapes and
 * lines. draw then paints it, using its fill state, its selection state and the owning module's
 * state. The shape geometry lives in absolute coordinates, so every change of position, size or
 * type must go through updateShape before the next draw. The tooltip text is built from the
 * parameter's values and type, with long parts shortened around a " . . . " marker.
 */
package ui.gui.module;

import data.Filetype;
import data.Variable;
import data.module.ConditionalModule;
import data.parameter.ConcreteParameter;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import ui.gui.FontManager;
import ui.gui.javazui.UILabel;

/**
 * The graphical "connection node" that represents a connection parameter that
 * can be connected using a {@link ModuleConnectLine}
 */
public class ModuleConnectNode {

    /**
     * Connection node is invisible and disabled
     */
    public final static int MODULECONNECTTYPE_INVISIBLE = 0;
    
    /**
     * Connection node is an input parameter
     */
    public final static int MODULECONNECTTYPE_INPUT = 1;

    /**
     * Connection node is an output parameter
     */
    public final static int MODULECONNECTTYPE_OUTPUT = 2;

    /**
     * SmartLineModule node
     */
    public final static int MODULECONNECTTYPE_SMARTLINE = 3;

    /**
     * Has no branch of its own in updateShape or draw beyond those shared with the input and
     * smartline types; error nodes are filled red and labelled with the node name.
     */
    public final static int MODULECONNECTTYPE_ERROR = 5;

    // Graphical features
    public static Font node_status_font;
    
    /**
     * Top-left corner and size in canvas coordinates; width and height are 16 by default and 1 for
     * smartline nodes.
     */
    public int x;
    public int y;
    public int width;
    public int height;
    
    /**
     * Starts as MODULESHAPE_RECTANGLE (0); only the values 0 and 1 produce an output triangle in
     * updateShape.
     */
    private int orientation; // copied from parent ModuleGUI
    private int module_connect_type;
    
    /**
     * Hit area for contains. It is refreshed only in setPosition, so a size change made by
     * setSmartlineNode takes effect here after the next move.
     */
    private Rectangle bounds;
    /**
     * A java.awt.Shape, or null for invisible nodes; it is the outline drawn and filled by draw.
     */
    private Object draw_shape;
    /**
     * Larger ring around draw_shape, drawn only when the parameter is exported.
     */
    private Object export_shape;
    private Color nodeColour;
    /**
     * Static and created once, so all nodes share one highlight colour.
     */
    public static Color colour_module_selected;
    
    private BasicStroke thinStroke;
    
    // Logical features
    private String name;
    private ModuleGUI moduleGUI; // Parent GUI module to access status of module running
    private Parameter parameter;
    /**
     * Lines attached to this node; every line counts as a connection, so a non-empty list makes
     * draw fill the shape.
     */
    private List<ModuleConnectLine> connection_lines;

    private UILabel parameter_name_label;
    /**
     * Set whenever the position or parameter changes; draw resets the label text and position only
     * while this flag is true and labels are shown.
     */
    private boolean parameter_name_label_needs_update = false;

    /**
     * Recomputed by updateSatisfied from the parameter's cardinality and values; draw fills the
     * shape when it is true.
     */
    private boolean is_satisfied; // True if optional or if there is a value

    private boolean is_selected;

    /**
     * Smartline module node
     */
    private boolean smartline_node = false;

    /**
     * Constructor for ConcreteModuleGUI-related ModuleConnectNode
     *
     * @param _moduleGUI
     */
    public ModuleConnectNode(ModuleGUI _moduleGUI) {
        moduleGUI = _moduleGUI;
        // Reassigned on every construction, so all nodes end up sharing the font from the latest
        // constructor call.
        node_status_font = FontManager.getInstance().getFont("Gill Sans", Font.BOLD, 12);

        if (colour_module_selected == null) {
            colour_module_selected = new Color(200, 200, 40);
        }
        
        y = 0;
        x = 0;
        height = 16;
        width = 16;
        // Overwritten by the owner through setOrientation; until then the output triangle points
        // down.
        orientation = ModuleGUI.MODULESHAPE_RECTANGLE;
        is_satisfied = false;
        is_selected = false;
        name = "";
        
        parameter = null;
        connection_lines = new ArrayList<>();

        nodeColour = new Color(117, 133, 193);
        thinStroke = new BasicStroke(1);    
        bounds = new Rectangle(x, y, width, height);

        parameter_name_label = new UILabel();
        parameter_name_label.setFont(FontManager.getInstance().getFont("Gill Sans", Font.BOLD, 11));
        parameter_name_label.setColour(new Color(0.0f, 0.0f, 0.0f, 0.5f));
        parameter_name_label.setAutoResizeX(true);
                
        // A node built without a parameter stays invisible, and draw returns early, until
        // setParameter or setType gives it a type.
        module_connect_type = MODULECONNECTTYPE_INVISIBLE;
    }
    
    /**
     * Constructor for ConcreteModuleGUI-related ModuleConnectNode
     *
     * @param _moduleGUI
     * @param new_parameter
     */
    public ModuleConnectNode(ModuleGUI _moduleGUI, Parameter new_parameter) {
        // Chains to the one-argument constructor, so all defaults are in place before setParameter
        // builds the shape from them.
        this(_moduleGUI);
        setParameter(new_parameter);
    }

    /**
     * Set parameter
     *
     * @param new_parameter
     */
    public final void setParameter(Parameter new_parameter) {
        // The parameter must not be null, since its name and direction are read straight away.
        parameter = new_parameter;
        name = parameter.getName();
        // Every parameter that is not an input is treated as an output, so the node type is always
        // INPUT or OUTPUT after this call.
        if (parameter.isInput()) {
            module_connect_type = ModuleConnectNode.MODULECONNECTTYPE_INPUT;
        } else {
            module_connect_type = ModuleConnectNode.MODULECONNECTTYPE_OUTPUT;
        }

        // The shape depends on the type and the parameter just set, so it is rebuilt here; the
        // satisfied flag is refreshed for the new values.
        updateShape();
        updateSatisfied();
        
        parameter_name_label_needs_update = true;
    }

    /**
     * Set position of node
     *
     * @param new_x
     * @param new_y
     */
    public void setPosition(int new_x, int new_y) {
        // The offset is kept so that smartline modules attached to this node can be moved by part
        // of the same step below.
        int delta_x = new_x - x;
        int detla_y = new_y - y;

        x = new_x;
        y = new_y;
        // Lines are recalculated before the shapes are rebuilt, so they track the new x and y
        // rather than the old shapes.
        bounds.setBounds(x, y, width, height);
        for (ModuleConnectLine l : connection_lines) {
            l.calculateLines();
        }

        updateShape();

        parameter_name_label_needs_update = true;

        // update position, if node is attached to a smartline node
        for (ModuleConnectLine line : getConnectionLines()) {
            // A line may hold this node at either end, so the far end is whichever node is not
            // this one.
            ModuleConnectNode node = line.getNode1();
            if (node == this) {
                node = line.getNode2();
            }
            // Only smartline nodes drag their module along; ordinary neighbours stay put.
            if (!node.isSmartlineNode()) {
                continue;
            }
            ModuleGUI smart_mgui = node.getModuleGUI();
            int smart_mgui_x = smart_mgui.getX();
            int smart_mgui_y = smart_mgui.getY();
            // The smartline module moves half the distance, so it stays roughly midway between two
            // ends that move. Integer division truncates toward zero: a step of 5 moves it 2, and
            // a step of -5 moves it -2.
            smart_mgui.setPosition(smart_mgui_x + delta_x / 2, smart_mgui_y + detla_y / 2);
        }
    }
    
    /**
     * Set type of node (e.g. input, output or error)
     *
     * @param new_module_connect_type
     */
    public void setType(int new_module_connect_type) {
        // Type decides the shape family, so the shape is rebuilt; any type other than input,
        // error, smartline or output clears both shapes.
        module_connect_type = new_module_connect_type;
        updateShape();
    }
    
    /**
     * Set name
     *
     * @param new_name
     */
    public void setName(String new_name) {
        name = new_name;
    }

    /**
     * Set satisfied by having a connection or a default
     *
     * @param satisfied
     */
    public void setSatisfied(boolean satisfied) {
        is_satisfied = satisfied;
    }

    /**
     * Set selected
     *
     * @param selected
     */
    public void setSelected(boolean selected) {
        is_selected = selected;
    }

    /**
     * Set orientation of node (e.g. horizontal or vertical)
     *
     * @param new_orientation
     */
    public void setOrientation(int new_orientation) {
        orientation = new_orientation;
    }

    /**
     * Return tool tip
     *
     * @return
     */
    public String getToolTip() {
        // Produces text such as "mod.name=value | (Type) (Exported)", made of an optional module
        // ID, the name, the values, the type and the export marker.
        StringBuilder toolTip = new StringBuilder();
        // Inside a group GUI an exported parameter is prefixed with the ID of the module that owns
        // the concrete parameter it resolves to.
        if (moduleGUI instanceof ModuleGroupGUI && parameter instanceof ExportedParameter) {
            ExportedParameter ep = (ExportedParameter) parameter;
            ConcreteParameter cp = (ConcreteParameter) ep.getLinkedParameterResursive();
            toolTip.append(cp.getModule().getID());
            toolTip.append(".");
        }
        toolTip.append(parameter.getName());


        // value(s)
        List<Variable> values = parameter.getValues();
        // Values are joined with ", ". The trailing separator is then cut, so an empty list, or a
        // single empty value (just ", "), leaves val null and adds no "=" part.
        StringBuilder sb = new StringBuilder();
        for (Variable value : values) {
            sb.append(value.getRawValue()).append(", ");
        }
        String val = null;
        // Because sb always ends in ", " when not empty, dropping the last two characters removes
        // exactly that separator.
        if (sb.length() > 2) {
            val = sb.toString().substring(0, sb.length() - 2);
        }

        if (val != null) {
            // long values containing path information are shortened
            if (val.length() > 60) {
                // Keeps a head up to a "/" near the start and a tail from a "/" near the end. For
                // an 80-character value with a slash at 15 and one at 60, from is 16 and to is 60.
                // The result is val[0,16) + " . . . " + val[60,80).
                int len = val.length();
                // lastIndexOf searches backward from index 20; with no slash it yields -1, from
                // becomes 0 and falls back to a fixed 20-character head.
                int from = val.lastIndexOf("/", 20) + 1;
                if (from <= 0) {
                    from = 20;
                }
                // The tail search starts at len - from, so the tail is at least as long as the
                // head; with no slash it falls back to that position.
                int to = val.lastIndexOf("/", len - from);
                if (to <= 0) {
                    to = len - from;
                }
                // If the kept head and tail would still exceed 60 characters, the value is cut to
                // a plain 20-character head and a 20-character tail instead.
                if (len - to + from > 60) {
                    from = 20;
                    to = len - 20;
                }

                toolTip.append("=");
                toolTip.append(val.substring(0, from));
                toolTip.append(" . . . ");
                toolTip.append(val.substring(to));
            } else if (val.length() > 0) {
                toolTip.append("=");
                toolTip.append(val);
            }
        }
        // type
        String parameterType = parameter.getParameterType();
        String list = "";
        // Adds " list" to the type part when the parameter is a list of files.
        if (parameter.isListFile()) {
            list = " list";
        }

        // File parameters show their extensions from getFileTypesString, such as " | (txt)
        // (csv,idx)", instead of the bare type name.
        if (parameterType.equals("File")) {
            toolTip.append(" |").append(list);

            toolTip.append(getFileTypesString());

        } else {
            toolTip.append(" |").append(list).append(" (");
            toolTip.append(parameterType);
            toolTip.append(")");
        }
        // exported?
        if (parameter.isExported()) {
            toolTip.append(" (Exported)");
        }

        return toolTip.toString();
    }

    /**
     * Return abbreviated string, which lists the file types, if the parameter
     * is a file. If types are in excess, they are abbreviated.
     *
     * @return
     */
    public String getFileTypesString() {
        StringBuilder toolTip = new StringBuilder();
        String parameterType = parameter.getParameterType();

        if (parameterType.equals("File")) {
            // possible filetypes
            List<Filetype> filetypes = parameter.getFileTypes();
            StringBuilder tmpTip = new StringBuilder();
            // Each file type becomes " (ext,need1,need2)". An empty extension is shown as "*", so
            // a type with no extension and no needs gives " (*)".
            for (Filetype ft : filetypes) {
                tmpTip.append(" (");

                if (ft.getExtension().length() == 0) {
                    tmpTip.append('*');
                } else {
                    tmpTip.append(ft.getExtension());
                }
                // needs
                List<String> needsList = ft.getNeeds();
                for (String needs : needsList) {
                    tmpTip.append(",");
                    tmpTip.append(needs);
                }
                tmpTip.append(")");
            }
            // Beyond 65 characters the list is shortened. The head runs through the last ")" at or
            // before index 25; if there is none, from is 0 and the head is empty.
            if (tmpTip.length() > 65) {
                int len = tmpTip.length();
                int from = tmpTip.lastIndexOf(")", 25) + 1;
                // The tail starts four characters past the last ")" at or before len - from,
                // capped at len, so that an index beyond the end leaves the tail empty.
                int to = Math.min(tmpTip.lastIndexOf(")", len - from) + 4, len);

                toolTip.append(tmpTip.substring(0, from));
                toolTip.append(" . . . ");
                toolTip.append(tmpTip.substring(to));

            } else {
                toolTip.append(tmpTip);
            }

        }
        return toolTip.toString();
    }

    /**
     * Get width
     *
     * @return
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get height
     *
     * @return
     */
    public int getHeight() {
        return height;
    }

    /**
     * Set width
     *
     * @param w
     */
    private void setWidth(int w) {
        width = w;
    }

    /**
     * Set height
     *
     * @param h
     */
    private void setHeight(int h) {
        height = h;
    }

    /**
     * Returns whether this node is a node of a smartline
     *
     * @return
     */
    public boolean isSmartlineNode() {
        return smartline_node;
    }

    /**
     * Sets this node as a smartline node with no size
     */
    public void setSmartlineNode() {
        smartline_node = true;
        setWidth(1);
        setHeight(1);

        updateShape();
    }

    /**
     * Get orientation
     *
     * @return
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Get module GUI
     *
     * @return
     */
    public ModuleGUI getModuleGUI() {
        return moduleGUI;
    }

    /**
     * Get parameter
     *
     * @return
     */
    public Parameter getParameter() {
        return parameter;
    }

    /**
     * Get type
     *
     * @return
     */
    public int getType() {
        return module_connect_type;
    }
    
    /**
     * Get connection lines
     * 
     * @return 
     */
    public List<ModuleConnectLine> getConnectionLines() {
        return connection_lines;
    }
    
    /**
     * Add a ModuleConnectLine to the list
     * 
     * @param new_line 
     */
    public void addConnectionLine(ModuleConnectLine new_line) {
        connection_lines.add(new_line);
    }

    /**
     * Update connection lines
     */
    public void updateConnectionLines() {
        for (ModuleConnectLine l : connection_lines) {
            l.calculateLines();
        }
    }

    /**
     * remove
     *
     * @param line
     * @return
     */
    public boolean removeConnectionLine(ModuleConnectLine line) {
        // Returns false when the line was not in the list; the line itself is not released here.
        return connection_lines.remove(line);
    }

    /**
     * Check whether we are connected to the specified node
     *
     * Iterate through connection lines
     *
     * @param other_node Node to check our lines against
     * @return True or false if there is a line connecting to the other node
     */
    public boolean isConnectedTo(ModuleConnectNode other_node) {
        // Compares by identity, and either end of a line counts.
        for (ModuleConnectLine this_line : connection_lines) {
            if (this_line.getNode1() == other_node || this_line.getNode2() == other_node) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set connected parameters by parent recursively. If a connection node is
     * an exported parameter of a group, its parent parameters (continuously)
     * should know that they have been connected or unconnected.
     *
     * @param connected True or false if it is connected or unconnected
     */
    public void setConnectdByParent(boolean connected) {
        // Walks the chain of links behind an exported parameter and marks each linked parameter;
        // the node's own parameter is left unchanged. For E1 -> E2 -> C, only E2 and C receive the
        // flag.
        Parameter p = this.getParameter();
        Parameter linkedParam;

        // A concrete parameter has no links to follow, so the call then does nothing.
        if (p instanceof ExportedParameter) {
            ExportedParameter ep = (ExportedParameter) p;
            linkedParam = ep.getLinkedParameter();
            // Every intermediate exported parameter is marked before moving one link further,
            // until a non-exported parameter or null ends the chain.
            while (linkedParam instanceof ExportedParameter) {
                linkedParam.setConnectedByParent(connected);
                ep = (ExportedParameter) linkedParam;
                linkedParam = ep.getLinkedParameter();
            }
            // The chain normally ends at a concrete parameter, which is marked last; a null end is
            // skipped.
            if (linkedParam instanceof ConcreteParameter) {
                ConcreteParameter cp = (ConcreteParameter) linkedParam;
                cp.setConnectedByParent(connected);
            }
        }
    }

    /**
     * Update whether the parameter is satisfied
     */
    public void updateSatisfied() {
        // With no parameter the previous flag is kept unchanged, which stays false for a fresh
        // node.
        if (this.parameter == null) {
            return;
        }

        // Reset first so that a parameter which lost its values becomes unsatisfied again.
        is_satisfied = false;
        // parameter has a cardinality of 0 and is therefore an optional parameter
        if (this.parameter.getCardinality() == 0) {
            // Cardinality 0 means optional, so the node counts as satisfied even with no values.
            is_satisfied = true;
            return;
        }

        // One non-null, non-empty raw value is enough; null or empty strings do not count.
        List<Variable> values = this.parameter.getValues();
        for (Variable v : values) {
            String value = v.getRawValue();
            if (value != null && value.length() != 0) {
                is_satisfied = true;
                return;
            }
        }
    }

    /**
     * Make a rhombus whose bounding box starts at x, y and occupies width and
     * height
     *
     * @param x
     * @param y
     * @param width Overall
     * @param height Overall
     * @return Rhombus
     */
    public static Polygon makeRhombus(int x, int y, float width, float height) {
        // Vertices run left-middle, top-middle, right-middle, bottom-middle. For x=0, y=0 and a 16
        // by 16 box this gives (0,8), (8,0), (16,8), (8,16); the halves are truncated to int.
        int[] xx = new int[4];
        int[] yy = new int[4];
        xx[0] = x;
        yy[0] = y + (int) (height / 2.0f);
        xx[1] = x + (int) (width / 2.0f);
        yy[1] = y;
        xx[2] = x + (int) (width);
        yy[2] = y + (int) (height / 2.0f);
        xx[3] = x + (int) (width / 2.0f);
        yy[3] = y + (int) (height);

        Polygon output_rhombus = new Polygon(xx, yy, 4);
        return output_rhombus;
    }
    
    /**
     * Update shape
     */
    public void updateShape() {

        // Input, error and smartline nodes share one shape family: rhombus, rectangle or circle.
        if (module_connect_type == ModuleConnectNode.MODULECONNECTTYPE_INPUT || module_connect_type == ModuleConnectNode.MODULECONNECTTYPE_ERROR || module_connect_type == ModuleConnectNode.MODULECONNECTTYPE_SMARTLINE) {
        
            // make rhombus
            if (parameter != null && parameter.getParameterType().equals("Flow Control")) {
                // Flow-control parameters get a rhombus, whose export ring is the full box. The
                // drawn shape is inset by 3 px on each side, so a 16 px box gives a 10 px inner
                // rhombus from (3,3).
                export_shape = makeRhombus(x, y, width, height);
                draw_shape = makeRhombus(x + 3, y + 3, width - 6, height - 6);  // Shrink parent rhombus
                
            // make rectangle instead of circle
            } else if (parameter != null && parameter.getCardinality() == 0) {
                // Optional parameters (cardinality 0) use a square. For a 16 px node it is 8 by 8
                // at offset 4, and its export ring is 14 by 14 at offset 1.
                int margin = 4;
                Rectangle2D.Float input_rect = new Rectangle2D.Float(x+margin, y+margin, width-(2*margin), height-(2*margin));
                draw_shape = input_rect;
                Rectangle2D.Float export_ring = new Rectangle2D.Float(x+margin-3.0f, y+margin-3.0f, (width-(2*margin))+6.0f, (height-(2*margin))+6.0f);
                export_shape = export_ring;
            
            // make Ellipse2D.Float
            } else {
                // Required inputs use a circle. For a 16 px node it is 12 by 12 at offset 2, and
                // its export ring of 18 by 18 sits 3 px further out, at offset -1.
                int margin = 2;
                Ellipse2D.Float input_circle = new Ellipse2D.Float(x+margin, y+margin, width-(2*margin), height-(2*margin));
                draw_shape = input_circle;
                
                Ellipse2D.Float export_ring = new Ellipse2D.Float(x+margin-3.0f, y+margin-3.0f, (width-(2*margin))+6.0f, (height-(2*margin))+6.0f);
                export_shape = export_ring;
            }
        
        // output node
        } else if (module_connect_type == ModuleConnectNode.MODULECONNECTTYPE_OUTPUT) {
            
            // make rhombus instead
            if (parameter != null && parameter.getParameterType().equals("Flow Control")) {
                export_shape = makeRhombus(x, y, width, height);
                draw_shape = makeRhombus(x + 3, y + 3, width - 6, height - 6);  // Shrink parent rhombus
        
            // make triagle
            } else {
                
                // Outputs use a triangle, or a rhombus for flow control. Only orientations 0 and 1
                // fill the vertex arrays; any other value leaves them at zero.
                int[] xx = new int[3];
                int[] yy = new int[3];
                
                int[] xx_outer = new int[3];
                int[] yy_outer = new int[3];

                // Orientation 0 points the triangle down. For x=0, y=0 and 16 by 16 the vertices
                // are (1,1), (14,1), (8,12); the outer triangle is widened by 5 px sideways,
                // raised by 3 px and lowered by 5 px.
                if (orientation == 0) {
                    xx[0] = x+(int) (width * 0.1);
                    yy[0] = y+(int) (height * 0.1);
                    xx[1] = x+(int) (width * 0.9);
                    yy[1] = yy[0];
                    xx[2] = x + (width / 2);
                    yy[2] = y+(int) (height * 0.8);
                    
                    xx_outer[0] = x+(int) (width * 0.1)-5;
                    yy_outer[0] = y+(int) (height * 0.1)-3;
                    xx_outer[1] = x+(int) (width * 0.9)+5;
                    yy_outer[1] = yy_outer[0];
                    xx_outer[2] = x + (width / 2);
                    yy_outer[2] = y+(int) (height * 0.8)+5;
                } else if (orientation == 1) {
                    // Orientation 1 points the triangle right. For 16 by 16 it gives (1,1),
                    // (1,14), (12,8); width and height swap roles here, which only matters for
                    // non-square nodes.
                    xx[0] = x+(int) (width * 0.1);
                    yy[0] = y+(int) (height * 0.1);
                    xx[1] = xx[0];
                    yy[1] = y+(int) (width * 0.9);
                    xx[2] = x + (int) (height * 0.8);
                    yy[2] = y + (width / 2);
                    
                    xx_outer[0] = x+(int) (width * 0.1)-3;
                    yy_outer[0] = y+(int) (height * 0.1)-5;
                    xx_outer[1] = xx_outer[0];
                    yy_outer[1] = y+(int) (width * 0.9)+5;
                    xx_outer[2] = x + (int) (height * 0.8)+5;
                    yy_outer[2] = y + (width / 2);
                }
                
                // The inner triangle is drawn and filled; the outer one is only drawn as the
                // export ring.
                Polygon output_triangle = new Polygon(xx, yy, 3);
                draw_shape = output_triangle;
                
                Polygon outer_triangle = new Polygon(xx_outer, yy_outer, 3);
                export_shape = outer_triangle;
            }
            
        } else {
            // Invisible or unknown types get no shape, which makes draw return at once.
            draw_shape = null;
            export_shape = null;
        }
    }
 
    /**
     * Update parameter name label
     */
    public void updateParameterNameLabel() {
        // Uses the owning module's orientation, not the node's own field. With orientation 0 the
        // label is turned a quarter turn anticlockwise and placed above inputs or below outputs.
        if (moduleGUI.getOrientation() == 0) {
            parameter_name_label.setRotation(-Math.PI / 2.0);
            // The parameter must be set here; the label side depends on its direction.
            if (parameter.isInput()) {
                parameter_name_label.setPosition(x + 3, y - 10);
            } else {
                parameter_name_label.setPosition(x + 3, y + parameter_name_label.getWidth() + 3);
            }
        } else {
            parameter_name_label.setRotation(0.0);            
            if (parameter.isInput()) {
                parameter_name_label.setPosition(x - parameter_name_label.getWidth() - 1, y - 5);
            } else {
                parameter_name_label.setPosition(x + width + 1, y - 5);
            }
        }
    }
    
    /**
     * Paints the node in three styles: red fill for error, blue fill for smartline, and otherwise
     * an outline that is filled only when the parameter has a value or connection.
     */
    public void draw(Graphics2D g2) {
        // Nodes without a shape, or still invisible, draw nothing, not even their label.
        if (draw_shape == null || module_connect_type == MODULECONNECTTYPE_INVISIBLE) {
            return;
        }
        
        boolean show_parameter_name = false;
        // Labels show only when the enclosing group painter allows them; a node with no parent
        // painter never shows one.
        if (moduleGUI != null && moduleGUI.getParentModuleGroupPainter() != null) {
            show_parameter_name = moduleGUI.getParentModuleGroupPainter().isShowingNodeLabels();
        }
        
        if (show_parameter_name) {
            // Label text combines name and type, e.g. "input (File)", and is set again only after
            // a move or a parameter change.
            if (parameter_name_label_needs_update) {
                // include parameter type as it can be useful
                parameter_name_label.setText(parameter.getName() + " (" + parameter.getParameterType() + ")");
                // update runs with the graphics context before positioning, because placing output
                // labels and input labels in orientation 1 reads the label width.
                parameter_name_label.update(g2);
                updateParameterNameLabel();
                parameter_name_label_needs_update = false;
            }
        }

        // Draw node shape        
        
        if (module_connect_type == MODULECONNECTTYPE_ERROR) {
            
            // Error and smartline nodes are filled at once and labelled with name to the right of
            // the bounds, whatever their satisfied or selection state.
            g2.setPaint(java.awt.Color.RED);
            g2.setStroke(thinStroke);
            g2.fill((Shape) draw_shape);
            
            g2.setFont(node_status_font);
            g2.drawString(name, bounds.x + bounds.width + 3, bounds.y + bounds.height);
            
        } else if (module_connect_type == MODULECONNECTTYPE_SMARTLINE) {
            
            g2.setPaint(java.awt.Color.BLUE);
            g2.setStroke(thinStroke);
            g2.fill((Shape) draw_shape);
            
            g2.setFont(node_status_font);
            g2.drawString(name, bounds.x + bounds.width + 3, bounds.y + bounds.height);
            
        } else {
            
            // Both the node's own selection and its module's selection switch to the shared
            // highlight colour.
            boolean module_is_selected = moduleGUI.isSelected();
            if (is_selected || module_is_selected) {
                g2.setPaint(colour_module_selected);
            } else {
                g2.setPaint(nodeColour);
            }

            // Outputs of a conditional module that are not exported get a 2 px outline to set them
            // apart.
            boolean isConditionalNotExportedOutput = ((parameter.getModule() instanceof ConditionalModule) && !parameter.isExported() && !parameter.isInput());
            if (isConditionalNotExportedOutput) {
                g2.setStroke(new BasicStroke(2.0f));
            } else {
                g2.setStroke(thinStroke);
            }

            g2.draw((Shape) draw_shape);
            
            // The thin stroke is restored so that the export ring and later drawing are not
            // thickened.
            if (isConditionalNotExportedOutput) {
                g2.setStroke(thinStroke);
            }

            // The ring is drawn only for exported parameters and only when a ring shape exists.
            if (export_shape != null && parameter.isExported()) {
                g2.draw((Shape) export_shape);
            }

            // The shape is filled when the node is satisfied, has any attached line, or is
            // exported and marked connected through setConnectdByParent.
            if (is_satisfied || connection_lines.size() > 0 || (parameter.isExported() && parameter.isConnectedByParent())) {
                if (is_selected || module_is_selected) {
                    g2.setPaint(colour_module_selected);
                } else {
                    g2.setPaint(nodeColour);
                }

                g2.fill((Shape) draw_shape);
            } 
            
        }
        
        if (show_parameter_name) {
            parameter_name_label.draw(g2);
        }     
    }
    
    /**
     * Does this node contain (x, y)
     *
     * @param x
     * @param y
     * @return
     */
    public boolean contains(double x, double y) {
        // Tests against bounds, not the drawn shape, so corners outside a circle or triangle still
        // count as hits.
        return this.bounds.contains(x, y);
    }
 
    /**
     * Release
     */
    public void release() {
        // Each line is released before the list is cleared, so this node keeps no references to
        // them afterwards.
        for (ModuleConnectLine mcl : connection_lines) {
            mcl.release();
        }
        connection_lines.clear();
    }
}
