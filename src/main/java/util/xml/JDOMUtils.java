/*
 * Serializes a workflow into JDOM elements and a pretty-printed XML string, recursing from the
 * root group through nested groups down to each module and its parameters. A group is written as
 * attributes, citations, variables, annotations, child modules, exported parameters and then
 * connections. A module gets its type-specific parts, chosen by instanceof tests, followed by the
 * shared citations and parameters. Null strings pass through nonNull and become empty text.
 */
package util.xml;

import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import data.Annotation;
import data.Citation;
import data.Filetype;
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
import data.transformation.AppendTransformation;
import data.transformation.InsertTransformation;
import data.transformation.ReplaceTransformation;
import data.transformation.SubstringTransformation;
import data.transformation.Transformation;
import data.transformation.TransformationArgument;
import data.transformation.TransformationLocation;
import data.transformation.TransformationOccurrence;

import web.webservices.WebServiceUI;

/**
 * Writes a workflow as the JDOM elements of a .pipe file; data.loaders.Loader reads the same
 * layout back. Under the root &lt;pipeline version=".2"&gt; there is one group element:
 * <pre>
 * &lt;moduleGroup|loopGroup id name description package version posX posY annotationsVisible&gt;
 *   &lt;citations&gt;&lt;citation&gt;text&lt;/citation&gt;&lt;/citations&gt;
 *   &lt;variables&gt;&lt;variable name value description required secret order/&gt;&lt;/variables&gt;
 *   &lt;annotations&gt;&lt;annotation posX posY expanded&gt;text&lt;/annotation&gt;&lt;/annotations&gt;
 *   module elements: module (concrete) | conditionalModule | transformerModule | smartlineModule
 *     | viewerModule | cloudStorageModule | webServiceModule | dataModule | moduleGroup | loopGroup
 *   &lt;exportedParameter id name order [description] linkedParameter="ID"/&gt;
 *   &lt;connections&gt;&lt;connection source="output ID" sink="input ID"/&gt;&lt;/connections&gt;
 * &lt;/moduleGroup&gt;
 * </pre>
 * A module element has the attributes id name description package version posX posY, citations,
 * and its parameters as &lt;input&gt; or &lt;output&gt; elements. Connections are written once,
 * in the group where both ends are visible, by the IDs of the parameters at that level (an
 * exported parameter stands for its group there).
 */
public class JDOMUtils {

    /**
     * @param mg the group to write
     * @param root the document root the caller adds the result to
     * @return a new element without parent
     */
    public static Element toXMLHelper(ModuleGroup mg, Element root) {
        // Delegates straight to groupToXML. The returned element has no parent, which JDOM
        // requires before addContent can place it under root.
        return groupToXML(mg);
    }

    /**
     * @param mg the workflow's root group
     * @return the text of a workflow file: the group under the root pipeline version .2
     */
    public static String toXMLString(ModuleGroup mg) {
        Element root = new Element("pipeline");
        root.setAttribute("version", ".2");
        root.addContent(toXMLHelper(mg, root));
        // The element is wrapped in a Document only for rendering; the pretty format indents each
        // nesting level.
        return new XMLOutputter(Format.getPrettyFormat()).outputString(new Document(root));
    }

