/*
 * Receives execution messages by their body text and routes each to a handler: starting sessions
 * and workflow runs, pausing, resuming, stopping and resetting them, restarting or cancelling
 * modules, status subscriptions, and queries answered from the session tables. Each running
 * session is represented by an ExecutionGraphController held in controllers under its session id.
 * Pause, stop and reset remove that controller, while resume and restart rebuild one from the
 * workflow XML saved in the session table. Replies go through broadcastMessage, either to a
 * manager in this process or, for a remote sender, through its communicator.
 */
package execution;

import data.PreferencesConstants;
import data.URL;
import data.Variable;
import data.loaders.Loader;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.Parameter;

import entity.EntityRequest;
import entity.dao.DependencyDAO;
import entity.dao.InstanceDAO;
import entity.dao.NodeDAO;
import entity.dao.SessionDAO;
import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;
import entity.ram.SessionRAM;
import entity.ram.TransformerInstanceRAM;
import entity.ram.WebServiceInstanceRAM;

import execution.command.NetworkExecuteNodeCommand;
import execution.controllers.ExecutionGraphController;
import execution.controllers.ExecutionNodeController;
import execution.controllers.RestartController;
import execution.event.NodeEvent;
import execution.grid.GridManager;
import execution.grid.GridShutdownHook;
import execution.message.CancelModuleMessage;
import execution.message.CommandQueryMessage;
import execution.message.DeregisterExecutionStatusUpdatesMessage;
import execution.message.DeregisterWorkflowForStatusUpdateMessage;
import execution.message.ExecuteNodeMessage;
import execution.message.ExecuteWorkflowMessage;
import execution.message.ExecuteWorkfowOnServerMessage;
import execution.message.ExecutionMessageFactory;
import execution.message.ExecutionRefusedMessage;
import execution.message.ExecutionSessionIdRequestMessage;
import execution.message.ExecutionStatusQueryMessage;
import execution.message.ExecutionStopWorkflowMessage;
import execution.message.GetReconnectWorkflowXMLMessage;
import execution.message.GetReconnectWorkflowXMLReplyMessage;
import execution.message.ListExecutionSessionHistoryMessage;
import execution.message.ListExecutionSessionsMessage;
import execution.message.LogsQueryMessage;
import execution.message.OutputFilesQueryMessage;
import execution.message.OutputFilesQueryResultMessage;
import execution.message.PauseWorkflowMessage;
import execution.message.RegisterWorkflowForStatusUpdateMessage;
import execution.message.RemapExecutionMessage;
import execution.message.ResetWorkflowMessage;
import execution.message.RestartModuleMessage;
import execution.message.ResumeWorkflowMessage;
import execution.status.ExecutionError;
import execution.status.StatusSubscriber;
import execution.status.StatusSubscriberManager;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import messaging.AbstractManager;
import messaging.Message;
import messaging.MessageKeys;

import network.ConnectionManager;
import network.NetworkAdapter;
import network.NetworkListener;
import network.NetworkSourceStruct;
import network.net.CommunicatorInfo;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Elements;

import pipeline.Constants;
import pipeline.Preferences;

import server.ServerManager;
import server.util.DirAccessRestriction;
import server.util.ServerFile;
import server.util.WorkflowIOThread;

import translation.WorkflowFlattener;

import util.xml.JDOMUtils;
import util.xml.XOMUtils;

/**
 * Handles the execution requests of this process: sessions, workflow runs and their control,
 * status subscriptions and the queries answered from the session database. Runs in every process
 * under the name "ExecutionManager".
 */
public class ExecutionManager extends AbstractManager {

    private static final Logger logger = Logger.getLogger(ExecutionManager.class.getName());
    /**
     * Set by the constructor, so getExecutionManager returns null until an instance is built, and
     * the last one built afterward.
     */
    private static ExecutionManager executionManager;

    private final ExecutionMessageFactory messageFactory;
    private final StatusSubscriberManager statusSubscriberManager;
    /**
     * A session has an entry only while its graph is held here; paused, stopped and reset sessions
     * have none, which resumeWorkflow and restartModule use to decide whether to build one.
     */
    private final Map<String, ExecutionGraphController> controllers = new ConcurrentHashMap<String, ExecutionGraphController>();
    /**
     * Client temp key to the session id handed out for it by sessionIdRequest; executeWorkflow
     * removes the entry when it uses it, so a key that is never used stays in the map.
     */
    private final Map<String, String> tempKeys = new ConcurrentHashMap<String, String>();

    public ExecutionManager(String[] clArgs) {
        super(Message.MANAGER_EXECUTION);
        messageFactory = new ExecutionMessageFactory(getName());
        statusSubscriberManager = new StatusSubscriberManager();
        executionManager = this;
    }

    public static ExecutionManager getExecutionManager() {
        return executionManager;
    }

    /**
     * A server takes up the sessions that it left unfinished when it stopped (paused ones stay
     * paused): each runs again from its saved workflow. Nodes whose instances all completed count
     * as done, and grid jobs already submitted are restored by their job id.
     */
    @Override
    protected void preRun() {
        // Only a server takes up sessions; any other process starts with no controllers.
        if (!Constants.isServer()) {
            return;
        }
        for (String sessionId : SessionDAO.getSessionIDs(null, true, false).keySet()) {
            SessionRAM session = SessionDAO.get(sessionId);
            // A session that never started, or whose workflow XML is missing or fails to load, is
            // skipped and left as it is.
            ModuleGroup workflow = session != null && session.getTime_started() > 0 ? savedWorkflow(sessionId) : null;
            if (workflow == null) {
                continue;
            }
            logger.log(Level.INFO, "Taking up session {0} of {1}", new Object[]{sessionId, session.getUsername()});
            try {
                // A failure to take up one session is logged, and the loop moves on to the next
                // session.
                startController(session, workflow, true);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Unable to take up session " + sessionId, ex);
            }
        }
    }

