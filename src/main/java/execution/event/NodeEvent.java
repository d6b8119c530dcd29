/*
 * Base record of something that happened to an execution node: its TYPE, a millisecond timestamp
 * and an optional loop iterator, serialized to and from XML. toXML builds the element through
 * toXMLElement, which each subclass extends by calling super first and then adding its own
 * attributes or children. fromXML reverses this by choosing the subclass from the type attribute
 * and filling its fields directly. Events rebuilt this way have no node, so the name, type and
 * session getters fall back to values copied from the XML.
 */
package execution.event;

import data.LoopIterator;

import execution.node.ExecutionNode;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;

import org.xml.sax.XMLReader;

import translation.ParameterArgument;

public class NodeEvent {
	/**
	 * Each constant maps to one event class in fromXML; a constant without a case there reaches
	 * the default branch and throws.
	 */
	public enum TYPE {
        TRANSLATE,
		BACKLOG,
		INIT,
		SUBMIT,
		QUEUED,
		START,
		COMPLETE,
		ERROR,
		CANCEL,
        TRANSFER,
	};

	protected TYPE type;
	/**
	 * Milliseconds since the epoch, set to the construction time and later replaced by fromXML or
	 * setTime.
	 */
	protected long time;
    protected LoopIterator iterator;

    /**
     * Read only when node is null, and filled only by fromXML.
     */
    private String nodeName;
    private byte nodeType;
    private String sessionId;

    protected ExecutionNode node;

    static final long serialVersionUID = 1L;

    /**
     * A null node is allowed, as fromXML uses; the name, type and session getters then return the
     * fields fromXML fills, which otherwise stay null or zero.
     */
    public NodeEvent(ExecutionNode node, TYPE type, LoopIterator iterator){
        this.time = System.currentTimeMillis();
        this.type = type;
        this.node = node;
        this.iterator = iterator;
    }

    public String getNodeName() {
        if (node == null) {
            return nodeName;
        }
        return node.getName();
    }

    public byte getNodeType() {
        if (node == null) {
            return nodeType;
        }
        return node.getNodeType();
    }

    public String getSessionId() {
        if (node == null) {
            return sessionId;
        }
        return node.getSessionId();
    }

	public ExecutionNode getNode(){
		return node;
	}

	public long getTime(){
		return time;
	}

	public TYPE getType(){
		return type;
	}

    public LoopIterator getIterator(){
        return iterator;
    }

    public void setTime(long time){
        this.time = time;
    }

