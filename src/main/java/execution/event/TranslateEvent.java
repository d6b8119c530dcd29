/*
 * Snapshot of a node at translation: the argument lists of its output parameters, one command for
 * each index below its cardinality, and its base path, all taken from an ExecutableNode when the
 * event is built. For any other node, or a null one as NodeEvent.fromXML passes, these fields stay
 * null until fromXML fills them from the XML. toXMLElement writes the same data back as attributes
 * and child elements.
 */
package execution.event;

import data.LoopIterator;
import data.parameter.Parameter;

import execution.node.ExecutableNode;
import execution.node.ExecutionNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import translation.ParameterArgument;

public class TranslateEvent extends NodeEvent {

    protected Map<String, List<ParameterArgument>> outputArguments;
    protected String[] commands;
    protected String cacheFilePath;

    public TranslateEvent(ExecutionNode node, LoopIterator iterator) {
        super(node, NodeEvent.TYPE.TRANSLATE, iterator);

        if (node != null && node instanceof ExecutableNode) {
            ExecutableNode executableNode = (ExecutableNode) node;

            this.outputArguments = new HashMap<String, List<ParameterArgument>>();
            List<Parameter> parameters = executableNode.getParameters();
            for (Parameter parameter : parameters) {
                // Only output parameters are kept, keyed by parameter id, each with the node's
                // argument list as returned.
                if (!parameter.isInput()) {
                    outputArguments.put(parameter.getID(),
                            executableNode.getParameterArguments(parameter.getID()));
                }
            }

            this.cacheFilePath = node.getBasePath();

            // Web service nodes get no commands array.
            if (!executableNode.isWebService()) {
                this.commands = new String[executableNode.getCardinality()];
                int cardinality = executableNode.getCardinality();
                for (int i = 0; i < cardinality; i++) {
                    // A failing command is printed and its slot left null, so the array keeps one
                    // entry per index; with cardinality 3 and index 1 failing, commands holds a
                    // command, null and a command.
                    try {
                        commands[i] = executableNode.getCommand(i);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public String getCacheFilePath() {
        return cacheFilePath;
    }

    /**
     * Returns a new modifiable list on each call.
     */
    public List<String> getCommands() {
        List<String> commandsList = new LinkedList<String>();
        commandsList.addAll(Arrays.asList(commands));
        return commandsList;
    }

    /**
     * Only the map is copied; the argument lists inside it are shared with the event.
     */
    public Map<String, List<ParameterArgument>> getParameterOutputs() {
        Map<String, List<ParameterArgument>> copy = new HashMap<String, List<ParameterArgument>>(outputArguments);
        return copy;
    }

    @Override
    protected Element toXMLElement() {
        Element element = super.toXMLElement();

        // Written only when set, which matches fromXML, where an absent attribute reads back as
        // null.
        if (cacheFilePath != null) {
            element.addAttribute(new Attribute("cacheFilePath", cacheFilePath));
        }

        Element commandsElement = new Element("commands");
        element.appendChild(commandsElement);
        for (String command : commands) {
            Element commandElement = new Element("command");
            commandElement.appendChild(command);
            commandsElement.appendChild(commandElement);
        }

        Element argumentsElement = new Element("arguments");
        element.appendChild(argumentsElement);
        Set<String> paKeys = outputArguments.keySet();
        // Parameter order follows the map's iteration order, which a HashMap does not fix.
        for (String paKey : paKeys) {
            Element parameterElement = new Element("parameter");
            parameterElement.addAttribute(new Attribute("id", paKey));
            argumentsElement.appendChild(parameterElement);
            for (ParameterArgument pa : outputArguments.get(paKey)) {
                parameterElement.appendChild(pa.toXML());
            }
        }

        return element;
    }
}
