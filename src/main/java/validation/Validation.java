/*
 * validate drives the whole pass. It flattens the workflow into an ExecutionGraph, lists the leaf
 * modules and gathers the servers' answers into fileChecks. It then hands itself to OutputChecks
 * and RemoteOperations, which read those answers through getFileCheck, reuse server connections
 * through getCommunicatorID and report through addResult. Network answers arrive through listener
 * callbacks, so the answer map is concurrent and the result list is locked. Temporary files
 * registered during the pass and the cached answers are dropped before the results are returned.
 */
package validation;

import data.InvalidURLException;
import data.URL;
import data.Variable;
import data.PreferencesConstants;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.Parameter;

import execution.ExecutionGraph;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import messaging.Manager;
import messaging.Message;
import messaging.MessageKeys;

import network.ConnectionInfo;
import network.ConnectionManager;
import network.NetworkAdapter;
import network.PLConnection;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.FileCheck;
import network.net.ProblemReply;

import pipeline.Preferences;
import pipeline.Userdata;

import translation.WorkflowFlattener;
import util.NeedsFileFinder;
import validation.exceptions.ValidationException;
import validation.parameters.ValidationParameterInterface;

/**
 * Validates a workflow before it runs. It first asks the servers named in the values of the
 * modules' parameters about those files (one file check each, through a connection made with the
 * account saved for the server), then runs the output checks on every module, and finally
 * reports required workflow variables that are used but empty. The problems found are returned as
 * ValidationExceptions.
 */
public class Validation {

	private static final Logger logger = Logger.getLogger(Validation.class.getName());

	/** How long to wait for a server's connection or answers. */
	static final long WAIT_SECONDS = 60;

	private final ModuleGroup workflow;
	private final String username;
	/**
	 * Volatile, so a stopValidation call from another thread is seen by the loops in validate and
	 * requestFileChecks.
	 */
	private volatile boolean stopped = false;
	private boolean doCardinality = true;
	private boolean cardinalityError = false;
	private final List<ValidationException> results = new LinkedList<ValidationException>();
	private final List<String> tempPathsToDelete = new LinkedList<String>();
	/**
	 * Concurrent because listener callbacks write to it while validation reads it. Such a map
	 * holds no null values, which is why a null answer is never put.
	 */
	private final Map<URL, FileCheck> fileChecks = new ConcurrentHashMap<URL, FileCheck>();
	/**
	 * Caches communicator IDs by host:port, including null for a server that could not be reached,
	 * so each server is tried at most once per instance.
	 */
	private final Map<String, String> communicators = new HashMap<String, String>();

	/**
	 * @param workflow the root group of the workflow
	 * @param username the user name that stands for {$username} in values
	 */
	public Validation(ModuleGroup workflow, String username) {
		this.workflow = workflow;
		this.username = username;
	}

	/**
	 * Runs the checks.
	 *
	 * @return the problems found, in the order found
	 */
	public List<ValidationException> validate() {
		ExecutionGraph graph = WorkflowFlattener.flattenWorkflow(workflow, false);
		List<Module> modules = new LinkedList<Module>();
		collectModules(workflow, modules);

		// Maps the ID of each live connection to its host name for the output checks.
		Map<String, String> activeCommunicators = new HashMap<String, String>();
		if (ConnectionManager.getConnectionManager() != null) {
			for (PLConnection c : ConnectionManager.getConnectionManager().getListOfConnections()) {
				activeCommunicators.put(c.communicatorID, c.fqdn);
			}
		}

		// The file answers must be in place before any output check reads them through
		// getFileCheck.
		requestFileChecks(modules);

		UserVariablesCheck userVariablesCheck = new UserVariablesCheck();
		OutputChecks outputChecks = new OutputChecks(this, new CardinalityChecks(graph), graph, activeCommunicators,
			new RemoteOperations(this), userVariablesCheck);
		for (Module m : modules) {
			if (stopped) {
				break;
			}
			List<ValidationParameterInterface> found = outputChecks.outputChecks(m);
			// A null list from the output checks ends the module loop; problems already added are
			// still returned.
			if (found == null) {
				break;
			}
			for (ValidationParameterInterface vpi : found) {
				// Only failed results become exceptions, each tied to the module and to the
				// parameter named by the result.
				if (!vpi.isValid()) {
					addResult(new ValidationException(vpi.getMessage(), m, m.getParameter(vpi.getParameterName())));
				}
			}
		}

		if (!stopped) {
			// The names were gathered by the output checks through userVariablesCheck, so this
			// step must run after the module loop. A variable counts as empty when its raw value
			// is null or has no characters.
			for (String name : userVariablesCheck.getUsedVariables()) {
				Variable v = findVariable(workflow, name);
				if (v != null && v.isRequired() && (v.getRawValue() == null || v.getRawValue().length() == 0)) {
					addResult(new ValidationException("The required variable \"" + name + "\" has no value", null, null));
				}
			}
		}

		// Temporary files are deleted here whether or not the pass was stopped; the return value
		// of delete is not checked.
		for (String path : tempPathsToDelete) {
			new File(path).delete();
		}
		tempPathsToDelete.clear();
		fileChecks.clear();
		synchronized (results) {
			// Returns a copy taken under the lock, so later addResult calls do not change what the
			// caller gets.
			return new ArrayList<ValidationException>(results);
		}
	}

