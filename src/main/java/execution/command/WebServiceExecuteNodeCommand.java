/*
 * Casts the node's module to WebServiceModule and, for each instance to run, collects the enabled
 * inputs as name-to-value pairs. It invokes the named interface operation and picks each output's
 * value out of the response element by the path the output preferences give. setOutput stores the
 * value under the node's lock, either as file content or as the instance's argument, before the
 * instance is completed with exit code 0. Any exception in a call turns into that instance's
 * error, and the loop goes on to the next.
 */
package execution.command;

import data.LoopIterator;
import data.module.WebServiceModule;
import data.parameter.Parameter;

import entity.EntityRequest;
import entity.dao.InstanceDAO;
import entity.ram.InstanceRAM;

import execution.SchedulerCommand;
import execution.event.ExecutionListener;
import execution.event.NodeEvent;
import execution.node.ExecutableNode;
import execution.webservice.WebServiceEngine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Element;

import translation.ParameterArgument;

import web.webservices.WebServiceUI;

/**
 * Calls a web-service module's operation once per instance with the instance's input values.
 * The output parameters receive what the module's output preferences select in the answer (a
 * file output gets the value written into its file); a failed call is the instance's error.
 */
public class WebServiceExecuteNodeCommand extends SchedulerCommand {

    private static final Logger logger = Logger.getLogger(WebServiceExecuteNodeCommand.class.getName());

    private final ExecutableNode node;
    private final WebServiceEngine engine;
    private final int instance;
    /**
     * Volatile because stop runs on another thread; checked once before each instance, so a call
     * in progress finishes.
     */
    private volatile boolean continueRunning = true;

    public WebServiceExecuteNodeCommand(ExecutableNode node, WebServiceEngine engine, ExecutionListener listener,
            LoopIterator iterator, int instance) {
        super(node, listener, null, iterator);
        this.node = node;
        this.engine = engine;
        this.instance = instance;
    }

    @Override
    public void execute() {
        WebServiceModule module = (WebServiceModule) node.getModule();
        // A module whose web service is not a WebServiceUI, including null, fails the whole node
        // with no instance started.
        if (!(module.getWebService() instanceof WebServiceUI)) {
            node.fireErrorEvent(iterator, "Module " + node.getName() + " names no web service", null);
            return;
        }
        WebServiceUI ws = (WebServiceUI) module.getWebService();
        for (int i : instancesToRun()) {
            if (!continueRunning || !engine.isRunning()) {
                return;
            }
            node.fireInstanceEvent(NodeEvent.TYPE.START, iterator, i);
            try {
                Map<String, String> inputs = new LinkedHashMap<String, String>();
                for (Parameter p : node.getParameters()) {
                    // Output and disabled parameters are left out of the call.
                    if (p.isInput() && p.isEnabled()) {
                        StringBuilder sb = new StringBuilder();
                        for (ParameterArgument pa : node.getInstanceArguments(p, i - 1)) {
                            // Several arguments of one input are joined by single spaces; example:
                            // arguments a and b give "a b".
                            sb.append(sb.length() > 0 ? " " : "").append(pa.getValueAsString());
                        }
                        inputs.put(p.getName(), sb.toString());
                    }
                }
                Element response = ws.invoke(ws.getInterfaceName(), ws.getOperationName(), inputs);
                for (Parameter o : node.getParameters()) {
                    if (!o.isInput()) {
                        String path = module.getOutputPreferencesMap().get(o.getName());
                        // An output with no preference path, or nothing selected, gets the empty
                        // string.
                        String value = path == null ? null : WebServiceUI.select(response, path);
                        setOutput(o, i, value == null ? "" : value);
                    }
                }
                node.fireInstanceCompleteEvent(iterator, i, 0);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Web service call of " + node.getName() + " instance " + i + " failed", ex);
                node.fireErrorEvent(iterator, i, "The web service call failed: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * The one instance asked for, or every instance not yet finished.
     */
    private List<Integer> instancesToRun() {
        List<Integer> ret = new ArrayList<Integer>();
        // A single instance is returned without checking whether it already finished.
        if (instance != -1) {
            ret.add(instance);
            return ret;
        }
        EntityRequest eReq = node.createEntityRequest(iterator);
        eReq.setState(InstanceRAM.STATE_NOTFINISHED);
        List<InstanceRAM> instances = InstanceDAO.getInstances(eReq, false);
        // A null list from the DAO gives no instances, so execute does nothing.
        if (instances != null) {
            for (InstanceRAM ir : instances) {
                ret.add(ir.getNumber());
            }
        }
        return ret;
    }

    /**
     * A path output (named at translation) gets the value as its file's content; other outputs
     * take the value itself as instance i's argument.
     */
    private void setOutput(Parameter o, int i, String value) throws Exception {
        // The read of the current arguments and the replacement list are done under the node's
        // lock, so another writer holding it cannot interleave.
        synchronized (node) {
            List<ParameterArgument> args = node.getParameterArguments(o.getID());
            boolean isPath = Parameter.TYPE_FILE.equals(o.getParameterType())
                    || Parameter.TYPE_DIRECTORY.equals(o.getParameterType());
            // Only path outputs that already have arguments are written as files; a path output
            // with none falls through and gets its value as an argument.
            if (isPath && args != null && !args.isEmpty()) {
                for (ParameterArgument pa : node.getInstanceArguments(o, i - 1)) {
                    File f = new File(pa.getValueAsString());
                    if (f.getParentFile() != null) {
                        // Missing parent folders are made first; the write replaces any existing
                        // content, UTF-8 encoded.
                        f.getParentFile().mkdirs();
                    }
                    Files.write(f.toPath(), value.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            List<ParameterArgument> values = new ArrayList<ParameterArgument>();
            // Example: cardinality 3 and i = 5 gives five arguments: index 4 holds the value,
            // indexes 0 to 2 keep existing ones, and any index past the old list gets an empty
            // argument.
            int size = Math.max(node.getCardinality(), i);
            for (int k = 0; k < size; k++) {
                ParameterArgument pa;
                if (k == i - 1) {
                    pa = new ParameterArgument(value, o.getID(), o.getParameterType());
                } else if (args != null && k < args.size()) {
                    pa = args.get(k);
                } else {
                    pa = new ParameterArgument("", o.getID(), o.getParameterType());
                }
                // Orders are renumbered 0 to size - 1 so they match list positions.
                pa.setOrder(k);
                values.add(pa);
            }
            node.setParameterArguments(o.getID(), values);
        }
    }

    @Override
    public void stop() {
        continueRunning = false;
    }
}
