/*
 * Bridges the Swing client and the message-based managers. User actions arrive as method calls and
 * become messages from the ExecutionMessageFactory. send delivers them either in this process or
 * to the server whose communicator runs the workflow. Replies arrive in executeMessage on the
 * manager's thread and are handed to Swing with invokeLater. A run starts in executeWorkflow with
 * a random temporary key, waits in pendingRuns (and runCommunicators for a server), and goes on in
 * sessionIdResponse; status updates then drive the module states in statusUpdate. Logins are read
 * from or saved to Userdata, and server sessions can be listed and reopened.
 */
package ui.gui;

import crawler.ModuleSuggestRequest;
import crawler.ModuleSuggestResponse;

import data.URL;
import data.Variable;
import data.loaders.Loader;
import data.module.ConcreteModule;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.Parameter;

import entity.EntityRequest;
import entity.ExecutionStatus;
import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;
import entity.ram.SessionRAM;

import execution.message.CommandQueryResultMessage;
import execution.message.ExecutionMessageFactory;
import execution.message.ExecutionSessionIdResponseMessage;
import execution.message.ExecutionStatusQueryResponseMessage;
import execution.message.ExecutionStatusUpdateMessage;
import execution.message.GetReconnectWorkflowXMLReplyMessage;
import execution.message.ListExecutionSessionsReplyMessage;
import execution.message.LogsQueryResultMessage;
import execution.message.OutputFilesQueryMessage;
import execution.message.OutputFilesQueryResultMessage;
import execution.message.RestartModuleResponseMessage;
import execution.message.ServerStatMessage;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;

import messaging.AbstractManager;
import messaging.CommandTypes;
import messaging.Message;
import messaging.MessageKeys;

import network.ConnectionInfo;
import network.ConnectionManager;
import network.NetworkAdapter;
import network.NetworkSourceStruct;
import network.net.ConnectionStatus;
import network.PLConnection;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;

import pipeline.Userdata;

import translation.WorkflowFlattener;

import ui.gui.dialogs.EnterRequiredVariablesDialog;
import ui.gui.dialogs.PasswordPromptDialog;
import ui.gui.dialogs.ServerSessionsDialog;
import ui.gui.dialogs.ServerStatsDialog;
import ui.gui.dialogs.UserMessageDialog;
import ui.gui.module.DataModuleGUI;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.panels.LibraryPanel;
import ui.gui.workflow.WorkflowGUI;

import util.xml.JDOMUtils;
import util.xml.XOMUtils;

/**
 * The interface manager of the GUI client: it opens the main window, sends the user's requests
 * (run, stop, queries) to the execution and server managers, and shows what comes back.
 */
public class GUIManager extends AbstractManager {

	private static final Logger logger = Logger.getLogger(GUIManager.class.getName());

	/** Modifier of the menu shortcuts: Cmd on OS X, Ctrl elsewhere (Ctrl when headless). */
	public static final int MenuShortcutKeyMask = GraphicsEnvironment.isHeadless() ? InputEvent.CTRL_DOWN_MASK
			: Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

	/**
	 * Set by the constructor, so getGUIManager returns null until a GUIManager is made, and the
	 * last one made afterwards.
	 */
	private static GUIManager guiManager;

	private final String[] clArgs;
	private final List<PipelineFrame> plFrames = new ArrayList<PipelineFrame>();
	private final ExecutionMessageFactory executionMessageFactory;
	/** Workflows whose run waits for its session id, by the temporary key of the request. */
	private final Map<String, WorkflowGUI> pendingRuns = new ConcurrentHashMap<String, WorkflowGUI>();
	/** The communicator of the server each waiting run goes to. */
	private final Map<String, String> runCommunicators = new ConcurrentHashMap<String, String>();
	/** The modules of each workflow's run that have had instances (used on the event thread). */
	private final Map<WorkflowGUI, Set<String>> ranModules = new WeakHashMap<WorkflowGUI, Set<String>>();

	public GUIManager(String[] clArgs) {
		super(Message.MANAGER_GUI);
		// preRun hands clArgs to parseArguments, so a null argument array is stored as an empty
		// one.
		this.clArgs = clArgs == null ? new String[0] : clArgs;
		executionMessageFactory = new ExecutionMessageFactory(getName());
		guiManager = this;
	}

	public static GUIManager getGUIManager() {
		return guiManager;
	}