	/**
	 * Works depth first in the groups' order, and adds only the modules inside groups, never the
	 * groups themselves.
	 */
	private static void collectModules(ModuleGroup group, List<Module> modules) {
		for (Module m : group.getModules()) {
			if (m instanceof ModuleGroup) {
				collectModules((ModuleGroup) m, modules);
			} else {
				modules.add(m);
			}
		}
	}

	/**
	 * Looks in the group's own variables before its nested groups, depth first. The first match
	 * wins, so a name defined at two levels resolves to the outer one.
	 */
	private static Variable findVariable(ModuleGroup group, String name) {
		Variable v = group.getVariables().get(name);
		if (v != null) {
			return v;
		}
		for (Module m : group.getModules()) {
			if (m instanceof ModuleGroup) {
				v = findVariable((ModuleGroup) m, name);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/**
	 * Asks the servers about every remote file named by a parameter value (and the companion
	 * files it needs), and waits for the answers. Each answer is kept under the URL as written
	 * and under the URL with the host's address, the two forms the output checks look up.
	 */
	private void requestFileChecks(List<Module> modules) {
		Map<URL, Set<URL>> byServer = new HashMap<URL, Set<URL>>();
		for (Module m : modules) {
			for (Parameter p : m.getParameters()) {
				// Works on a copy, so appending a data module's own values leaves the parameter's
				// list unchanged.
				List<Variable> values = new LinkedList<Variable>(p.getValues());
				if (m instanceof DataModule) {
					// A data module's own values are added under each of its parameters, so they
					// are examined once per parameter.
					values.addAll(((DataModule) m).getValues());
				}
				for (Variable v : values) {
					addRemote(p, v, byServer);
				}
			}
		}
		final List<String> ops = new LinkedList<String>();
		ops.add(FileCheck.Operation.EXISTS);
		ops.add(FileCheck.Operation.DIRECTORY);
		ops.add(FileCheck.Operation.IS_FILE);
		ops.add(FileCheck.Operation.PATH);
		Preferences prefs = Preferences.getPreferences();
		// Boolean.parseBoolean gives false for a missing preference, so the NFS check is requested
		// only when the preference reads true.
		if (prefs != null && Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_ValidationNFSEnabled))) {
			ops.add(FileCheck.Operation.IS_NFS);
		}
		for (Map.Entry<URL, Set<URL>> server : byServer.entrySet()) {
			if (stopped) {
				return;
			}
			// Uses one connection per server. addRemote grouped the URLs by host and port for
			// this.
			String commID = getCommunicatorID(server.getKey().getHost(), server.getKey().getPort());
			if (commID == null) {
				logger.log(Level.WARNING, "Validation could not reach {0}; its files are not checked",
					server.getKey().getHostAndPortAlways());
				continue;
			}
			// Holds one count per URL, and each answer or failure counts down. The wait ends after
			// WAIT_SECONDS even if some answers never come, and those URLs get no entry in
			// fileChecks.
			final CountDownLatch answers = new CountDownLatch(server.getValue().size());
			for (final URL url : server.getValue()) {
				Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
				attachment.put(MessageKeys.CommunicatorID, commID);
				attachment.put(MessageKeys.PathURL, url);
				attachment.put(MessageKeys.EnabledOperations, ops);
				attachment.put(MessageKeys.NetworkListener, new NetworkAdapter() {
					@Override
					public void netFileCheckResponse(FileCheck fc) {
						if (fc != null) {
							fileChecks.put(url, fc);
							// The answer is also filed under the URL with its host replaced by the
							// host's address. A null address leaves only the first entry.
							URL byAddress = url.clone();
							String address = ConnectionManager.getHostAddress(url.getHost());
							if (address != null) {
								byAddress.setHost(address);
								fileChecks.put(byAddress, fc);
							}
						}
						answers.countDown();
					}

					@Override
					public void netOpFailed(ProblemReply pr) {
						answers.countDown();
					}
				});
				sendToNetwork("fileCheck", attachment);
			}
			try {
				// Servers are asked one after another, so each slow server can add up to
				// WAIT_SECONDS.
				answers.await(WAIT_SECONDS, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and skips the remaining servers.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private void addRemote(Parameter p, Variable v, Map<URL, Set<URL>> byServer) {
		String raw = v.getRawValue();
		if (raw == null) {
			return;
		}
		// {$username} is replaced by the user name before interpretation, and the parameter is set
		// so that the value is interpreted for it.
		Variable resolved = new Variable(raw.replace("{$username}", username));
		resolved.setParameter(p);
		String location = resolved.getInterpretedValue();
		if (!URL.isValidPipelineURL(location)) {
			return;
		}
		try {
			URL url = new URL(location);
			// Files with no host or on this machine are not sent to a server.
			if (!isRemoteServerURL(url)) {
				return;
			}
			// The trimmed path is both the one asked about and the one the answer is filed under.
			url.setPath(url.getPath().trim());
			// The grouping key keeps only the protocol, host and port. Two files on the same host
			// and port therefore land in one set and share one connection and one latch.
			URL server = new URL();
			server.setProtocol(URL.PIPELINE_PROTOCOL);
			server.setHost(url.getHost());
			server.setPort(url.getPort());
			Set<URL> urls = byServer.get(server);
			if (urls == null) {
				urls = new LinkedHashSet<URL>();
				byServer.put(server, urls);
			}
			urls.add(url);
			// Companion files that NeedsFileFinder names for this parameter and path are asked
			// about on the same server.
			for (String need : NeedsFileFinder.getNeeds(p, url.getPath())) {
				URL n = url.clone();
				n.setPath(need);
				urls.add(n);
			}
		} catch (InvalidURLException e) {
			// not a URL: nothing to ask a server about
		}
	}

	/**
	 * Sends a request to the network manager in the connection manager's name, so that the
	 * answer comes back through it to the listener in the attachment.
	 */
	void sendToNetwork(String body, Map<MessageKeys, Object> attachment) {
		// The connection manager creates the message, which is then queued on each of its
		// subscribed managers, skipping null entries.
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		Message m = cm.createMessage(Message.MANAGER_NETWORK, body, attachment);
		for (Manager man : cm.getSubscriber().values()) {
			if (man != null) {
				man.enqueueMessage(m);
			}
		}
	}

	/**
	 * @return the ID of a connection to the server, made with the account saved for it when none
	 *         is live; null when it cannot be had
	 */
	synchronized String getCommunicatorID(String host, int port) {
		// The method is synchronized on the instance, so callers for one server wait for the first
		// attempt and then get its cached ID.
		String key = host + ":" + port;
		if (communicators.containsKey(key)) {
			return communicators.get(key);
		}
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		if (cm == null) {
			return null;
		}
		String user = null;
		String password = null;
		// The last saved connection whose address is the host, or host:port, supplies the account.
		// Without one, the user and password stay null.
		for (ConnectionInfo ci : Userdata.getUserdata().getConnections()) {
			if (ci.address.equals(host) || ci.address.equals(key)) {
				user = ci.username;
				password = ci.password;
			}
		}
		// A one-element array lets the anonymous listener hand the ID back to this thread.
		final String[] id = new String[1];
		final CountDownLatch connected = new CountDownLatch(1);
		NetworkAdapter listener = new NetworkAdapter() {
			@Override
			public void netConnectionStatus(ConnectionStatus cs) {
				// The first status ends the wait, whatever that status is. Only a Connected status
				// that arrives while still waiting sets the ID.
				if (connected.getCount() > 0 && "Connected".equals(cs.getCurrentStatus())) {
					id[0] = cs.getCommunicatorID();
				}
				connected.countDown();
			}

			@Override
			public void netFoundConnection(String communicatorID, CommunicatorInfo info) {
				// An ID shorter than two characters is ignored, and the wait then ends with the ID
				// still null.
				if (communicatorID != null && communicatorID.length() > 1) {
					id[0] = communicatorID;
				}
				connected.countDown();
			}
		};
		cm.getConnection(host, port, user, password, listener);
		try {
			// Waits WAIT_SECONDS at most. If no answer came, the ID stays null.
			connected.await(WAIT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Null is cached too, so a server that failed is not tried again by this instance.
		communicators.put(key, id[0]);
		return id[0];
	}

	public void addResult(ValidationException e) {
		synchronized (results) {
			results.add(e);
		}
	}

	public void addToTempPathsToDelete(String path) {
		if (path != null) {
			tempPathsToDelete.add(path);
		}
	}

	public boolean getDoCardinality() {
		return doCardinality;
	}

	public void setDoCardinality(boolean doCardinality) {
		this.doCardinality = doCardinality;
	}

	public void setCardinalityError(boolean cardinalityError) {
		this.cardinalityError = cardinalityError;
	}

	/**
	 * @return the server's answer about the file, or null when none came
	 */
	public FileCheck getFileCheck(URL url) {
		// Null when no answer came, when the URL matches neither filed form, or after
		// removeFileCheck.
		return url == null ? null : fileChecks.get(url);
	}

	public void removeFileCheck(URL url) {
		if (url != null) {
			fileChecks.remove(url);
		}
	}

	/**
	 * @return true for a pipeline URL that names a host other than this machine
	 */
	public boolean isRemoteServerURL(URL url) {
		// False for a missing or empty host, so such URLs are not treated as remote.
		return url.getHost() != null && url.getHost().length() > 0 && !url.isLocalhost();
	}

	public String getUsername() {
		return username;
	}

	public void stopValidation() {
		stopped = true;
	}

	public boolean isValidationStopped() {
		return stopped;
	}
}