    private static Element groupToXML(ModuleGroup mg) {
        // A loop group gets its own element name but is otherwise written exactly like a plain
        // group.
        Element e = new Element(mg instanceof LoopGroup ? "loopGroup" : "moduleGroup");
        writeModuleAttributes(mg, e);
        // Only group elements carry annotationsVisible, written as true or false.
        e.setAttribute("annotationsVisible", String.valueOf(mg.areAnnotationsVisible()));
        writeCitations(mg, e);

        Map<String, Variable> variables = mg.getVariables();
        // Empty variable, annotation and connection sections are left out entirely rather than
        // written as empty elements.
        if (!variables.isEmpty()) {
            Element vars = new Element("variables");
            for (Variable v : variables.values()) {
                Element ve = new Element("variable");
                ve.setAttribute("name", v.getName());
                ve.setAttribute("value", nonNull(v.getRawValue()));
                ve.setAttribute("description", nonNull(v.getDescription()));
                ve.setAttribute("required", String.valueOf(v.isRequired()));
                ve.setAttribute("secret", String.valueOf(v.isSecret()));
                ve.setAttribute("order", String.valueOf(v.getOrder()));
                vars.addContent(ve);
            }
            e.addContent(vars);
        }

        if (!mg.getAnnotations().isEmpty()) {
            Element anns = new Element("annotations");
            for (Annotation a : mg.getAnnotations()) {
                Element ae = new Element("annotation");
                ae.setAttribute("posX", String.valueOf(a.getPosition().x));
                ae.setAttribute("posY", String.valueOf(a.getPosition().y));
                ae.setAttribute("expanded", String.valueOf(a.isExpanded()));
                ae.setText(nonNull(a.getText()));
                anns.addContent(ae);
            }
            e.addContent(anns);
        }

        // Modules are written in getModules order through moduleToXML, which recurses for nested
        // groups.
        for (Module m : mg.getModules()) {
            e.addContent(moduleToXML(m));
        }

        for (Parameter p : mg.getParameters()) {
            // The cast requires every parameter of a group to be an ExportedParameter; any other
            // kind throws ClassCastException.
            ExportedParameter ep = (ExportedParameter) p;
            Element pe = new Element("exportedParameter");
            pe.setAttribute("id", nonNull(ep.getID()));
            pe.setAttribute("name", nonNull(ep.getName()));
            pe.setAttribute("order", String.valueOf(ep.getOrder()));
            // The two descriptions are compared with nulls treated as empty, and the description
            // is written only when it differs from the linked one. An exported parameter that
            // keeps its linked description therefore stores none.
            if (!nonNull(ep.getDescription()).equals(nonNull(ep.getLinkedDescription()))) {
                pe.setAttribute("description", ep.getDescription());
            }
            // getLinkedParameter must return a parameter here, and its ID is written as is.
            pe.setAttribute("linkedParameter", ep.getLinkedParameter().getID());
            e.addContent(pe);
        }

        Element connections = new Element("connections");
        // Connections are collected from the outputs of the direct child modules only, each from
        // the source side, so a link is not written a second time from its input end. A nested
        // group contributes its exported outputs, because its parameters are the exported ones
        // that the cast above expects.
        for (Module m : mg.getModules()) {
            for (Parameter p : m.getParameters()) {
                if (p.isInput()) {
                    continue;
                }
                for (Parameter c : p.getConnections()) {
                    Element ce = new Element("connection");
                    ce.setAttribute("source", p.getID());
                    ce.setAttribute("sink", c.getID());
                    connections.addContent(ce);
                }
            }
        }
        if (!connections.getChildren().isEmpty()) {
            e.addContent(connections);
        }
        return e;
    }

    private static Element moduleToXML(Module m) {
        // Groups skip the module element and go through groupToXML, so the writer recurses over
        // the whole module tree.
        if (m instanceof ModuleGroup) {
            return groupToXML((ModuleGroup) m);
        }
        // The element name comes from elementName, but the type-specific blocks below are separate
        // if tests. A class matching several of them therefore gets every matching part.
        Element e = new Element(elementName(m));
        writeModuleAttributes(m, e);

        if (m instanceof ConcreteModule) {
            ConcreteModule cm = (ConcreteModule) m;
            e.setAttribute("location", nonNull(cm.getLocation()));
            // Provenance is optional; when present, each key-value pair becomes an entry child, in
            // the map's iteration order.
            if (cm.getExecutableProvenance() != null) {
                Element pe = new Element("executableProvenance");
                for (Map.Entry<String, String> entry : cm.getExecutableProvenance().getValues().entrySet()) {
                    Element en = new Element("entry");
                    en.setAttribute("key", entry.getKey());
                    en.setAttribute("value", nonNull(entry.getValue()));
                    pe.addContent(en);
                }
                e.addContent(pe);
            }
        }
        if (m instanceof ConditionalModule) {
            ConditionalModule cm = (ConditionalModule) m;
            // The condition source goes into element text rather than an attribute, because XML
            // attribute normalization would turn its line breaks into spaces.
            e.setAttribute("hasMetadata", String.valueOf(cm.hasMetadata()));
            Element ce = new Element("condition");
            ce.setText(nonNull(cm.getSourceCode()));
            e.addContent(ce);
        }
        if (m instanceof TransformerModule) {
            // The stringTransformations element is written even when the list is empty.
            Element ts = new Element("stringTransformations");
            for (Transformation t : ((TransformerModule) m).getTransformations()) {
                ts.addContent(stringTransformationToXML(t));
            }
            e.addContent(ts);
        }
        if (m instanceof WebServiceModule) {
            // Output preferences are written as repeated sibling elements directly under the
            // module, one for each map entry.
            for (Map.Entry<String, String> entry : ((WebServiceModule) m).getOutputPreferencesMap().entrySet()) {
                Element op = new Element("outputPreference");
                op.setAttribute("name", entry.getKey());
                op.setAttribute("value", nonNull(entry.getValue()));
                e.addContent(op);
            }
            // Web service details are written only when the service is a WebServiceUI; otherwise
            // the element has no webService child.
            if (((WebServiceModule) m).getWebService() instanceof WebServiceUI) {
                WebServiceUI ws = (WebServiceUI) ((WebServiceModule) m).getWebService();
                Element we = new Element("webService");
                we.setAttribute("wsdl", nonNull(ws.getWsdlLocation()));
                we.setAttribute("interface", nonNull(ws.getInterfaceName()));
                we.setAttribute("operation", nonNull(ws.getOperationName()));
                e.addContent(we);
            }
        }
        if (m instanceof DataModule) {
            DataModule dm = (DataModule) m;
            e.setAttribute("source", String.valueOf(dm.isSource()));
            e.setAttribute("dirMode", String.valueOf(dm.isDirMode()));
            e.setAttribute("parameterType", nonNull(dm.getParameterType()));
            // Each value becomes a value child holding its raw text, in list order.
            for (Variable v : dm.getValues()) {
                e.addContent(new Element("value").setText(nonNull(v.getRawValue())));
            }
            StudyProperties sp = dm.getStudyProperties();
            if (sp != null) {
                Element se = new Element("study");
                se.setAttribute("groupAsOutput", String.valueOf(sp.isGroupAsOutput()));
                // Study groups keep their queries as attributes. Each metadata entry maps a
                // value's raw text to its metadata file, which is the same map that
                // StudyModuleUtils uses to find the file for each value.
                for (StudyGroup g : sp.getStudyGroupList()) {
                    Element ge = new Element("group");
                    ge.setAttribute("name", g.getName());
                    ge.setAttribute("query", nonNull(g.getQuery()));
                    se.addContent(ge);
                }
                for (Map.Entry<String, String> entry : sp.getMetadataFiles().entrySet()) {
                    Element me = new Element("metadata");
                    me.setAttribute("value", entry.getKey());
                    me.setAttribute("file", entry.getValue());
                    se.addContent(me);
                }
                e.addContent(se);
            }
        }

        // Citations and parameters come after the type-specific children for every module kind.
        writeCitations(m, e);
        for (Parameter p : m.getParameters()) {
            // Parameters of non-group modules must be ConcreteParameter instances, or the cast
            // throws ClassCastException.
            e.addContent(parameterToXML((ConcreteParameter) p));
        }
        return e;
    }