	/**
	 * Opens the main window, then the files named on the command line.
	 */
	@Override
	protected void preRun() {
		try {
			// invokeAndWait makes preRun return only after the frame is open, so the splash closes
			// afterwards. A failure is logged, and the splash still closes.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					PipelineFrame frame = new PipelineFrame(GUIManager.this);
					// parseArguments opens files in PipelineFrame.getPipelineFrame(), which
					// openPLFrame sets to this frame only afterwards. openPLFrame adds an empty
					// workflow only when no tab is open by then.
					parseArguments(clArgs);
					openPLFrame(frame);
					createServerStatsDialog();
				}
			});
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Could not open the main window", ex);
		}
		SplashWindow.closeSplash();
	}

	/**
	 * Windows made by the workflows (log and output dialogs) would keep the Swing thread alive, so
	 * the program ends here once the managers have stopped.
	 */
	@Override
	protected void postRun() {
		super.postRun();
		System.exit(0);
	}

	public List<PipelineFrame> getPLFrames() {
		return plFrames;
	}

	public void openPLFrame(PipelineFrame frame) {
		// The new frame becomes the active one, which getPipelineFrame and the message handlers
		// use.
		plFrames.add(frame);
		PipelineFrame.setActiveFrame(frame);
		frame.setVisible(true);
		if (frame.getWorkflowArea().getTabCount() == 0) {
			frame.getWorkflowArea().newWorkflow();
		}
	}

	/**
	 * A frame was closed: forget it, and end the program when it was the last one.
	 */
	public void closePLFrame(PipelineFrame frame) {
		plFrames.remove(frame);
		frame.dispose();
		if (plFrames.isEmpty()) {
			// With no window left, a requestStop goes to the command manager; once the managers
			// stop, postRun ends the process.
			broadcastMessage(createMessage(Message.MANAGER_COMMAND, "requestStop"));
		} else {
			// Otherwise the most recently opened remaining frame becomes active.
			PipelineFrame.setActiveFrame(plFrames.get(plFrames.size() - 1));
		}
	}

	/** The workflow of a query's session on the server (or this machine) that answered it. */
	private static WorkflowGUI workflowOf(Message answer, EntityRequest eReq) {
		// The tab is found by the communicator of the answer's sender together with the session
		// id. It is null when there is no frame or no request.
		PipelineFrame frame = PipelineFrame.getPipelineFrame();
		return frame == null || eReq == null ? null : frame.getWorkflowArea().getWorkflowBySessionKey(
				new NetworkSourceStruct(answer.getFrom()).communicatorID, eReq.getSessionId());
	}

	public void setActivePLFrame(PipelineFrame frame) {
		PipelineFrame.setActiveFrame(frame);
	}

	/**
	 * Opens the workflow files among the arguments in the active window. The "-wstart" marker
	 * that a second start writes in front of its arguments is dropped.
	 */
	public void parseArguments(String[] args) {
		PipelineFrame frame = PipelineFrame.getPipelineFrame();
		if (frame == null || args == null) {
			return;
		}
		for (String arg : args) {
			String a = arg.trim();
			// For example, "-wstart a.pipe" becomes "a.pipe". Other options starting with "-" and
			// blank arguments are skipped, and only paths to existing files are opened.
			if (a.startsWith("-wstart")) {
				a = a.substring("-wstart".length()).trim();
			}
			if (a.isEmpty() || a.startsWith("-")) {
				continue;
			}
			File f = new File(a);
			if (f.isFile()) {
				frame.getWorkflowArea().openWorkflow(f);
			}
		}
	}

	/**
	 * Sends a message to this process's manager, or to the same manager on the server of the
	 * given communicator.
	 */
	private void send(Message m, String communicatorID) {
		if (communicatorID != null) {
			// The message keeps its first recipient's manager name but is addressed through the
			// communicator to the remote process. With a null communicator it stays in this
			// process.
			m.setTo(NetworkSourceStruct.generateNetworkSource(communicatorID, m.getTo().get(0)));
		}
		broadcastMessage(m);
	}

	/**
	 * The communicator of the server running the workflow with this session, or null when it
	 * runs here. Local and server sessions are numbered apart, so the workflow of the current tab,
	 * which the requests come from, is taken when its session has this number.
	 */
	private String communicatorOf(String sessionId) {
		PipelineFrame frame = PipelineFrame.getPipelineFrame();
		if (frame == null || sessionId == null) {
			return null;
		}
		// Only when the current tab runs another session is the lookup by session id alone used.
		WorkflowGUI w = frame.getWorkflowArea().getCurrentWorkflow();
		if (w == null || !sessionId.equals(w.getSessionId())) {
			w = frame.getWorkflowArea().getWorkflowBySessionKey(sessionId);
		}
		if (w == null) {
			return null;
		}
		PLConnection c = serverConnection(w);
		return c == null ? null : c.communicatorID;
	}

	/**
	 * The connection to the server a workflow runs on, or null when it runs here. A server on
	 * this machine (pipeline://127.0.0.1:PORT/...) counts as a server too, as in pipeline.Main.
	 */
	public static PLConnection serverConnection(WorkflowGUI w) {
		Collection<PLConnection> conns = w.getConnections();
		// Only the first connection is used. A workflow with an empty list, as a local run has,
		// counts as running here.
		return conns == null || conns.isEmpty() ? null : conns.iterator().next();
	}

	public void queryParameterFiles(EntityRequest eReq, String paramId, int requester) {
		Message m = new OutputFilesQueryMessage(getName(), Message.MANAGER_EXECUTION, eReq, paramId, getName(),
				requester);
		send(m, communicatorOf(eReq.getSessionId()));
	}

	/**
	 * Stop, pause, resume and reset are all addressed by session id and routed by communicatorOf.
	 * A session with no matching tab goes to the local execution manager.
	 */
	public void stopWorkflowExecution(String sessionId) {
		send(executionMessageFactory.generateExecutionStopWorkflowMessage(sessionId), communicatorOf(sessionId));
	}

	public void pauseWorkflowExecution(String sessionId) {
		send(executionMessageFactory.generatePauseWorkflowMessage(sessionId), communicatorOf(sessionId));
	}

	public void resumeWorkflowExecution(String sessionId) {
		send(executionMessageFactory.generateResumeWorkflowMessage(sessionId), communicatorOf(sessionId));
	}

	/** Ends the session where it runs; it moves to that server's history. */
	public void resetWorkflowExecution(String sessionId) {
		send(executionMessageFactory.generateResetWorkflowMessage(sessionId), communicatorOf(sessionId));
	}

	private ServerStatsDialog serverStatsDialog;

	/**
	 * Shows the server statistics dialog and, every 5 seconds while it is open, asks each
	 * connected server for its usage; the answers go to the dialog.
	 */
	public void showServerStats() {
		// The dialog is normally made in preRun already; this covers the case where that did not
		// happen.
		if (serverStatsDialog == null) {
			createServerStatsDialog();
		}
		serverStatsDialog.setVisible(true);
	}

	/**
	 * Made with the main window, so that its server list hears of every connection.
	 */
	private void createServerStatsDialog() {
		serverStatsDialog = new ServerStatsDialog();
		// The timer stops itself on its first tick after the dialog is hidden. The component
		// listener restarts it, with an immediate request, each time the dialog is shown again.
		final Timer timer = new Timer(5000, null);
		timer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!serverStatsDialog.isVisible()) {
					timer.stop();
					return;
				}
				requestServerStats();
			}
		});
		serverStatsDialog.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				requestServerStats();
				timer.start();
			}
		});
	}

	private void requestServerStats() {
		// Only the servers the dialog lists as active are asked. The dialog refreshes at once, and
		// again when ServerStatMessage answers come through executeMessage.
		for (PLConnection c : serverStatsDialog.getActiveConnections()) {
			send(createMessage(Message.MANAGER_SERVER, CommandTypes.SERVER_STAT), c.communicatorID);
		}
		serverStatsDialog.updateStats();
	}

	public void requestCombinedSettings(String commID) {
		send(createMessage(Message.MANAGER_SERVER, CommandTypes.SERVER_COMBINED_SETTINGS), commID);
	}

	/**
	 * Asks the server the module runs on for the modules of its library that fit the request;
	 * the answer goes to the suggestions dialog.
	 *
	 * @return false when the user cancelled the login
	 */
	public boolean requestModuleSuggestions(final Module module, ModuleSuggestRequest request) {
		// Callers must pass a ConcreteModule, or the cast throws ClassCastException. A location
		// URL.makeURL cannot read gives null, and the method returns false as if the user had
		// cancelled.
		URL server = URL.makeURL(((ConcreteModule) module).getLocation());
		String[] login = server == null ? null : askLogin(server.getHost(), server.getPort());
		if (login == null) {
			return false;
		}
		Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
		attachment.put(MessageKeys.SerializableObject, request);
		final Message m = createMessage(Message.MANAGER_SERVER, CommandTypes.MODULE_SUGGEST, attachment);
		// The answer arrives later as MODULE_SUGGEST_RESPONSE in executeMessage. A failed login
		// shows an error and tells the suggestions dialog to stop waiting for this module.
		connect(server, login, new Consumer<ConnectionStatus>() {
			@Override
			public void accept(ConnectionStatus cs) {
				send(m, cs.getCommunicatorID());
			}
		}, new Consumer<String>() {
			@Override
			public void accept(String reason) {
				showError(reason, "Suggested Modules");
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						PipelineFrame.getPipelineFrame().getModuleSuggestDialog().requestFailed(module);
					}
				});
			}
		});
		return true;
	}

	public void sendUserMessage(String msg, String commID, List<String> recipients) {
		Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
		attachment.put(MessageKeys.SerializableObject, msg);
		attachment.put(MessageKeys.Username, recipients);
		send(createMessage(Message.MANAGER_SERVER, "SERVER_MESSAGE_USERS", attachment), commID);
	}

	private ServerSessionsDialog serverSessionsDialog;
	/** Sessions asked to be reopened, by session id. */
	private final Map<String, SessionRAM> reopening = new ConcurrentHashMap<String, SessionRAM>();
	/** Transferred and total bytes of the staging nodes of each session, read on the Swing thread. */
	private final Map<String, Map<String, long[]>> staging = new HashMap<String, Map<String, long[]>>();

	public void showServerSessions() {
		if (serverSessionsDialog == null) {
			serverSessionsDialog = new ServerSessionsDialog(PipelineFrame.getPipelineFrame());
		}
		serverSessionsDialog.setVisible(true);
	}

	/**
	 * Logs in to a server ("host" or "host:port") and asks it for the user's sessions and its
	 * session history; both lists go to the sessions dialog.
	 */
	public void listServerSessions(final String address) {
		final URL server = URL.makeURL("pipeline://" + address + "/");
		final String[] login = server == null ? null : askLogin(server.getHost(), server.getPort());
		if (login == null) {
			return;
		}
		connect(server, login, new Consumer<ConnectionStatus>() {
			@Override
			public void accept(ConnectionStatus cs) {
				String commID = cs.getCommunicatorID();
				// Both requests go over the same connection. Replies that arrive as
				// listSessionsReply are added to the dialog under this communicator.
				send(executionMessageFactory.generateListExecutionSessionStatusMessage(login[0], commID, false, true,
						false), commID);
				send(executionMessageFactory.generateListExecutionSessionHistoryMessage(login[0], commID, false), commID);
			}
		}, new Consumer<String>() {
			@Override
			public void accept(String reason) {
				showError(reason, "Server Sessions");
			}
		});
	}

	/**
	 * Logs in to the server and hands its first connection status on: to connected when it is
	 * "Connected", else the reason to failed. A login to be saved is saved once the server
	 * accepted it; a saved one that the server refuses is forgotten, so that it is asked again.
	 */
	private static void connect(final URL server, final String[] login, final Consumer<ConnectionStatus> connected,
			final Consumer<String> failed) {
		ConnectionManager.getConnectionManager().getConnection(server.getHost(), server.getPort(), login[0], login[1],
				new NetworkAdapter() {
					// The answered flag keeps later status changes of this connection from calling
					// connected or failed a second time.
					private boolean answered = false;

					@Override
					public void netConnectionStatus(ConnectionStatus cs) {
						if (answered) {
							return;
						}
						answered = true;
						if ("Connected".equals(cs.getCurrentStatus())) {
							if (LOGIN_TO_SAVE.equals(login[2])) {
								saveLogin(server.getHost(), server.getPort(), login[0], login[1]);
							}
							connected.accept(cs);
						} else {
							// Only a saved password that the server refuses is dropped; other
							// failures, such as an unreachable server, keep it.
							if (LOGIN_SAVED.equals(login[2]) && "Authentication failed".equals(cs.getCurrentStatus())) {
								forgetPassword(server.getHost(), server.getPort());
							}
							failed.accept("Cannot connect to " + server.getHostAndPortAlways() + ": "
									+ cs.getCurrentStatus());
						}
					}
				});
	}

	/**
	 * Asks the server of the connection for the workflow of a session; it opens in a new tab
	 * when it comes ("reconnectXMLReply"). A tab that has the session is shown, and follows it
	 * again over this connection when it had lost its own.
	 */
	public void reopenSession(String commID, SessionRAM session) {
		WorkflowGUI open = PipelineFrame.getPipelineFrame().getWorkflowArea().getWorkflowBySessionKey(session.getId());
		if (open != null) {
			PipelineFrame.getPipelineFrame().getWorkflowArea().setSelectedComponent(open);
			// A reset session (time_reset above zero) is only shown, because it has no run left to
			// follow.
			if (open.isConnectionLost() && session.getTime_reset() <= 0) {
				follow(open, commID, session.getId());
			}
			return;
		}
		// The session is kept by id until reconnected takes it back out when the reply comes.
		reopening.put(session.getId(), session);
		send(executionMessageFactory.generateGetReconnectWorkflowXMLMessage(session.getId(), commID,
				session.getUsername(), session.getFilename()), commID);
	}

	/**
	 * Opens the workflow of a reopened session. A session the server still keeps is followed:
	 * its status comes in after the remap, and shows its end. One from the history is only shown.
	 */
	private void reconnected(final GetReconnectWorkflowXMLReplyMessage m) {
		final SessionRAM session = reopening.remove(m.getSessionID());
		// The XML is parsed on the manager's thread; only building the tab happens on the Swing
		// thread.
		final ModuleGroup mg = m.getWorkflowXML() == null ? null : Loader.loadWorkflow(m.getWorkflowXML());
		if (session == null || mg == null) {
			// A reply with no pending request, such as a second reply for the same session, also
			// ends here with an error.
			showError("The workflow of the session could not be read.", "Server Sessions");
			return;
		}
		final String commID = m.getCommunicatorID();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The new tab starts with no connections and no session; follow sets both for a
				// session the server still keeps.
				WorkflowGUI w = new WorkflowGUI(mg, null, null);
				PipelineFrame.getPipelineFrame().getWorkflowArea().addWorkflow(w);
				if (m.getFileName() != null) {
					w.setTitle(new File(m.getFileName()).getName());
				}
				w.setIsReconnected(true);
				if (session.getTime_reset() > 0) {
					return;
				}
				follow(w, commID, m.getSessionID());
			}
		});
	}

	/**
	 * Shows the workflow running its session on the server of the connection; the status comes
	 * in after the remap.
	 */
	private void follow(WorkflowGUI w, String commID, String sessionId) {
		// The remap goes out last, after the tab has its connection and session id, because
		// statusUpdate finds the tab by communicator and session id.
		w.startAnimating();
		List<PLConnection> conns = new ArrayList<PLConnection>();
		// Without a live connection for the communicator the list stays empty, so serverConnection
		// and communicatorOf treat the session as local.
		if (connection(commID) != null) {
			conns.add(connection(commID));
		}
		w.setConnections(conns);
		w.setSessionId(sessionId);
		w.executionStarted();
		w.updateControlBar();
		send(executionMessageFactory.generateRemapExecutionMessage(sessionId, commID), commID);
	}

	/** The live connection with this communicator, or null. */
	private static PLConnection connection(String commID) {
		for (PLConnection c : ConnectionManager.getConnectionManager().getListOfConnections()) {
			if (c.communicatorID != null && c.communicatorID.equals(commID)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Keeps a server's library (file name to workflow XML, from its combinedSettings answer) in
	 * the library folder under host:port, in place of what was there, and shows it in the panel.
	 */
	private void serverLibrary(String commID, Map<String, String> library) {
		PLConnection c = connection(commID);
		if (c == null || library == null) {
			return;
		}
		// The folder name joins the server's fqdn and port with a colon. Only .pipe files are
		// deleted, so other files in the folder survive the replacement.
		File dir = new File(LibraryPanel.getLibraryDirectory(), c.fqdn + ":" + c.port);
		File[] old = dir.listFiles();
		if (old != null) {
			for (File f : old) {
				if (f.getName().endsWith(".pipe")) {
					f.delete();
				}
			}
		}
		dir.mkdirs();
		for (Map.Entry<String, String> e : library.entrySet()) {
			try {
				// Only the last part of each key is used as the file name, so keys with folders
				// are written flat into the server folder. A write failure is logged, and the
				// remaining files are still written.
				Files.write(new File(dir, new File(e.getKey()).getName()).toPath(),
						e.getValue().getBytes(StandardCharsets.UTF_8));
			} catch (IOException ex) {
				logger.log(Level.WARNING, "Could not keep the library workflow " + e.getKey(), ex);
			}
		}
		// The library panel is reloaded and the animator notified on the Swing thread, after all
		// files have been written.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				PipelineFrame frame = PipelineFrame.getPipelineFrame();
				if (frame != null) {
					frame.getLibraryServer().reload();
					frame.getServerLibraryAnimator().stateChanged(new ChangeEvent(frame));
				}
			}
		});
	}

	private static void showError(final String text, final String title) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(PipelineFrame.getPipelineFrame(), text, title,
						JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/** The server stops sending the status of the workflow's session (its tab is closed). */
	public void deregisterStatusUpdates(WorkflowGUI w) {
		PLConnection c = serverConnection(w);
		// A local workflow is sent with a null communicator, so the local execution manager is
		// told.
		send(executionMessageFactory.generateDeregisterWorkflowForStatusUpdateMessage(w.getSessionId(), getName()),
				c == null ? null : c.communicatorID);
	}

	/** The server stops sending the status of the module a closed log viewer showed. */
	public void deregisterModuleStatus(String sessionId, String moduleId) {
		send(executionMessageFactory.generateDeregisterFromExecutionStatusUpdatesMessage(sessionId, moduleId, getName()),
				communicatorOf(sessionId));
	}

	public void queryModuleCommand(EntityRequest eReq) {
		send(executionMessageFactory.generateCommandQueryMessage(eReq, getName()), communicatorOf(eReq.getSessionId()));
	}

	public void queryModuleLogs(EntityRequest eReq) {
		send(executionMessageFactory.generateLogsQueryMessage(eReq, getName()), communicatorOf(eReq.getSessionId()));
	}

	/** Asks for the state of a module's instances; the answer goes to the workflow's log. */
	public void queryModuleStatus(EntityRequest eReq) {
		send(executionMessageFactory.generateExecutionStatusQueryMessage(eReq, getName()),
				communicatorOf(eReq.getSessionId()));
	}

	public void restartModule(String sessionId, String moduleId) {
		send(executionMessageFactory.generateRestartModuleMessage(sessionId, moduleId, null, getName()),
				communicatorOf(sessionId));
	}

	public void restartInstances(String sessionId, String moduleId, List<Integer> instances) {
		send(executionMessageFactory.generateRestartInstancesMessage(sessionId, moduleId, null, instances, getName()),
				communicatorOf(sessionId));
	}

	public void cancelInstances(String sessionId, String moduleId, List<Integer> instances) {
		send(executionMessageFactory.generateCancelInstancesMessage(sessionId, moduleId, null, instances, getName()),
				communicatorOf(sessionId));
	}

	/**
	 * Collects the required variables without a value of the group and of the groups in it.
	 */
	private static void findMissingRequiredVariables(ModuleGroup group, Set<Variable> missing) {
		for (Variable v : group.getVariables().values()) {
			// A value made only of whitespace counts as missing.
			if (v.isRequired() && (v.getRawValue() == null || v.getRawValue().trim().isEmpty())) {
				missing.add(v);
			}
		}
		for (Module m : group.getModules()) {
			// Nested groups are searched recursively. The caller's LinkedHashSet drops duplicates
			// and keeps the order in which variables were found.
			if (m instanceof ModuleGroup) {
				findMissingRequiredVariables((ModuleGroup) m, missing);
			}
		}
	}

	/**
	 * Runs a workflow: on the server its modules name (pipeline://host[:port]/...), connecting with
	 * the saved user name and password, or on this machine. The session id arrives in
	 * "sessionIdResponse"; then the workflow is sent and its status updates come in.
	 */
	public void executeWorkflow(final WorkflowGUI workflow) {
		Set<Variable> missing = new LinkedHashSet<Variable>();
		findMissingRequiredVariables(workflow.getModuleGroup(), missing);
		if (!missing.isEmpty()) {
			// A cancelled dialog ends the run before anything is registered; entered values mark
			// the workflow modified.
			if (!new EnterRequiredVariablesDialog(missing).showDialog()) {
				return;
			}
			workflow.setModified(true);
		}
		// The random key names the run until the execution manager assigns a session id. It must
		// be in pendingRuns before any request goes out, because the reply is handled on the
		// manager's thread and may come at once.
		final String tempKey = UUID.randomUUID().toString();
		final URL server = findServer(workflow.getModuleGroup());
		pendingRuns.put(tempKey, workflow);
		workflow.setSessionKeyTemp(true);
		workflow.startAnimating();
		// A local run gets an empty connection list so that it is routed locally later. Its key
		// request is sent unaddressed, to this process.
		if (server == null) {
			workflow.setConnections(new ArrayList<PLConnection>());
			broadcastMessage(executionMessageFactory.generateKeyRequestMessage(tempKey, requestor(null)));
			return;
		}
		String[] login = askLogin(server.getHost(), server.getPort());
		// A cancelled login removes the pending key and clears the workflow's execution state.
		if (login == null) {
			pendingRuns.remove(tempKey);
			workflow.executionCleared();
			return;
		}
		final String user = login[0];
		connect(server, login, new Consumer<ConnectionStatus>() {
			@Override
			public void accept(ConnectionStatus cs) {
				// A new PLConnection is built from the server URL and the communicator the status
				// names, so that communicatorOf and sessionIdResponse find the server later.
				PLConnection c = new PLConnection(server.getHost(), server.getPort(), user, null, cs.getCommunicatorID());
				List<PLConnection> conns = new ArrayList<PLConnection>();
				conns.add(c);
				workflow.setConnections(conns);
				// runCommunicators must be filled before the key request is sent, because
				// sessionIdResponse reads it to route the register and execute messages.
				runCommunicators.put(tempKey, cs.getCommunicatorID());
				send(executionMessageFactory.generateKeyRequestMessage(tempKey, requestor(user)), cs.getCommunicatorID());
			}
		}, new Consumer<String>() {
			@Override
			public void accept(String reason) {
				pendingRuns.remove(tempKey);
				// runCommunicators needs no cleanup here, since it is filled only after a
				// successful connect.
				runFailed(workflow, reason);
			}
		});
	}

	private static String requestor(String user) {
		// A local run is requested under the operating system's user name.
		return user != null ? user : System.getProperty("user.name");
	}

	/** The third value of a login: saved in the user data, or to be saved once accepted. */
	private static final String LOGIN_SAVED = "saved";
	private static final String LOGIN_TO_SAVE = "save";

	/**
	 * The user name and password for a server: the ones saved in the user data for it, or else
	 * asked for (the user name only when none is saved); connect saves them when the user asks to.
	 *
	 * @return {user name, password, LOGIN_SAVED, LOGIN_TO_SAVE or null}, or null when the user
	 *         cancelled
	 */
	private static String[] askLogin(String host, int port) {
		String hostAndPort = host + ":" + port;
		ConnectionInfo saved = savedConnection(host, port);
		String username = saved == null ? null : saved.username;
		// A saved entry is used without asking only when it has a password and a non-empty user
		// name. Otherwise the dialog opens, prefilled with any saved user name.
		if (saved != null && saved.hasPassword && username != null && username.length() > 0) {
			return new String[] { username, saved.password, LOGIN_SAVED };
		}
		PasswordPromptDialog ppd = new PasswordPromptDialog(null, hostAndPort, username,
				true);
		String password = ppd.showDialog();
		ppd.dispose();
		// Cancelling (a null password) and leaving the user name empty both count as cancel.
		if (password == null || ppd.getUsername().isEmpty()) {
			return null;
		}
		return new String[] { ppd.getUsername(), password, ppd.isSaveRequested() ? LOGIN_TO_SAVE : null };
	}

	/** The connection saved in the user data for a server, or null. */
	private static ConnectionInfo savedConnection(String host, int port) {
		ConnectionInfo saved = null;
		for (ConnectionInfo ci : Userdata.getUserdata().getConnections()) {
			// An entry matches an address given as bare host or as host:port; when several match,
			// the last one wins.
			if (ci.address.equals(host) || ci.address.equals(host + ":" + port)) {
				saved = ci;
			}
		}
		return saved;
	}

	/** Saves a login the server accepted in the user data. */
	private static void saveLogin(String host, int port, String username, String password) {
		ConnectionInfo saved = savedConnection(host, port);
		// A server without an entry gets one named and addressed host:port; for example, host h on
		// port 8001 gives "h:8001".
		if (saved == null) {
			saved = new ConnectionInfo();
			saved.name = host + ":" + port;
			saved.address = host + ":" + port;
			saved.username = username;
			saved.password = password;
			Userdata.getUserdata().addConnection(saved);
		}
		// These lines also run for an existing entry, overwriting its user name with the one the
		// server accepted.
		saved.username = username;
		saved.password = password;
		Userdata.getUserdata().rememberConnectionPassword(saved);
	}

	/** Drops the saved password of a server that refused it. */
	private static void forgetPassword(String host, int port) {
		ConnectionInfo saved = savedConnection(host, port);
		if (saved != null) {
			// Setting hasPassword to false makes askLogin prompt next time, and the empty string
			// replaces the stored password.
			saved.hasPassword = false;
			saved.password = "";
			Userdata.getUserdata().updateConnection();
		}
	}

	/** The server named by the first module whose location is a pipeline URL, or null. */
	private static URL findServer(ModuleGroup group) {
		// The search is depth-first in module order: a nested group is searched completely before
		// the later modules of its parent, so a server module inside an earlier group wins over a
		// later top-level one.
		for (Module m : group.getModules()) {
			if (m instanceof ModuleGroup) {
				URL u = findServer((ModuleGroup) m);
				if (u != null) {
					return u;
				}
			} else if (m instanceof ConcreteModule && ((ConcreteModule) m).getLocation() != null
					&& URL.isValidPipelineURL(((ConcreteModule) m).getLocation())) {
				return URL.makeURL(((ConcreteModule) m).getLocation());
			}
		}
		return null;
	}

	private void runFailed(final WorkflowGUI workflow, final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The state is cleared before the dialog, since showMessageDialog blocks until the
				// dialog is closed.
				workflow.executionCleared();
				JOptionPane.showMessageDialog(PipelineFrame.getPipelineFrame(), text, "Run",
						JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	private void sessionIdResponse(ExecutionSessionIdResponseMessage m) {
		// Removing the key makes a second reply for it do nothing. A reply for a run that failed
		// or was cancelled finds no workflow and is dropped.
		final WorkflowGUI workflow = pendingRuns.remove(m.getTempKey());
		if (workflow == null) {
			return;
		}
		final String sessionId = m.getSessionId();
		// A local run has no entry, so commID is null and the messages stay in this process.
		String commID = runCommunicators.remove(m.getTempKey());
		String user = null;
		PLConnection c = serverConnection(workflow);
		if (c != null) {
			user = c.username;
		}
		String fileName = workflow.getFile() == null ? workflow.toString() : workflow.getFile().getPath();
		// Registration for status updates is sent before the workflow itself, so updates from the
		// start of the run reach this manager.
		send(executionMessageFactory.generateRegisterWorkflowForStatusUpdateMessage(sessionId, requestor(user)), commID);
		if (commID == null) {
			// A local run passes the module group itself with the temporary key. A server run gets
			// the workflow as XML, passed twice, with the new session id.
			send(executionMessageFactory.generateExecuteWorkflowMessage(workflow.getModuleGroup(), m.getTempKey(),
					requestor(user), fileName, ""), null);
		} else {
			String xml = JDOMUtils.toXMLString(workflow.getModuleGroup());
			send(executionMessageFactory.generateExecutionWorkflowOnServerMessage(xml, xml, sessionId, requestor(user),
					fileName, ""), commID);
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Forgetting the modules that ran in an earlier run keeps the end-of-run skipping
				// from reading old entries.
				ranModules.remove(workflow);
				workflow.setSessionId(sessionId);
				workflow.setSessionKeyTemp(false);
				workflow.executionStarted();
				workflow.updateControlBar();
			}
		});
	}

	/**
	 * Shows a status update on the workflow of its session: each module's state from the states
	 * of its instances, and the end of the run.
	 */
	private void statusUpdate(ExecutionStatusUpdateMessage m) {
		Element root;
		try {
			// A parse error drops only this update.
			root = new Builder().build(m.getWorkflowStatusXML(), null).getRootElement();
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Unreadable status update", ex);
			return;
		}
		final List<NodeRAM> nodes = new ArrayList<NodeRAM>();
		SessionRAM session = null;
		// A root named node is a single node's update with no session data. Any other root holds
		// node children and the session, whose completion time decides the end of the run.
		if (root.getLocalName().equals("node")) {
			nodes.add(XOMUtils.xmlToNodeRAM(root));
		} else {
			Elements elements = root.getChildElements("node");
			for (int i = 0; i < elements.size(); i++) {
				nodes.add(XOMUtils.xmlToNodeRAM(elements.get(i)));
			}
			session = XOMUtils.xmlToSessionRAM(root);
		}
		final SessionRAM finalSession = session;
		final String sessionId = m.getSessionId();
		// The sender's communicator picks the tab together with the session id.
		final String commID = new NetworkSourceStruct(m.getFrom()).communicatorID;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				PipelineFrame frame = PipelineFrame.getPipelineFrame();
				WorkflowGUI workflow = frame == null ? null
						: frame.getWorkflowArea().getWorkflowBySessionKey(commID, sessionId);
				// Updates merged or sent late may come after the run's end; a paused or reset
				// workflow takes none.
				if (workflow == null || workflow.isPaused()
						|| !(workflow.isExecuting() || workflow.isShowingExecutionStatus())) {
					return;
				}
				// The set collects the node names that reported instances or counts in this run;
				// it is used below to find modules that never started.
				Set<String> ran = ranModules.get(workflow);
				if (ran == null) {
					ran = new HashSet<String>();
					ranModules.put(workflow, ran);
				}
				for (NodeRAM node : nodes) {
					ModuleGUI mgui = workflow.getModuleGUIByID(node.getName());
					int state = moduleState(node);
					// a staging that failed (the node that fetches a module's files) fails its module
					if (mgui == null && state == 8 && node.getName().endsWith(WorkflowFlattener.STAGING)) {
						mgui = workflow.getModuleGUIByID(node.getName().substring(0,
								node.getName().length() - WorkflowFlattener.STAGING.length()));
					}
					// After the end only final states are taken: a data node reports no state.
					if (mgui != null && (workflow.isExecuting() || (state != 0 && state != 2))) {
						mgui.setState(node.getIteration(), state);
						workflow.getExecutionLogDialog().moduleUpdated(mgui.getModule().getID());
					} else if (mgui == null && node.getTransfer_total_size() > 0 && workflow.isExecuting()) {
						// the staging shows while the run goes on; a late update after its end shows none
						stagingProgress(workflow, sessionId, node);
					}
					if ((node.getInstances() != null && !node.getInstances().isEmpty())
							|| (node.getExecStatus() != null && node.getExecStatus().getNumAll() > 0)) {
						ran.add(node.getName());
					}
				}
				// A completion time above zero marks the end, but only a tab that is still
				// executing runs this block.
				if (finalSession != null && finalSession.getTime_completed() > 0 && workflow.isExecuting()) {
					// A run counts as failed if the session has errors or any failed instance,
					// even when it was also stopped, so failed wins in the status text.
					boolean failed = finalSession.hasErrors() || finalSession.getNumErrorInstances() > 0;
					if (failed) {
						// A module that never ran because one before it failed did not complete.
						for (ModuleGUI mgui : workflow.getAllModuleGUIsList()) {
							if (ran.contains(mgui.getModule().getID()) || mgui instanceof ModuleGroupGUI
									|| mgui instanceof DataModuleGUI) {
								continue;
							}
							// For example, a module still waiting (0) or running (2) after a
							// failure earlier in the workflow is shown skipped (10) in each of its
							// iterations.
							for (String iteration : mgui.getIterations()) {
								int st = mgui.getExecutionStatus(iteration).getState();
								if (st == 0 || st == 2) {
									mgui.setState(iteration, 10);
								}
							}
						}
						// A data sink reports no instances: it got nothing when a module before it
						// failed or was skipped.
						for (ModuleGUI mgui : workflow.getAllModuleGUIsList()) {
							// Only sinks (data modules that are not sources) are checked, and only
							// one step back: failedBefore looks at the modules wired to the sink's
							// inputs, which the loop above may just have marked skipped.
							if (mgui.getModule() instanceof DataModule && !((DataModule) mgui.getModule()).isSource()
									&& failedBefore(workflow, mgui.getModule())) {
								for (String iteration : mgui.getIterations()) {
									mgui.setState(iteration, 10);
								}
							}
						}
					}
					workflow.executionCompleted();
					workflow.getExecutionLogDialog().moduleUpdated(null);
					workflow.setExecutionStatusText(failed ? "Workflow failed"
							: finalSession.isStopped() ? "Workflow stopped" : "Workflow completed");
				}
				// Every accepted update repaints the canvas and refreshes the bar, whether or not
				// the run has ended.
				workflow.getCurrentModuleGroupPainter().repaint();
				workflow.updateControlBar();
			}
		});
	}

	/** Whether a module connected to an input of this one failed or was skipped. */
	private static boolean failedBefore(WorkflowGUI workflow, Module m) {
		// Any iteration of any directly connected module in state 8 or 10 counts. A source module
		// with no GUI in this workflow is passed over.
		for (Parameter input : m.getInputs()) {
			for (Parameter source : input.getConnections()) {
				ModuleGUI before = workflow.getModuleGUIByID(source.getModule().getID());
				if (before != null) {
					for (String iteration : before.getIterations()) {
						int st = before.getExecutionStatus(iteration).getState();
						if (st == 8 || st == 10) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Shows the progress of the files the server fetches for a session's staging nodes (from
	 * this machine among others) before its modules run.
	 */
	private void stagingProgress(WorkflowGUI workflow, String sessionId, NodeRAM node) {
		Map<String, long[]> nodes = staging.get(sessionId);
		if (nodes == null) {
			nodes = new HashMap<String, long[]>();
			staging.put(sessionId, nodes);
		}
		// Each node's latest numbers replace its earlier ones, and then the totals are summed over
		// all nodes of the session. For example, nodes at 50 of 100 and 200 of 200 bytes give 2
		// nodes, 1 to go, and 250 of 300 bytes.
		nodes.put(node.getName(), new long[] { node.getTransferred_size(), node.getTransfer_total_size() });
		int toGo = 0;
		long done = 0;
		long total = 0;
		for (long[] t : nodes.values()) {
			done += t[0];
			total += t[1];
			toGo += t[0] < t[1] ? 1 : 0;
		}
		workflow.getPrestagingGUI().updatePrestaging(nodes.size(), toGo, done, total);
	}

	/**
	 * The module state shown for a node: failed (8) if an instance failed, running (2) while one
	 * is on its way, stopped (9) if all were cancelled, completed (13) when all succeeded, else
	 * waiting (0). Updates of the whole workflow carry the number of instances in each state,
	 * counted afresh for each update, and the instances only for a node someone asked about; an
	 * error on the node counts as failed.
	 */
	static int moduleState(NodeRAM node) {
		// The checks run in priority order, so a node with a failed instance reads failed even
		// while others still run.
		if (node.getErrors() != null && !node.getErrors().isEmpty()) {
			return 8;
		}
		// When a node has counts, they decide its state and its instance list is not looked at.
		if (node.getExecStatus() != null) {
			ExecutionStatus es = node.getExecStatus();
			if (es.getNumFailed() > 0) {
				return 8;
			} else if (es.getNumInitialized() + es.getNumQueued() + es.getNumRunning() + es.getNumBacklogged()
					+ es.getNumSubmitting() > 0) {
				return 2;
			} else if (es.getNumAll() > 0 && es.getNumCancelled() == es.getNumAll()) {
				return 9;
			} else if (es.getNumAll() > 0 && es.getNumSuccess() + es.getNumTrue() + es.getNumFalse() == es.getNumAll()) {
				return 13;
			}
			return 0;
		}
		if (node.getInstances() == null || node.getInstances().isEmpty()) {
			return 0;
		}
		boolean running = false;
		// cancelled and completed start true, and any instance not in that state clears them.
		// running takes priority over both.
		boolean cancelled = true;
		boolean completed = true;
		for (InstanceRAM instance : node.getInstances()) {
			int st = instance.getStatus();
			if (st == InstanceRAM.STATE_FAILED) {
				return 8;
			}
			if (st == InstanceRAM.STATE_QUEUED || st == InstanceRAM.STATE_RUNNING
					|| st == InstanceRAM.STATE_BACKLOGGED || st == InstanceRAM.STATE_INITIALIZED
					|| st == InstanceRAM.STATE_SUBMITTING) {
				running = true;
			}
			if (st != InstanceRAM.STATE_CANCELLED) {
				cancelled = false;
			}
			if (st != InstanceRAM.STATE_SUCCESS && st != InstanceRAM.STATE_TRUE && st != InstanceRAM.STATE_FALSE) {
				completed = false;
			}
		}
		if (running) {
			return 2;
		} else if (cancelled) {
			return 9;
		} else if (completed) {
			return 13;
		}
		return 0;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void executeMessage(Message message) {
		String body = message.getMessage();
		// On stop the frames are closed on the Swing thread, and readyToStop is sent at once
		// without waiting for them.
		if (body.equals("stop")) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					for (PipelineFrame f : new ArrayList<PipelineFrame>(plFrames)) {
						f.dispose();
					}
				}
			});
			broadcastMessage(createMessage(Message.MANAGER_COMMAND, "readyToStop"));
		} else if (body.equals("sessionIdResponse")) {
			sessionIdResponse((ExecutionSessionIdResponseMessage) message);
		} else if (body.equals("statusUpdate")) {
			statusUpdate((ExecutionStatusUpdateMessage) message);
		} else if (body.equals("EXECUTION_EXECUTE_REFUSED") || body.equals("unableToTranslate")) {
			PipelineFrame frame = PipelineFrame.getPipelineFrame();
			WorkflowGUI w = null;
			// Only a refusal that carries a session id can be matched to its tab; otherwise the
			// current tab is taken as the one that ran.
			if (message instanceof ExecutionSessionIdResponseMessage) {
				w = frame.getWorkflowArea().getWorkflowBySessionKey(new NetworkSourceStruct(message.getFrom()).communicatorID,
						((ExecutionSessionIdResponseMessage) message).getSessionId());
			}
			if (w == null && frame != null) {
				w = frame.getWorkflowArea().getCurrentWorkflow();
			}
			if (w != null) {
				// The message's object, if there is one, is shown as the reason; otherwise the
				// command name is shown.
				runFailed(w, "The workflow was refused: " + (message.containsObject() ? message.getObject() : body));
			}
		} else if (body.equals(CommandTypes.SERVER_STAT) && message instanceof ServerStatMessage) {
			final ServerStatMessage ssm = (ServerStatMessage) message;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (serverStatsDialog != null) {
						serverStatsDialog.addServerStatMessage(ssm);
					}
				}
			});
		} else if (body.equals("commandQueryResult") || body.equals("logsQueryResult")
				|| body.equals("execStatusQueryResponse")) {
			// The three query answers go, by their message class, to the log dialog of the tab
			// whose session they answer.
			final Message m = message;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (m instanceof CommandQueryResultMessage) {
						CommandQueryResultMessage c = (CommandQueryResultMessage) m;
						WorkflowGUI w = workflowOf(m, c.getEntityRequest());
						if (w != null) {
							w.getExecutionLogDialog().setCommand(c.getEntityRequest(), c.getCommand());
						}
					} else if (m instanceof LogsQueryResultMessage) {
						LogsQueryResultMessage l = (LogsQueryResultMessage) m;
						WorkflowGUI w = workflowOf(m, l.getEntityRequest());
						if (w != null) {
							w.getExecutionLogDialog().setLogs(l.getEntityRequest(), l.getLogs());
						}
					} else if (m instanceof ExecutionStatusQueryResponseMessage) {
						ExecutionStatusQueryResponseMessage s = (ExecutionStatusQueryResponseMessage) m;
						WorkflowGUI w = workflowOf(m, s.getEntityRequest());
						if (w != null && s.getExecStatusXML() != null) {
							try {
								w.getExecutionLogDialog().setInstanceStatus(s.getEntityRequest(), XOMUtils.xmlToNodeRAM(
										new Builder().build(s.getExecStatusXML(), null).getRootElement()));
							} catch (Exception ex) {
								logger.log(Level.WARNING, "Unreadable module status", ex);
							}
						}
					}
				}
			});
		} else if (body.equals("restartModuleResponse")) {
			final RestartModuleResponseMessage r = (RestartModuleResponseMessage) message;
			final String commID = new NetworkSourceStruct(r.getFrom()).communicatorID;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					PipelineFrame frame = PipelineFrame.getPipelineFrame();
					WorkflowGUI w = frame == null ? null
							: frame.getWorkflowArea().getWorkflowBySessionKey(commID, r.getSessionID());
					if (w == null) {
						return;
					}
					// An instance restart resets only the listed instances, and a module restart
					// resets the listed modules; pending restarts are cleared either way.
					if (r.isRestartInstance()) {
						w.resetInstanceStatuses(r.getModuleInstances());
					} else {
						w.resetModuleStatuses(r.getModuleIDs());
					}
					w.setPendingRestarts(false);
					w.getCurrentModuleGroupPainter().repaint();
				}
			});
		} else if (body.equals("listSessionsReply")) {
			final String commID = new NetworkSourceStruct(message.getFrom()).communicatorID;
			final List<SessionRAM> sessions = ((ListExecutionSessionsReplyMessage) message).getSessions();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (serverSessionsDialog != null && sessions != null) {
						serverSessionsDialog.addSessions(commID, sessions);
					}
				}
			});
		} else if (body.equals("reconnectXMLReply")) {
			reconnected((GetReconnectWorkflowXMLReplyMessage) message);
		} else if (body.equals(CommandTypes.SERVER_COMBINED_SETTINGS) && message.getObject() instanceof Map) {
			// The library map is read from under ServerLibraryStructure in the attachment. A
			// missing key gives null, which serverLibrary ignores.
			serverLibrary(new NetworkSourceStruct(message.getFrom()).communicatorID, (Map<String, String>) ((Map<?, ?>) message
					.getObject()).get(MessageKeys.ServerLibraryStructure));
		} else if (body.equals(CommandTypes.MODULE_SUGGEST_RESPONSE) && message.getObject() instanceof Map) {
			final ModuleSuggestResponse r = (ModuleSuggestResponse) ((Map<?, ?>) message.getObject())
					.get(MessageKeys.SerializableObject);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					PipelineFrame frame = PipelineFrame.getPipelineFrame();
					if (frame != null) {
						frame.getModuleSuggestDialog().suggestionsArrived(r);
					}
				}
			});
		} else if (body.equals(CommandTypes.UI_MESSAGE_USER) && message.getObject() instanceof Map) {
			Map<?, ?> attachment = (Map<?, ?>) message.getObject();
			final String from = (String) attachment.get(MessageKeys.Username);
			final String text = (String) attachment.get(MessageKeys.SerializableObject);
			final String commID = new NetworkSourceStruct(message.getFrom()).communicatorID;
			final PLConnection c = connection(commID);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					UserMessageDialog.showDialog(PipelineFrame.getPipelineFrame(), from,
							c == null ? "" : c.fqdn + ":" + c.port, text, commID);
				}
			});
		} else if (body.equals("outputFilesQueryResult")) {
			final OutputFilesQueryResultMessage m = (OutputFilesQueryResultMessage) message;
			// A request without an instance number counts as instance 0.
			final int instance = m.getEntityRequest().getInstance() == null ? 0 : m.getEntityRequest().getInstance();
			// The requester stored in the query decides where the files go: the log dialog's
			// output panel, the data sink dialog or the canvas popup. Answers for other requesters
			// are ignored.
			if (m.getRequester() == OutputFilesQueryMessage.REQUESTER_OUTPUT_PANEL
					|| m.getRequester() == OutputFilesQueryMessage.REQUESTER_DATA_SINK_OUTPUT_PANEL) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						WorkflowGUI w = workflowOf(m, m.getEntityRequest());
						if (w == null) {
							return;
						}
						if (m.getRequester() == OutputFilesQueryMessage.REQUESTER_OUTPUT_PANEL) {
							w.getExecutionLogDialog().setOutputFiles(m.getEntityRequest().getNodeName(), instance,
									m.getParameterId(), m.getOutputFiles());
						} else {
							w.getDataSinkDialog().setOutputFiles(m.getEntityRequest().getNodeName(), instance,
									m.getParameterId(), m.getOutputFiles());
						}
					}
				});
			} else if (m.getRequester() == OutputFilesQueryMessage.REQUESTER_POPUP_MANAGER) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						WorkflowGUI w = workflowOf(m, m.getEntityRequest());
						if (w != null) {
							ModuleGroupPainter mgp = w.getCurrentModuleGroupPainter();
							mgp.getPopupManager().setOutputFiles(m.getEntityRequest().getNodeName(), m.getParameterId(),
									m.getOutputFiles(), m.getMetadataFiles());
						}
					}
				});
			}
		}
	}
}