    public void setNode(ExecutionNode node){
        this.node = node;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getName());
        sb.append(" [nodeName=");
        sb.append(getNodeName());
        sb.append("]");
        return sb.toString();
    }

    public String toXML(){
        return new Document(toXMLElement()).toXML();
    }

    /**
     * Needs a non-null node, since its name, type and session id are read directly; an event from
     * fromXML must be given one with setNode first. The iteration attribute is left out when there
     * is no iterator.
     */
    protected Element toXMLElement(){
        Element eventElement = new Element("event");
        eventElement.addAttribute(new Attribute("type", String.valueOf(this.type)));
        eventElement.addAttribute(new Attribute("nodeName", node.getName()));
        eventElement.addAttribute(new Attribute("nodeType", String.valueOf(node.getNodeType())));
        eventElement.addAttribute(new Attribute("sessionId", node.getSessionId()));
        eventElement.addAttribute(new Attribute("time", String.valueOf(this.time)));
        if (this.iterator != null) {
            eventElement.addAttribute(new Attribute("iteration", this.iterator.toString()));
        }
        return eventElement;
    }

    public static NodeEvent fromXML(String eventXML){
        Element e;
        try {
            // event documents never carry a DTD, so refuse one to keep external entities out
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Builder builder = new Builder(reader);
            e = builder.build(new StringReader(eventXML)).getRootElement();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        // TYPE.valueOf throws if the type attribute is missing or is not a constant name.
        TYPE type = TYPE.valueOf(e.getAttributeValue("type"));
        // No iteration attribute was written for an event without an iterator, so it stays null.
        String iteration = e.getAttributeValue("iteration");
        LoopIterator iterator = iteration == null ? null : new LoopIterator(iteration);
        NodeEvent ret;

        // Each case builds the subclass with placeholder arguments, -1 for instances and counts
        // and empty strings for ids and errors, which the blocks below overwrite from the XML.
        switch (type){
            case TRANSLATE:
                ret = new TranslateEvent(null, iterator);
                break;
            case BACKLOG:
            case CANCEL:
                ret = new NodeEvent(null, type, iterator);
                break;
            case INIT:
            case SUBMIT:
                ret = new InstanceEvent(null, type, iterator, -1);
                break;
            case QUEUED:
            case START:
                ret = new JobEvent(null, type, iterator, -1, "");
                break;
            case ERROR:
                ret = new InstanceErrorEvent(null, iterator, -1, "");
                break;
            case COMPLETE:
                ret = new InstanceCompleteEvent(null, iterator, -1);
                break;
            case TRANSFER:
                ret = new TransferEvent(null, iterator, -1, -1);
                break;
            default:
                throw new UnsupportedOperationException("Unknown evnt type " + type);
        }

        // These are independent ifs, not else-ifs, because one event can pass several of them: a
        // JobEvent is filled first as an InstanceEvent and then as a JobEvent, and complete and
        // error events also take the instance step.
        if (ret instanceof InstanceEvent){
            InstanceEvent evt = (InstanceEvent) ret;
            String instanceVal = e.getAttributeValue("instance");
            if (instanceVal != null){
                // Integer.valueOf throws NumberFormatException on missing or non-numeric text; the
                // same holds for the numeric attributes below.
                evt.instance = Integer.valueOf(instanceVal);
            } else {
                evt.instance = -1;
                // No instance attribute means the list form, so the instances child must be
                // present.
                evt.instances.addAll(fromXMLtoInstances(e));
            }
        }

        if (ret instanceof InstanceCompleteEvent){
            InstanceCompleteEvent evt = (InstanceCompleteEvent) ret;
            evt.exitCode = Integer.valueOf(e.getAttributeValue("exitCode"));
            evt.startTime = Long.valueOf(e.getAttributeValue("startTime"));
        }

        if (ret instanceof InstanceErrorEvent){
            InstanceErrorEvent evt = (InstanceErrorEvent) ret;
            evt.error = e.getAttributeValue("error");
            evt.stackTrace = e.getAttributeValue("stackTrace");
            evt.continueToRun = Boolean.parseBoolean(e.getAttributeValue("continueToRun"));
        }

        if (ret instanceof JobEvent){
            JobEvent evt = (JobEvent) ret;
            String jobIdVal = e.getAttributeValue("jobId");
            if (jobIdVal != null){
                evt.jobId = jobIdVal;
            } else {
                // Clears the empty-string placeholder so that the list form is recognised when the
                // event is written again.
                evt.jobId = null;
                evt.jobIds = fromXMLtoJobIds(e);
            }
        }

        if (ret instanceof TransferEvent){
            TransferEvent evt = (TransferEvent) ret;
            evt.transferred = Long.valueOf(e.getAttributeValue("transferred"));
            evt.total = Long.valueOf(e.getAttributeValue("total"));
        }

        // A TranslateEvent built with a null node has none of these fields set, so all of them are
        // filled here; the commands and arguments children must both exist.
        if (ret instanceof TranslateEvent){
            TranslateEvent evt = (TranslateEvent) ret;
            evt.cacheFilePath = e.getAttributeValue("cacheFilePath");
            Element commandsElement = e.getFirstChildElement("commands");
            Elements commandElements = commandsElement.getChildElements("command");
            int numCommands = commandElements.size();
            evt.commands = new String[numCommands];
            for (int i = 0; i < numCommands; i++){
                evt.commands[i] = commandElements.get(i).getValue();
            }

            evt.outputArguments = new HashMap<String, List<ParameterArgument>>();
            Element argumentsElement = e.getFirstChildElement("arguments");
            Elements parameterElements = argumentsElement.getChildElements("parameter");
            int numParams = parameterElements.size();
            for (int i = 0; i < numParams; i++){
                Element parameterElement = parameterElements.get(i);
                List<ParameterArgument> argsList = new LinkedList<ParameterArgument>();
                Elements paElements = parameterElement.getChildElements("parameterArgument");
                int numParamArgs = paElements.size();
                for (int j = 0; j < numParamArgs; j++){
                    // Each parameterArgument element is decoded by ParameterArgument.fromXML,
                    // keeping document order in the list.
                    argsList.add(ParameterArgument.fromXML(paElements.get(j)));
                }
                // The list is keyed by the parameter's id attribute, and a repeated id keeps the
                // later list.
                evt.outputArguments.put(parameterElement.getAttributeValue("id"), argsList);
            }
        }

        // The common fields are applied last for every type; time replaces the construction
        // timestamp, and a missing name or session becomes the text null through String.valueOf.
        ret.nodeName = String.valueOf(e.getAttributeValue("nodeName"));
        // Byte.valueOf throws if nodeType is missing or lies outside -128 to 127.
        ret.nodeType = Byte.valueOf(e.getAttributeValue("nodeType"));
        ret.sessionId = String.valueOf(e.getAttributeValue("sessionId"));
        ret.time = Long.valueOf(e.getAttributeValue("time"));
        return ret;
    }

    /**
     * Reads the first instances child and parses the text of each of its child elements as an
     * integer, in document order; for instance children holding 3 and 7 it returns [3, 7].
     */
    private static List<Integer> fromXMLtoInstances(Element e){
        Elements instanceElements = e.getChildElements("instances").get(0).getChildElements();
        List<Integer> instances = new ArrayList<Integer>();
        for (int i = 0; i < instanceElements.size(); i++) {
            instances.add(Integer.valueOf(instanceElements.get(i).getValue()));
        }
        return instances;
    }

    /**
     * Works like fromXMLtoInstances but keeps the text of each jobId as a string.
     */
    private static List<String> fromXMLtoJobIds(Element e){
        Elements jobIdsElement = e.getChildElements("jobIds").get(0).getChildElements();
        List<String> jobIds = new ArrayList<String>();
        for (int i = 0; i < jobIdsElement.size(); i++) {
            jobIds.add(jobIdsElement.get(i).getValue());
        }
        return jobIds;
    }

}
