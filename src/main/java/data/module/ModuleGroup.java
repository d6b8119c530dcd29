/*
 * Manages a workflow's modules as a tree of groups, along with each group's variables and
 * annotations, and keeps metadata outputs in step with connections. addModule links each child
 * back to its group, and recreateMetadataParameters uses those links to climb to the root.
 * metadataOutputCreated pushes metadata forward from one module, one changed module at a time.
 * recreateMetadataParameters instead recomputes metadata for the whole tree: it flattens nested
 * groups, then walks connections resolved through exports, starting from every study data module.
 */
package data.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import data.Annotation;
import data.InvalidVariableNameException;
import data.Variable;
import data.parameter.Parameter;

/**
 * A group of modules. Its parameters are the exports of parameters of its modules; it holds the
 * workflow variables (keyed by name) and the annotations of its canvas. The root group of a
 * workflow has no parent.
 */
public class ModuleGroup extends Module {

    private static final long serialVersionUID = 1L;

    /**
     * Holds direct children only, in insertion order; a nested group is one entry here, and
     * collectModules descends into it.
     */
    private final List<Module> modules = new ArrayList<Module>();
    /**
     * LinkedHashMap keeps the order in which names were first put, so replacing a variable keeps
     * its old position.
     */
    private final Map<String, Variable> variables = new LinkedHashMap<String, Variable>();
    private final List<Annotation> annotations = new ArrayList<Annotation>();
    private boolean annotationsVisible = true;

    public ModuleGroup(ModuleGroup parent) {
        this.parentModule = parent;
    }

    @Override
    public byte getType() {
        return TYPE_UNKNOWN;
    }

    public List<Module> getModules() {
        // Returns a copy, so callers can iterate while modules are added or removed; edits to the
        // returned list never reach the group.
        return new ArrayList<Module>(modules);
    }

    public void addModule(Module m) {
        // The parent link is set before the module joins the list, so the group tree can be
        // climbed from any child.
        m.setParentModule(this);
        modules.add(m);
    }

    public void removeModule(Module m) {
        modules.remove(m);
    }

    public void removeAllParameters() {
        // Clears this group's exports from its parameter list; the parameters they link to keep
        // their own export references.
        parameters.clear();
    }

    /**
     * @return the live list of annotations
     */
    public List<Annotation> getAnnotations() {
        return annotations;
    }

    public boolean areAnnotationsVisible() {
        return annotationsVisible;
    }

    public void setAnnotationVisibility(boolean visible) {
        this.annotationsVisible = visible;
    }

    /**
     * @return the variables of this group, by name, in the order they were set
     */
    public Map<String, Variable> getVariables() {
        // A read-only view that still reflects later calls to setVariableValue and removeVariable.
        return Collections.unmodifiableMap(variables);
    }

    /**
     * Stores the variable under the name, replacing any variable of that name.
     *
     * @throws InvalidVariableNameException when the name cannot be written as a reference {$name}
     */
    public void setVariableValue(String name, Variable v) throws InvalidVariableNameException {
        if (!Variable.isValidName(name)) {
            throw new InvalidVariableNameException("Invalid variable name: " + name);
        }
        // The variable is renamed and bound to this group before it is stored, so its own name
        // matches its key at that point.
        v.setName(name);
        v.setModuleGroup(this);
        variables.put(name, v);
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }

    /**
     * The module m has just got metadata. Every module downstream of m, across group levels, gets
     * a metadata output (a conditional module gets its flag); each module changed is added to the
     * list, which may be null.
     */
    public void metadataOutputCreated(Module m, List<Module> changed) {
        // A null list is replaced so the recursion has one shared set of visited modules; a caller
        // passing null cannot see what changed.
        if (changed == null) {
            changed = new ArrayList<Module>();
        }
        for (Parameter out : m.getOutputs()) {
            for (Parameter c : out.getConcreteConnections()) {
                Module t = c.getModule();
                // Skips connections with no module, connections that are not inputs, and modules
                // already changed in this pass; the last check keeps a cycle from recursing
                // forever.
                if (t == null || !c.isInput() || changed.contains(t)) {
                    continue;
                }
                boolean added = false;
                // A conditional module records metadata as a flag, not as an extra output
                // parameter.
                if (t instanceof ConditionalModule) {
                    ConditionalModule cm = (ConditionalModule) t;
                    if (!cm.hasMetadata()) {
                        cm.setHasMetadata(true);
                        added = true;
                    }
                } else {
                    // A non-null result counts as a new metadata output; null, as a group returns,
                    // stops propagation along this path.
                    added = t.createMetadataOutputParameter() != null;
                }
                if (added) {
                    changed.add(t);
                    // Recursion continues only from a module just changed, so a conditional module
                    // that already had the flag ends the walk there.
                    metadataOutputCreated(t, changed);
                }
            }
        }
    }

    /**
     * Brings the metadata of the whole workflow in line with its connections: exactly the modules
     * downstream of a study data module have metadata.
     */
    public void recreateMetadataParameters() {
        // Climbs parent links to the root, so the result covers the whole workflow whichever group
        // it is called on.
        ModuleGroup root = this;
        while (root.getParentModule() != null) {
            root = root.getParentModule();
        }
        List<Module> all = new ArrayList<Module>();
        // Only non-group modules are collected, since groups carry no metadata output.
        collectModules(root, all);

        // One visited set is shared by all starting points, so each module is walked at most once.
        Set<Module> reached = new HashSet<Module>();
        for (Module m : all) {
            // A data module is a source only when it has study properties.
            if (m instanceof DataModule && ((DataModule) m).getStudyProperties() != null) {
                markDownstream(m, reached);
            }
        }
        // Each module is set one way or the other: reached modules get metadata and all others
        // lose it, so metadata left over from removed connections is cleared.
        for (Module m : all) {
            if (m instanceof ConditionalModule) {
                ((ConditionalModule) m).setHasMetadata(reached.contains(m));
            } else if (reached.contains(m)) {
                m.createMetadataOutputParameter();
            } else {
                m.removeMetadataOutputParameter();
            }
        }
    }

    private static void markDownstream(Module m, Set<Module> reached) {
        for (Parameter out : m.getOutputs()) {
            for (Parameter c : out.getConcreteConnections()) {
                Module t = c.getModule();
                // Data modules stop the walk and are never marked, even when connected downstream;
                // reached.add returning false means the module was already visited, which ends
                // cycles.
                if (t != null && c.isInput() && !(t instanceof DataModule) && reached.add(t)) {
                    markDownstream(t, reached);
                }
            }
        }
    }

    private static void collectModules(ModuleGroup g, List<Module> all) {
        // Depth-first, so modules come in each group's list order, with a nested group's modules
        // inline at its position.
        for (Module m : g.modules) {
            if (m instanceof ModuleGroup) {
                collectModules((ModuleGroup) m, all);
            } else {
                all.add(m);
            }
        }
    }

    /**
     * Groups carry no metadata output of their own.
     */
    @Override
    public Parameter createMetadataOutputParameter() {
        return null;
    }
}
