/*
 * Converts workflow values and run-status objects to and from XOM elements: filetypes, parameter
 * transformations, sessions, nodes with their instances and errors, and entity requests. Each
 * writer builds a fresh element, and the matching xmlTo* reader rebuilds an object from the same
 * attribute names, so renaming an attribute on one side needs the same change on the other.
 * Writers go through putAttribute, which drops null values. Readers go through longAttribute,
 * which reads a missing or empty attribute as 0. A node nests execStatus, errors and instances
 * children, and each instance nests its own errors.
 */
package util.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import data.Filetype;
import data.ParameterTransformation;
import entity.EntityRequest;
import entity.ExecutionStatus;
import entity.ram.ConcreteInstanceRAM;
import entity.ram.ConditionalInstanceRAM;
import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;
import entity.ram.SessionRAM;
import entity.ram.TransformerInstanceRAM;
import entity.ram.WebServiceInstanceRAM;
import execution.status.ExecutionError;
import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Elements;

/**
 * XOM forms of the workflow values that travel inside other XML documents. The element layouts
 * are the same as in workflow files (see JDOMUtils):
 * <pre>
 * &lt;filetype extension="img" description="Analyze image"&gt;&lt;need&gt;hdr&lt;/need&gt;&lt;/filetype&gt;
 * &lt;transformation operation="Append|Prepend|Replace|Subtract" order="0" argument="_out"/&gt;
 * </pre>
 */
public class XOMUtils {

    /**
     * A null filetype is written as the wildcard type Filetype.FILE.
     */
    public static Element toXML(Filetype filetype) {
        // The wildcard is substituted before any getter is called, so a null filetype still yields
        // a complete element with extension and description.
        if (filetype == null) {
            filetype = Filetype.FILE;
        }
        Element e = new Element("filetype");
        e.addAttribute(new Attribute("extension", filetype.getExtension()));
        e.addAttribute(new Attribute("description", filetype.getDescription()));
        // Each need becomes its own need child holding the text, in the order getNeeds returns
        // them; xmlToFiletype reads them back in document order.
        for (String need : filetype.getNeeds()) {
            Element n = new Element("need");
            n.appendChild(need);
            e.appendChild(n);
        }
        return e;
    }

    /**
     * A missing element, or one without an extension, gives the wildcard type Filetype.FILE.
     */
    public static Filetype xmlToFiletype(Element e) {
        if (e == null) {
            return Filetype.FILE;
        }
        String extension = e.getAttributeValue("extension");
        // An empty extension is treated like a missing one, so an element written with
        // extension="" comes back as Filetype.FILE rather than as a filetype with an empty
        // extension.
        if (extension == null || extension.length() == 0) {
            return Filetype.FILE;
        }
        List<String> needs = new ArrayList<String>();
        Elements needElements = e.getChildElements("need");
        for (int i = 0; i < needElements.size(); i++) {
            // getValue gives the text content of the need element, so <need>hdr</need> adds "hdr"
            // to the list.
            needs.add(needElements.get(i).getValue());
        }
        // The description is passed as read, which is null when the attribute is absent.
        return new Filetype(extension, e.getAttributeValue("description"), needs);
    }

    public static Element toXML(ParameterTransformation transformation) {
        Element e = new Element("transformation");
        // The operation is stored by enum constant name, for example Append, which is the form
        // Operation.valueOf in xmlToTransformation expects back.
        e.addAttribute(new Attribute("operation", transformation.getOperation().name()));
        e.addAttribute(new Attribute("order", String.valueOf(transformation.getOrder())));
        e.addAttribute(new Attribute("argument", transformation.getArgument()));
        return e;
    }

    public static ParameterTransformation xmlToTransformation(Element e) {
        ParameterTransformation t = new ParameterTransformation();
        // Enum.valueOf needs the exact constant name, so a missing operation attribute or an
        // unknown name throws instead of falling back to a default.
        t.setOperation(ParameterTransformation.Operation.valueOf(e.getAttributeValue("operation")));
        String order = e.getAttributeValue("order");
        // Without an order attribute, the order stays as the new ParameterTransformation set it; a
        // non-numeric order throws NumberFormatException.
        if (order != null) {
            t.setOrder(Integer.parseInt(order));
        }
        String argument = e.getAttributeValue("argument");
        // A missing argument becomes the empty string, so a transformation read here never carries
        // a null argument.
        t.setArgument(argument == null ? "" : argument);
        return t;
    }

