/*
 * Modules are the nodes of a workflow tree. Each holds identity and display fields, a canvas
 * position, its enclosing group, and one ordered parameter list shared by inputs and outputs.
 * addParameter points each parameter back at its module, and the metadata output is found by
 * scanning that list for an output flagged as metadata. Subclasses report a node type and may
 * override hasMetadata or createMetadataOutputParameter, which the base methods call through
 * dynamic dispatch.
 */
package data.module;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import data.Citation;
import data.Filetype;
import data.Position;
import data.Variable;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

/**
 * A node of a workflow: an executable module, a data source or sink, or a group of modules. The
 * list getters return new lists, so callers may change them freely.
 */
public abstract class Module implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Name of the metadata output that createMetadataOutputParameter adds. */
    public static final String METADATA_PARAMETER_NAME = "Metadata";

    /** Node types, as entity.ram.NodeRAM numbers them. */
    protected static final byte TYPE_UNKNOWN = -1;
    protected static final byte TYPE_DATA = 1;
    protected static final byte TYPE_CONCRETE = 2;
    protected static final byte TYPE_CONDITIONAL = 3;
    protected static final byte TYPE_WEBSERVICE = 4;
    protected static final byte TYPE_TRANSFORMER = 5;
    protected static final byte TYPE_LOOPGROUP = 6;

    /**
     * Null means no ID. The loader turns an empty id attribute into null, and IDs derived from
     * this one, such as the metadata output's, are not set while it is null.
     */
    protected String id;
    protected String name = "";
    protected String description = "";
    protected String packageName = "";
    protected String version = "";
    protected Position position = new Position();
    /**
     * The group that contains this module; getInterpretedValue resolves variables through it.
     */
    protected ModuleGroup parentModule;
    protected List<Citation> citations = new ArrayList<Citation>();
    protected List<Parameter> parameters = new ArrayList<Parameter>();

    /**
     * @return the node type, as entity.ram.NodeRAM.TYPE_* numbers it
     */
    public abstract byte getType();

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPackage() {
        return packageName;
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(int x, int y) {
        // The field is replaced with a new Position, so a Position obtained earlier from
        // getPosition keeps the old coordinates.
        position = new Position(x, y);
    }

    public ModuleGroup getParentModule() {
        return parentModule;
    }

    public void setParentModule(ModuleGroup parentModule) {
        this.parentModule = parentModule;
    }

    /**
     * @return the live list of citations; editors change it in place
     */
    public List<Citation> getCitations() {
        return citations;
    }

    public List<Parameter> getParameters() {
        // Returns a copy, so adding or removing through the result leaves the module unchanged;
        // use addParameter and removeParameter instead.
        return new ArrayList<Parameter>(parameters);
    }

    public List<Parameter> getInputs() {
        // Inputs and outputs are both filtered from the one list and keep its order.
        List<Parameter> inputs = new ArrayList<Parameter>();
        for (Parameter p : parameters) {
            if (p.isInput()) {
                inputs.add(p);
            }
        }
        return inputs;
    }

    public List<Parameter> getOutputs() {
        List<Parameter> outputs = new ArrayList<Parameter>();
        for (Parameter p : parameters) {
            if (!p.isInput()) {
                outputs.add(p);
            }
        }
        return outputs;
    }

    public void addParameter(Parameter p) {
        // The module is set even when the parameter is already present. Because contains uses
        // equals, an equal parameter is never added twice.
        p.setModule(this);
        if (!parameters.contains(p)) {
            parameters.add(p);
        }
    }

    public void removeParameter(Parameter p) {
        parameters.remove(p);
    }

    /**
     * @return the first parameter with this name, or null
     */
    public Parameter getParameter(String name) {
        for (Parameter p : parameters) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * @return the parameter with this ID, or null
     */
    public Parameter getParameterByID(String id) {
        for (Parameter p : parameters) {
            // Parameters with a null ID are skipped, so a null id argument always returns null.
            if (p.getID() != null && p.getID().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Resolves the variable references in the text against the variables of the enclosing groups.
     */
    public String getInterpretedValue(String text) {
        // A group resolves against its own variables; any other module resolves against its parent
        // group.
        ModuleGroup group = this instanceof ModuleGroup ? (ModuleGroup) this : parentModule;
        return Variable.resolveVariableReferences(group, text);
    }

    /**
     * @return true when the module has a metadata output
     */
    public boolean hasMetadata() {
        // Subclasses that override this, such as ConditionalModule, also change the check that
        // createMetadataOutputParameter makes.
        return getMetadataOutputParameter() != null;
    }

    private Parameter getMetadataOutputParameter() {
        for (Parameter p : parameters) {
            // Only an output can be the metadata output; a metadata-flagged input is ignored, and
            // the first match wins.
            if (p.isMetadata() && !p.isInput()) {
                return p;
            }
        }
        return null;
    }

    /**
     * Adds a metadata output (an XML file) to the module.
     *
     * @return the new parameter, or null when the module already has one
     */
    public Parameter createMetadataOutputParameter() {
        if (hasMetadata()) {
            return null;
        }
        ConcreteParameter p = new ConcreteParameter();
        p.setName(METADATA_PARAMETER_NAME);
        p.setInput(false);
        p.setParameterType(Parameter.TYPE_FILE);
        List<Filetype> types = new ArrayList<Filetype>();
        types.add(new Filetype("xml", "Metadata XML file"));
        p.setFileTypes(types);
        p.setIsMetadata(true);
        // The order is the current parameter count, so on a module with 3 parameters the new one
        // gets order 3, which places it last.
        p.setOrder(parameters.size());
        // With module ID M1 the parameter ID is M1.Metadata; with no module ID the parameter stays
        // without one.
        if (id != null) {
            p.setID(id + "." + METADATA_PARAMETER_NAME);
        }
        addParameter(p);
        return p;
    }

    /**
     * Removes the metadata output, together with its connections.
     */
    public void removeMetadataOutputParameter() {
        Parameter p = getMetadataOutputParameter();
        if (p == null) {
            return;
        }
        // Both ends of every connection are cut, so no other parameter keeps a link to the removed
        // output.
        for (Parameter c : p.getConnections()) {
            c.removeConnection(p);
            p.removeConnection(c);
        }
        // An exported metadata output loses its export before it is removed.
        if (p.isExported()) {
            p.removeExport();
        }
        parameters.remove(p);
    }

    @Override
    public String toString() {
        return name;
    }
}
