/*
 * Runs the server side of the message bus. preRun installs a shutdown hook and, when a failover
 * alias interface is set, waits for mastership. It then asks the network manager to open the port,
 * starts the idle-connection thread and scans the server library. executeMessage dispatches on the
 * message text. Bodies in the admin list run only for users named in the server-admins preference,
 * and answers go through reply, which addresses the sender and keeps its web client ID. The
 * stopped latch and exitStatus tie shutdown together: postRun releases the hook and exits non-zero
 * when the port could not be opened.
 */
package server;

import com.sun.management.OperatingSystemMXBean;

import crawler.ModuleSuggestRequest;
import crawler.ModuleSuggestResponse;
import data.PreferencesConstants;
import data.loaders.Loader;
import data.module.Module;
import data.module.ModuleGroup;

import entity.dao.InstanceDAO;
import entity.dao.SessionDAO;
import entity.dao.UserConfigDAO;
import entity.dao.UserUsageDAO;
import entity.ram.SessionRAM;

import execution.SubmitLock;
import execution.grid.GridJob;
import execution.grid.GridManager;
import execution.message.ExecutionMessageFactory;
import execution.message.ServerStatMessage;
import execution.message.SystemInfoMessage;
import execution.status.ExecutionUsageStatus;
import execution.userManagement.UserManagement;
import execution.userManagement.UserUsageItem;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import logging.LoggingManager;

import messaging.AbstractManager;
import messaging.Message;
import messaging.MessageKeys;

import network.NetworkAdapter;
import network.NetworkListener;
import network.NetworkSourceStruct;
import network.net.Communicator;
import network.net.CommunicatorCollector;
import network.net.CommunicatorInfo;
import network.net.ProblemReply;

import pipeline.Constants;
import pipeline.Preferences;

import security.CertificateManager;
import security.CertificateManagerFactory;
import security.PipelineCertificate;

import server.terminal.ServerMemoryUsage;
import server.useraction.UserActionHandler;
import server.useraction.executor.ExecutorUtil;
import server.util.Failover;
import server.util.SendUserMessageUtil;
import server.util.TimeoutConnectionThread;

/**
 * The server's interface manager ("ServerManager"). On start it waits out a failover master when
 * failover is configured, opens the server port, starts dropping idle connections and loads the
 * server library; then it answers the administrators' terminal requests, the clients' server
 * requests and the server-library change requests.
 */
public class ServerManager extends AbstractManager {

    /** Seconds between two checks for idle connections. */
    private static final int TIMEOUT_CHECK_INTERVAL_SEC = 60;
    /** A connection silent for this many check intervals, that does not answer a ping, is dropped. */
    private static final int TIMEOUT_MULTIPLIER = 3;

    /** Seconds a shutdown of the JVM waits for the managers to stop. */
    private static final int SHUTDOWN_WAIT_SEC = 15;

    /**
     * Set by the constructor, so getServerManager returns the most recently constructed instance,
     * or null before any exists.
     */
    private static ServerManager serverManager;

    /**
     * Counted down once, in postRun. The shutdown hook waits on it, and a count of zero tells the
     * hook the stop sequence has already finished.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);

    private final Preferences prefs;
    private final UserActionHandler userActionHandler;
    private final ExecutionMessageFactory executionMessageFactory;
    private TimeoutConnectionThread timeoutConnectionThread;
    private int serverPort;
    /**
     * Holds the token of the latest getServerPreferences answer. It is null when none is pending
     * or the last one was used, and setServerPreferences accepts only this value.
     */
    private volatile String preferencesToken;
    /**
     * The process exit code applied in postRun. It stays 0 unless the server port could not be
     * opened.
     */
    private volatile int exitStatus;
    /**
     * fileChanged replaces this list as a whole and never edits it in place. A reader that takes
     * the field once therefore always sees one complete scan.
     */
    private volatile List<File> serverLibrary = new LinkedList<File>();

