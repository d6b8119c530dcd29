/*
 * Assigns unique IDs across a workflow's tree of modules and makes deep copies of modules.
 * idWorkflow walks the tree twice, first fixing module IDs and then deriving parameter IDs from
 * them. clone builds a copy through copyModule, which records every original parameter against its
 * copy in an identity map. It then replays only those connections whose other end was also copied.
 * cloneInto clones several modules one by one and then reconnects the copies by parameter ID,
 * relying on clone keeping every ID.
 */
package util;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import data.Annotation;
import data.Citation;
import data.Filetype;
import data.InvalidVariableNameException;
import data.ParameterTransformation;
import data.Variable;
import data.module.CloudStorageModule;
import data.module.ConcreteModule;
import data.module.ConditionalModule;
import data.module.DataModule;
import data.module.LoopGroup;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.SmartlineModule;
import data.module.StudyGroup;
import data.module.StudyProperties;
import data.module.TransformerModule;
import data.module.ViewerModule;
import data.module.WebServiceModule;
import data.parameter.ConcreteParameter;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;
import data.provenance.ExecutableProvenance;
import data.transformation.Transformation;

/**
 * Identifies and copies workflow modules.
 */
public class ModuleUtils {

    /**
     * Gives every module of the workflow an ID that no other module has (a module keeps its ID
     * when it is already unique), and every parameter the ID moduleID.parameterName (a group's
     * exports: groupID.exportName). Connections refer to the parameter objects, so they stay.
     */
    public static void idWorkflow(ModuleGroup mg) {
        // One set for the whole tree makes module IDs unique across all groups, not only among
        // siblings.
        Set<String> used = new HashSet<String>();
        // Modules are identified before parameters because every parameter ID is built from its
        // module's final ID.
        idModules(mg, used);
        idParameters(mg);
    }

    private static void idModules(Module m, Set<String> used) {
        String id = m.getID();
        // used.add returns false for an ID already taken, so in this pre-order walk the first
        // module met keeps a duplicated ID and later ones are renamed.
        if (id == null || id.length() == 0 || !used.add(id)) {
            // A suffix is always added to the cleaned name, even when the bare name is free: a
            // module named My Module-2 becomes My_Module_2_1, or My_Module_2_2 if that is taken.
            String base = m.getName() == null ? "" : m.getName().replaceAll("[^A-Za-z0-9_]", "_");
            if (base.length() == 0) {
                base = m instanceof ModuleGroup ? "Group" : "Module";
            }
            int n = 1;
            // Generated IDs go into the same set, so a module visited later whose own ID equals a
            // generated one is then renamed in turn.
            while (!used.add(base + "_" + n)) {
                n++;
            }
            m.setID(base + "_" + n);
        }
        if (m instanceof ModuleGroup) {
            for (Module inner : ((ModuleGroup) m).getModules()) {
                idModules(inner, used);
            }
        }
    }

    private static void idParameters(Module m) {
        // The set is per module, so parameter names only have to be distinct within one module.
        Set<String> ids = new HashSet<String>();
        for (Parameter p : m.getParameters()) {
            String base = m.getID() + "." + p.getName();
            String id = base;
            int n = 1;
            // Repeated names get numbered suffixes: two parameters named in on module M_1 become
            // M_1.in and M_1.in_1, and a third becomes M_1.in_2.
            while (!ids.add(id)) {
                id = base + "_" + n++;
            }
            p.setID(id);
        }
        if (m instanceof ModuleGroup) {
            for (Module inner : ((ModuleGroup) m).getModules()) {
                idParameters(inner);
            }
        }
    }

    /**
     * A deep copy that keeps the IDs of the module and its parameters. For a group, the
     * connections and exports inside it are copied; connections and exports that lead out of the
     * copied module are not. The copy has the same parent group as the original, but is not added
     * to it.
     */
    public static Module clone(Module m) {
        // An identity map, so parameters are matched by object and not by equals, which could
        // merge distinct parameters.
        Map<Parameter, Parameter> copies = new IdentityHashMap<Parameter, Parameter>();
        Module copy = copyModule(m, m.getParentModule(), copies);
        // Connections are restored only after the whole tree is copied, when every copied
        // parameter has an entry; an original whose partner lies outside the copy has no entry and
        // that connection is dropped.
        for (Map.Entry<Parameter, Parameter> entry : copies.entrySet()) {
            Parameter original = entry.getKey();
            for (Parameter c : original.getConnections()) {
                Parameter cc = copies.get(c);
                if (cc != null) {
                    entry.getValue().addConnection(cc);
                }
            }
        }
        return copy;
    }