    private static String elementName(Module m) {
        // The first matching branch names the element, so the order of these tests matters when
        // one module class extends another.
        if (m instanceof ConditionalModule) {
            return "conditionalModule";
        } else if (m instanceof TransformerModule) {
            return "transformerModule";
        } else if (m instanceof SmartlineModule) {
            return "smartlineModule";
        } else if (m instanceof ViewerModule) {
            return "viewerModule";
        } else if (m instanceof CloudStorageModule) {
            return "cloudStorageModule";
        } else if (m instanceof WebServiceModule) {
            return "webServiceModule";
        } else if (m instanceof DataModule) {
            return "dataModule";
        }
        // Anything not matched, a plain ConcreteModule included, is written as module.
        return "module";
    }

    private static void writeModuleAttributes(Module m, Element e) {
        e.setAttribute("id", nonNull(m.getID()));
        e.setAttribute("name", nonNull(m.getName()));
        e.setAttribute("description", nonNull(m.getDescription()));
        e.setAttribute("package", nonNull(m.getPackage()));
        e.setAttribute("version", nonNull(m.getVersion()));
        e.setAttribute("posX", String.valueOf(m.getPosition().x));
        e.setAttribute("posY", String.valueOf(m.getPosition().y));
    }

    private static void writeCitations(Module m, Element e) {
        // A module without citations gets no citations element at all.
        if (m.getCitations().isEmpty()) {
            return;
        }
        Element cs = new Element("citations");
        for (Citation c : m.getCitations()) {
            cs.addContent(new Element("citation").setText(nonNull(c.getCitationText())));
        }
        e.addContent(cs);
    }