    public ServerManager(String[] clArgs) {
        super(Message.MANAGER_SERVER);
        // The static field is set first, so it is already in place while the message factory and
        // the user action handler are built.
        serverManager = this;
        prefs = Preferences.getPreferences();
        executionMessageFactory = new ExecutionMessageFactory(getName());
        userActionHandler = new UserActionHandler(this);
    }

    public static ServerManager getServerManager() {
        return serverManager;
    }

    @Override
    protected void preRun() {
        // Ctrl-C or a kill stops the server through the managers' stop sequence.
        Runtime.getRuntime().addShutdownHook(new Thread("ServerManager shutdown") {
            @Override
            public void run() {
                // When the stop sequence already ran, for instance because postRun called
                // System.exit, the count is zero and the hook returns at once.
                if (stopped.getCount() > 0) {
                    // Asks the command manager to stop every manager, then waits at most
                    // SHUTDOWN_WAIT_SEC, 15 seconds, for postRun to release the latch.
                    broadcastMessage(createMessage(Message.MANAGER_COMMAND, "requestStop"));
                    try {
                        stopped.await(SHUTDOWN_WAIT_SEC, TimeUnit.SECONDS);
                    } catch (InterruptedException ex) {
                        // the JVM ends anyway
                    }
                }
            }
        });

        // The port is requested only after the failover monitor returns, so a standby server does
        // not listen in the meantime.
        if (isFailoverConfigured()) {
            // Returns once this server is the master.
            Failover.startFailoverMonitor();
        }

        // Integer.parseInt throws NumberFormatException when the preference is missing or not a
        // number, so preRun fails before any port is requested.
        serverPort = Integer.parseInt(prefs.getPref(PreferencesConstants.KEY_ServerPort));
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.Port, serverPort);
        // Success or failure comes back as a serverBirth or a networkOperationFailed message, both
        // handled in executeMessage.
        broadcastMessage(createMessage(Message.MANAGER_NETWORK, "startServer", attachment));

        timeoutConnectionThread = new TimeoutConnectionThread(TIMEOUT_CHECK_INTERVAL_SEC, TIMEOUT_MULTIPLIER);
        // As a daemon thread it never keeps the JVM alive on its own. The stop message also ends
        // it explicitly.
        timeoutConnectionThread.setDaemon(true);
        timeoutConnectionThread.start();

