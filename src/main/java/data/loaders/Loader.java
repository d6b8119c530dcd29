/*
 * Workflow XML is parsed with JDOM into a tree of modules. loadWorkflow builds a document through
 * newBuilder, load checks for a pipeline root and picks its first group child, and readGroup works
 * through one level at a time, recursing via readModule for nested groups. Any exception raised
 * below it, such as a malformed number, an unknown enum name or an unknown parameter ID, reaches
 * loadWorkflow, which logs it and returns null instead of a partial workflow. The bool and integer
 * helpers supply defaults for absent attributes.
 */
package data.loaders;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import data.Annotation;
import data.Citation;
import data.Filetype;
import data.ParameterTransformation;
import data.Position;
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
import data.transformation.AppendTransformation;
import data.transformation.InsertTransformation;
import data.transformation.ReplaceTransformation;
import data.transformation.SubstringTransformation;
import data.transformation.Transformation;
import data.transformation.TransformationArgument;
import data.transformation.TransformationLocation;
import data.transformation.TransformationOccurrence;
import util.ModuleUtils;

import web.webservices.WebServiceUI;

/**
 * Reads a workflow (.pipe) in the layout that util.xml.JDOMUtils writes.
 */
public class Loader {

    private static final Logger logger = Logger.getLogger(Loader.class.getName());

    /**
     * @param xmlText the XML text of a workflow
     * @return the root group, or null when the text is not a valid workflow
     */
    public static ModuleGroup loadWorkflow(String xmlText) {
        try {
            return load(newBuilder().build(new StringReader(xmlText)));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not load workflow", e);
            return null;
        }
    }

    /**
     * @return the root group, or null when the file is not a valid workflow
     */
    public static ModuleGroup loadWorkflow(File file) {
        try {
            return load(newBuilder().build(file));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not load workflow " + file, e);
            return null;
        }
    }

