package execution.runtime;

import data.LoopIterator;

import entity.EntityRequest;
import entity.dao.InstanceDAO;
import entity.dao.SessionDAO;
import entity.ram.InstanceRAM;

import execution.AbstractScheduler;
import execution.command.RuntimeExecuteNodeCommand;
import execution.event.ExecutionListener;
import execution.event.NodeEvent;
import execution.node.ExecutableNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Constants;

import ui.gui.PipelineFrame;
import ui.gui.workflow.WorkflowArea;
import ui.gui.workflow.WorkflowGUI;

/**
 *	
 *  Handles submitting jobs to the os and keeps track of the active jobs.
 */
public class RuntimeEngine extends AbstractScheduler {
	
	/**
	 * Needed for finding the workflows that belong to a session
	 */
	private WorkflowArea workflowArea;
	private final List<RuntimeJob> activeJobs;
	private boolean usePrivilegeEscalation;
	
	/**
	 * Constructs a RuntimeEngine
	 * @param usePrivilegeEscalation whether or not priviledge escalation is being used (run as another user)
	 * @param sessionId the current session
	 */
	public RuntimeEngine(boolean usePrivilegeEscalation, String sessionId) {
		super();
		
		// Each single call is synchronized, but iteration still needs an explicit lock on
		// activeJobs, as removeAllJobs and removeJobsByNode take.
		this.activeJobs = Collections.synchronizedList(new LinkedList<>());
		if(sessionId == null) {
			throw new IllegalArgumentException("Session ID can not be null");
		}

		PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();
		
		// workflowArea is set only in GUI mode outside the server and stays null otherwise.
		// notAllowedToRunJob returns before using it in server and CLI modes.
		if(!Constants.isServer() && Constants.isGUI()) {
			this.workflowArea = mainFrame.getWorkflowArea();
		}
		this.usePrivilegeEscalation = usePrivilegeEscalation;
                setName("RuntimeEngine:"+sessionId);
	}
	
	public void addActiveJob(RuntimeJob runtimeJob)
	{		
		synchronized (activeJobs) {
			this.activeJobs.add(runtimeJob);
		}		
	}