    /**
     * Adds to the group a copy (as {@link #clone(Module)} makes it) of each module, connected to
     * each other as the originals are. The parameter IDs must be unique within each module.
     *
     * @return each original module mapped to its copy
     */
    public static Map<Module, Module> cloneInto(List<Module> modules, ModuleGroup group) {
        // Each clone is made on its own, so the connections between the listed modules are lost in
        // this first loop and restored in the second.
        Map<Module, Module> copies = new IdentityHashMap<Module, Module>();
        for (Module m : modules) {
            Module c = clone(m);
            copies.put(m, c);
            group.addModule(c);
        }
        for (Module m : modules) {
            for (Parameter p : m.getParameters()) {
                for (Parameter q : p.getConnections()) {
                    // Only connections whose other end belongs to one of the listed modules
                    // themselves are carried over.
                    if (copies.containsKey(q.getModule())) {
                        // Both ends are found by ID on the copies, which keep the originals' IDs;
                        // a parameter ID repeated within a module would make getParameterByID
                        // return the wrong parameter.
                        copies.get(m).getParameterByID(p.getID())
                                .addConnection(copies.get(q.getModule()).getParameterByID(q.getID()));
                    }
                }
            }
        }
        return copies;
    }

    /**
     * Recursively copies one module without connections, recording each original parameter and
     * export against its copy in copies.
     */
    private static Module copyModule(Module m, ModuleGroup parent, Map<Parameter, Parameter> copies) {
        Module c;
        if (m instanceof ModuleGroup) {
            ModuleGroup g = (ModuleGroup) m;
            // Loop groups are copied as LoopGroup and every other group as a plain ModuleGroup;
            // the parent is passed to the constructor.
            ModuleGroup cg = m instanceof LoopGroup ? new LoopGroup(parent) : new ModuleGroup(parent);
            copyCommon(m, cg);
            // Inner modules are copied before the exports below, so the parameters those exports
            // link to already have copies in the map.
            for (Module inner : g.getModules()) {
                cg.addModule(copyModule(inner, cg, copies));
            }
            for (Parameter p : g.getParameters()) {
                ExportedParameter ep = (ExportedParameter) p;
                Parameter linkedCopy = copies.get(ep.getLinkedParameter());
                // An export whose linked parameter was not copied is left out of the copy.
                if (linkedCopy == null) {
                    continue;
                }
                ExportedParameter cep = new ExportedParameter();
                cep.setID(ep.getID());
                cep.setName(ep.getName());
                cep.setOrder(ep.getOrder());
                cep.setLinkedParameter(linkedCopy);
                // Set only when the export's description differs from its linked parameter's, so
                // an export that merely shows the linked description gets no description of its
                // own.
                if (!ep.getDescription().equals(ep.getLinkedDescription())) {
                    cep.setDescription(ep.getDescription());
                }
                cep.setDepth(ep.getDepth());
                // The link is made in both directions, from the copied export to the copied
                // parameter and back.
                linkedCopy.setExportedParameter(cep);
                cg.addParameter(cep);
                // Recorded so that clone also restores connections that lead to this export.
                copies.put(ep, cep);
            }
            for (Variable v : g.getVariables().values()) {
                try {
                    // A variable whose name the copy rejects is logged and left out, and copying
                    // goes on.
                    cg.setVariableValue(v.getName(), copyVariable(v));
                } catch (InvalidVariableNameException e) {
                    Logger.getLogger(ModuleUtils.class.getName()).log(Level.WARNING, null, e);
                }
            }
            for (Annotation a : g.getAnnotations()) {
                cg.getAnnotations().add(a.clone());
            }
            cg.setAnnotationVisibility(g.areAnnotationsVisible());
            return cg;
        }

        // The first matching branch wins, so a type has to be tested before any type it extends;
        // anything that matches none of them is cast to DataModule.
        if (m instanceof ConditionalModule) {
            ConditionalModule cm = new ConditionalModule();
            cm.setSourceCode(((ConditionalModule) m).getSourceCode());
            cm.setHasMetadata(((ConditionalModule) m).hasMetadata());
            c = cm;
        } else if (m instanceof TransformerModule) {
            TransformerModule tm = new TransformerModule();
            List<Transformation> ts = ((TransformerModule) m).getTransformations();
            for (int i = 0; i < ts.size(); i++) {
                ts.set(i, ts.get(i).clone());
            }
            tm.addTransformations(ts);
            c = tm;
        } else if (m instanceof SmartlineModule) {
            c = new SmartlineModule();
        } else if (m instanceof ViewerModule) {
            c = new ViewerModule();
        } else if (m instanceof CloudStorageModule) {
            c = new CloudStorageModule();
        } else if (m instanceof ConcreteModule) {
            c = new ConcreteModule();
        } else if (m instanceof WebServiceModule) {
            WebServiceModule wm = new WebServiceModule();
            // The web service object is handed over as the getter returns it, and the output
            // preferences are put into the copy's own map entry by entry.
            wm.setWebService(((WebServiceModule) m).getWebService());
            wm.getOutputPreferencesMap().putAll(((WebServiceModule) m).getOutputPreferencesMap());
            c = wm;
        } else {
            DataModule d = (DataModule) m;
            DataModule dm = new DataModule(d.isSource());
            dm.setDirMode(d.isDirMode());
            dm.setParameterType(d.getParameterType());
            for (Variable v : d.getValues()) {
                dm.addValue(copyVariable(v));
            }
            StudyProperties sp = d.getStudyProperties();
            if (sp != null) {
                StudyProperties csp = new StudyProperties();
                csp.setGroupAsOutput(sp.isGroupAsOutput());
                for (StudyGroup sg : sp.getStudyGroupList()) {
                    // Each study group is rebuilt from its name and query only.
                    csp.addStudyGroup(new StudyGroup(sg.getName(), sg.getQuery()));
                }
                // The metadata file entries are put into the new properties' own map.
                csp.getMetadataFiles().putAll(sp.getMetadataFiles());
                dm.setStudyProperties(csp);
            }
            c = dm;
        }
        // Applied after the type branches, so every module that is a ConcreteModule gets its
        // location and provenance copied, whichever branch built it.
        if (m instanceof ConcreteModule) {
            ConcreteModule cm = (ConcreteModule) c;
            cm.setLocation(((ConcreteModule) m).getLocation());
            ExecutableProvenance ep = ((ConcreteModule) m).getExecutableProvenance();
            if (ep != null) {
                ExecutableProvenance cep = new ExecutableProvenance();
                // Provenance is rebuilt key by key, so the copy does not share the original's
                // provenance object.
                for (Map.Entry<String, String> entry : ep.getValues().entrySet()) {
                    cep.setValue(entry.getKey(), entry.getValue());
                }
                cm.setExecutableProvenance(cep);
            }
        }
        // Non-group modules get their parent here, because their constructors take no parent.
        c.setParentModule(parent);
        copyCommon(m, c);
        for (Parameter p : m.getParameters()) {
            // Every parameter of a module that is not a group is cast to ConcreteParameter.
            ConcreteParameter cp = cloneConcreteParameter((ConcreteParameter) p);
            c.addParameter(cp);
            copies.put(p, cp);
        }
        return c;
    }

