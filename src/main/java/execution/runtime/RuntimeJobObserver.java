package execution.runtime;

import execution.SubmitLock;
import execution.event.ExecutionListener;
import execution.node.ExecutionNode;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A thread that waits for a RuntimeJob's process to finish and reports the
 * completion of its instance.
 */
public class RuntimeJobObserver extends Thread {

	private Integer returnValue;
	private boolean threadComplete;
	private RuntimeJob job;
	private ExecutionListener executionListener;
	private RuntimeEngine engine;
	private SubmitLock submitLock;
	/**
	 * Creates a RuntimeJobObserver that will wait for the RuntimeJob's 
	 * process to finish and will obtain the return code.
	 * @param runtimeJob the execution's RuntimeJob
	 * @param executionListener the execution's listener
	 * @param engine the RuntimeEngine currently running the execution
	 * @param submitLock the execution's submitLock
	 */
	public RuntimeJobObserver(RuntimeJob runtimeJob, ExecutionListener executionListener, RuntimeEngine engine, SubmitLock submitLock) {
		if(runtimeJob == null) {
			throw new IllegalArgumentException("RuntimeJob can not be null");
		}
		if(executionListener == null) {
			throw new IllegalArgumentException("ExecutionListener can not be null");
		}
		if(engine == null) {
			throw new IllegalArgumentException("RuntimeEngine can not be null");
		}
		if(submitLock == null) {
			throw new IllegalArgumentException("SubmitLock can not be null");
		}
		
		this.job = runtimeJob;
		this.executionListener = executionListener;
		this.engine = engine;
		this.submitLock = submitLock;
		
		StringBuilder threadName = new StringBuilder();
		threadName.append("RuntimeJobObserver:");
		threadName.append(job.getExecutableNode().getName());
		threadName.append(":");
		threadName.append(job.getInstance());
		this.setName(threadName.toString());
	}
	
	@Override
	public void run() {
		// waitFor runs on its own thread so this thread can check once a second whether the job
		// may still run, and destroy the process if not.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {									
					// returnValue stays null if waitFor throws, and that null is passed to
					// fireInstanceCompleteEvent.
					returnValue = job.getProcess().waitFor();										
				}
				catch(InterruptedException ex) {											
					if(engine.notAllowedToRunJob(job.getExecutableNode())) {					
						// the thread was interrupted by the controller, so we don't really care
						return;
					}
					Logger.getLogger(RuntimeJobObserver.class.getName()).log(Level.SEVERE, null, ex);
					
					ExecutionNode execNode = job.getExecutableNode();
					String errMsg = "RuntimeJobObserver was interrupted while waiting for the job " +
						job.getExecutableNode().getName() + ":" + job.getInstance() + " to complete.";					
					execNode.fireErrorEvent(job.getIterator(), job.getInstance(), errMsg, ex);
				}
				catch(Exception ex) {
					if(engine.notAllowedToRunJob(job.getExecutableNode())) {					
						// the job was stopped, so there is nothing to report
						return;
					}
					Logger.getLogger(RuntimeJobObserver.class.getName()).log(Level.SEVERE, null, ex);
					
					ExecutionNode execNode = job.getExecutableNode();
					String errMsg = "Unknown exception occurred in the RuntimeJobObserver. Go " +
						"to 'Help->Report a Bug' to notify the developers of this issue.";					
					execNode.fireErrorEvent(job.getIterator(), job.getInstance(), errMsg, ex);
				}
						
				// Not reached when a catch block returns early because the job was stopped. The
				// polling loop then ends only through its own notAllowedToRunJob check.
				threadComplete = true;
			}
		};	
		t.setName(getName()+"_waiter");
		t.start();
		
		while(!threadComplete) {
			// loop and wait for the thread to complete, but check that the job should be
			// running and wasn't stopped
			if(engine.notAllowedToRunJob(job.getExecutableNode())) {
				// job should be stopped, interrupt the thread and stop this node's process
				t.interrupt();
				job.getProcess().destroy();
				break;
			}
			else {
				// sleep for a bit
				try {
					sleep(1000);
				} catch(Exception ex) { ex.printStackTrace(); }
			}
		}	
				
		// Runs whether the waiter finished or the job was stopped. Readers stop after draining,
		// and the last one destroys the process.
		job.processDone();
		// remove the job from the engine's activeJobs collection
		engine.removeActiveJob(job);		
		
		// release the execution lock for this job
		submitLock.releaseExecutionLock();
		
		// The execution lock is already released above, so paused and stopped jobs free it too but
		// report no completion.
		if(job.wasPaused() || job.wasTerminated()) {
			return;
		}
		// Checked again because the job may have been stopped while waiting.
		if(engine.notAllowedToRunJob(job.getExecutableNode())) {			
			// A problem occurred with the workflow, don't notify the workflow since it is gone
			return;
		}		
		// notify the node that its instance has completed
		job.getExecutableNode().fireInstanceCompleteEvent(job.getIterator(), job.getInstance(), returnValue);

	}
	
}