    // Status-update XML: sessions, nodes with their instances, and the request that selected them.
    // The xmlTo* readers turn it back into the same objects on the subscriber's side.

    public static Element toXML(SessionRAM session) {
        Element e = new Element("session");
        // Every value goes through putAttribute, so a null field such as an unset email leaves no
        // attribute and reads back as null; numbers and booleans are written with String.valueOf,
        // for example hasErrors="true".
        putAttribute(e, "id", session.getId());
        putAttribute(e, "username", session.getUsername());
        putAttribute(e, "filename", session.getFilename());
        putAttribute(e, "email", session.getEmail());
        putAttribute(e, "homeserver", session.getHomeserver());
        putAttribute(e, "basepath", session.getBasepath());
        putAttribute(e, "timeBacklogged", session.getTime_backlogged());
        putAttribute(e, "timeStarted", session.getTime_started());
        putAttribute(e, "timePaused", session.getTime_paused());
        putAttribute(e, "timeCompleted", session.getTime_completed());
        putAttribute(e, "timeIdle", session.getTime_idle());
        putAttribute(e, "timeReset", session.getTime_reset());
        putAttribute(e, "hasErrors", session.hasErrors());
        putAttribute(e, "numNodes", session.getNumNodes());
        putAttribute(e, "numInstances", session.getNumInstances());
        putAttribute(e, "numCompletedInstances", session.getNumCompletedInstances());
        putAttribute(e, "numCancelledInstances", session.getNumCancelledInstances());
        putAttribute(e, "numErrorInstances", session.getNumErrorInstances());
        putAttribute(e, "numBackloggedInstances", session.getNumBackloggedInstances());
        putAttribute(e, "numSubmittingInstances", session.getNumSubmittingInstances());
        putAttribute(e, "numQueuedInstances", session.getNumQueuedInstances());
        putAttribute(e, "numRunningInstances", session.getNumRunningInstances());
        return e;
    }

    public static SessionRAM xmlToSessionRAM(Element e) {
        // The id goes to the constructor and every other field is set afterwards; a session
        // element without an id comes back with a null id.
        SessionRAM session = new SessionRAM(e.getAttributeValue("id"));
        session.setUsername(e.getAttributeValue("username"));
        session.setFilename(e.getAttributeValue("filename"));
        session.setEmail(e.getAttributeValue("email"));
        session.setHomeserver(e.getAttributeValue("homeserver"));
        session.setBasepath(e.getAttributeValue("basepath"));
        // A missing time attribute reads as 0 through longAttribute, so on the subscriber's side
        // an unset time and a time of 0 look the same.
        session.setTime_backlogged(longAttribute(e, "timeBacklogged"));
        session.setTime_started(longAttribute(e, "timeStarted"));
        session.setTime_paused(longAttribute(e, "timePaused"));
        session.setTime_completed(longAttribute(e, "timeCompleted"));
        session.setTime_idle(longAttribute(e, "timeIdle"));
        session.setTime_reset(longAttribute(e, "timeReset"));
        // Boolean.parseBoolean gives false for a missing attribute and for any text other than
        // "true" in any letter case.
        session.setHasErrors(Boolean.parseBoolean(e.getAttributeValue("hasErrors")));
        // Counts are parsed as long and narrowed with an int cast, which returns the int values
        // the writer produced unchanged.
        session.setNumNodes((int) longAttribute(e, "numNodes"));
        session.setNumInstances((int) longAttribute(e, "numInstances"));
        session.setNumCompletedInstances((int) longAttribute(e, "numCompletedInstances"));
        session.setNumCancelledInstances((int) longAttribute(e, "numCancelledInstances"));
        session.setNumErrorInstances((int) longAttribute(e, "numErrorInstances"));
        session.setNumBackloggedInstances((int) longAttribute(e, "numBackloggedInstances"));
        session.setNumSubmittingInstances((int) longAttribute(e, "numSubmittingInstances"));
        session.setNumQueuedInstances((int) longAttribute(e, "numQueuedInstances"));
        session.setNumRunningInstances((int) longAttribute(e, "numRunningInstances"));
        return session;
    }