    private static void copyCommon(Module m, Module c) {
        // Copies the fields shared by every module type, including the ID, which clone and
        // cloneInto rely on.
        c.setID(m.getID());
        c.setName(m.getName());
        c.setDescription(m.getDescription());
        c.setPackage(m.getPackage());
        c.setVersion(m.getVersion());
        // The position is copied as x and y values, so the copy does not share the original's
        // position object.
        c.setPosition(m.getPosition().x, m.getPosition().y);
        for (Citation ci : m.getCitations()) {
            c.getCitations().add(ci.clone());
        }
    }

    public static Variable copyVariable(Variable v) {
        // Built from the raw value and the descriptive fields; the copy is a new Variable object.
        Variable c = new Variable(v.getName(), v.getRawValue());
        c.setDescription(v.getDescription());
        c.setRequired(v.isRequired());
        c.setSecret(v.isSecret());
        c.setOrder(v.getOrder());
        return c;
    }

    /**
     * A copy of the parameter's own state, with the same ID and module, without connections and
     * without export. The copy is not added to the module.
     */
    public static ConcreteParameter cloneConcreteParameter(ConcreteParameter p) {
        ConcreteParameter c = new ConcreteParameter();
        c.setID(p.getID());
        // The copy still names the original's module; a caller that adds it elsewhere must
        // reassign the module itself.
        c.setModule(p.getModule());
        c.setName(p.getName());
        c.setDescription(p.getDescription());
        c.setInput(p.isInput());
        c.setCLPrefix(p.getCLPrefix());
        c.setCLPrefixSpaced(p.isCLPrefixSpaced());
        c.setUsingCLPrefixForAllArguments(p.isUsingCLPrefixForAllArguments());
        c.setTransformedParameterIncluded(p.isTransformedParameterIncluded());
        c.setRequired(p.isRequired());
        c.setOrder(p.getOrder());
        c.setEnabled(p.isEnabled());
        c.setParameterType(p.getParameterType());
        c.setCardinality(p.getCardinality());
        c.setCardinalityBase(p.getCardinalityBase());
        // The enumerations are cloned, and each file type and the selected file type are cloned
        // below.
        c.setEnumerations(p.getEnumerations().clone());
        for (Filetype ft : p.getFileTypes()) {
            c.getFileTypes().add(ft.clone());
        }
        if (p.getSelectedFiletype() != null) {
            c.setSelectedFiletype(p.getSelectedFiletype().clone());
        }
        c.setTransformationBase(p.getTransformationBase());
        // Dependents and dependees are passed on as the getters return them, with no copy made
        // here.
        c.setDependents(p.getDependents());
        c.setDependees(p.getDependees());
        for (ParameterTransformation t : p.getTransformations()) {
            // Each transformation is rebuilt from its operation, argument and order.
            ParameterTransformation ct = new ParameterTransformation();
            ct.setOperation(t.getOperation());
            ct.setArgument(t.getArgument());
            ct.setOrder(t.getOrder());
            c.addTransformation(ct);
        }
        for (Variable v : p.getValues()) {
            c.addValue(copyVariable(v));
        }
        c.setIsListFile(p.isListFile());
        c.setIsMetadata(p.isMetadata());
        c.setUnknownNumberOfArguments(p.hasUnknownNumberOfArguments());
        c.setDepth(p.getDepth());
        return c;
    }
}
