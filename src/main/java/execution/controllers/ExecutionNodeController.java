package execution.controllers;

import data.LoopIterator;

import entity.EntityRequest;
import entity.ram.SessionRAM;

import execution.ExecutionBridge;
import execution.ExecutionManager;
import execution.event.NodeEvent;
import execution.message.ExecuteNodeMessage;
import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.postAction.PostActionThread;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import messaging.Message;

import pipeline.Constants;

/**
 * Designed to act a mini workflow, but to execute a single node
 */
public class ExecutionNodeController extends AbstractExecutionController {
	private boolean isRunning;
	private String homeServerName;
	private int homeServerPort;
	private PostActionThread postActionThread;
	private volatile boolean acceptNodes;
	private final LoopIterator iterator;
	private volatile String replyCommunicatorId;

	public ExecutionNodeController(ExecutionNode executionNode, LoopIterator iterator,
			ExecutionManager executionManager, ExecutionBridge executionBridge, SessionRAM session,
			String homeServerName, int homeServerPort, String username) {
		// The session base path doubles as the cache dir, and privilege escalation is always off
		// for single-node execution.
		super(executionManager, executionBridge, session, session.getBasepath(), false);

		if (executionNode == null) {
			throw new IllegalArgumentException("ExecutionNode can not be null");
		}
		if (homeServerName == null) {
			throw new IllegalArgumentException("Server name can not be null");
		}
		// Only negative ports are rejected; zero is accepted.
		if (homeServerPort < 0) {
			throw new IllegalArgumentException("Invalid home server port provided: " + homeServerPort);
		}

		this.homeServerName = homeServerName;
		this.homeServerPort = homeServerPort;
		this.iterator = iterator;

		// The post-action thread is only created here; preRun starts it.
		postActionThread = new PostActionThread(this, session);
		setName("ExecutionNodeController:" + executionNode.getSessionId());
		isRunning = true;
		acceptNodes = true;
		// The first node is queued from the constructor, so isRunning and acceptNodes must be set
		// before this call.
		executeNode(executionNode);
	}

	/**
	 * Submits a node to the queue to be processed while the controller is running
	 * 
	 * @param execNode
	 *            the node to process
	 * @return false if nodes are no longer accepted, true otherwise
	 */
	public final boolean executeNode(ExecutionNode execNode) {
		if (isRunning) {
			// Checking acceptNodes and recording the node under one lock keeps the node from being
			// recorded after acceptance closes.
			synchronized (incompleteNodeNames) {
				if (!acceptNodes) {
					return false;
				}
				incompleteNodeNames.put(execNode.getName(), execNode);
			}
			// Submission happens outside the lock, so a blocking putCommand does not hold the map.
			submitNodeCommand(execNode, iterator);
		}

		return true;
	}

	/**
	 * While the controller is running, forwards the event to the home server through the execution manager
	 * 
	 * @param evt
	 *            the execution event
	 */
	@Override
	public void executionEvent(NodeEvent evt) {
		// After stop or pause, events are dropped rather than sent to the home server.
		if (isRunning) {
			if (replyCommunicatorId != null) {
				executionManager.sendToCommunicator(replyCommunicatorId,
						executionManager.createMessage(Message.MANAGER_EXECUTION, "executionEvent", evt.toXML()));
			} else {
				executionManager.sendExecutionEvent(homeServerName, homeServerPort, evt);
			}
		}
	}

	@Override
	public void setSilentPostRun(boolean b) {
	}

	@Override
	protected void preRun() {
		super.preRun();
		postActionThread.start();
	}

	@Override
	public void resetWorkflow() {
	}

	@Override
	public void stopWorkflow() {
		// isRunning is cleared first, so events raised during shutdown are not forwarded.
		isRunning = false;
		shutdownController(true);
	}

	@Override
	public void pauseWorkflow() {
		// Pausing only stops forwarding and new submissions; the bridge and scheduler keep
		// running.
		this.isRunning = false;
	}

	/**
	 * Dummy implementation
	 */
	@Override
	public void nodeComplete(EntityRequest eReq) {
	}

	/**
	 * Runs a node that a home server (or, on a client, the server that the client submitted to)
	 * sent with executeNode. Its events go back over the connection the request came through, or
	 * else to the home server named in the request.
	 */
	public static ExecutionNodeController runNode(ExecutionManager executionManager, ExecuteNodeMessage m,
			String fromCommunicatorId) throws Exception {
		ExecutableNode node = ExecutableNode.fromXML(m.getExecutionNodeXML());
		SessionRAM session = new SessionRAM(node.getSessionId());
		session.setUsername(node.getUsername());
		session.setBasepath(node.getBasePath() != null ? node.getBasePath()
				: Constants.pipelineHome() + "cache" + File.separator);
		ExecutionBridge bridge = new ExecutionBridge(executionManager, false, false, "", node.getSessionId(),
				session.getBasepath());
		ExecutionNodeController controller = new ExecutionNodeController(node,
				m.getIteration() == null ? null : new LoopIterator(m.getIteration()), executionManager, bridge, session,
				m.getHomeServerName(), m.getHomeServerPort(), node.getUsername());
		controller.replyCommunicatorId = fromCommunicatorId;
		controller.start();
		return controller;
	}

	/**
	 * The map of node names which are still processing
	 */
	private final Map<String, ExecutionNode> incompleteNodeNames = new HashMap<String, ExecutionNode>();
}