    public static Element toXML(NodeRAM node) {
        Element e = new Element("node");
        putAttribute(e, "name", node.getName());
        putAttribute(e, "sessionId", node.getSessionId());
        putAttribute(e, "type", node.getType());
        // The iteration is written and read back as a string, never parsed as a number.
        putAttribute(e, "iteration", node.getIteration());
        putAttribute(e, "cardinality", node.getCardinality());
        putAttribute(e, "queue", node.getQueue());
        putAttribute(e, "staging", node.isStaging());
        putAttribute(e, "cancelled", node.isCancelled());
        putAttribute(e, "linked", node.isLinked());
        putAttribute(e, "transferredSize", node.getTransferred_size());
        putAttribute(e, "transferTotalSize", node.getTransfer_total_size());
        putAttribute(e, "ERT", node.getERT());
        putAttribute(e, "duration", node.getDuration());
        // The execStatus child is written only when the node has a status, and xmlToNodeRAM sets a
        // status only when that child is present, so a null status survives the round trip.
        ExecutionStatus es = node.getExecStatus();
        if (es != null) {
            Element s = new Element("execStatus");
            putAttribute(s, "numAll", es.getNumAll());
            putAttribute(s, "numInitialized", es.getNumInitialized());
            putAttribute(s, "numBacklogged", es.getNumBacklogged());
            putAttribute(s, "numSubmitting", es.getNumSubmitting());
            putAttribute(s, "numQueued", es.getNumQueued());
            putAttribute(s, "numRunning", es.getNumRunning());
            putAttribute(s, "numSuccess", es.getNumSuccess());
            putAttribute(s, "numFailed", es.getNumFailed());
            putAttribute(s, "numCompleted", es.getNumCompleted());
            putAttribute(s, "numCancelled", es.getNumCancelled());
            putAttribute(s, "numTrue", es.getNumTrue());
            putAttribute(s, "numFalse", es.getNumFalse());
            putAttribute(s, "timeStarted", es.getTimeStarted());
            putAttribute(s, "timePaused", es.getTimePaused());
            putAttribute(s, "timeCompleted", es.getTimeCompleted());
            e.appendChild(s);
        }
        // An errors child is always appended, empty when the node has none, so a node written here
        // always carries one.
        e.appendChild(errorsToXML(node.getErrors()));
        // The instances wrapper is written whenever the collection is non-null, even when it is
        // empty; an empty wrapper reads back as an empty list, while a missing wrapper means
        // setInstances is never called.
        if (node.getInstances() != null) {
            Element instances = new Element("instances");
            // The loop iterates over a copy, so changes made to the node's collection while it
            // runs do not reach this iteration.
            for (InstanceRAM instance : new ArrayList<InstanceRAM>(node.getInstances())) {
                instances.appendChild(instanceToXML(instance));
            }
            e.appendChild(instances);
        }
        return e;
    }

    public static NodeRAM xmlToNodeRAM(Element e) {
        NodeRAM node = new NodeRAM();
        node.setName(e.getAttributeValue("name"));
        node.setSessionId(e.getAttributeValue("sessionId"));
        // The type travels as a number and is narrowed to byte here; xmlToInstanceRAM reads each
        // instance's nodeType the same way to choose its subclass.
        node.setType((byte) longAttribute(e, "type"));
        node.setIteration(e.getAttributeValue("iteration"));
        node.setCardinality((int) longAttribute(e, "cardinality"));
        node.setQueue(e.getAttributeValue("queue"));
        node.setStaging(Boolean.parseBoolean(e.getAttributeValue("staging")));
        node.setCancelled(Boolean.parseBoolean(e.getAttributeValue("cancelled")));
        node.setLinked(Boolean.parseBoolean(e.getAttributeValue("linked")));
        node.setTransferred_size(longAttribute(e, "transferredSize"));
        node.setTransfer_total_size(longAttribute(e, "transferTotalSize"));
        node.setERT(longAttribute(e, "ERT"));
        node.setDuration(longAttribute(e, "duration"));
        // getFirstChildElement returns null when there is no execStatus child, which leaves the
        // status as the NodeRAM constructor set it.
        Element s = e.getFirstChildElement("execStatus");
        if (s != null) {
            ExecutionStatus es = new ExecutionStatus();
            es.setNumAll((int) longAttribute(s, "numAll"));
            es.setNumInitialized((int) longAttribute(s, "numInitialized"));
            es.setNumBacklogged((int) longAttribute(s, "numBacklogged"));
            es.setNumSubmitting((int) longAttribute(s, "numSubmitting"));
            es.setNumQueued((int) longAttribute(s, "numQueued"));
            es.setNumRunning((int) longAttribute(s, "numRunning"));
            es.setNumSuccess((int) longAttribute(s, "numSuccess"));
            es.setNumFailed((int) longAttribute(s, "numFailed"));
            es.setNumCompleted((int) longAttribute(s, "numCompleted"));
            es.setNumCancelled((int) longAttribute(s, "numCancelled"));
            es.setNumTrue((int) longAttribute(s, "numTrue"));
            es.setNumFalse((int) longAttribute(s, "numFalse"));
            es.setTimeStarted(longAttribute(s, "timeStarted"));
            es.setTimePaused(longAttribute(s, "timePaused"));
            es.setTimeCompleted(longAttribute(s, "timeCompleted"));
            node.setExecStatus(es);
        }
        // xmlToErrors accepts null, so a node element without an errors child gets an empty error
        // list, not null.
        node.setErrors(xmlToErrors(e.getFirstChildElement("errors")));
        Element instances = e.getFirstChildElement("instances");
        if (instances != null) {
            List<InstanceRAM> list = new ArrayList<InstanceRAM>();
            // Only instance children are read, in document order, and each one is rebuilt by
            // xmlToInstanceRAM.
            Elements children = instances.getChildElements("instance");
            for (int i = 0; i < children.size(); i++) {
                list.add(xmlToInstanceRAM(children.get(i)));
            }
            node.setInstances(list);
        }
        return node;
    }