        fileChanged();
    }

    @Override
    protected void postRun() {
        super.postRun();
        // The latch is released before System.exit because exit runs the shutdown hook. Otherwise
        // the hook would wait the full 15 seconds for this latch.
        stopped.countDown();
        if (exitStatus != 0) {
            System.exit(exitStatus);
        }
    }

    private boolean isFailoverConfigured() {
        String aliasInterface = prefs.getPref(PreferencesConstants.KEY_FailoverAliasInterface);
        // A blank or whitespace-only value counts as not configured.
        return aliasInterface != null && !aliasInterface.trim().isEmpty();
    }

    /**
     * Public, because the server-library handler in another package sends its replies through
     * it.
     */
    @Override
    public void broadcastMessage(Message m) {
        super.broadcastMessage(m);
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * The preference is a comma-separated list whose entries are compared after trimming. For
     * example, "admin1, admin2" makes "admin2" an admin. The match is case-sensitive, and a null
     * username or missing preference gives false.
     */
    public boolean isServerAdmin(String username) {
        if (username == null) {
            return false;
        }
        String admins = prefs.getPref(PreferencesConstants.KEY_ServerAdmins);
        if (admins == null) {
            return false;
        }
        for (String admin : admins.split(",")) {
            if (admin.trim().equals(username)) {
                return true;
            }
        }
        return false;
    }

    public boolean isUsePrivilegeEscalation() {
        // Boolean.valueOf is true only for "true" in any letter case, so a missing preference
        // means false.
        return Boolean.valueOf(prefs.getPref(PreferencesConstants.KEY_UsePrivilegeEscalation));
    }

    /**
     * Reads the server library again: the .pipe files of the library folder and its package
     * folders.
     */
    public void fileChanged() {
        List<File> files = new LinkedList<File>();
        // A missing or unreadable library folder yields an empty library, logged as 0 modules.
        collectPipeFiles(new File(ExecutorUtil.getServerLibraryPath()), files);
        serverLibrary = files;
        logger.log(Level.INFO, "Server library loaded: {0} modules", files.size());
    }

    private void collectPipeFiles(File dir, List<File> files) {
        // listFiles returns null when dir is not a directory or cannot be read. The subtree is
        // then skipped without an error.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Subfolders are searched to any depth. Files are added in listing order, which is
                // not sorted.
                collectPipeFiles(child, files);
            } else if (child.getName().endsWith(".pipe")) {
                files.add(child);
            }
        }
    }

    /**
     * Sends an administrator's message to the user of one connection.
     */
    public void sendUserMessage(String communicatorID, String message, String adminUsername, long timestamp) {
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.SerializableObject, message);
        attachment.put(MessageKeys.Username, adminUsername);
        // Under Token this message carries the timestamp, not a preferences edit token.
        attachment.put(MessageKeys.Token, timestamp);
        // a user's client shows it, an administrator's terminal window too
        Message m = createMessage(Arrays.asList(Message.MANAGER_GUI, Message.MANAGER_SERVER_UTIL), "uiMessageUser",
                attachment);
        // This goes to the one connection named by the communicator ID, not to a manager.
        broadcastMessage(communicatorID, m);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void executeMessage(Message message) {
        String body = message.getMessage();
        // A message without a map attachment gets an empty map, so the lookups below return null
        // instead of failing a cast.
        Map<MessageKeys, Object> attachment = message.getObject() instanceof Map
                ? (Map<MessageKeys, Object>) message.getObject() : new HashMap<MessageKeys, Object>();

        if ("stop".equals(body)) {
            // The stop order is: end the idle-connection thread, close the port, then tell the
            // command manager this manager is ready. The null check covers a stop arriving before
            // preRun created the thread.
            if (timeoutConnectionThread != null) {
                timeoutConnectionThread.setContinueToRun(false);
                timeoutConnectionThread.interrupt();
            }
            Map<MessageKeys, Object> stopAttachment = new HashMap<MessageKeys, Object>();
            stopAttachment.put(MessageKeys.Port, serverPort);
            broadcastMessage(createMessage(Message.MANAGER_NETWORK, "stopServer", stopAttachment));
            broadcastMessage(createMessage(Message.MANAGER_COMMAND, "readyToStop"));
        } else if ("serverBirth".equals(body)) {
            logger.log(Level.INFO, "Server listening on port {0}", String.valueOf(attachment.get(MessageKeys.Port)));
        } else if ("serverDeath".equals(body)) {
            logger.log(Level.SEVERE, "Server on port {0} has stopped", String.valueOf(attachment.get(MessageKeys.Port)));
        } else if ("listConnections".equals(body)) {
            // The network manager's reply carries the original listConnections request. Its
            // attachment holds the listener given to listConnections, which is how the list
            // reaches the anonymous adapter or SendUserMessageUtil.
            Message original = (Message) attachment.get(MessageKeys.OriginalMessage);
            NetworkListener nl = (NetworkListener) ((Map<MessageKeys, Object>) original.getObject())
                    .get(MessageKeys.NetworkListener);
            nl.netConnectionsList((List<CommunicatorInfo>) attachment.get(MessageKeys.CommunicatorInfoList));
        } else if ("networkOperationFailed".equals(body)) {
            ProblemReply problem = (ProblemReply) attachment.get(MessageKeys.ProblemReply);
            // Only a failure to open the port ends the server. Any other network failure is only
            // logged as a warning.
            if (problem != null && ProblemReply.UNABLE_TO_START_SERVER.equals(problem.getProblem())) {
                // A server that cannot listen says why and ends with a non-zero status.
                String reason = "Unable to listen on port " + serverPort + ": " + problem.getDetail();
                logger.log(Level.SEVERE, reason);
                System.err.println(reason);
                // Set before the stop is requested, so postRun sees it and exits with status 1.
                exitStatus = 1;
                broadcastMessage(createMessage(Message.MANAGER_COMMAND, "requestStop"));
                // Returning here keeps the same failure from also being logged as a warning below.
                return;
            }
            logger.log(Level.WARNING, "Network operation failed: {0}", problem);
        } else if ("generateCertificate".equals(body)) {
            generateCertificate(message, attachment);
        } else if ("serverIsUserAdmin".equals(body)) {
            Map<MessageKeys, Object> reply = new HashMap<MessageKeys, Object>();
            reply.put(MessageKeys.Username, message.getUsername());
            // The answer is a Boolean under SerializableObject, sent with the username it
            // concerns.
            reply.put(MessageKeys.SerializableObject, isServerAdmin(message.getUsername()));
            reply(message, body, reply);
        } else if ("combinedSettingsCLI".equals(body)) {
            HashMap<String, String> settings = combinedSettings();
            // Unlike the combinedSettings branch, this reply carries the settings map itself
            // rather than a keyed attachment.
            Message reply = createMessage(message.getFrom(), body, settings);
            reply.setWebClientID(message.getWebClientID());
            broadcastMessage(reply);
        } else if ("combinedSettings".equals(body)) {
            // the library as its folder holds it now, files added or removed by hand included
            fileChanged();
            Map<MessageKeys, Object> reply = new HashMap<MessageKeys, Object>();
            reply.put(MessageKeys.Preferences, combinedSettings());
            reply.put(MessageKeys.ServerLibraryStructure, libraryContents());
            reply(message, body, reply);
        } else if ("moduleSuggest".equals(body)) {
            // Rescans first, so the suggestions match the library folder as it is now.
            fileChanged();
            moduleSuggest(message, (ModuleSuggestRequest) attachment.get(MessageKeys.SerializableObject));
        } else if ("serverStat".equals(body)) {
            sendServerStat(message);
        } else if ("systemInfo".equals(body)) {
            systemInfo(message);
        } else if ("server_library_user_action".equals(body)) {
            // These library requests run for any user. Of the library actions, only
            // server_library_admin_action is gated by the admin check below.
            userActionHandler.editServerByUser(message);
        } else if ("server_library_get_user_history".equals(body)) {
            userActionHandler.requestUserHistory(message);
        } else if ("server_library_open_file_from_scratch_dir".equals(body)) {
            userActionHandler.openFileFromScratchDir(message);
        } else if ("server_user_query_response".equals(body)) {
            userActionHandler.handlerUserQueryResponse(message);
        } else if ("SERVER_MESSAGE_USERS".equals(body) && !isServerAdmin(message.getUsername())
                && isToAdmins((List<String>) attachment.get(MessageKeys.Username))) {
            // a user's reply to an administrator's message
            listConnections(new SendUserMessageUtil(this, (String) attachment.get(MessageKeys.SerializableObject),
                    message.getUsername(), (List<String>) attachment.get(MessageKeys.Username)));
        } else if (isAdminRequest(body)) {
            // A non-admin's SERVER_MESSAGE_USERS gets here only when the recipient list is empty
            // or names a non-admin, and it is refused. For example, a user writing to admin1 and
            // to another user receives serverIsUserAdmin false.
            if (!isServerAdmin(message.getUsername())) {
                logger.log(Level.WARNING, "{0} is not a server administrator; request {1} refused",
                        new Object[]{message.getUsername(), body});
                broadcastMessage(adminRefusal(this, message));
                return;
            }
            executeAdminRequest(message, body, attachment);
        }
    }

    private HashMap<String, String> combinedSettings() {
        // Only the version and the temp file location are sent, not the full preference set.
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("version", Constants.completeVersion);
        settings.put(PreferencesConstants.KEY_TempFileLocation, prefs.getPref(PreferencesConstants.KEY_TempFileLocation));
        return settings;
    }

    /**
     * The workflows of the server library: file name (with its package folder) to XML.
     */
    private HashMap<String, String> libraryContents() {
        HashMap<String, String> library = new HashMap<String, String>();
        // Keys are paths relative to the library root, so root/pkg/flow.pipe is listed as
        // pkg/flow.pipe, using the platform's separator.
        Path root = Paths.get(ExecutorUtil.getServerLibraryPath());
        for (File f : serverLibrary) {
            try {
                library.put(root.relativize(f.toPath()).toString(),
                        new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (IOException ex) {
                // An unreadable file is left out of the answer, and the other files are still
                // sent.
                logger.log(Level.WARNING, "Unable to read the library workflow " + f, ex);
            }
        }
        return library;
    }

    /**
     * Answers with the modules of the server library that could follow or precede the module of
     * the request, by the types of its outputs or inputs.
     */
    private void moduleSuggest(Message message, ModuleSuggestRequest request) {
        ModuleSuggestResponse response = new ModuleSuggestResponse(request);
        for (File f : serverLibrary) {
            // Every workflow is loaded again on each request. A file that does not load, returning
            // null, contributes no suggestions.
            ModuleGroup mg = Loader.loadWorkflow(f);
            if (mg != null) {
                for (Module m : mg.getModules()) {
                    if (request.matches(m)) {
                        // Each suggestion reads "module name (file name)", so matches from
                        // different files stay apart.
                        response.getSuggestions().add(m.getName() + " (" + f.getName() + ")");
                    }
                }
            }
        }
        Map<MessageKeys, Object> reply = new HashMap<MessageKeys, Object>();
        reply.put(MessageKeys.SerializableObject, response);
        reply(message, "moduleSuggestResponse", reply);
    }

    /** Whether a user's message goes only to server administrators, as a reply to them does. */
    private boolean isToAdmins(List<String> recipients) {
        // A missing or empty list does not count as going to admins. Such a message from a
        // non-admin therefore falls through to the admin check and is refused.
        if (recipients == null || recipients.isEmpty()) {
            return false;
        }
        for (String r : recipients) {
            if (!isServerAdmin(r)) {
                return false;
            }
        }
        return true;
    }

    /**
     * These bodies are served only to server admins. The check in executeMessage comes after every
     * other branch, so a non-admin's SERVER_MESSAGE_USERS to admins only is handled before it.
     */
    private static final List<String> ADMIN_REQUESTS = Arrays.asList("getMemoryFootprint",
            "threadUsage", "doGarbageCollection", "serverConnectionList", "serverBreakAConnection",
            "userUsage", "jobReport", "stopWorkflow", "SERVER_UPDATE_LOGS",
            "getServerPreferences", "setServerPreferences", "SERVER_MESSAGE_USERS",
            "server_library_admin_action");

    private boolean isAdminRequest(String body) {
        return ADMIN_REQUESTS.contains(body);
    }

    @SuppressWarnings("unchecked")
    private void executeAdminRequest(final Message message, String body, Map<MessageKeys, Object> attachment) {
        if ("getMemoryFootprint".equals(body)) {
            Map<MessageKeys, Object> reply = new HashMap<MessageKeys, Object>();
            reply.put(MessageKeys.ServerMemoryUsage, new ServerMemoryUsage());
            reply(message, body, reply);
        } else if ("threadUsage".equals(body)) {
            ThreadMXBean threads = ManagementFactory.getThreadMXBean();
            Map<MessageKeys, Object> reply = new HashMap<MessageKeys, Object>();
            reply.put(MessageKeys.ThreadCount, threads.getThreadCount());
            reply.put(MessageKeys.ThreadPeak, threads.getPeakThreadCount());
            reply(message, body, reply);
        } else if ("doGarbageCollection".equals(body)) {
            // No reply is sent for a garbage collection request.
            System.gc();
        } else if ("serverConnectionList".equals(body)) {
            // The list arrives later through the listConnections branch of executeMessage. The
            // adapter then copies it into an ArrayList and answers the admin.
            listConnections(new NetworkAdapter() {
                @Override
                public void netConnectionsList(List<CommunicatorInfo> communicatorInfos) {
                    Map<MessageKeys, Object> reply = new HashMap<MessageKeys, Object>();
                    reply.put(MessageKeys.CommunicatorInfoList, new ArrayList<CommunicatorInfo>(communicatorInfos));
                    reply(message, "serverConnectionList", reply);
                }
            });
        } else if ("serverBreakAConnection".equals(body)) {
            Map<MessageKeys, Object> bye = new HashMap<MessageKeys, Object>();
            bye.put(MessageKeys.CommunicatorID, attachment.get(MessageKeys.CommunicatorID));
            // The request's communicator ID is passed to the network manager in a bye message.
            // Nothing is sent back to the admin.
            broadcastMessage(createMessage(Message.MANAGER_NETWORK, "bye", bye));
        } else if ("userUsage".equals(body)) {
            boolean runningJobsOnly = Boolean.TRUE.equals(attachment.get(MessageKeys.RunningJobsOnly));
            Map<MessageKeys, Object> reply = new HashMap<MessageKeys, Object>();
            // The result is copied into an ArrayList, a Serializable list type, before it is
            // attached.
            reply.put(MessageKeys.SerializableObject,
                    new ArrayList<Object>(new UserUsageDAO().getConcreteInstanceItems(runningJobsOnly)));
            reply(message, body, reply);
        } else if ("jobReport".equals(body)) {
            boolean runningJobsOnly = Boolean.TRUE.equals(attachment.get(MessageKeys.RunningJobsOnly));
            ArrayList<String> pluginJobs = new ArrayList<String>();
            ArrayList<String> gridManagerJobs = new ArrayList<String>();
            GridManager gridManager = GridManager.getManager();
            if (gridManager != null) {
                pluginJobs.addAll(gridManager.getGridJobSyncThread().getPluginJobIds(runningJobsOnly));
                for (GridJob job : gridManager.getActiveJobs()) {
                    gridManagerJobs.add(job.getJobID());
                }
            }
            // The report is positional. Index 0 holds plugin job IDs, 1 the grid manager's active
            // job IDs, and 2 a set of active job IDs from InstanceDAO. Without a grid manager the
            // first two lists are empty.
            ArrayList<Object> report = new ArrayList<Object>();
            report.add(pluginJobs);
            report.add(gridManagerJobs);
            report.add(new HashSet<String>(InstanceDAO.getActiveJobIDs(runningJobsOnly)));
            Map<MessageKeys, Object> reply = new HashMap<MessageKeys, Object>();
            reply.put(MessageKeys.SerializableObject, report);
            reply(message, body, reply);
        } else if ("stopWorkflow".equals(body)) {
            String sessionId = (String) attachment.get(MessageKeys.SessionKey);
            broadcastMessage(executionMessageFactory.generateExecutionStopWorkflowMessage(sessionId));
        } else if ("SERVER_UPDATE_LOGS".equals(body)) {
            String logs = LoggingManager.getLoggingManager().getRootLogContent();
            Map<MessageKeys, Object> reply = new HashMap<MessageKeys, Object>();
            // The log text is split into lines on either \n or \r\n.
            reply.put(MessageKeys.SerializableObject, new ArrayList<String>(Arrays.asList(logs.split("\\r?\\n"))));
            reply(message, body, reply);
        } else if ("getServerPreferences".equals(body)) {
            // Each read issues a fresh token, which invalidates any earlier one.
            preferencesToken = UUID.randomUUID().toString();
            Map<MessageKeys, Object> reply = new HashMap<MessageKeys, Object>();
            reply.put(MessageKeys.Preferences, new HashMap<String, String>(prefs.getPrefs()));
            reply.put(MessageKeys.Token, preferencesToken);
            reply(message, body, reply);
        } else if ("setServerPreferences".equals(body)) {
            setServerPreferences(attachment);
        } else if ("SERVER_MESSAGE_USERS".equals(body)) {
            String text = (String) attachment.get(MessageKeys.SerializableObject);
            List<String> recipients = (List<String>) attachment.get(MessageKeys.Username);
            listConnections(new SendUserMessageUtil(this, text, message.getUsername(), recipients));
        } else if ("server_library_admin_action".equals(body)) {
            userActionHandler.performUserAction(message);
        }
    }

    /**
     * The preferences are changed only with the token of the latest getServerPreferences answer.
     */
    @SuppressWarnings("unchecked")
    private void setServerPreferences(Map<MessageKeys, Object> attachment) {
        Object token = attachment.get(MessageKeys.Token);
        // For example, admin A reads and gets token T1, then admin B reads and gets T2. A's save
        // with T1 is refused because only T2 is current, and B's save is accepted once.
        if (token == null || !token.equals(preferencesToken)) {
            logger.log(Level.WARNING, "Server preferences not changed: the edit token is not current");
            return;
        }
        // The token is cleared before the new values are applied, so the same token can never be
        // used twice.
        preferencesToken = null;
        prefs.setPrefs((Map<String, String>) attachment.get(MessageKeys.Preferences));
        try {
            // If saving fails, the new values stay applied in memory and only the error is logged.
            prefs.savePreferences();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Unable to save the server preferences", ex);
        }
    }

    /**
     * The answer comes back as a listConnections message and is delivered to nl by executeMessage.
     */
    private void listConnections(NetworkListener nl) {
        Map<MessageKeys, Object> request = new HashMap<MessageKeys, Object>();
        request.put(MessageKeys.NetworkListener, nl);
        broadcastMessage(createMessage(Message.MANAGER_NETWORK, "listConnections", request));
    }

    /**
     * A certificate for the requesting user, kept in the server's store so that a later login with
     * it can be checked.
     */
    private void generateCertificate(Message message, Map<MessageKeys, Object> attachment) {
        String sessionID = (String) attachment.get(MessageKeys.SessionKey);
        String issuerIP = (String) attachment.get(MessageKeys.IssuerIP);
        PipelineCertificate certificate = new PipelineCertificate(sessionID, issuerIP, message.getUsername());
        CertificateManager certificateManager = CertificateManagerFactory.getCertificateManager();
        try {
            // The certificate is encrypted before it is stored, so it is kept only when an
            // encrypted form could be made. On any failure the error is logged and the requester
            // gets no reply.
            String xml = certificateManager.encrypt(certificate).toXML();
            certificateManager.addCertificate(certificate);
            Map<MessageKeys, Object> reply = new HashMap<MessageKeys, Object>();
            reply.put(MessageKeys.EncryptedCertificate, xml);
            reply(message, "generateCertificate", reply);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to generate a certificate for " + message.getUsername(), ex);
        }
    }

    private void sendServerStat(Message message) {
        // Integer.parseInt throws NumberFormatException if the thread pool size preference is
        // missing or not a number.
        int totalSlots = Integer.parseInt(prefs.getPref(PreferencesConstants.KEY_MaximumThreadPoolSize));
        // Without a grid manager, running is the slots minus the free submit permits, floored at
        // 0. For example, 8 slots with 3 permits left gives 5.
        int running = Math.max(0, totalSlots - SubmitLock.getSubmitLock().getAvailablePermits());
        int queued = 0;
        GridManager gridManager = GridManager.getManager();
        if (gridManager != null) {
            queued = gridManager.getQueuedJobs().size();
            // With a grid manager, running is active jobs minus queued ones. For example, 10
            // active of which 4 are queued gives 6.
            running = gridManager.getActiveJobs().size() - queued;
        }
        int backlogged = 0;
        for (SessionRAM session : SessionDAO.getSessionsByHomeServer(null, true, true)) {
            backlogged += session.getNumBackloggedInstances();
        }
        // the asking user's slots and limit per queue, when user management keeps them
        List<ExecutionUsageStatus> usage = null;
        UserManagement userManagement = UserManagement.getUserManagement();
        if (userManagement.isEnabled()) {
            Map<String, Integer> used = new HashMap<String, Integer>();
            for (UserUsageItem item : userManagement.getUserUsageItems()) {
                if (item.username.equals(message.getUsername())) {
                    Integer n = used.get(item.queue);
                    // This counts the asking user's items per queue, so three items in queue q1
                    // give q1 mapped to 3.
                    used.put(item.queue, n == null ? 1 : n + 1);
                }
            }
            if (used.isEmpty()) {
                // When the user has no items, a single entry for the null queue with 0 used still
                // reports the user's limit. The usage list is therefore never empty while user
                // management is enabled.
                used.put(null, 0);
            }
            usage = new LinkedList<ExecutionUsageStatus>();
            for (Map.Entry<String, Integer> e : used.entrySet()) {
                usage.add(new ExecutionUsageStatus(e.getKey(), e.getValue(),
                        userManagement.getLimit(message.getUsername(), e.getKey())));
            }
        }
        ServerStatMessage ssm = (ServerStatMessage) executionMessageFactory.generateServerStatMessage(
                message.getFrom(), usage, backlogged, queued, running, totalSlots);
        // Memory and swap figures are added only when the platform bean implements the
        // com.sun.management extension.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean) {
            OperatingSystemMXBean sunOs = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            ssm.setMemory(sunOs.getTotalMemorySize(), sunOs.getFreeMemorySize(),
                    sunOs.getTotalSwapSpaceSize(), sunOs.getFreeSwapSpaceSize());
        }
        ssm.setWebClientID(message.getWebClientID());
        broadcastMessage(ssm);
    }

    /**
     * Records the client's version and system on its connection and answers with the server's,
     * carrying the user's email settings.
     */
    private void systemInfo(Message message) {
        NetworkSourceStruct nss = new NetworkSourceStruct(message.getFrom());
        // Only a SystemInfoMessage from a known connection is recorded on it. Any other message
        // still gets the server's answer.
        if (nss.communicatorID != null && message instanceof SystemInfoMessage) {
            Communicator communicator = CommunicatorCollector.getCommunicatorCollector()
                    .getGeneralCommunicator(nss.communicatorID);
            if (communicator != null) {
                communicator.setRemoteSystemInfo((SystemInfoMessage) message);
            }
        }
        Message reply = executionMessageFactory.generateSystemInfoMessageServer(message.getFrom(),
                UserConfigDAO.getUserEmailConfig(message.getUsername()));
        reply.setWebClientID(message.getWebClientID());
        broadcastMessage(reply);
    }

    /**
     * The answer to an administrator's request from a user who is not one: serverIsUserAdmin,
     * false, naming the refused request.
     */
    public static Message adminRefusal(AbstractManager manager, Message request) {
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.Username, request.getUsername());
        attachment.put(MessageKeys.SerializableObject, false);
        attachment.put(MessageKeys.Command, request.getMessage());
        // The refusal is addressed back to the sender and tagged with its web client ID, as reply
        // does.
        Message reply = manager.createMessage(request.getFrom(), "serverIsUserAdmin", (Serializable) attachment);
        reply.setWebClientID(request.getWebClientID());
        return reply;
    }

    /**
     * Every answer goes back to the request's sender and carries its web client ID, so it reaches
     * the same web client.
     */
    private void reply(Message request, String body, Map<MessageKeys, Object> attachment) {
        Message reply = createMessage(request.getFrom(), body, (Serializable) attachment);
        reply.setWebClientID(request.getWebClientID());
        broadcastMessage(reply);
    }
}
