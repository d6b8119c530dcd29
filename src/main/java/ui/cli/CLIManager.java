/*
 * Drives one workflow run as a message-driven sequence. preRun loads the workflow and either asks
 * the local execution manager for a session key or first connects to the server, whose callback in
 * connectionStatus sends that request. The session id reply starts status registration and the
 * run, and status updates are printed as they change. Once the session reports completion, one
 * status query per module and then one output query per completed instance are counted down before
 * summary ends the program. After end sets finished, every message but stop is ignored.
 */
package ui.cli;

import data.URL;
import data.loaders.Loader;
import data.module.ConcreteModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.Parameter;

import entity.EntityRequest;
import entity.ExecutionStatus;
import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;
import entity.ram.SessionRAM;

import execution.message.ExecutionMessageFactory;
import execution.message.ExecutionSessionIdResponseMessage;
import execution.message.ExecutionStatusQueryResponseMessage;
import execution.message.ExecutionStatusUpdateMessage;
import execution.message.OutputFilesQueryMessage;
import execution.message.OutputFilesQueryResultMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import messaging.AbstractManager;
import messaging.CommandTypes;
import messaging.Message;

import network.ConnectionInfo;
import network.ConnectionManager;
import network.NetworkAdapter;
import network.NetworkSourceStruct;
import network.net.ConnectionStatus;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;

import pipeline.Userdata;

import util.xml.XOMUtils;

/**
 * The command-line client: runs one workflow, on this machine or on the server that its modules
 * name (pipeline://host[:port]/...), prints the state changes of its modules and instances as
 * they come, then the output files and a summary, and ends the program through requestStop with
 * status 0 when the workflow completed and 1 otherwise.
 */
public class CLIManager extends AbstractManager {

    private static final String USAGE = "Usage: pipeline.Main WORKFLOW.pipe [-username NAME] [-password PASSWORD]\n"
            + "  Modules whose location is pipeline://host[:port]/... run on that server, the others here.\n"
            + "  Without -username/-password the ones saved for the server in the user data are used.";

    private final ExecutionMessageFactory factory;
    private String workflowFile;
    private String username;
    private String password;
    private ModuleGroup workflow;
    private String workflowXML;
    /** The communicator of the server that runs the workflow, or null when it runs here. */
    private String communicatorID;
    /**
     * A random key sent with the session key request and the local run; only the session id reply
     * carrying this key is accepted.
     */
    private final String tempKey = UUID.randomUUID().toString();
    private String sessionId;
    private boolean finished;
    private boolean completed;
    /**
     * Starts at 1; it is set by end and by queryOutputs, and postRun passes it to System.exit.
     */
    private int exitStatus = 1;
    /** Names of the instance states 0 to 8 of InstanceRAM. */
    private static final String[] STATES = { "waiting", "queued", "running", "completed", "failed", "backlogged",
            "initialized", "submitted", "cancelled" };
    /**
     * The last NodeRAM received per node name, in first-seen order; count and summary read only
     * these latest snapshots.
     */
    private final Map<String, NodeRAM> nodes = new LinkedHashMap<String, NodeRAM>();
    /**
     * The last state seen per key of the form <node> [<instance number>], so a state is printed
     * only when it changes; queryOutputs reads it to pick the instances that completed.
     */
    private final Map<String, Integer> instanceStates = new HashMap<String, Integer>();
    /**
     * The last count line printed per node, used to skip repeating an unchanged line.
     */
    private final Map<String, String> nodeLines = new HashMap<String, String>();
    /**
     * A node or instance key joined with the error text; an error already present here is not
     * printed again.
     */
    private final Set<String> printedErrors = new HashSet<String>();
    /**
     * Every non-group module of the workflow by ID, filled in preRun before the server is chosen;
     * it bounds the status and output queries.
     */
    private final Map<String, Module> modulesById = new LinkedHashMap<String, Module>();
    /**
     * The number of queries sent and not yet answered; each reply decrements it, and the last one
     * moves on to the next phase.
     */
    private int pendingOutputQueries;
    private int pendingStatusQueries;
    private boolean sessionErrors;