    private static Element instanceToXML(InstanceRAM instance) {
        Element e = new Element("instance");
        putAttribute(e, "id", instance.getId());
        putAttribute(e, "nodeName", instance.getNodeName());
        putAttribute(e, "nodeType", instance.getNodeType());
        putAttribute(e, "sessionId", instance.getSessionId());
        putAttribute(e, "number", instance.getNumber());
        putAttribute(e, "iteration", instance.getIteration());
        putAttribute(e, "status", instance.getStatus());
        putAttribute(e, "timeStarted", instance.getTime_started());
        putAttribute(e, "timeCompleted", instance.getTime_completed());
        putAttribute(e, "timeCancelled", instance.getTime_cancelled());
        putAttribute(e, "command", instance.getCommand());
        // Only the first matching branch adds subclass fields; an InstanceRAM of any other
        // subclass gets just the common attributes above.
        if (instance instanceof ConcreteInstanceRAM) {
            ConcreteInstanceRAM c = (ConcreteInstanceRAM) instance;
            putAttribute(e, "exitCode", c.getExitCode());
            putAttribute(e, "numResubmissions", c.getNumResubmissions());
            putAttribute(e, "jobId", c.getJobId());
            putAttribute(e, "timeInitialized", c.getTime_initialized());
            putAttribute(e, "timeBacklogged", c.getTime_backlogged());
            putAttribute(e, "timeSubmitted", c.getTime_submitted());
            putAttribute(e, "timeQueued", c.getTime_queued());
        } else if (instance instanceof ConditionalInstanceRAM) {
            putAttribute(e, "result", ((ConditionalInstanceRAM) instance).getResult());
        } else if (instance instanceof TransformerInstanceRAM) {
            TransformerInstanceRAM t = (TransformerInstanceRAM) instance;
            putAttribute(e, "exitCode", t.getExitCode());
            putAttribute(e, "result", t.getResult());
        } else if (instance instanceof WebServiceInstanceRAM) {
            WebServiceInstanceRAM w = (WebServiceInstanceRAM) instance;
            putAttribute(e, "result", w.getResult());
            putAttribute(e, "timeInitialized", w.getTime_initialized());
        }
        // Each instance nests its own errors element, which xmlToInstanceRAM reads back through
        // xmlToErrors.
        e.appendChild(errorsToXML(instance.getErrors()));
        return e;
    }

