package execution.controllers;

import entity.EntityRequest;
import entity.dao.DependencyDAO;
import entity.dao.InstanceDAO;
import entity.dao.NodeDAO;
import entity.ram.ConcreteInstanceRAM;
import entity.ram.InstanceRAM;
import entity.ram.SessionRAM;

import execution.ExecutionGraphState;
import execution.ExecutionManager;
import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.util.NodeInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.NativeCalls;

/**
 * This controller is responsible for managing the restart events for a node and its dependents, or for specific
 * instances of a node. If the node is not part of the current graph, the root graph is recreated and started again.
 */
public class RestartController implements Runnable {
	private final ExecutionGraphController executionGraphController;
	private final ExecutionManager executionManager;
	private final String iteration;
	private ExecutionNode restartingNode;
	private List<Integer> instances;
	private final SessionRAM session;
	private final String basepath;
	private final String username;
	private final String sessionId;
	private final boolean failedOnly;
	private final boolean newGraph;

	/**
	 * Constructs the Restart controller from the provided objects
	 * 
	 * @param executionGraphController
	 *            the main controller
	 * @param nodeName
	 *            the name of the node to restart
	 * @param iteration
	 *            the iteration where the node lies
	 * @param instances
	 *            the list of instances(if any) to restart
	 * @param failedOnly
	 *            indicate whether to restart failed instances or not
	 */
	public RestartController(ExecutionGraphController executionGraphController, String nodeName, String iteration,
			List<Integer> instances, boolean failedOnly) {
		this.executionGraphController = executionGraphController;
		this.executionManager = ExecutionManager.getExecutionManager();
		this.session = executionGraphController.getSession();
		this.restartingNode = executionGraphController.getNode(nodeName);
		// A node missing from the current graph means the root graph is rebuilt and the node
		// looked up again, and resubmit then starts the whole graph.
		this.newGraph = restartingNode == null;
		this.basepath = session.getBasepath();
		this.username = session.getUsername();
		this.sessionId = session.getId();
		this.iteration = iteration;
		if (newGraph) {
			executionGraphController.createRootGraph();
			restartingNode = executionGraphController.getNode(nodeName);
		}

		// An empty instance list is treated like null, so run restarts the whole node.
		if (instances != null && instances.isEmpty()) {
			this.instances = null;
		} else {
			this.instances = instances;
		}

		this.failedOnly = failedOnly;
	}

	/**
	 * Restarts a node in the graph
	 */
	private void restartNode() {
		// resetNodes holds the node and all its descendants; firstResetNodes holds only the node
		// and its direct children.
		Set<String> resetNodes = new HashSet<String>();
		resetNodes.add(restartingNode.getName());
		resetNodes.addAll(restartingNode.getChildrenNamesRecursive());
		List<String> firstResetNodes = new LinkedList<String>();
		firstResetNodes.add(restartingNode.getName());
		if (restartingNode.getChildrenNames() != null) {
			firstResetNodes.addAll(restartingNode.getChildrenNames());
		}

		for (String resetNodeName : resetNodes) {
			ExecutionNode enode = executionGraphController.getNode(resetNodeName);
			enode.stop();
			if (enode instanceof ExecutableNode) {
				ExecutableNode en = (ExecutableNode) enode;

				// Clearing the parent-done marks keeps children from starting before this node
				// finishes again.
				for (ExecutionNode child : en.getChildren()) {
					child.unsetParentAsDone(en.getName());
				}
				en.setRestarting(true);
				en.resetInstanceDone();
				en.resetRemoteInputParameterArguments();
			}
			executionGraphController.stopNode(resetNodeName);
			NodeDAO.reset(enode.createEntityRequest());
		}
		// Files of the node and its direct children are removed before resubmitting. Removing
		// those names from the set keeps the loop after resubmit from touching them again, so that
		// loop handles only deeper descendants.
		for (String nname : firstResetNodes) {
			removeFilesNodeRestart(nname);
			resetNodes.remove(nname);
		}
		resubmit();
		for (String resetNodeName : resetNodes) {
			removeFilesNodeRestart(resetNodeName);
		}
	}