    public CLIManager(String[] args) {
        super(Message.MANAGER_CLI);
        factory = new ExecutionMessageFactory(getName());
        // An argument that fits none of the cases, such as a second file name or a -username with
        // no value after it, clears the file name and stops parsing, so preRun prints the usage.
        // Example: a.pipe b.pipe sets a.pipe, then b.pipe clears it.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-username") && i + 1 < args.length) {
                username = args[++i];
            } else if (args[i].equals("-password") && i + 1 < args.length) {
                password = args[++i];
            } else if (workflowFile == null && !args[i].startsWith("-")) {
                workflowFile = args[i];
            } else {
                workflowFile = null;
                break;
            }
        }
    }

    @Override
    protected void preRun() {
        if (workflowFile == null) {
            System.err.println(USAGE);
            end(1);
            return;
        }
        File file = new File(workflowFile);
        // The workflow is loaded as modules for a local run and read again below as raw text,
        // which is what a server run sends.
        if (!file.canRead() || (workflow = Loader.loadWorkflow(file)) == null) {
            System.err.println("Cannot read the workflow file " + workflowFile);
            end(1);
            return;
        }
        try {
            // new String decodes the bytes with the platform's default charset.
            workflowXML = new String(Files.readAllBytes(file.toPath()));
        } catch (IOException ex) {
            System.err.println("Cannot read the workflow file " + workflowFile);
            end(1);
            return;
        }
        collectModules(workflow);
        // The first module naming a server decides where the whole workflow runs. Without one, no
        // connection is made and communicatorID stays null, so every message goes to this process.
        URL server = findServer();
        if (server == null) {
            System.out.println("Running " + file.getName() + " on this machine");
            send(factory.generateKeyRequestMessage(tempKey, requestor()));
            return;
        }
        // Saved connections fill only what the command line left unset. An entry matches by bare
        // host or by host:port, and the first matching entry that has a value wins; a password is
        // taken only when one was saved.
        if (username == null || password == null) {
            for (ConnectionInfo ci : Userdata.getUserdata().getConnections()) {
                if (ci.address.equals(server.getHost()) || ci.address.equals(server.getHostAndPortAlways())) {
                    if (username == null) {
                        username = ci.username;
                    }
                    if (password == null && ci.hasPassword) {
                        password = ci.password;
                    }
                }
            }
        }
        if (username == null || password == null) {
            System.err.println("No user name and password for " + server.getHostAndPortAlways());
            end(1);
            return;
        }
        System.out.println("Connecting to " + server.getHostAndPortAlways() + " as " + username);
        // The result arrives later through the adapter's callback into connectionStatus, which
        // continues the run; preRun returns without waiting.
        ConnectionManager.getConnectionManager().getConnection(server.getHost(), server.getPort(), username,
                password, new NetworkAdapter() {
                    @Override
                    public void netConnectionStatus(ConnectionStatus cs) {
                        connectionStatus(cs);
                    }
                });
    }

    private void collectModules(ModuleGroup group) {
        for (Module m : group.getModules()) {
            if (m instanceof ModuleGroup) {
                collectModules((ModuleGroup) m);
            } else {
                modulesById.put(m.getID(), m);
            }
        }
    }

    /** The server named by the first module whose location is a pipeline URL of a server, not of the client. */
    private URL findServer() {
        for (Module m : modulesById.values()) {
            if (m instanceof ConcreteModule && ((ConcreteModule) m).getLocation() != null
                    && URL.isValidPipelineURL(((ConcreteModule) m).getLocation())
                    && !URL.CLIENT.equals(URL.makeURL(((ConcreteModule) m).getLocation()).getHost())) {
                return URL.makeURL(((ConcreteModule) m).getLocation());
            }
        }
        return null;
    }

    /**
     * Sent as the requestor with the session, run and status requests.
     */
    private String requestor() {
        return username != null ? username : System.getProperty("user.name");
    }

    private synchronized void connectionStatus(ConnectionStatus cs) {
        // After the run has ended, or for a connection other than the one in use, status changes
        // are ignored.
        if (finished || communicatorID != null && !communicatorID.equals(cs.getCommunicatorID())) {
            return;
        }
        // Once connected, any status other than Connected means the link dropped, and the run ends
        // with status 1.
        if (communicatorID != null) {
            if (!"Connected".equals(cs.getCurrentStatus())) {
                System.err.println("The connection to " + cs.getAddress() + ":" + cs.getPort() + " was lost: "
                        + cs.getCurrentStatus());
                end(1);
            }
            return;
        }
        if (!"Connected".equals(cs.getCurrentStatus())) {
            System.err.println("Cannot connect to " + cs.getAddress() + ":" + cs.getPort() + ": "
                    + cs.getCurrentStatus());
            end(1);
            return;
        }
        // Recording the communicator before sending makes send route these and all later messages
        // to the server.
        communicatorID = cs.getCommunicatorID();
        System.out.println("Connected");
        // The settings reply is only printed; the key request that follows is what starts the
        // session.
        send(createMessage(Message.MANAGER_SERVER, CommandTypes.SERVER_COMBINED_SETTINGS_CLI));
        send(factory.generateKeyRequestMessage(tempKey, requestor()));
    }

    /** Sends to this process's manager, or to the same manager on the server. */
    private void send(Message m) {
        if (communicatorID != null) {
            // Readdresses the message to its first destination manager on the server's side of the
            // connection.
            m.setTo(NetworkSourceStruct.generateNetworkSource(communicatorID, m.getTo().get(0)));
        }
        broadcastMessage(m);
    }

    @Override
    protected synchronized void executeMessage(Message message) {
        String body = message.getMessage();
        // Stop is answered before the finished check, so it is acknowledged even after end.
        if (body.equals("stop")) {
            broadcastMessage(createMessage(Message.MANAGER_COMMAND, "readyToStop"));
        } else if (finished) {
            return;
        } else if (body.equals(CommandTypes.SERVER_COMBINED_SETTINGS_CLI)) {
            if (message.containsObject()) {
                System.out.println("Server settings: " + message.getObject());
            }
        } else if (body.equals("sessionIdResponse")) {
            ExecutionSessionIdResponseMessage m = (ExecutionSessionIdResponseMessage) message;
            // A reply for another key, or a second reply, is ignored, so the workflow is started
            // once.
            if (tempKey.equals(m.getTempKey()) && sessionId == null) {
                sessionId = m.getSessionId();
                System.out.println("Session " + sessionId);
                send(factory.generateRegisterWorkflowForStatusUpdateMessage(sessionId, requestor()));
                // A local run hands over the loaded module tree; a server run sends the file's
                // text with the session id already assigned.
                if (communicatorID == null) {
                    send(factory.generateExecuteWorkflowMessage(workflow, tempKey, requestor(), workflowFile, ""));
                } else {
                    send(factory.generateExecutionWorkflowOnServerMessage(workflowXML, workflowXML, sessionId,
                            requestor(), workflowFile, ""));
                }
            }
        } else if (body.equals("statusUpdate")) {
            statusUpdate(((ExecutionStatusUpdateMessage) message).getWorkflowStatusXML());
        } else if (body.equals("execStatusQueryResponse")) {
            // Each reply may carry the final state of one module; the last one moves on to the
            // output queries.
            String xml = ((ExecutionStatusQueryResponseMessage) message).getExecStatusXML();
            if (xml != null) {
                statusUpdate(xml);
            }
            if (--pendingStatusQueries == 0) {
                queryOutputs();
            }
        } else if (body.equals("outputFilesQueryResult")) {
            OutputFilesQueryResultMessage m = (OutputFilesQueryResultMessage) message;
            // Each reply covers one output parameter of one instance; the last reply prints the
            // summary and ends the run.
            for (URL url : m.getOutputFiles()) {
                System.out.println("Output " + m.getParameterId() + " [" + m.getEntityRequest().getInstance() + "]: "
                        + url);
            }
            if (--pendingOutputQueries == 0) {
                summary();
            }
        } else if (body.equals("EXECUTION_EXECUTE_REFUSED") || body.equals("unableToTranslate")) {
            // A refusal or a translation failure ends the run at once with status 1, giving the
            // reply's object as the reason when there is one.
            System.err.println("The workflow was refused: " + (message.containsObject() ? message.getObject() : body));
            end(1);
        }
    }

    private void statusUpdate(String xml) {
        Element root;
        try {
            // An update that cannot be parsed is logged and dropped; later updates are still
            // handled.
            root = new Builder().build(xml, null).getRootElement();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unreadable status update", ex);
            return;
        }
        // The root is either one node or a session element that holds nodes and the session's own
        // state.
        if (root.getLocalName().equals("node")) {
            nodeUpdate(XOMUtils.xmlToNodeRAM(root));
            return;
        }
        Elements nodes = root.getChildElements("node");
        for (int i = 0; i < nodes.size(); i++) {
            nodeUpdate(XOMUtils.xmlToNodeRAM(nodes.get(i)));
        }
        SessionRAM session = XOMUtils.xmlToSessionRAM(root);
        // A completion time above 0 marks the session as done; the completed flag makes this
        // happen only once, and only after a session id was assigned.
        if (session.getTime_completed() > 0 && sessionId != null && !completed) {
            sessionCompleted(session);
        }
    }

    private void nodeUpdate(NodeRAM node) {
        // The latest snapshot replaces the previous one, so count sees only current numbers.
        nodes.put(node.getName(), node);
        if (node.getInstances() != null) {
            for (InstanceRAM instance : node.getInstances()) {
                String key = node.getName() + " [" + instance.getNumber() + "]";
                int state = instance.getStatus();
                Integer before = instanceStates.put(key, state);
                if (before == null || before != state) {
                    // States 0 to 8 print by name, the conditional results as true or false, and
                    // anything else as its number.
                    System.out.println(key + " " + (state >= 0 && state < STATES.length ? STATES[state]
                            : state == InstanceRAM.STATE_TRUE ? "true" : state == InstanceRAM.STATE_FALSE ? "false" : state));
                }
                if (instance.getErrors() != null) {
                    for (Object error : instance.getErrors()) {
                        if (printedErrors.add(key + error)) {
                            System.out.println(key + " error: " + error);
                        }
                    }
                }
            }
        } else if (node.getExecStatus() != null) {
            // Updates to a subscriber of this process carry the number of instances in each state.
            ExecutionStatus es = node.getExecStatus();
            // Laid out by STATES index so the names line up; index 6 has no count here.
            int[] counts = { es.getNumInitialized(), es.getNumQueued(), es.getNumRunning(), es.getNumSuccess(),
                    es.getNumFailed(), es.getNumBacklogged(), 0, es.getNumSubmitting(), es.getNumCancelled() };
            StringBuilder line = new StringBuilder();
            // Printed in the order backlogged, submitted, queued, running, completed, failed,
            // cancelled, skipping zeros; indices 0 and 6 are never printed. Example: 2 running and
            // 3 completed give 2 running, 3 completed.
            for (int state : new int[] { 5, 7, 1, 2, 3, 4, 8 }) {
                if (counts[state] > 0) {
                    line.append(line.length() == 0 ? "" : ", ").append(counts[state]).append(' ').append(STATES[state]);
                }
            }
            String text = line.toString();
            // Map.put returns the previous line, so a line is printed only when it differs from
            // the last one for this node; an empty line is neither printed nor stored.
            if (text.length() > 0 && !text.equals(nodeLines.put(node.getName(), text))) {
                System.out.println(node.getName() + ": " + text);
            }
        }
        if (node.getErrors() != null) {
            for (Object error : node.getErrors()) {
                if (printedErrors.add(node.getName() + error)) {
                    System.out.println(node.getName() + " error: " + error);
                }
            }
        }
    }

    /** Asks for the final state of every module, since status updates may have been merged. */
    private void sessionCompleted(SessionRAM session) {
        completed = true;
        // Errors of the session as a whole, or any instance in error, make the run count as failed
        // whatever the instance counts say.
        sessionErrors = session.hasErrors() || session.getNumErrorInstances() > 0;
        for (Module module : modulesById.values()) {
            // Each query raises the counter that execStatusQueryResponse counts down.
            pendingStatusQueries++;
            send(factory.generateExecutionStatusQueryMessage(
                    new EntityRequest(sessionId, module.getID(), module.getType()), requestor()));
        }
        // With no modules there is no reply to wait for, so outputs are queried at once.
        if (pendingStatusQueries == 0) {
            queryOutputs();
        }
    }

    private void queryOutputs() {
        // The exit status is fixed here, before outputs are listed: it is 0 only with no session
        // errors and no failed or cancelled instance.
        exitStatus = sessionErrors || count(InstanceRAM.STATE_FAILED) > 0 || count(InstanceRAM.STATE_CANCELLED) > 0 ? 1 : 0;
        for (NodeRAM node : nodes.values()) {
            Module module = modulesById.get(node.getName());
            if (module == null) {
                continue;
            }
            for (Parameter output : module.getOutputs()) {
                // Instances are numbered from 1 here, in the same key form that nodeUpdate stores.
                for (int i = 1; i <= node.getCardinality(); i++) {
                    // a data source lists its values; a module only the files of its instances that completed
                    Integer state = instanceStates.get(node.getName() + " [" + i + "]");
                    if (node.getType() != NodeRAM.TYPE_DATA && (state == null || state != InstanceRAM.STATE_SUCCESS
                            && state != InstanceRAM.STATE_TRUE && state != InstanceRAM.STATE_FALSE)) {
                        continue;
                    }
                    EntityRequest eReq = new EntityRequest(sessionId, node.getName(), node.getType(), i);
                    // There is one query per output and per instance: a module with 2 outputs and
                    // 3 completed instances sends 6.
                    pendingOutputQueries++;
                    send(new OutputFilesQueryMessage(getName(), Message.MANAGER_EXECUTION, eReq, output.getID(),
                            getName(), OutputFilesQueryMessage.REQUESTER_PIPELINE_FRAME));
                }
            }
        }
        // With nothing to ask, the summary follows directly.
        if (pendingOutputQueries == 0) {
            summary();
        }
    }

    private void summary() {
        int all = 0;
        int failedModules = 0;
        for (NodeRAM node : nodes.values()) {
            // a data source or sink runs no instances
            all += node.getType() == NodeRAM.TYPE_DATA ? 0 : node.getCardinality();
            // a module that failed (as a whole, too: an unreachable server, a failed staging) has errors of its own
            failedModules += node.getErrors() != null && !node.getErrors().isEmpty() ? 1 : 0;
        }
        // Chooses the word printed: completed when exitStatus is 0, failed when there were errors
        // or failed instances, and stopped otherwise. Example: 5 instances with 4 completed and 1
        // cancelled print Workflow stopped: 4 of 5 instances completed, 0 failed, 1 cancelled.
        boolean failed = sessionErrors || count(InstanceRAM.STATE_FAILED) > 0;
        System.out.println("Workflow " + (exitStatus == 0 ? "completed" : failed ? "failed" : "stopped") + ": "
                + count(InstanceRAM.STATE_SUCCESS) + " of " + all + " instances completed, "
                + count(InstanceRAM.STATE_FAILED) + " failed, " + count(InstanceRAM.STATE_CANCELLED) + " cancelled"
                + (failedModules > 0 ? ", " + failedModules + (failedModules == 1 ? " module" : " modules") + " failed" : ""));
        // Ends with the status that queryOutputs computed.
        end(exitStatus);
    }

    /** The number of instances in a state, from the last update of each node. */
    private int count(int state) {
        int n = 0;
        for (NodeRAM node : nodes.values()) {
            if (node.getInstances() != null) {
                for (InstanceRAM instance : node.getInstances()) {
                    int s = instance.getStatus();
                    // a conditional instance that evaluated to true or false completed
                    n += s == state || state == InstanceRAM.STATE_SUCCESS
                            && (s == InstanceRAM.STATE_TRUE || s == InstanceRAM.STATE_FALSE) ? 1 : 0;
                }
            } else if (node.getExecStatus() != null) {
                ExecutionStatus es = node.getExecStatus();
                // Callers ask only for success, failed and cancelled; from the counts per state,
                // success also adds the true and false results, as the branch per instance does.
                n += state == InstanceRAM.STATE_SUCCESS ? es.getNumSuccess() + es.getNumTrue() + es.getNumFalse()
                        : state == InstanceRAM.STATE_FAILED ? es.getNumFailed() : es.getNumCancelled();
            }
        }
        return n;
    }

    private void end(int status) {
        // Setting finished first makes executeMessage and connectionStatus ignore everything that
        // arrives afterwards, except stop.
        finished = true;
        exitStatus = status;
        broadcastMessage(createMessage(Message.MANAGER_COMMAND, "requestStop"));
    }

    @Override
    protected void postRun() {
        super.postRun();
        // Exits only after the manager's own shutdown in super.postRun, with the status set by end
        // or queryOutputs.
        System.exit(exitStatus);
    }
}