    private static Element parameterToXML(ConcreteParameter p) {
        // Only the element name records the direction; inputs and outputs get the same set of
        // attributes.
        Element e = new Element(p.isInput() ? "input" : "output");
        e.setAttribute("id", nonNull(p.getID()));
        e.setAttribute("name", nonNull(p.getName()));
        e.setAttribute("description", nonNull(p.getDescription()));
        e.setAttribute("type", nonNull(p.getParameterType()));
        e.setAttribute("required", String.valueOf(p.isRequired()));
        e.setAttribute("enabled", String.valueOf(p.isEnabled()));
        e.setAttribute("order", String.valueOf(p.getOrder()));
        e.setAttribute("prefix", nonNull(p.getCLPrefix()));
        e.setAttribute("prefixSpaced", String.valueOf(p.isCLPrefixSpaced()));
        e.setAttribute("prefixAllArgs", String.valueOf(p.isUsingCLPrefixForAllArguments()));
        e.setAttribute("cardinality", String.valueOf(p.getCardinality()));
        e.setAttribute("cardinalityBase", nonNull(p.getCardinalityBase()));
        e.setAttribute("transformationBase", nonNull(p.getTransformationBase()));
        e.setAttribute("includeTransformed", String.valueOf(p.isTransformedParameterIncluded()));
        e.setAttribute("listFile", String.valueOf(p.isListFile()));
        e.setAttribute("metadata", String.valueOf(p.isMetadata()));

        // Allowed file types are repeated filetype children; the selected type, if any, is written
        // separately as selectedFiletype with the same layout.
        for (Filetype ft : p.getFileTypes()) {
            e.addContent(filetypeToXML(ft, "filetype"));
        }
        if (p.getSelectedFiletype() != null) {
            e.addContent(filetypeToXML(p.getSelectedFiletype(), "selectedFiletype"));
        }
        // Enumerations, dependents and dependees are plain text children, one for each string, in
        // list order.
        for (String s : p.getEnumerations()) {
            e.addContent(new Element("enumeration").setText(s));
        }
        for (String s : p.getDependents()) {
            e.addContent(new Element("dependent").setText(s));
        }
        for (String s : p.getDependees()) {
            e.addContent(new Element("dependee").setText(s));
        }
        if (!p.getTransformations().isEmpty()) {
            Element ts = new Element("transformations");
            for (ParameterTransformation t : p.getTransformations()) {
                Element te = new Element("transformation");
                // The operation is stored by its enum constant name, so renaming a constant
                // changes the file format.
                te.setAttribute("operation", t.getOperation().name());
                te.setAttribute("order", String.valueOf(t.getOrder()));
                te.setAttribute("argument", nonNull(t.getArgument()));
                ts.addContent(te);
            }
            e.addContent(ts);
        }
        // Raw values are written last, after all descriptive children.
        for (Variable v : p.getValues()) {
            e.addContent(new Element("value").setText(nonNull(v.getRawValue())));
        }
        return e;
    }

    /**
     * Same layout as XOMUtils.toXML(Filetype).
     */
    private static Element filetypeToXML(Filetype ft, String elementName) {
        Element e = new Element(elementName);
        e.setAttribute("extension", ft.getExtension());
        e.setAttribute("description", ft.getDescription());
        for (String need : ft.getNeeds()) {
            e.addContent(new Element("need").setText(need));
        }
        return e;
    }

    private static Element stringTransformationToXML(Transformation t) {
        Element e = new Element("stringTransformation");
        e.setAttribute("type", t.getType());
        // Every transformation gets the type attribute from getType. Each known subtype then adds
        // its own children, and a type matching no branch keeps only the attribute.
        if (t instanceof AppendTransformation) {
            e.addContent(argumentToXML("argument", ((AppendTransformation) t).getArgument()));
        } else if (t instanceof InsertTransformation) {
            InsertTransformation it = (InsertTransformation) t;
            e.addContent(argumentToXML("argument", it.getArgument()));
            e.addContent(locationToXML("location", it.getLocation()));
        } else if (t instanceof ReplaceTransformation) {
            ReplaceTransformation rt = (ReplaceTransformation) t;
            e.addContent(occurrenceToXML("findOccurrence", rt.getFindOccurrence()));
            e.addContent(argumentToXML("replaceArgument", rt.getReplaceArgument()));
        } else if (t instanceof SubstringTransformation) {
            SubstringTransformation st = (SubstringTransformation) t;
            // A substring is bounded by two locations, written as from and to.
            e.addContent(locationToXML("from", st.getFrom()));
            e.addContent(locationToXML("to", st.getTo()));
        }
        return e;
    }

    private static Element argumentToXML(String name, TransformationArgument a) {
        Element e = new Element(name);
        e.setAttribute("type", nonNull(a.getType()));
        e.setAttribute("value", nonNull(a.getValue()));
        return e;
    }

    private static Element occurrenceToXML(String name, TransformationOccurrence o) {
        Element e = new Element(name);
        e.setAttribute("type", nonNull(o.getType()));
        e.setAttribute("n", String.valueOf(o.getN()));
        // The argument child is optional and is written only when the occurrence has one.
        if (o.getArgument() != null) {
            e.addContent(argumentToXML("argument", o.getArgument()));
        }
        return e;
    }

    private static Element locationToXML(String name, TransformationLocation l) {
        Element e = new Element(name);
        e.setAttribute("type", nonNull(l.getType()));
        e.setAttribute("index", String.valueOf(l.getIndex()));
        // A location may carry an occurrence, which may in turn carry an argument, so up to three
        // levels of nesting are written.
        if (l.getOccurrence() != null) {
            e.addContent(occurrenceToXML("occurrence", l.getOccurrence()));
        }
        return e;
    }

    /**
     * Maps null to the empty string so that missing values are written as empty attributes or
     * empty text.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