	/**
	 * Runs every instance of the node as one command. If the count of instances in state 50
	 * already equals the cardinality, the node is reported complete and nothing is queued.
	 */
	public void execute(ExecutableNode en, LoopIterator iterator, ExecutionListener executionListener) {
            // If every instance of the node has already finished, report the node as complete
            if(SessionDAO.exists(en.getSessionId()) && en instanceof ExecutableNode)
            {
                EntityRequest eReq = en.createEntityRequest();
                eReq.setState(InstanceRAM.STATE_FINISHED);
                int numFinishedInstances = InstanceDAO.getNumInstances(eReq);
                    if(numFinishedInstances == en.getCardinality()) {
                    // The state filter is cleared so the request passed to nodeComplete covers the
                    // node rather than only that state.
                    eReq.setState(null);
                    executionListener.nodeComplete(eReq);
                    return;
                }
            }
		try {
                    int numInstance = en.getCardinality();
                    List<Integer> initializingInstances = new ArrayList<>();
                    // Instance numbers are 1-based. Instances that completed before a restart, or
                    // were cancelled, are left out.
                    for (int i = 1; i <= numInstance; i++) {
                        if (en.needsRunning(i)) {
                            initializingInstances.add(i);
                        }
                    }

                    en.fireInstancesEvent(NodeEvent.TYPE.INIT, iterator, initializingInstances);
                    // Instance -1 marks a command that covers the whole node rather than one
                    // instance.
                    RuntimeExecuteNodeCommand ecc = new RuntimeExecuteNodeCommand(en, this, executionListener, usePrivilegeEscalation, iterator, -1);
                    putCommand(ecc);
		}
		catch(Exception e) {
			// Submission failures are reported through the node and logged, never thrown to the
			// caller.
			en.fireErrorEvent(iterator, "Error occurred while attempting to submit " +
				en.getName() + " to the RuntimeEngine.", e);
			Logger.getLogger(RuntimeEngine.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	/**
	 * Runs one instance and skips the completed-instance check done by the whole-node form.
	 */
	public void execute(ExecutableNode en, LoopIterator iterator, ExecutionListener executionListener, int instance) {
            try {
                    en.fireInstanceEvent(NodeEvent.TYPE.INIT, iterator, instance);
                    RuntimeExecuteNodeCommand ecc = new RuntimeExecuteNodeCommand(
                        en, this, executionListener, usePrivilegeEscalation, iterator, instance);
                    putCommand(ecc);
            }
            catch(Exception e) {
                    Logger.getLogger(RuntimeEngine.class.getName()).log(Level.SEVERE, null, e);
                    String errMsg = "Error occurred while attempting to submit " +
                            en.getName() + " instance "+instance+" to the RuntimeEngine.";
                    en.fireErrorEvent(iterator, instance, errMsg);
            }
	}
	
	/**
	 * Whether or not a job that belongs to a node is not allowed to run.
	 * @param node the node whose job to check
	 * @return whether or not the job is not allowed to run
	 */
	public boolean notAllowedToRunJob(ExecutableNode node) {
		// If this is the server or if this is being run from the CLI this will
		// always return false.
		if(Constants.isServer() || Constants.isCLI()) {
			// these modes aren't connected to a workflowArea
			return false;
		}
		
		WorkflowGUI workflow = workflowArea.getWorkflowBySessionKey(node.getSessionId());
		if(workflow == null) {
			return false;
		}
		return false;
	}
	
	/**
	 * Stops and removes all active jobs, marking each one as paused or
	 * terminated.
	 * @param isPause whether the jobs are being paused rather than terminated
	 */
	public void removeAllJobs(boolean isPause) {
		synchronized(activeJobs) {
			// The flag is set before destroy, so the observer woken by the process exiting already
			// sees that a paused job must not report completion.
			for(RuntimeJob job : activeJobs) {
				if(isPause)
					job.setPaused(true);
				else
					job.setTerminated(true);
				
				destroy(job);
			}
			activeJobs.clear();
		}
	}
	
	public void removeJobsByNode(String nodeName) {
		// Matches are collected and removed after the loop, because removing while iterating the
		// list would fail.
		List<RuntimeJob> toDel = new LinkedList<>();
		synchronized(activeJobs) {
			for(RuntimeJob job : activeJobs) {
				// Matches by node name only, so every instance and iteration of that node is
				// stopped.
				if(job.getExecutableNode().getName().equals(nodeName)) {
					job.setTerminated(true);
					destroy(job);
					toDel.add(job);
				}
			}
			activeJobs.removeAll(toDel);
		}
	}
	
	/**
	 * Stops the job whose process has the given id (the job id of a local instance), and the
	 * processes it started.
	 * @param jobId the process id
	 */
	public void removeJob(String jobId) {
		synchronized(activeJobs) {
			for(RuntimeJob job : activeJobs) {
				if(String.valueOf(job.getProcess().pid()).equals(jobId)) {
					job.setTerminated(true);
					destroy(job);
					activeJobs.remove(job);
					return;
				}
			}
		}
	}

	/**
	 * Ends a job's process; a shell's children end with it.
	 */
	private static void destroy(RuntimeJob job) {
		for(Iterator<ProcessHandle> it = job.getProcess().descendants().iterator(); it.hasNext();)
			it.next().destroy();
		job.getProcess().destroy();
	}

	/**
	 * Removes an active job from the activeJobs  LinkedList.
	 * @param runtimeJob the job to remove
	 */
	public void removeActiveJob(RuntimeJob runtimeJob) {		
		synchronized(activeJobs) {
			activeJobs.remove(runtimeJob);
		}		
	}	
	
	/**
	 * Shutdown the RuntimeEngine
	 * @param isPause whether or not this workflow was paused
	 */
	public void shutdown(boolean isPause) {
		shutdownScheduler();
		
		// Each destroyed job's observer returns its own permit; the process-wide limit is shared
		// with other sessions and is left as it is.
		removeAllJobs(isPause);
	}
		
}
