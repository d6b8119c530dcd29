/*
 * Implements the state shared by every parameter kind: identity, owning module, connection list,
 * export link and flags. getConcreteConnections resolves connections through exports, and
 * ModuleGroup's metadata walks depend on it. export builds the group-level parameter and registers
 * it on the parent group; removeExport undoes that. Name, order, type and direction come from
 * subclasses, and compareTo and isSameAs read them through the interface.
 */
package data.parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import data.module.Module;
import data.module.ModuleGroup;

/**
 * The state every parameter has: identity, the module it belongs to, its connections and its
 * export to the enclosing module group. Connections are kept on both ends.
 */
public abstract class AbstractParameter implements Parameter, Serializable {

    private static final long serialVersionUID = 1L;

    protected String description = "";
    protected String id;
    protected Module module;
    /**
     * addConnection keeps duplicates out, and only this side is changed, so linking both ends
     * takes one call on each parameter.
     */
    protected List<Parameter> connections = new ArrayList<Parameter>();
    /**
     * Null when not exported; getConcreteConnections and isConnected follow the export chain
     * through this field.
     */
    protected ExportedParameter exportedParameter;
    protected boolean connectedByParent;
    protected boolean isMetadata;
    protected boolean unknownNumberOfArguments;
    /**
     * Group nesting level; an export gets its linked parameter's depth plus one.
     */
    protected int depth;
    protected int degree;

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public List<Parameter> getConnections() {
        // Returns a copy; change the list with addConnection and removeConnection.
        return new ArrayList<Parameter>(connections);
    }

    /**
     * Resolves the connections through group exports: a connection to an export stands for the
     * concrete parameter it finally links to, and the connections of this parameter's exports
     * (at the enclosing levels) count as its own.
     */
    @Override
    public List<Parameter> getConcreteConnections() {
        // LinkedHashSet drops a parameter reached along several paths and keeps first-found order.
        Set<Parameter> result = new LinkedHashSet<Parameter>();
        // Walks this parameter and then each export above it, stopping at the first parameter that
        // is not exported. Example: if this parameter is exported as E and E is connected to X, X
        // is in the result along with this parameter's own connections.
        for (Parameter p = this; p != null; p = p.isExported() ? p.getExport() : null) {
            for (Parameter c : p.getConnections()) {
                // A connection to an export is replaced by the parameter at the bottom of its link
                // chain, so results name module parameters, not exports.
                if (c instanceof ExportedParameter) {
                    result.add(((ExportedParameter) c).getLinkedParameterResursive());
                } else {
                    result.add(c);
                }
            }
        }
        return new ArrayList<Parameter>(result);
    }

    @Override
    public void addConnection(Parameter connection) {
        // A repeated connection is ignored.
        if (!connections.contains(connection)) {
            connections.add(connection);
        }
    }

    @Override
    public void removeConnection(Parameter connection) {
        connections.remove(connection);
    }

    /**
     * Creates an export of this parameter and adds it to the group that holds this parameter's
     * module. The export's ID is the group's ID and the parameter name.
     */
    @Override
    public ExportedParameter export() {
        ExportedParameter ep = new ExportedParameter();
        ep.setLinkedParameter(this);
        // Requires the owning module to be set; a null module throws NullPointerException here.
        ModuleGroup parent = getModule().getParentModule();
        ep.setModule(parent);
        ep.setDepth(depth + 1);
        // With no parent group, the export gets no ID and only this parameter holds it.
        if (parent != null) {
            // Example: parent ID g1 and export name in give the ID g1.in.
            ep.setID(parent.getID() + "." + ep.getName());
            parent.addParameter(ep);
        }
        // The field is overwritten; an earlier export stays registered in its group unless
        // removeExport ran first.
        exportedParameter = ep;
        return ep;
    }

    @Override
    public void setExportedParameter(ExportedParameter exportedParameter) {
        this.exportedParameter = exportedParameter;
    }

    @Override
    public boolean isExported() {
        return exportedParameter != null;
    }

    @Override
    public ExportedParameter getExport() {
        return exportedParameter;
    }

    /**
     * Removes the export from its group and forgets it.
     */
    @Override
    public void removeExport() {
        // The instanceof check also rejects a null module, so an export made without a parent
        // group is simply dropped.
        if (exportedParameter != null && exportedParameter.getModule() instanceof ModuleGroup) {
            ((ModuleGroup) exportedParameter.getModule()).removeParameter(exportedParameter);
        }
        exportedParameter = null;
    }

    @Override
    public void setConnectedByParent(boolean connectedByParent) {
        this.connectedByParent = connectedByParent;
    }

    @Override
    public boolean isConnectedByParent() {
        return connectedByParent;
    }

    @Override
    public boolean isMetadata() {
        return isMetadata;
    }

    @Override
    public void setIsMetadata(boolean isMetadata) {
        this.isMetadata = isMetadata;
    }

    @Override
    public Module getModule() {
        return module;
    }

    @Override
    public void setModule(Module module) {
        this.module = module;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public void setID(String id) {
        this.id = id;
    }

    /**
     * Parameters sort by order, then by name.
     */
    @Override
    public int compareTo(Parameter v) {
        // Integer.compare gives the sign without subtracting, so extreme orders cannot overflow.
        int c = Integer.compare(getOrder(), v.getOrder());
        if (c != 0) {
            return c;
        }
        // String.valueOf turns a null name into the text null, so nameless parameters compare
        // without throwing. Example: two parameters of order 2 named b and a sort as a, b.
        return String.valueOf(getName()).compareTo(String.valueOf(v.getName()));
    }

    /**
     * A parameter is predefined when the program creates it itself, as with a metadata output.
     */
    @Override
    public boolean isPredefinedParameter() {
        return isMetadata;
    }

    @Override
    public boolean isSameAs(Parameter parameter) {
        // Matches by name, direction and type, not by identity or module; a null name or type is
        // compared as the text null.
        return parameter != null && String.valueOf(getName()).equals(parameter.getName())
                && isInput() == parameter.isInput()
                && String.valueOf(getParameterType()).equals(parameter.getParameterType());
    }

    @Override
    public boolean hasUnknownNumberOfArguments() {
        return unknownNumberOfArguments;
    }

    @Override
    public void setUnknownNumberOfArguments(boolean unknownNumberOfArguments) {
        this.unknownNumberOfArguments = unknownNumberOfArguments;
    }

    @Override
    public boolean isConnected() {
        // Also true when only the export is connected, checked recursively up the export chain.
        return !connections.isEmpty() || (isExported() && exportedParameter.isConnected());
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public void setDepth(int depth) {
        this.depth = depth;
    }

    @Override
    public int getDegree() {
        return degree;
    }

    @Override
    public void setDegree(int degree) {
        this.degree = degree;
    }
}