	/**
	 * Removes the files associated with the restarting of the node
	 * 
	 * @param resetNodeName
	 *            the name of the node to remove
	 */
	private void removeFilesNodeRestart(String resetNodeName) {
		ExecutionNode enode = executionGraphController.getNode(resetNodeName);
		if (enode instanceof ExecutableNode) {
			ExecutableNode execNode = (ExecutableNode) enode;
			try {
				deleteOutputFiles(resetNodeName);
				deleteStreamFiles(resetNodeName, null);
			} finally {
				execNode.setRestarted(true);
			}
		}
		List<String> nodeList = new ArrayList<String>();
		nodeList.add(resetNodeName);
		// The restart update is sent for every node, executable or not.
		executionManager.sendRestartResponseUpdate(sessionId, nodeList);
	}

	/**
	 * resets specific instances on a node and any other impacted/dependent instances
	 * 
	 * @param restartNodeInstances
	 *            the list of node instances to restart
	 */
	private void resetInstances(Set<NodeInstance> restartNodeInstances) {
		List<NodeInstance> sortedNIs = new LinkedList<NodeInstance>();
		sortedNIs.addAll(restartNodeInstances);
		Collections.sort(sortedNIs);
		Set<String> processedNodes = new HashSet<String>();
		for (NodeInstance ni : sortedNIs) {
			ExecutionNode eNode = executionGraphController.getNode(ni.getNode());
			EntityRequest eReq = eNode.createEntityRequest(ni.getInstance());
			InstanceRAM instance = InstanceDAO.get(eReq, false);
			// Only concrete instances have a job to stop and output files to delete.
			if (instance != null && instance instanceof ConcreteInstanceRAM) {
				ConcreteInstanceRAM concreteInstance = (ConcreteInstanceRAM) instance;
				// A zero timestamp means not reached, so only jobs that were queued or started but
				// not completed are stopped.
				if (concreteInstance.getTime_completed() == 0
						&& (concreteInstance.getTime_started() > 0 || concreteInstance.getTime_queued() > 0)) {
					executionGraphController.stopJob(concreteInstance.getJobId());
				}
				InstanceDAO.deleteOutputFiles(eReq, session.getUsername(), instance.getId());
				InstanceDAO.reset(eReq);
				InstanceDAO.deleteErrors(eReq, instance.getId());
			}
			if (eNode instanceof ExecutableNode) {
				((ExecutableNode) eNode).resetInstanceDone(ni.getInstance());
			}
			// Node-level state is reset once per node, even when several of its instances are
			// restarted.
			if (!processedNodes.contains(ni.getNode())) {
				ExecutionGraphState execGraphState = executionGraphController.getExecutionGraphState(iteration);
				execGraphState.resetRunningNode(ni.getNode());
				// the node's error of its failed run goes; a failure of the new run records it again
				NodeDAO.deleteErrors(eNode.createEntityRequest());
				eNode.stop();
				if (eNode instanceof ExecutableNode) {
					ExecutableNode execNode = (ExecutableNode) eNode;
					execNode.setRestarted(true);
					execNode.resetInstanceDone(ni.getInstance());
				}
				processedNodes.add(ni.getNode());
			}
		}
	}

	/**
	 * Used to create the instance list which will be set into the regenerated graph for those instances
	 * 
	 * @param nodeInstances
	 *            the list of node instances to restart
	 * @param moduleInstances
	 *            the list of nodes and their instances
	 */
	private void mapModuleInstances(Set<NodeInstance> nodeInstances, Map<String, List<Integer>> moduleInstances) {
		for (NodeInstance ni : nodeInstances) {
			ExecutionNode enode = executionGraphController.getNode(ni.getNode());
			if (enode instanceof ExecutableNode) {
				ExecutableNode execNode = (ExecutableNode) enode;
				execNode.setRestarting(true);
			}
			// Instances are appended per node without a uniqueness check, so the same number can
			// appear twice in a list.
			List<Integer> l = moduleInstances.get(ni.getNode());
			if (l == null) {
				l = new LinkedList<Integer>();
			}
			l.add(ni.getInstance());
			moduleInstances.put(ni.getNode(), l);
		}
	}