    @Override
    protected void executeMessage(Message message) {
        // Every handler runs inside one try, so a bad cast or a database failure for one message
        // is logged and executeMessage still returns normally.
        String body = message.getMessage();
        try {
            if (body.equals("stop")) {
                // the processes of the running sessions end with the server; the next start takes
                // the sessions up again
                for (ExecutionGraphController controller : controllers.values()) {
                    controller.stopForRestart();
                }
                // Cleared after the loop, so a later message for one of these sessions finds no
                // controller.
                controllers.clear();
                // Answers the command manager only after every controller was told to stop.
                broadcastMessage(createMessage(Message.MANAGER_COMMAND, "readyToStop"));
            } else if (body.equals("sessionIdRequest")) {
                sessionIdRequest((ExecutionSessionIdRequestMessage) message);
            } else if (body.equals("executeWorkflowOnServer")) {
                executeWorkflowOnServer((ExecuteWorkfowOnServerMessage) message);
            } else if (body.equals("executeWorkflow")) {
                executeWorkflow((ExecuteWorkflowMessage) message);
            } else if (body.equals("pauseWorkflow")) {
                pauseWorkflow(((PauseWorkflowMessage) message).getSessionID());
            } else if (body.equals("resumeWorkflow")) {
                resumeWorkflow(((ResumeWorkflowMessage) message).getSessionID(), message.getFrom());
            } else if (body.equals("stopExecutingWorkflow")) {
                stopWorkflow(((ExecutionStopWorkflowMessage) message).getSessionId());
            } else if (body.equals("resetWorkflow")) {
                resetWorkflow(((ResetWorkflowMessage) message).getSessionId());
            } else if (body.equals("restartModule")) {
                restartModule((RestartModuleMessage) message);
            } else if (body.equals("cancelModule")) {
                CancelModuleMessage m = (CancelModuleMessage) message;
                // A cancel for a session without a controller here is ignored.
                ExecutionGraphController controller = controllers.get(m.getSessionID());
                if (controller != null) {
                    controller.cancelInstances(m.getModuleID(), m.getIteration(), m.getInstances());
                }
            } else if (body.equals("registerWorkflowForStatusUpdates")) {
                RegisterWorkflowForStatusUpdateMessage m = (RegisterWorkflowForStatusUpdateMessage) message;
                // A local subscriber gets a null communicator id; a remote one is reached through
                // the communicator its message came in on.
                subscribe(m.getSessionId(), message.getFrom(), communicatorId(message.getFrom()), message.getWebClientID());
            } else if (body.equals("deregisterWorkflowForStatusUpdates")) {
                unsubscribe(((DeregisterWorkflowForStatusUpdateMessage) message).getSessionID(), message.getFrom());
            } else if (body.equals("remapExecution")) {
                RemapExecutionMessage m = (RemapExecutionMessage) message;
                // a client names its own end of the connection; the server answers on its end
                String commId = communicatorId(message.getFrom());
                // The communicator the message arrived on is preferred; only a local sender falls
                // back to the id carried in the message.
                subscribe(m.getSessionId(), message.getFrom(), commId != null ? commId : m.getCommunicatorID(),
                        message.getWebClientID());
            } else if (body.equals("execStatusQuery")) {
                statusQuery((ExecutionStatusQueryMessage) message);
            } else if (body.equals("execStatusQueryDeregisterUpdates")) {
                DeregisterExecutionStatusUpdatesMessage m = (DeregisterExecutionStatusUpdatesMessage) message;
                String commId = communicatorId(message.getFrom());
                // Only a remote sender's node registrations are removed; the same message from a
                // local sender does nothing.
                if (commId != null) {
                    statusSubscriberManager.removeNode(m.getSessionId(), commId);
                }
            } else if (body.equals("commandQuery")) {
                CommandQueryMessage m = (CommandQueryMessage) message;
                // The command is read from the instance table and sent back with the query's
                // request and requestor.
                send(messageFactory.generateCommandQueryResultMessage(message.getFrom(), m.getEntityRequest(),
                        m.getRequestor(), InstanceDAO.getCommand(m.getEntityRequest())));
            } else if (body.equals("logsQuery")) {
                LogsQueryMessage m = (LogsQueryMessage) message;
                send(messageFactory.generateLogsQueryResultMessage(message.getFrom(), m.getEntityRequest(),
                        m.getRequestor(), getLogs(m.getEntityRequest())));
            } else if (body.equals("outputFilesQuery")) {
                outputFilesQuery((OutputFilesQueryMessage) message);
            } else if (body.equals("listSessions")) {
                listSessions((ListExecutionSessionsMessage) message);
            } else if (body.equals("listSessionHistory")) {
                listSessionHistory((ListExecutionSessionHistoryMessage) message);
            } else if (body.equals("reconnectXML")) {
                reconnect((GetReconnectWorkflowXMLMessage) message);
            } else if (body.equals("executeNode")) {
                // Runs a node on behalf of a session held by another host; the communicator id is
                // null when the sender is local.
                ExecutionNodeController.runNode(this, (ExecuteNodeMessage) message, communicatorId(message.getFrom()));
            } else if (body.equals("executionEvent")) {
                // The event XML names the session and node; an unreadable event, or one for a
                // session or node not held here, is dropped.
                NodeEvent evt = NodeEvent.fromXML((String) message.getObject());
                ExecutionGraphController controller = evt == null ? null : controllers.get(evt.getSessionId());
                if (controller != null && controller.getNode(evt.getNodeName()) != null) {
                    NetworkExecuteNodeCommand.applyRemoteEvent(controller.getNode(evt.getNodeName()), evt);
                }
            } else if (body.equals("fileCheck") || body.equals("fileTransferProgress")
                    || body.equals("networkOperationFailed") || body.equals("dirListing")) {
                // Replies of the network manager to requests made through networkRequest; their
                // listener is looked up from the original request.
                networkReply(message);
            } else {
                logger.log(Level.FINE, "Unhandled message {0}", message);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to handle " + body, ex);
        }
    }

    private void send(Message m) {
        broadcastMessage(m);
    }

    /**
     * The communicator of a sender on another host, or null for a manager of this process.
     */
    private static String communicatorId(String from) {
        // Example: a sender name starting with "NetworkManager" followed by the reply divider is
        // parsed by NetworkSourceStruct for its communicator id; any other name, or null, gives
        // null.
        if (from != null && from.startsWith("NetworkManager" + NetworkSourceStruct.NETWORK_MESSAGE_REPLY_DIVIDER)) {
            return new NetworkSourceStruct(from).communicatorID;
        }
        return null;
    }

    private static String replyManager(String from) {
        if (communicatorId(from) != null) {
            // For a remote sender the reply goes to the manager named inside the network source
            // string, not to the network manager itself.
            return new NetworkSourceStruct(from).sourceManager;
        }
        return from;
    }

    private static String requestorOf(String requestor, Message m) {
        // An explicit requestor wins; a null or empty one falls back to the message's user name.
        return requestor != null && requestor.length() > 0 ? requestor : m.getUsername();
    }

    // sessions and runs

    private void sessionIdRequest(ExecutionSessionIdRequestMessage m) {
        String sessionId = newSession(requestorOf(m.getRequestor(), m));
        // Remembered so that the later executeWorkflow carrying the same temp key runs in this
        // session.
        tempKeys.put(m.getTempKey(), sessionId);
        send(messageFactory.generateSessionIdResponseMessage(m.getFrom(), m.getTempKey(), sessionId));
    }

    private String newSession(String username) {
        // The row gets the requestor as its username at once, before any workflow arrives for it.
        String sessionId = SessionDAO.createNew();
        SessionRAM session = new SessionRAM(sessionId);
        session.setUsername(username);
        SessionDAO.update(session);
        return sessionId;
    }

    private void executeWorkflowOnServer(ExecuteWorkfowOnServerMessage m) {
        String requestor = requestorOf(m.getRequestor(), m);
        String sessionId = m.getSessionId();
        // A missing or unknown session id is replaced by a fresh session created for the
        // requestor.
        if (sessionId == null || !SessionDAO.exists(sessionId)) {
            sessionId = newSession(requestor);
        }
        ModuleGroup workflow = Loader.loadWorkflow(m.getWorkflowXML());
        if (workflow == null) {
            // An unloadable workflow is refused before any session field is written; the session
            // is not marked completed here.
            send(new ExecutionRefusedMessage(getName(), m.getFrom(), sessionId));
            return;
        }
        runWorkflow(sessionId, workflow, m.getWorkflowXML(), m.getUnmodifiedXML(), requestor, m.getFileName(),
                m.getEmail(), m.getFrom());
    }

    private void executeWorkflow(ExecuteWorkflowMessage m) {
        String requestor = requestorOf(m.getRequestor(), m);
        // The temp key is removed whether or not it maps to a live session, so a second message
        // with the same key gets a new session.
        String sessionId = tempKeys.remove(m.getTempKey());
        if (sessionId == null || !SessionDAO.exists(sessionId)) {
            sessionId = newSession(requestor);
            // Only a newly made session id is sent back here; an id from sessionIdRequest was
            // already reported there.
            send(messageFactory.generateSessionIdResponseMessage(m.getFrom(), m.getTempKey(), sessionId));
        }
        // The workflow object is written to XML once, and that string is stored as both the
        // current and the original XML.
        String xml = JDOMUtils.toXMLString(m.getWorkflow());
        runWorkflow(sessionId, m.getWorkflow(), xml, xml, requestor, m.getFileName(), m.getEmail(), m.getFrom());
    }

    private void runWorkflow(String sessionId, ModuleGroup workflow, String xml, String origXml, String requestor,
            String fileName, String email, String from) {
        // Only a server checks the per-user limit and the input paths; any other process runs
        // every workflow.
        String refusal = Constants.isServer() ? refusalReason(workflow, requestor) : null;
        if (refusal != null) {
            logger.log(Level.INFO, "Session {0} refused: {1}", new Object[]{sessionId, refusal});
            // A refused session is marked completed, and no controller is made for it.
            SessionDAO.event_completed(sessionId);
            send(new ExecutionRefusedMessage(getName(), from, sessionId, refusal));
            return;
        }
        // Both callers pass an id they checked with exists or just created with newSession, so the
        // row is read back here.
        SessionRAM session = SessionDAO.get(sessionId);
        session.setUsername(requestor);
        session.setFilename(fileName);
        session.setEmail(email);
        session.setHomeserver(Preferences.getPreferences().getPref(PreferencesConstants.KEY_Hostname));
        session.setPipe_xml(xml);
        session.setPipe_orig_xml(origXml);
        // The row is written before the controller is built, so a failure in startController still
        // leaves the workflow XML saved.
        SessionDAO.update(session);
        try {
            startController(session, workflow, true);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to translate the workflow of session " + sessionId, ex);
            // A failure while building or starting the controller completes the session and tells
            // the sender that the workflow could not be translated.
            SessionDAO.event_completed(sessionId);
            send(messageFactory.generateUnableToTranslateMessage(from, sessionId));
        }
    }

    /**
     * Why the server refuses a user's workflow, or null when it may run: the user already has the
     * most active workflows the preferences allow, or a file the workflow reads lies outside the
     * allowed validation paths (NFS and/or the specified directories) or in a directory the
     * directory access restrictions close to the user.
     */
    private String refusalReason(ModuleGroup workflow, String username) {
        Preferences prefs = Preferences.getPreferences();
        String max = prefs.getPref(PreferencesConstants.KEY_MaximumActiveWorkflowsPerUser);
        // An unset or blank preference means no limit; a value that is not an integer throws
        // NumberFormatException, which executeMessage logs.
        int limit = max == null || max.trim().isEmpty() ? 0 : Integer.parseInt(max.trim());
        // Example: a limit of 3 refuses a user whose active session count from SessionDAO is
        // already 3; a limit of 0 or below never refuses.
        if (limit > 0 && SessionDAO.getNumSessions_active_forUser(username) >= limit) {
            return username + " already has " + limit + " active workflows, the most this server allows per user";
        }
        // Only the string "true", in any letter case, turns NFS validation on.
        boolean nfs = Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_ValidationNFSEnabled));
        List<String> allowed = new LinkedList<String>();
        String paths = prefs.getPref(PreferencesConstants.KEY_ValidationAllowedPaths);
        if (paths != null) {
            // Example: "/data, /home;/tmp" gives /data, /home and /tmp after trimming; empty
            // entries from doubled separators are dropped.
            for (String dir : paths.split("[,;]")) {
                if (!dir.trim().isEmpty()) {
                    allowed.add(dir.trim());
                }
            }
        }
        for (String path : inputPaths(workflow, username, new LinkedList<String>())) {
            // both checks see the path with its "." and ".." resolved
            path = new File(path).toPath().normalize().toString();
            // The location test applies only when NFS validation is on or some paths are listed. A
            // path passes if it lies in an allowed directory or, with NFS on, checkNFS reports it
            // as on NFS. With neither setting, every path passes.
            if ((nfs || !allowed.isEmpty()) && !isWithin(path, allowed)
                    && !(nfs && ServerFile.checkNFS(new File(path)) == FileCheck.NFS_YES)) {
                return "The file " + path + " is outside the directories users can access on this server";
            }
            // The restriction test runs for every path, even one that passed the location test.
            if (DirAccessRestriction.isRestricted(username, path,
                    prefs.getPref(PreferencesConstants.KEY_MappedGuestUser), prefs)) {
                return "The file " + path + " is in a directory closed to " + username;
            }
        }
        return null;
    }

    /**
     * The absolute paths the workflow reads: the values of data sources and of the modules'
     * enabled file and directory inputs.
     */
    private static List<String> inputPaths(ModuleGroup group, String username, List<String> paths) {
        // Recurses into nested groups and collects into the one list passed down, so the result is
        // flat across all levels.
        for (Module m : group.getModules()) {
            List<Variable> values = new LinkedList<Variable>();
            if (m instanceof ModuleGroup) {
                inputPaths((ModuleGroup) m, username, paths);
            } else if (m instanceof DataModule) {
                // Data modules that are not sources add no paths.
                if (((DataModule) m).isSource()) {
                    values.addAll(((DataModule) m).getValues());
                }
            } else {
                for (Parameter p : m.getInputs()) {
                    if (p.isEnabled() && (Parameter.TYPE_FILE.equals(p.getParameterType())
                            || Parameter.TYPE_DIRECTORY.equals(p.getParameterType()))) {
                        values.addAll(p.getValues());
                    }
                }
            }
            for (Variable v : values) {
                String value = v.getInterpretedValue();
                // Example: "/home/{$username}/in.txt" for user u1 becomes "/home/u1/in.txt"; a
                // null value becomes empty and is skipped below.
                value = value == null ? "" : value.replace("{$username}", username).trim();
                if (URL.isValidPipelineURL(value)) {
                    // A pipeline URL contributes only its path part to the checks.
                    value = URL.makeURL(value).getPath();
                }
                // Relative values and values that are not paths are skipped because they do not
                // start with the separator.
                if (value != null && value.startsWith(File.separator)) {
                    paths.add(value);
                }
            }
        }
        return paths;
    }

    private static boolean isWithin(String path, List<String> dirs) {
        // Path.startsWith compares whole name elements, so /data2/x is not within /data.
        Path p = new File(path).toPath().normalize();
        for (String dir : dirs) {
            if (p.startsWith(new File(dir).toPath().normalize())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the bridge and the controller of a session and starts the graph, or, for a restart,
     * returns the controller with the nodes done in earlier runs marked.
     */
    private ExecutionGraphController startController(SessionRAM session, ModuleGroup workflow, boolean start) {
        // Both settings apply only on a server; elsewhere the bridge and controller are built
        // without the grid and without privilege escalation.
        boolean privilegeEscalation = Constants.isServer() && Boolean.parseBoolean(
                Preferences.getPreferences().getPref(PreferencesConstants.KEY_UsePrivilegeEscalation));
        boolean useGrid = Constants.isServer() && Boolean.parseBoolean(
                Preferences.getPreferences().getPref(PreferencesConstants.KEY_UseGrid));
        if (useGrid) {
            startGridManager();
        }
        ExecutionBridge bridge = new ExecutionBridge(this, useGrid, privilegeEscalation, "", session.getId(),
                session.getBasepath());
        ExecutionGraphController controller = new ExecutionGraphController(this, bridge, session, cacheDir(),
                privilegeEscalation, workflow);
        // A new session gets a generated base path saved to its row; a session taken up again
        // reuses the stored one, which getLogs also uses to find the stream files.
        if (session.getBasepath() == null) {
            session.setBasepath(controller.generateBasePath());
            SessionDAO.setBasepath(session.getId(), session.getBasepath());
        } else {
            controller.addBasePath(session.getBasepath());
        }
        // Registered before the graph starts, so messages for the session that arrive during the
        // start already find its controller.
        controllers.put(session.getId(), controller);
        if (start) {
            controller.start();
        } else {
            // Without start the graph is not run; restartModule uses the controller returned here.
            controller.loadStateFromDatabase();
        }
        return controller;
    }

    /** The grid manager and its shutdown hook are made once, for the first grid session. */
    private static synchronized void startGridManager() {
        // The null check runs under the class lock, so concurrent callers check one after another.
        if (GridManager.getManager() == null) {
            new GridManager();
            Runtime.getRuntime().addShutdownHook(new GridShutdownHook());
        }
    }

    private static String cacheDir() {
        String dir = Preferences.getPreferences().getPref(PreferencesConstants.KEY_TempFileLocation);
        if (dir == null || dir.trim().length() == 0) {
            // Example: with no preference the cache lies at the pipeline home plus "cache"; the
            // result always ends with the file separator.
            dir = Constants.pipelineHome() + "cache";
        }
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    private ModuleGroup savedWorkflow(String sessionId) {
        // A missing XML, or one Loader cannot read, gives null; preRun then skips the session, and
        // resume and restart tell the sender.
        String xml = SessionDAO.getPipeXML(sessionId);
        return xml == null ? null : Loader.loadWorkflow(xml);
    }

    private void pauseWorkflow(String sessionId) {
        // Removed first, so later messages no longer reach this controller; resuming builds a new
        // one.
        ExecutionGraphController controller = controllers.remove(sessionId);
        if (controller != null) {
            controller.pauseWorkflow();
        }
    }

    private void resumeWorkflow(String sessionId, String from) {
        // Resume acts only on a paused session that has no controller here, so a repeated resume
        // does nothing.
        if (!SessionDAO.isPaused(sessionId) || controllers.containsKey(sessionId)) {
            return;
        }
        // The session is marked resumed before its workflow is loaded; if the XML cannot be loaded
        // the sender is told, but that mark stays.
        SessionDAO.resume(sessionId);
        ModuleGroup workflow = savedWorkflow(sessionId);
        if (workflow == null) {
            send(messageFactory.generateUnableToTranslateMessage(from, sessionId));
            return;
        }
        startController(SessionDAO.get(sessionId), workflow, true);
    }

    private void stopWorkflow(String sessionId) {
        ExecutionGraphController controller = controllers.remove(sessionId);
        if (controller != null) {
            controller.stopWorkflow();
        } else if (SessionDAO.exists(sessionId) && SessionDAO.isPaused(sessionId)) {
            // a paused session has no controller: its unfinished instances are cancelled here
            long now = System.currentTimeMillis();
            // Walks every node of the session; a node with no unfinished instance is left
            // untouched.
            for (Map.Entry<String, Byte> node : NodeDAO.getNodeMap(sessionId).entrySet()) {
                EntityRequest unfinished = new EntityRequest(sessionId, node.getKey(), node.getValue());
                // Limits the query to unfinished instances; the request passed to setCancelled
                // below is built fresh, without this state.
                unfinished.setState(InstanceRAM.STATE_NOTFINISHED);
                List<Integer> instances = new LinkedList<Integer>();
                for (InstanceRAM instance : InstanceDAO.getInstances(unfinished, false)) {
                    instances.add(instance.getNumber());
                }
                if (!instances.isEmpty()) {
                    InstanceDAO.setCancelled(new EntityRequest(sessionId, node.getKey(), node.getValue()), instances, now);
                }
            }
            SessionDAO.event_completed(sessionId);
            // Subscribers are told once, after every node and the session row were updated.
            sendStatusUpdate(sessionId);
        }
    }

    /**
     * Ends the session and moves it to the history; its workflow is kept for a reconnect.
     */
    private void resetWorkflow(String sessionId) {
        ExecutionGraphController controller = controllers.remove(sessionId);
        if (controller != null) {
            controller.resetWorkflow();
        }
        if (!SessionDAO.exists(sessionId)) {
            return;
        }
        SessionRAM session = SessionDAO.get(sessionId);
        // Read while the session still exists; the history entry gets the reset time, and this XML
        // goes to the WorkflowIOThread below.
        String xml = SessionDAO.getPipeXML(sessionId);
        long now = System.currentTimeMillis();
        session.setTime_reset(now);
        // Filled from the table when the session object lacks it, so the history copy carries the
        // original XML.
        if (session.getPipe_orig_xml() == null) {
            session.setPipe_orig_xml(SessionDAO.getPipeOrigXML(sessionId));
        }
        DependencyDAO.delete(sessionId);
        SessionDAO.remove(sessionId);
        SessionDAO.addToHistory(session);
        // The workflow XML is handed to a background thread with the reset time; reconnect later
        // uses WorkflowIOThread for sessions that are no longer in the table.
        new WorkflowIOThread(Constants.pipelineHome(), now, sessionId, xml).start();
        // The reset session's subscribers are dropped last, after the history entry exists.
        statusSubscriberManager.removeAllBySessionId(sessionId);
    }

    private void restartModule(RestartModuleMessage m) {
        String sessionId = m.getSessionID();
        ExecutionGraphController controller = controllers.get(sessionId);
        // A session with no controller here, such as a paused one, gets a controller rebuilt from
        // its saved XML without running the graph.
        if (controller == null) {
            if (!SessionDAO.exists(sessionId)) {
                return;
            }
            ModuleGroup workflow = savedWorkflow(sessionId);
            if (workflow == null) {
                send(messageFactory.generateUnableToTranslateMessage(m.getFrom(), sessionId));
                return;
            }
            controller = startController(SessionDAO.get(sessionId), workflow, false);
        }
        // run is called directly, so the restart runs on the thread handling this message.
        new RestartController(controller, m.getModuleID(), m.getIteration(), m.getInstances(), m.isFailedOnly()).run();
    }

    // status

    private void subscribe(String sessionId, String from, String commId, String webClientId) {
        // replyManager gives the local manager that should get the answers; the communicator id,
        // when set, carries them to a remote host.
        statusSubscriberManager.addSubscriber(replyManager(from), sessionId, commId, webClientId);
        try {
            // Puts a status update for the whole session as soon as the subscriber is added.
            statusSubscriberManager.putStatusUpdate(new EntityRequest(sessionId), true, false, false);
        } catch (InterruptedException ex) {
            // An interrupted put is only logged; the subscriber stays registered.
            logger.log(Level.WARNING, null, ex);
        }
    }

    private void unsubscribe(String sessionId, String from) {
        String commId = communicatorId(from);
        // A remote sender is removed by its communicator id; a local one is matched by its manager
        // name among the subscribers that are not remote.
        if (commId != null) {
            statusSubscriberManager.removeSubscriber(sessionId, commId);
            return;
        }
        Set<StatusSubscriber> subscribers = statusSubscriberManager.getSubscribers(sessionId);
        if (subscribers != null) {
            for (StatusSubscriber ss : subscribers) {
                if (!ss.isCallerRemote() && from.equals(ss.replyToManager)) {
                    subscribers.remove(ss);
                }
            }
        }
    }

    /**
     * Public so other classes can announce a change of the session; inside this class stopWorkflow
     * calls it.
     */
    public void sendStatusUpdate(String sessionId) {
        try {
            statusSubscriberManager.putStatusUpdate(new EntityRequest(sessionId), false, false, false);
        } catch (InterruptedException ex) {
            logger.log(Level.WARNING, null, ex);
        }
    }

    public void sendStatusUpdateTo(StatusSubscriber ss, String sessionId, String xml) {
        Message m = messageFactory.generateExecutionStatusUpdateMessage(ss.replyToManager, sessionId, xml);
        sendTo(ss, m);
    }

    private void sendTo(StatusSubscriber ss, Message m) {
        m.setWebClientID(ss.webClientID);
        // A remote subscriber is reached through its communicator, a local one through the
        // in-process broadcast.
        if (ss.isCallerRemote()) {
            broadcastMessage(ss.communicatorId, m);
        } else {
            broadcastMessage(m);
        }
    }

    public void sendRestartResponseUpdate(String sessionId, List<String> nodes) {
        Set<StatusSubscriber> subscribers = statusSubscriberManager.getSubscribers(sessionId);
        if (subscribers != null) {
            for (StatusSubscriber ss : subscribers) {
                // Each subscriber gets its own message, addressed to its reply manager.
                sendTo(ss, messageFactory.generateRestartModuleResponseMessage(ss.replyToManager, sessionId, nodes));
            }
        }
    }

    /**
     * Works as sendRestartResponseUpdate does, but carries the restarted instance numbers of each
     * module.
     */
    public void sendRestartInstanceResponseUpdate(String sessionId, Map<String, List<Integer>> moduleInstances) {
        Set<StatusSubscriber> subscribers = statusSubscriberManager.getSubscribers(sessionId);
        if (subscribers != null) {
            for (StatusSubscriber ss : subscribers) {
                sendTo(ss, messageFactory.generateRestartInstancesResponseMessage(ss.replyToManager, sessionId,
                        moduleInstances));
            }
        }
    }

    private void statusQuery(ExecutionStatusQueryMessage m) {
        EntityRequest eReq = m.getEntityRequest();
        String commId = communicatorId(m.getFrom());
        // A remote query for a node also registers that node for the communicator in the
        // subscriber manager; execStatusQueryDeregisterUpdates removes it again.
        if (commId != null && eReq.getNodeName() != null) {
            statusSubscriberManager.addNode(eReq.getSessionId(), commId, eReq.getNodeName());
        }
        String xml = null;
        NodeRAM node = NodeDAO.get(eReq, true, true, true);
        // An unknown node still gets a reply, with a null XML.
        if (node != null) {
            xml = new Document(XOMUtils.toXML(node)).toXML();
        }
        send(messageFactory.generateExecutionStatusQueryResponseMessage(m.getFrom(), eReq, m.getRequestor(), xml));
    }

    // queries answered from the database

    /**
     * The output and error streams an instance wrote, or the logs a transformer stored; then the
     * errors of its module, or of its module's staging, that failed as a whole.
     */
    private String getLogs(EntityRequest eReq) {
        // A transformer's logs come only from the instance table; no stream files or node errors
        // are added.
        if (eReq.getNodeType() != null && eReq.getNodeType() == NodeRAM.TYPE_TRANSFORMER) {
            return InstanceDAO.getLogs(eReq);
        }
        SessionRAM session = SessionDAO.get(eReq.getSessionId());
        // Without a session or a base path there is no folder to read, so the reply carries null.
        if (session == null || session.getBasepath() == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String[][] streams = { { InstanceRAM.EXTENSION_OUT, "Output stream" },
            { InstanceRAM.EXTENSION_ERROR, "Error stream" } };
        for (String[] stream : streams) {
            File f = new File(InstanceRAM.getStreamPath(session.getBasepath(), eReq.getNodeName(),
                    eReq.getIteration() == null ? null : eReq.getIterator(), eReq.getInstance(), stream[0]));
            sb.append(stream[1]).append(":\n");
            try {
                if (f.exists()) {
                    sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Unable to read " + f, ex);
            }
            sb.append("\n");
        }
        // a module that failed as a whole (its staging too) tells why
        for (String name : new String[] { eReq.getNodeName(), eReq.getNodeName() + WorkflowFlattener.STAGING }) {
            List<ExecutionError> errors = NodeDAO.getErrors(new EntityRequest(eReq.getSessionId(), name));
            if (errors != null) {
                for (ExecutionError error : errors) {
                    sb.append(error.getMsg()).append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * The values of one output that a web service's or a transformer's instances keep in their
     * RESULT column (ExecutionGraphController.storeResult); a failed instance's result holds none.
     */
    private static List<String> getResultValues(EntityRequest eReq, String paramId) {
        List<String> ret = new LinkedList<String>();
        for (InstanceRAM ir : InstanceDAO.getInstances(eReq, false)) {
            String result;
            // Any instance that is not a web service is cast to TransformerInstanceRAM;
            // outputFilesQuery calls this only for web service or transformer requests.
            if (ir instanceof WebServiceInstanceRAM) {
                result = ((WebServiceInstanceRAM) ir).getResult();
            } else {
                result = ((TransformerInstanceRAM) ir).getResult();
            }
            // Only results that start with <result are parsed; anything else, such as a web
            // service's true or false flag, is skipped.
            if (result == null || !result.startsWith("<result")) {
                continue;
            }
            try {
                Elements outputs = new Builder().build(result, null).getRootElement().getChildElements("output");
                for (int i = 0; i < outputs.size(); i++) {
                    // Example: <result><output parameter="p1">v</output></result> gives v for
                    // paramId p1; outputs of other parameters are skipped.
                    if (outputs.get(i).getAttributeValue("parameter").equals(paramId)) {
                        ret.add(outputs.get(i).getValue());
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Unreadable result of " + eReq.getNodeName(), ex);
            }
        }
        return ret;
    }

    private void outputFilesQuery(OutputFilesQueryMessage m) {
        EntityRequest eReq = m.getEntityRequest();
        // Starts with the URLs from the outputs table, which can be null for a node that has not
        // run yet.
        List<URL> files = InstanceDAO.getOutputURLs(eReq, m.getParameterId());
        ExecutionGraphController controller = controllers.get(eReq.getSessionId());
        List<String> values = null;
        // For a conditional node with a controller here, the routed values replace the table's
        // URLs.
        if (eReq.getNodeType() == NodeRAM.TYPE_CONDITIONAL && controller != null) {
            values = controller.getRoutedValues(eReq, m.getParameterId());
        }
        // Web service and transformer outputs come from their result text, even when no controller
        // is held here.
        if (eReq.getNodeType() == NodeRAM.TYPE_WEBSERVICE || eReq.getNodeType() == NodeRAM.TYPE_TRANSFORMER) {
            values = getResultValues(eReq, m.getParameterId());
        }
        // values kept outside the outputs table become URLs as InstanceDAO.getOutputURLs makes them
        if (values != null) {
            files = new LinkedList<URL>();
            for (String value : values) {
                // Example: a value that is a valid URL becomes a URL; any other string, such as a
                // number, is wrapped by makeURLString.
                if (URL.isValidURL(value)) {
                    files.add(URL.makeURL(value));
                } else {
                    files.add(URL.makeURLString(value));
                }
            }
        }
        // an instance not run yet has no files yet
        if (files == null) {
            files = new LinkedList<URL>();
        }
        OutputFilesQueryResultMessage reply = new OutputFilesQueryResultMessage(getName(), m.getFrom(), eReq,
                m.getParameterId(), files, m.getRequester());
        // Metadata files are read from the outputs table only, even for node types whose values
        // come from results.
        if (m.getMetadataParameterId() != null) {
            reply.setMetadataParameterId(m.getMetadataParameterId());
            reply.setMetadataFiles(InstanceDAO.getOutputURLs(eReq, m.getMetadataParameterId()));
        }
        send(reply);
    }

    private void listSessions(ListExecutionSessionsMessage m) {
        List<SessionRAM> sessions;
        // On a server, listing every user's sessions needs an admin; anyone else gets a refusal
        // instead of the list.
        if (m.isListAllUsers() && Constants.isServer()
                && !ServerManager.getServerManager().isServerAdmin(m.getUsername())) {
            send(ServerManager.adminRefusal(this, m));
            return;
        }
        if (m.isListAllUsers()) {
            // The all-users listing and the full per-user listing pass the instance count flag;
            // the unfinished per-user listing never asks for counts.
            sessions = SessionDAO.getSessionsByHomeServer(null, m.isNotFinishedOnly(), m.isIncludeInstanceStateCounts());
        } else if (m.isNotFinishedOnly()) {
            sessions = SessionDAO.getSessionsByUser_unfinished(m.getRequestor());
        } else {
            sessions = SessionDAO.getSessionsByUser(m.getRequestor(), m.isIncludeInstanceStateCounts());
        }
        // The list is copied into a LinkedList, whatever list type the DAO returned.
        send(messageFactory.generateListExecutionSessionsReplyMessage(m.getFrom(), new LinkedList<SessionRAM>(sessions)));
    }

    private void listSessionHistory(ListExecutionSessionHistoryMessage m) {
        List<SessionRAM> sessions = new LinkedList<SessionRAM>();
        for (SessionRAM session : SessionDAO.getSessionsFromHistory()) {
            // History entries are filtered in this loop: only the requestor's own, and with
            // notFinishedOnly only those never completed.
            if (!m.getRequestor().equals(session.getUsername())) {
                continue;
            }
            if (m.isNotFinishedOnly() && session.getTime_completed() > 0) {
                continue;
            }
            sessions.add(session);
        }
        send(messageFactory.generateListExecutionSessionsReplyMessage(m.getFrom(), sessions));
    }

    private void reconnect(GetReconnectWorkflowXMLMessage m) {
        GetReconnectWorkflowXMLReplyMessage reply = (GetReconnectWorkflowXMLReplyMessage) messageFactory
                .generateGetReconnectWorkflowXMLReplyMessage(m.getFrom(), m.getSessionID(), m.getCommunicatorID(),
                        m.getRequestor(), m.getFileName(), null);
        // A live session's XML is read at once; for a session no longer in the table, the reply
        // and the sender are handed to a WorkflowIOThread.
        if (SessionDAO.exists(m.getSessionID())) {
            reply.setWorkflowXML(SessionDAO.getPipeXML(m.getSessionID()));
            sendReconnectWorkflowXML(reply, m.getFrom());
        } else {
            new WorkflowIOThread(Constants.pipelineHome(), m.getSessionID(), reply, m.getFrom()).start();
        }
    }

    public void sendReconnectWorkflowXML(GetReconnectWorkflowXMLReplyMessage reply, String from) {
        // The destination is set here, so a thread that finishes later still answers the original
        // sender.
        reply.setTo(from);
        send(reply);
    }

    /**
     * Whether session folders must be made by the mapped users (privilege escalation on a server).
     */
    public boolean isSecureCacheDir() {
        // The same test startController uses for privilege escalation.
        return Constants.isServer() && Boolean.parseBoolean(
                Preferences.getPreferences().getPref(PreferencesConstants.KEY_UsePrivilegeEscalation));
    }

    // other hosts

    /**
     * Sends an event of a node this server ran for another server back to that server.
     */
    public void sendExecutionEvent(String homeServerName, int homeServerPort, final NodeEvent evt) {
        // Turned into XML once, outside the callback; the receiving manager rebuilds the event
        // with NodeEvent.fromXML.
        final String xml = evt.toXML();
        // The message is sent only when a connection is found; nothing here reports a failure to
        // connect.
        ConnectionManager.getConnectionManager().getConnection(homeServerName, homeServerPort, null, null,
                new NetworkAdapter() {
                    @Override
                    public void netFoundConnection(String communicatorID, CommunicatorInfo info) {
                        Message m = createMessage(Message.MANAGER_EXECUTION, "executionEvent", xml);
                        broadcastMessage(communicatorID, m);
                    }
                });
    }

    /**
     * Sends a message to the manager it names in the process at the other end of a connection.
     */
    public void sendToCommunicator(String communicatorID, Message m) {
        // Unlike send, this addresses one connection instead of broadcasting in this process.
        broadcastMessage(communicatorID, m);
    }

    public void getRemoteFileSize(URL path, String commId, NetworkListener l) {
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.CommunicatorID, commId);
        attachment.put(MessageKeys.PathURL, path);
        List<String> ops = new LinkedList<String>();
        ops.add(FileCheck.Operation.LENGTH);
        attachment.put(MessageKeys.EnabledOperations, ops);
        // Asks only for the LENGTH operation of a file check; the answer reaches l through
        // networkReply.
        networkRequest("fileCheck", attachment, l);
    }

    public void getRemoteFile(URL src, URL dst, String commId, boolean updateFlag, NetworkListener l) {
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.CommunicatorID, commId);
        attachment.put(MessageKeys.SourceURL, src);
        attachment.put(MessageKeys.SinkURL, dst);
        attachment.put(MessageKeys.UpdateFlag, updateFlag);
        // updateFlag is passed on unchanged; the network manager carries out the transfer and
        // reports to l.
        networkRequest("getFile", attachment, l);
    }

    public void sendRemoteFile(URL src, URL dst, String fileOwner, String commId, boolean updateFlag,
            NetworkListener l) {
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.CommunicatorID, commId);
        attachment.put(MessageKeys.SourceURL, src);
        attachment.put(MessageKeys.SinkURL, dst);
        attachment.put(MessageKeys.UpdateFlag, updateFlag);
        // Without an owner the network manager gets no Username entry.
        if (fileOwner != null) {
            attachment.put(MessageKeys.Username, fileOwner);
        }
        networkRequest("fileTransfer", attachment, l);
    }

    public void stopFileDownload(String commId, String dstPath) {
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.CommunicatorID, commId);
        attachment.put(MessageKeys.Path, dstPath);
        // Sent without a listener, so networkReply drops any reply to this request.
        send(createMessage(Message.MANAGER_NETWORK, "stopFileTransfer", (Serializable) attachment));
    }

    /**
     * The listener travels inside the in-process request and comes back with the reply.
     */
    private void networkRequest(String body, Map<MessageKeys, Object> attachment, NetworkListener l) {
        // Adds to the caller's map; every caller in this class builds a fresh one.
        attachment.put(MessageKeys.NetworkListener, l);
        send(createMessage(Message.MANAGER_NETWORK, body, (Serializable) attachment));
    }

    @SuppressWarnings("unchecked")
    private void networkReply(Message reply) {
        Map<MessageKeys, Object> attachment = (Map<MessageKeys, Object>) reply.getObject();
        Message original = (Message) attachment.get(MessageKeys.OriginalMessage);
        // Replies that lack the original request, or whose original object is not a map, are
        // dropped.
        if (original == null || !(original.getObject() instanceof Map)) {
            return;
        }
        NetworkListener l = (NetworkListener) ((Map<MessageKeys, Object>) original.getObject())
                .get(MessageKeys.NetworkListener);
        if (l == null) {
            return;
        }
        String body = reply.getMessage();
        if (body.equals("fileCheck")) {
            l.netFileCheckResponse((FileCheck) attachment.get(MessageKeys.FileCheck));
        } else if (body.equals("fileTransferProgress")) {
            l.netTransferProgress((FileTransferProgress) attachment.get(MessageKeys.FileTransferProgress));
        } else if (body.equals("networkOperationFailed")) {
            l.netOpFailed((ProblemReply) attachment.get(MessageKeys.ProblemReply));
        } else {
            l.netDirListing((DirListing) attachment.get(MessageKeys.DirListing));
        }
    }
}