    /**
     * A builder that reads an external entity or DTD as empty text, for workflow text from a user.
     */
    public static SAXBuilder newBuilder() {
        SAXBuilder builder = new SAXBuilder();
        // SAXBuilder sets external-general-entities itself, from its expand flag, so the
        // entities are answered here instead of being read
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // Every public or system ID gets the same empty input, so no file or location
                // named in the text is opened while parsing.
                return new InputSource(new StringReader(""));
            }
        });
        return builder;
    }

    private static ModuleGroup load(Document doc) throws Exception {
        Element root = doc.getRootElement();
        // Any other root, even in well-formed XML, aborts the load; loadWorkflow turns the
        // exception into null.
        if (!root.getName().equals("pipeline")) {
            throw new Exception("Root element is not <pipeline>");
        }
        Element groupElement = null;
        // Only the first moduleGroup or loopGroup child is read; later groups and other elements
        // under the root are ignored.
        for (Object o : root.getChildren()) {
            Element e = (Element) o;
            if (e.getName().equals("moduleGroup") || e.getName().equals("loopGroup")) {
                groupElement = e;
                break;
            }
        }
        if (groupElement == null) {
            throw new Exception("No module group in workflow");
        }
        ModuleGroup mg = readGroup(groupElement, null);
        // ModuleUtils.idWorkflow is called only after the whole tree, connections included, has
        // been built from the IDs in the file.
        ModuleUtils.idWorkflow(mg);
        return mg;
    }

    /**
     * Builds one group level in a fixed order: the group's attributes, variables and annotations
     * first, then every child module, then the exports, then the connections. The parent goes to
     * the group's constructor and is passed on to readModule for each child.
     */
    private static ModuleGroup readGroup(Element e, ModuleGroup parent) throws Exception {
        // The element name alone chooses LoopGroup over ModuleGroup; everything read below is the
        // same for both.
        ModuleGroup mg = e.getName().equals("loopGroup") ? new LoopGroup(parent) : new ModuleGroup(parent);
        readModuleAttributes(mg, e);
        mg.setAnnotationVisibility(bool(e, "annotationsVisible", true));
        readCitations(mg, e);

        Element vars = e.getChild("variables");
        if (vars != null) {
            for (Object o : vars.getChildren("variable")) {
                Element ve = (Element) o;
                Variable v = new Variable(ve.getAttributeValue("name"), ve.getAttributeValue("value", ""));
                v.setDescription(ve.getAttributeValue("description", ""));
                v.setRequired(bool(ve, "required", false));
                v.setSecret(bool(ve, "secret", false));
                v.setOrder(integer(ve, "order", 0));
                // Missing value or description attributes become empty text, order defaults to 0,
                // and required and secret default to false.
                mg.setVariableValue(v.getName(), v);
            }
        }

        Element anns = e.getChild("annotations");
        if (anns != null) {
            for (Object o : anns.getChildren("annotation")) {
                Element ae = (Element) o;
                // The annotation text is the element's text content; a missing posX or posY puts
                // it at 0.
                Annotation a = new Annotation(ae.getText(), new Position(integer(ae, "posX", 0), integer(ae, "posY", 0)));
                a.setExpanded(bool(ae, "expanded", false));
                mg.getAnnotations().add(a);
            }
        }

        // parameters visible at this level, by ID: those of the modules and the exports of the
        // groups inside
        Map<String, Parameter> levelParameters = new HashMap<String, Parameter>();
        // Every child element goes to readModule, including variables, annotations, connections
        // and exportedParameter elements; those come back null and are skipped. Nested groups are
        // read in full here, so the exports they added through addParameter are already present
        // when their parameters are copied into levelParameters.
        for (Object o : e.getChildren()) {
            Element me = (Element) o;
            Module m = readModule(me, mg);
            if (m == null) {
                continue;
            }
            mg.addModule(m);
            for (Parameter p : m.getParameters()) {
                levelParameters.put(p.getID(), p);
            }
        }

        // Exports must be read after the module loop, because lookup only finds parameters already
        // collected. An export therefore works wherever its element sits in the file.
        for (Object o : e.getChildren("exportedParameter")) {
            Element pe = (Element) o;
            Parameter linked = lookup(levelParameters, pe.getAttributeValue("linkedParameter"));
            ExportedParameter ep = new ExportedParameter();
            ep.setID(pe.getAttributeValue("id"));
            ep.setName(pe.getAttributeValue("name", ""));
            ep.setOrder(integer(pe, "order", -1));
            ep.setLinkedParameter(linked);
            if (pe.getAttributeValue("description") != null) {
                ep.setDescription(pe.getAttributeValue("description"));
            }
            // Depth counts export steps. A module parameter of depth d exported here gets d + 1,
            // and exporting that export again from the enclosing group adds one more.
            ep.setDepth(linked.getDepth() + 1);
            // The linked parameter and the export refer to each other, and the export joins this
            // group's parameters, which is how the parent level's loop finds it.
            linked.setExportedParameter(ep);
            mg.addParameter(ep);
        }

        Element connections = e.getChild("connections");
        if (connections != null) {
            for (Object o : connections.getChildren("connection")) {
                Element ce = (Element) o;
                Parameter source = lookup(levelParameters, ce.getAttributeValue("source"));
                Parameter sink = lookup(levelParameters, ce.getAttributeValue("sink"));
                // Each connection is stored on both ends, so either parameter lists the other. An
                // ID not found among this level's parameters throws in lookup and fails the load.
                source.addConnection(sink);
                sink.addConnection(source);
            }
        }
        return mg;
    }

    /**
     * A missing or unknown ID becomes an exception, so the whole load fails instead of leaving a
     * half-connected parameter.
     */
    private static Parameter lookup(Map<String, Parameter> parameters, String id) throws Exception {
        Parameter p = parameters.get(id);
        if (p == null) {
            throw new Exception("Unknown parameter ID: " + id);
        }
        return p;
    }

    /**
     * @return the module of the element, or null when the element is not a module
     */
    private static Module readModule(Element e, ModuleGroup parent) throws Exception {
        String name = e.getName();
        // Group elements recurse into readGroup with the same parent, so groups can nest to any
        // depth.
        if (name.equals("moduleGroup") || name.equals("loopGroup")) {
            return readGroup(e, parent);
        }
        Module m;
        // The element name is the only type marker; any name not listed here, such as variables or
        // connections, marks the element as a non-module.
        if (name.equals("module")) {
            m = new ConcreteModule();
        } else if (name.equals("conditionalModule")) {
            m = new ConditionalModule();
        } else if (name.equals("transformerModule")) {
            m = new TransformerModule();
        } else if (name.equals("smartlineModule")) {
            m = new SmartlineModule();
        } else if (name.equals("viewerModule")) {
            m = new ViewerModule();
        } else if (name.equals("cloudStorageModule")) {
            m = new CloudStorageModule();
        } else if (name.equals("webServiceModule")) {
            m = new WebServiceModule();
        } else if (name.equals("dataModule")) {
            m = new DataModule();
        } else {
            return null;
        }
        readModuleAttributes(m, e);
        readCitations(m, e);

        // These are separate instanceof checks rather than an else-if chain, so subclasses also
        // get their superclass's reading. ConditionalModule and CloudStorageModule extend
        // ConcreteModule and therefore also read location and executableProvenance.
        if (m instanceof ConcreteModule) {
            ConcreteModule cm = (ConcreteModule) m;
            cm.setLocation(e.getAttributeValue("location", ""));
            Element pe = e.getChild("executableProvenance");
            if (pe != null) {
                ExecutableProvenance ep = new ExecutableProvenance();
                for (Object o : pe.getChildren("entry")) {
                    Element en = (Element) o;
                    // Provenance is read as key and value attribute pairs, in document order.
                    ep.setValue(en.getAttributeValue("key"), en.getAttributeValue("value"));
                }
                cm.setExecutableProvenance(ep);
            }
        }
        if (m instanceof ConditionalModule) {
            ConditionalModule cm = (ConditionalModule) m;
            cm.setHasMetadata(bool(e, "hasMetadata", false));
            // A missing condition child gives empty source code rather than null.
            cm.setSourceCode(e.getChildText("condition") == null ? "" : e.getChildText("condition"));
        }
        if (m instanceof TransformerModule) {
            Element ts = e.getChild("stringTransformations");
            if (ts != null) {
                List<Transformation> list = new ArrayList<Transformation>();
                for (Object o : ts.getChildren("stringTransformation")) {
                    // Transformations keep their document order and are added in one call once all
                    // of them are read.
                    list.add(readStringTransformation((Element) o));
                }
                ((TransformerModule) m).addTransformations(list);
            }
        }
        if (m instanceof WebServiceModule) {
            // Preferences go into the module's map, keyed by the name attribute; if a name
            // repeats, Map.put keeps the last value.
            for (Object o : e.getChildren("outputPreference")) {
                Element op = (Element) o;
                ((WebServiceModule) m).getOutputPreferencesMap().put(op.getAttributeValue("name"), op.getAttributeValue("value"));
            }
            Element we = e.getChild("webService");
            if (we != null) {
                ((WebServiceModule) m).setWebService(new WebServiceUI(we.getAttributeValue("wsdl"),
                        we.getAttributeValue("interface"), we.getAttributeValue("operation")));
            }
        }
        if (m instanceof DataModule) {
            DataModule dm = (DataModule) m;
            // These defaults match the DataModule field defaults: a source, not in directory mode,
            // with file-typed values.
            dm.setSource(bool(e, "source", true));
            dm.setDirMode(bool(e, "dirMode", false));
            dm.setParameterType(e.getAttributeValue("parameterType", Parameter.TYPE_FILE));
            for (Object o : e.getChildren("value")) {
                // Each value element becomes a Variable that addValue ties to this data module.
                dm.addValue(new Variable(((Element) o).getText()));
            }
            Element se = e.getChild("study");
            if (se != null) {
                StudyProperties sp = new StudyProperties();
                sp.setGroupAsOutput(bool(se, "groupAsOutput", false));
                for (Object o : se.getChildren("group")) {
                    Element ge = (Element) o;
                    // A group without a query attribute gets an empty query.
                    sp.addStudyGroup(new StudyGroup(ge.getAttributeValue("name"), ge.getAttributeValue("query", "")));
                }
                for (Object o : se.getChildren("metadata")) {
                    Element me = (Element) o;
                    // Each metadata element passes its value and file attributes to
                    // setMetadataFile.
                    sp.setMetadataFile(me.getAttributeValue("value"), me.getAttributeValue("file"));
                }
                dm.setStudyProperties(sp);
            }
        }

        // Parameters are read last, after the type-specific settings. They are added in document
        // order, with inputs and outputs interleaved as written.
        for (Object o : e.getChildren()) {
            Element pe = (Element) o;
            if (pe.getName().equals("input") || pe.getName().equals("output")) {
                ConcreteParameter p = readParameter(pe);
                // A parameter without its own id takes the module's id plus its name; for example,
                // module M1 with input "in" gives M1.in. If the module has no id either, the
                // parameter stays without one.
                if (p.getID() == null && m.getID() != null) {
                    p.setID(m.getID() + "." + p.getName());
                }
                m.addParameter(p);
            }
        }
        return m;
    }

    private static void readModuleAttributes(Module m, Element e) {
        String id = e.getAttributeValue("id");
        // An empty id attribute counts as absent, so a blank id in the file never reaches the
        // model as empty text.
        m.setID(id == null || id.length() == 0 ? null : id);
        m.setName(e.getAttributeValue("name", ""));
        m.setDescription(e.getAttributeValue("description", ""));
        m.setPackage(e.getAttributeValue("package", ""));
        m.setVersion(e.getAttributeValue("version", ""));
        // posX and posY each default to 0 on their own; a value that is not an integer throws and
        // aborts the load.
        m.setPosition(integer(e, "posX", 0), integer(e, "posY", 0));
    }

    private static void readCitations(Module m, Element e) {
        Element cs = e.getChild("citations");
        if (cs != null) {
            for (Object o : cs.getChildren("citation")) {
                m.getCitations().add(new Citation(((Element) o).getText()));
            }
        }
    }

    /**
     * Reads one input or output, and the element name alone sets the direction. When attributes
     * are absent, the defaults are: string type, required, enabled, order 0, cardinality 1, spaced
     * prefix, and not a list or metadata file.
     */
    private static ConcreteParameter readParameter(Element e) {
        ConcreteParameter p = new ConcreteParameter();
        String id = e.getAttributeValue("id");
        p.setID(id == null || id.length() == 0 ? null : id);
        p.setName(e.getAttributeValue("name", ""));
        p.setInput(e.getName().equals("input"));
        p.setDescription(e.getAttributeValue("description", ""));
        p.setParameterType(e.getAttributeValue("type", Parameter.TYPE_STRING));
        p.setRequired(bool(e, "required", true));
        p.setEnabled(bool(e, "enabled", true));
        p.setOrder(integer(e, "order", 0));
        p.setCLPrefix(e.getAttributeValue("prefix", ""));
        p.setCLPrefixSpaced(bool(e, "prefixSpaced", true));
        p.setUsingCLPrefixForAllArguments(bool(e, "prefixAllArgs", false));
        p.setCardinality(integer(e, "cardinality", 1));
        p.setCardinalityBase(e.getAttributeValue("cardinalityBase", ""));
        p.setTransformationBase(e.getAttributeValue("transformationBase", ""));
        p.setTransformedParameterIncluded(bool(e, "includeTransformed", false));
        p.setIsListFile(bool(e, "listFile", false));
        p.setIsMetadata(bool(e, "metadata", false));

        List<Filetype> fileTypes = new ArrayList<Filetype>();
        for (Object o : e.getChildren("filetype")) {
            fileTypes.add(readFiletype((Element) o));
        }
        p.setFileTypes(fileTypes);
        if (e.getChild("selectedFiletype") != null) {
            p.setSelectedFiletype(readFiletype(e.getChild("selectedFiletype")));
        }
        List<String> enumerations = new ArrayList<String>();
        for (Object o : e.getChildren("enumeration")) {
            enumerations.add(((Element) o).getText());
        }
        // Enumerations are passed on as an array, which is empty when the element has none.
        p.setEnumerations(enumerations.toArray(new String[0]));
        for (Object o : e.getChildren("dependent")) {
            p.addDependent(((Element) o).getText());
        }
        for (Object o : e.getChildren("dependee")) {
            p.addDependee(((Element) o).getText());
        }
        Element ts = e.getChild("transformations");
        if (ts != null) {
            for (Object o : ts.getChildren("transformation")) {
                Element te = (Element) o;
                ParameterTransformation t = new ParameterTransformation();
                // valueOf needs the exact constant name; an unknown or missing operation throws
                // and fails the load.
                t.setOperation(ParameterTransformation.Operation.valueOf(te.getAttributeValue("operation")));
                t.setOrder(integer(te, "order", 0));
                t.setArgument(te.getAttributeValue("argument", ""));
                p.addTransformation(t);
            }
        }
        for (Object o : e.getChildren("value")) {
            p.addValue(new Variable(((Element) o).getText()));
        }
        return p;
    }

    /**
     * Same layout as XOMUtils.xmlToFiletype: no extension means any file.
     */
    private static Filetype readFiletype(Element e) {
        String extension = e.getAttributeValue("extension", "");
        if (extension.length() == 0) {
            return Filetype.FILE;
        }
        List<String> needs = new ArrayList<String>();
        for (Object o : e.getChildren("need")) {
            needs.add(((Element) o).getText());
        }
        return new Filetype(extension, e.getAttributeValue("description", ""), needs);
    }

    private static Transformation readStringTransformation(Element e) {
        // The type attribute alone picks the subclass through Transformation.create. A result
        // outside the four types handled here is returned with nothing further set.
        Transformation t = Transformation.create(e.getAttributeValue("type"));
        if (t instanceof AppendTransformation) {
            ((AppendTransformation) t).setArgument(readArgument(e.getChild("argument")));
        } else if (t instanceof InsertTransformation) {
            ((InsertTransformation) t).setArgument(readArgument(e.getChild("argument")));
            ((InsertTransformation) t).setLocation(readLocation(e.getChild("location")));
        } else if (t instanceof ReplaceTransformation) {
            ((ReplaceTransformation) t).setFindOccurrence(readOccurrence(e.getChild("findOccurrence")));
            ((ReplaceTransformation) t).setReplaceArgument(readArgument(e.getChild("replaceArgument")));
        } else if (t instanceof SubstringTransformation) {
            ((SubstringTransformation) t).setFrom(readLocation(e.getChild("from")));
            ((SubstringTransformation) t).setTo(readLocation(e.getChild("to")));
        }
        return t;
    }

    private static TransformationArgument readArgument(Element e) {
        return new TransformationArgument(e.getAttributeValue("type"), e.getAttributeValue("value", ""));
    }

    private static TransformationOccurrence readOccurrence(Element e) {
        Element a = e.getChild("argument");
        // The argument child is optional and becomes null when absent; an absent n counts as 0.
        return new TransformationOccurrence(e.getAttributeValue("type"), integer(e, "n", 0), a == null ? null : readArgument(a));
    }

    private static TransformationLocation readLocation(Element e) {
        Element o = e.getChild("occurrence");
        // A location may carry an occurrence child as well as an index. An absent index counts as
        // 0, and an absent occurrence becomes null.
        return new TransformationLocation(e.getAttributeValue("type"), integer(e, "index", 0), o == null ? null : readOccurrence(o));
    }

    private static boolean bool(Element e, String attribute, boolean dflt) {
        String v = e.getAttributeValue(attribute);
        // Only an absent attribute uses the default. Any present text other than "true", in any
        // letter case, reads as false, so "yes" or "1" give false.
        return v == null ? dflt : Boolean.parseBoolean(v);
    }

    private static int integer(Element e, String attribute, int dflt) {
        String v = e.getAttributeValue(attribute);
        // Surrounding spaces are trimmed, so " 12 " reads as 12; any other non-numeric text throws
        // NumberFormatException, which fails the load.
        return v == null ? dflt : Integer.parseInt(v.trim());
    }
}
