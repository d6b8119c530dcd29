package execution.controllers;

import data.LoopIterator;

import entity.ram.SessionRAM;

import execution.AbstractScheduler;
import execution.ExecutionBridge;
import execution.ExecutionManager;
import execution.SchedulerCommand;
import execution.node.ExecutionNode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Constants;

import util.NativeCalls;

/**
 * The implementation of the common elements of controllers.
 * 
 */
public abstract class AbstractExecutionController extends AbstractScheduler implements ExecutionController {
	/**
	 * Reference to execution manager
	 */
	protected ExecutionManager executionManager;

	/**
	 * Reference to the execution bridge
	 */
	protected ExecutionBridge executionBridge;

	/**
	 * Reference to the session
	 */
	protected final SessionRAM session;

	/**
	 * The location of the cache directory
	 */
	protected final String cacheDir;

	/**
	 * Flag to indicate whether privilege escalation is being used or not
	 */
	protected boolean usePrivelegeEscalation;

	/**
	 * Constructor for abstract executions
	 * 
	 * @param executionManager
	 *            the execution manager we must report back to
	 * @param executionBridge
	 *            the communication channel to the jobs
	 * @param session
	 *            the session this controller supports
	 * @param cacheDir
	 *            the directory to put info
	 * @param usePrivelegeEscalation
	 *            whether the controller uses privilege escalation or not
	 */
	public AbstractExecutionController(ExecutionManager executionManager, ExecutionBridge executionBridge,
			SessionRAM session, String cacheDir, boolean usePrivelegeEscalation) {
		super();
		if (executionManager == null) {
			throw new IllegalArgumentException("ExecutionManager can not be null");
		}
		if (executionBridge == null) {
			throw new IllegalArgumentException("ExecutionBridge can not be null");
		}
		if (session == null) {
			throw new IllegalArgumentException("Session can not be null");
		}
		if (cacheDir == null) {
			throw new IllegalArgumentException("Cache dir can't be null");
		}

		this.executionManager = executionManager;
		this.executionBridge = executionBridge;
		this.session = session;
		this.cacheDir = cacheDir;
		this.usePrivelegeEscalation = usePrivelegeEscalation;
	}

	/**
	 * Generates the base path for this session
	 * 
	 * @return the generated base path.
	 */
	public String generateBasePath() {
		// The map is static, so every controller in the process shares one path per session id,
		// and a repeat call returns the same directory instead of making a new one.
		String sessionCachePath = sessionCachePaths.get(session.getId());
		if (sessionCachePath != null) {
			return sessionCachePath;
		}

		// MMMMM spells the month out in full, and the quoted h, m, s and ms are literal suffixes,
		// so two sessions only get the same folder name if created in the same millisecond.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMMMMdd_HH'h'mm'm'ss's'SSS'ms'");
		String dateFileName = simpleDateFormat.format(new Date());
		// cacheDir is joined to the user name with no separator, so it must already end with one.
		// The trailing separator lets callers append file names directly.
		sessionCachePath = cacheDir + Constants.UserName + File.separator + dateFileName + File.separator;

		// With escalation on a secure cache dir, the directories are created natively so owner and
		// mode can be set. The shared levels use 3777 (setgid, sticky, full access) and are made
		// only if missing. The session level uses 770 and is owned by the session user.
		if (usePrivelegeEscalation && executionManager.isSecureCacheDir()) {
			File parentDir = new File(cacheDir);
			if (!parentDir.exists()) {
				NativeCalls.makeDir(cacheDir, Constants.UserName, "3777");
			}

			File userDir = new File(cacheDir + Constants.UserName);
			if (!userDir.exists()) {
				NativeCalls.makeDir(cacheDir + Constants.UserName, Constants.UserName, "3777");
			}

			NativeCalls.makeDir(sessionCachePath, session.getUsername(), "770");
		} else {
			// The mkdirs result is not checked, so a directory that could not be created still
			// gets cached below.
			File sessionCachePathFile = new File(sessionCachePath);
			sessionCachePathFile.mkdirs();
		}

		// The path is cached only after the directories have been created.
		sessionCachePaths.put(session.getId(), sessionCachePath);
		return sessionCachePath;
	}

	/**
	 * Forces the controller to use a specific session cache path, regardless of what it generates
	 * 
	 * @param sessionCachePath
	 *            The path to use as the session cache path
	 */
	public void addBasePath(String sessionCachePath) {
		// This replaces the cached path for the session in every controller that shares it, so
		// later generateBasePath calls return this value.
		sessionCachePaths.put(session.getId(), sessionCachePath);
	}

	/**
	 * Gets the user who is running this graph
	 * 
	 * @return the unique id of the user
	 */
	@Override
	public String getUsername() {
		return session.getUsername();
	}

	/**
	 * Shuts down the controller
	 * 
	 * @param stopExecutionBridge
	 *            Designates if the execution bridge also needs to be stopped or not
	 */
	@Override
	public void shutdownController(boolean stopExecutionBridge) {
		if (stopExecutionBridge) {
			// false here, and true in shutdownControllerPause, is all that separates a final stop
			// from a pause that can be resumed.
			executionBridge.stop(false);
		}
		shutdownScheduler();
	}

	/**
	 * Shuts down the controller in a pause state so the job can be started later
	 */
	public void shutdownControllerPause() {
		executionBridge.stop(true);
		shutdownScheduler();
	}

	/**
	 * Allows for the controller to stop the specific job
	 * 
	 * @param jobid
	 *            The unique id of the job
	 */
	public void stopJob(String jobid) {
		executionBridge.stopJob(jobid);
	}

	/**
	 * Allows the controller to stop all jobs associated with a node
	 * 
	 * @param nodeid
	 *            The unique id of the node
	 */
	public void stopNode(String nodeid) {
		executionBridge.stopNode(nodeid);
	}

	/**
	 * Takes the execution node and when ready, sends it to be put on the queue
	 * 
	 * @param executionNode
	 *            the node to execute
	 * @param iterator
	 *            the iterator to use
	 */
	@Override
	public void submitNodeCommand(ExecutionNode executionNode, LoopIterator iterator) {
		// The listener is set before the command is built, so events from this node reach this
		// controller.
		executionNode.setExecutionListener(this);
		SchedulerCommand sc;
		try {
			// A non-empty local base path takes precedence; null or empty falls back to the
			// session base path.
			if (executionNode.getLocalBasePath() != null && executionNode.getLocalBasePath().length() > 0) {
				executionNode.setBasePath(executionNode.getLocalBasePath());
			} else {
				executionNode.setBasePath(session.getBasepath());
			}
			executionNode.setUsername(getUsername());
			sc = executionNode.getControllerCommand(iterator, this, this, executionBridge);
			putCommand(sc);
		} catch (InterruptedException iex) {
			Logger logger = Logger.getLogger(AbstractExecutionController.class.getName());
			logger.log(Level.WARNING, "Interrupted while trying to put command\n", iex);
			executionNode.fireErrorEvent(iterator, "Unable to queue node command", iex);
		} catch (Exception ex) {
			Logger.getLogger(AbstractExecutionController.class.getName()).log(Level.SEVERE,
					"An unknown exception occurred. Please go to 'Help'->'Report a Bug' so we can address this problem. Thank you.",
					ex);
			String errMsg = "An unknown exception occurred. Please go to 'Help'->'Report a Bug' so we can address this problem. Thank you.";
			executionNode.fireErrorEvent(iterator, errMsg, ex);
		}
	}

	/**
	 * The cache of session id -> session cache path mappings
	 */
	private static Map<String, String> sessionCachePaths = new HashMap<String, String>();

}