	/**
	 * Restarts a list of instances and their dependent instances
	 */
	private void restartInstances() {
		Set<NodeInstance> currentNodeInstances = new HashSet<NodeInstance>();
		Set<NodeInstance> dependentInstances = new HashSet<NodeInstance>();
		Map<String, List<Integer>> moduleInstances = new HashMap<String, List<Integer>>();
		List<Integer> list = new LinkedList<Integer>();
		list.addAll(instances);
		moduleInstances.put(restartingNode.getName(), list);
		EntityRequest eReq = restartingNode.createEntityRequest();
		for (int instance : instances) {
			// The same request is reused, with only the instance number changed on each pass.
			eReq.setInstance(instance);
			dependentInstances.addAll(DependencyDAO.getInstanceDependents(eReq, 1));
			currentNodeInstances.add(new NodeInstance(restartingNode.getName(), restartingNode.getNodeType(), instance,
					0));
		}

		// Order matters: mark nodes restarting, reset instances, clear stream files of the
		// requested instances, notify, resubmit, and only then clear the dependents' stream files.
		mapModuleInstances(currentNodeInstances, moduleInstances);
		mapModuleInstances(dependentInstances, moduleInstances);
		resetInstances(currentNodeInstances);
		resetInstances(dependentInstances);
		removeFilesInstanceRestart(currentNodeInstances);
		executionManager.sendRestartInstanceResponseUpdate(session.getId(), moduleInstances);
		resubmit();
		removeFilesInstanceRestart(dependentInstances);
	}

	/**
	 * Submits the restarting node again, or starts the recreated graph
	 */
	private void resubmit() {
		// An existing node is resubmitted on its own in the same iteration; a rebuilt graph is
		// started as a whole.
		if (!newGraph) {
			List<ExecutionNode> nlist = new LinkedList<ExecutionNode>();
			nlist.add(restartingNode);
			executionGraphController.submitNodes(nlist, iteration);
			executionManager.sendStatusUpdate(session.getId());
		} else {
			executionGraphController.start();
		}
	}

	/**
	 * deletes the stream files of the given node instances
	 * 
	 * @param nodeInstances
	 *            the list of node instances
	 */
	private void removeFilesInstanceRestart(Set<NodeInstance> nodeInstances) {
		for (NodeInstance ni : nodeInstances) {
			deleteStreamFiles(ni.getNode(), ni.getInstance());
			ExecutionNode enode = executionGraphController.getNode(ni.getNode());
			if (enode instanceof ExecutableNode) {
				ExecutableNode execNode = (ExecutableNode) enode;
				execNode.setRestarted(true);
			}
		}
	}

	/**
	 * Handles the restart routine
	 */
	@Override
	public void run() {
		if (failedOnly) {
			// With failedOnly, the caller's instances are replaced by the node's instances in
			// state 4. The list is never null here, so this path always takes restartInstances,
			// even when nothing matches.
			instances = new LinkedList<Integer>();
			EntityRequest eReq = restartingNode.createEntityRequest();
			// only instances in the failed state
			eReq.setState(InstanceRAM.STATE_FAILED);
			for (InstanceRAM ins : InstanceDAO.getInstances(eReq, false)) {
				instances.add(ins.getNumber());
			}
		}
		if (instances == null) {
			restartNode();
		} else {
			restartInstances();
		}
	}

	/**
	 * Deletes the streams belonging to an instance of a node, or to all its instances
	 * 
	 * @param nodeId
	 *            the node name
	 * @param instance
	 *            the instance, or null for all instances
	 */
	private void deleteStreamFiles(String nodeId, Integer instance) {
		// Without a base path, no files are deleted.
		if (basepath == null) {
			return;
		}

		StringBuilder delSB = new StringBuilder();
		String instanceStr = "*";
		if (instance != null) {
			// For node n and instance 3 the pattern is basepath + streams/n_3.*; with a null
			// instance it is streams/n_*, which covers every instance.
			instanceStr = String.valueOf(instance) + ".*";
		}
		String streampath = basepath + "streams" + File.separator + nodeId + "_" + instanceStr;
		delSB.append(streampath).append(" ");
		NativeCalls.deleteFileSync(delSB.toString(), username);
	}

	/**
	 * moves the output files of the node aside and deletes them
	 * 
	 * @param nodeId
	 *            the name of the node who's files needs to be deleted
	 */
	private void deleteOutputFiles(String nodeId) {
		if (basepath == null) {
			return;
		}

		StringBuilder filesSB = new StringBuilder();
		StringBuilder mvDestSB = new StringBuilder();
		// For node n, the files basepath + n.* are moved into the directory basepath +
		// n_toBeDeleted, which is then deleted.
		String streampath = basepath + nodeId;
		filesSB.append(streampath).append(".*").append(" ");
		mvDestSB.append(streampath).append("_toBeDeleted");
		List<String> paths = new LinkedList<String>();
		paths.add(filesSB.toString());
		NativeCalls.makeDir(mvDestSB.toString(), username);
		NativeCalls.move(paths, mvDestSB.toString(), username);
		NativeCalls.deleteFile(new File(mvDestSB.toString()), username);
	}
}
