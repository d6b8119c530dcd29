package execution.controllers;

import data.LoopIterator;

import execution.SchedulerCommand;
import execution.event.ExecutionListener;
import execution.node.ExecutionNode;

/**
 * Controllers are also execution listeners, so the nodes they submit report their events back to
 * the same object that queued them.
 */
public interface ExecutionController extends ExecutionListener {

	/**
	 * Gets the user id who is running the workflow
	 * 
	 * @return the unique id of the user
	 */
	public String getUsername();

	/**
	 * Puts the command on the queue to be processed/excuted
	 * 
	 * @param command
	 *            the command to process/execute
	 * @throws InterruptedException
	 *             if there is a condition with the queue
	 */
	public void putCommand(SchedulerCommand command) throws InterruptedException;

	/**
	 * Shuts down the controller
	 * 
	 * @param stopExecutionBridge
	 *            whether to stop the execution bridge as well
	 */
	public void shutdownController(boolean stopExecutionBridge);

	/**
	 * Runs the controller
	 */
	public void start();

	/**
	 * Resets the execution controller
	 */
	public void resetWorkflow();

	/**
	 * Stops the execution controller
	 */
	public void stopWorkflow();

	/**
	 * Pauses the workflow
	 */
	public void pauseWorkflow();

	/**
	 * Retrieves the particular node and submits it to execution
	 * 
	 * @param executionNode
	 *            the node to be executed
	 * @param iterator
	 *            the loop iterator associated with the node
	 */
	public void submitNodeCommand(ExecutionNode executionNode, LoopIterator iterator);

	/**
	 * Used to set whether the post run execution routines need to run or not. Needed when restarting jobs or between
	 * job instances
	 * 
	 * @param b
	 *            indicate whether silent post run is on or not
	 */
	public void setSilentPostRun(boolean b);
}