    public static InstanceRAM xmlToInstanceRAM(Element e) {
        // The subclass is chosen from nodeType alone, not from the attributes present. Any type
        // that matches none of the three named cases builds a ConcreteInstanceRAM.
        byte type = (byte) longAttribute(e, "nodeType");
        InstanceRAM instance;
        switch (type) {
        case NodeRAM.TYPE_CONDITIONAL:
            ConditionalInstanceRAM cond = new ConditionalInstanceRAM();
            cond.setResult(Boolean.parseBoolean(e.getAttributeValue("result")));
            instance = cond;
            break;
        case NodeRAM.TYPE_TRANSFORMER:
            TransformerInstanceRAM t = new TransformerInstanceRAM();
            t.setExitCode((int) longAttribute(e, "exitCode"));
            t.setResult(e.getAttributeValue("result"));
            instance = t;
            break;
        case NodeRAM.TYPE_WEBSERVICE:
            WebServiceInstanceRAM w = new WebServiceInstanceRAM();
            w.setResult(e.getAttributeValue("result"));
            w.setTime_initialized(longAttribute(e, "timeInitialized"));
            instance = w;
            break;
        default:
            ConcreteInstanceRAM c = new ConcreteInstanceRAM();
            // exitCode and numResubmissions are set only when present, so absent values keep the
            // ConcreteInstanceRAM defaults instead of becoming 0. Integer.valueOf and Byte.valueOf
            // throw on text that does not fit, for example numResubmissions="300".
            if (e.getAttributeValue("exitCode") != null) {
                c.setExitCode(Integer.valueOf(e.getAttributeValue("exitCode")));
            }
            if (e.getAttributeValue("numResubmissions") != null) {
                c.setNumResubmissions(Byte.valueOf(e.getAttributeValue("numResubmissions")));
            }
            c.setJobId(e.getAttributeValue("jobId"));
            c.setTime_initialized(longAttribute(e, "timeInitialized"));
            c.setTime_backlogged(longAttribute(e, "timeBacklogged"));
            c.setTime_submitted(longAttribute(e, "timeSubmitted"));
            c.setTime_queued(longAttribute(e, "timeQueued"));
            instance = c;
            break;
        }
        // The common fields are set after the switch so every subclass gets them the same way;
        // setNodeType receives the same byte that chose the branch.
        instance.setId((int) longAttribute(e, "id"));
        instance.setNodeName(e.getAttributeValue("nodeName"));
        instance.setNodeType(type);
        instance.setSessionId(e.getAttributeValue("sessionId"));
        instance.setNumber((int) longAttribute(e, "number"));
        instance.setIteration(e.getAttributeValue("iteration"));
        instance.setTime_started(longAttribute(e, "timeStarted"));
        instance.setTime_completed(longAttribute(e, "timeCompleted"));
        instance.setTime_cancelled(longAttribute(e, "timeCancelled"));
        instance.setCommand(e.getAttributeValue("command"));
        // As with nodes, an instance without an errors child gets an empty list.
        instance.setErrors(xmlToErrors(e.getFirstChildElement("errors")));
        return instance;
    }

    public static Element toXML(EntityRequest eReq) {
        // Null fields are left out, so a request that names no node or instance writes only the
        // attributes it has.
        Element e = new Element("request");
        putAttribute(e, "sessionId", eReq.getSessionId());
        putAttribute(e, "nodeName", eReq.getNodeName());
        putAttribute(e, "nodeType", eReq.getNodeType());
        putAttribute(e, "instance", eReq.getInstance());
        putAttribute(e, "iteration", eReq.getIteration());
        putAttribute(e, "state", eReq.getState());
        return e;
    }

    private static Element errorsToXML(Collection<ExecutionError> errors) {
        Element e = new Element("errors");
        if (errors != null) {
            // Errors are written in the collection's iteration order, one error element each, with
            // the message as the msg attribute.
            for (ExecutionError error : errors) {
                Element err = new Element("error");
                putAttribute(err, "msg", error.getMsg());
                // A stack trace, when present, becomes the text of the error element; a null trace
                // leaves the element without text.
                if (error.getStackTrace() != null) {
                    err.appendChild(error.getStackTrace());
                }
                e.appendChild(err);
            }
        }
        return e;
    }

    private static List<ExecutionError> xmlToErrors(Element e) {
        List<ExecutionError> errors = new ArrayList<ExecutionError>();
        if (e != null) {
            Elements children = e.getChildElements("error");
            for (int i = 0; i < children.size(); i++) {
                Element err = children.get(i);
                // getValue returns the element's whole text, and an empty text becomes a null
                // trace. An error written without a trace reads back with null, and so does one
                // whose trace was the empty string.
                String trace = err.getValue();
                errors.add(new ExecutionError(err.getAttributeValue("msg"), trace.length() > 0 ? trace : null));
            }
        }
        return errors;
    }

    /** A null value writes no attribute. */
    private static void putAttribute(Element e, String name, Object value) {
        // Skipping nulls keeps the literal text "null" out of the XML; readers see a missing
        // attribute instead.
        if (value != null) {
            e.addAttribute(new Attribute(name, String.valueOf(value)));
        }
    }

    private static long longAttribute(Element e, String name) {
        String v = e.getAttributeValue(name);
        // A missing or empty attribute gives 0, and any other non-numeric text throws
        // NumberFormatException; for example, timeStarted="1500" gives 1500.
        return v == null || v.length() == 0 ? 0 : Long.parseLong(v);
    }
}
