package execution.runtime;

import data.LoopIterator;

import execution.node.ExecutableNode;

/**
 * Stores information about a RuntimeEngine's job. Makes it easier to keep
 * up with the number of current streams reading and so forth.
 * 
 */
public class RuntimeJob {

	private ExecutableNode execNode;
	private LoopIterator iterator;
	private Process process;
	private int instance;
	private int numStreamsReading;
	private boolean processDone;
	private boolean wasTerminated;
	private boolean wasPaused;
	
	/**
	 * Creates a RuntimeJob.
	 * @param execNode the node that created this job
	 * @param iterator the loop iterator of this job
	 * @param process the process associated with this job
	 * @param instance the instance that the node submitted
	 */
	public RuntimeJob(ExecutableNode execNode, LoopIterator iterator, Process process, int instance) {
		// The node and process are required. The iterator may be null.
		if(execNode == null) {
			throw new IllegalArgumentException();
		}
		if(process == null) {
			throw new IllegalArgumentException();
		}
		
		this.execNode = execNode;
		this.iterator = iterator;
		this.process = process;
		this.instance = instance;
		// Counts down with streamReaderDone. The process is destroyed only by the call that brings
		// this to zero once processDone() has been called.
		numStreamsReading = 3;
		processDone = false;
		wasTerminated = false;
		wasPaused = false;
	}	
	
	public ExecutableNode getExecutableNode() {
		return execNode;
	}

	public int getInstance() {
		return instance;
	}

	public LoopIterator getIterator() {
		return iterator;
	}
		
	public Process getProcess() {
		return process;
	}
	
	public boolean isProcessDone() {
		return processDone;
	}
	
	/**
	 * RuntimeStreamReader keeps polling until this is set, so readers normally finish after it.
	 */
	public void processDone() {
		processDone = true;
	}

	public void setTerminated(boolean wasTerminated) {
		this.wasTerminated = wasTerminated;
	}
	
	public void setPaused(boolean wasPaused) {
		this.wasPaused = wasPaused;
	}
	
	/**
	 * When a streamReader is done, calling this indicates that the stream is finished
	 * reading, will destroy the process if:
	 * 1) process is done
	 * 2) no stream is reading output
	 */
	public void streamReaderDone() {
		// The decrement and the zero check share the lock, so two readers finishing together
		// cannot both miss zero or both reach it.
		synchronized(this) {
			numStreamsReading--;
			
			if(numStreamsReading == 0 && processDone) {
				process.destroy();
			}
		}
	}
	
	public boolean wasTerminated() {
		return wasTerminated;
	}
	
	public boolean wasPaused() {
		return wasPaused;
	}
}
