/*
 * In-memory record of one run of a concrete node, adding an exit code, a resubmission count, a job
 * id and four lifecycle timestamps to the fields it inherits. getStatus and isState derive state
 * purely from these values: a timestamp of zero means that stage has not been reached, and any
 * positive value means it has. Both constructors tag the instance with the concrete node type
 * code.
 */
package entity.ram;

public class ConcreteInstanceRAM extends InstanceRAM {
	private static final long serialVersionUID = 1L;
	/**
	 * Null until an exit code is recorded; getStatus and isState both treat a completed instance
	 * with a null code as neither success nor failure.
	 */
	private Integer exitCode;
	private Byte numResubmissions;
	private long time_initialized;
	private long time_backlogged;
	private long time_submitted;
	private long time_queued;
	private String jobId;

	public ConcreteInstanceRAM() {
		super();
		this.nodeType = NodeRAM.TYPE_CONCRETE;
	}
	public ConcreteInstanceRAM(String sessionId, String nodeName, int number,
			String command) {
		// Runs the no-argument constructor first so the node type code is set before the
		// identifying fields are assigned.
		this();
		this.sessionId = sessionId;
		this.nodeName = nodeName;
		this.number = number;
		this.command = command;
	}
	public Integer getExitCode() {
		return exitCode;
	}
	public void setExitCode(Integer exitCode) {
		this.exitCode = exitCode;
	}
	public Byte getNumResubmissions() {
		return numResubmissions;
	}
	public void setNumResubmissions(Byte numResubmissions) {
		this.numResubmissions = numResubmissions;
	}
	public long getTime_initialized() {
		return time_initialized;
	}
	public void setTime_initialized(long time_initialized) {
		this.time_initialized = time_initialized;
	}
	public long getTime_backlogged() {
		return time_backlogged;
	}
	public void setTime_backlogged(long time_backlogged) {
		this.time_backlogged = time_backlogged;
	}
	public long getTime_submitted() {
		return time_submitted;
	}
	public void setTime_submitted(long time_submitted) {
		this.time_submitted = time_submitted;
	}
	public long getTime_queued() {
		return time_queued;
	}
	public void setTime_queued(long time_queued) {
		this.time_queued = time_queued;
	}
	@Override
	public String getCommand() {
		return command;
	}
	@Override
	public void setCommand(String command) {
		this.command = command;
	}
	
	public String getJobId() {
		return jobId;
	}
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	@Override
	public int getStatus() {
		// Checks run from the most to the least advanced stage, so the first match wins, and a
		// non-empty errors collection overrides everything. Example: time_queued and time_started
		// both set with no completion yields STATE_RUNNING. A completion time with a null exitCode
		// does not count as finished and falls through to the started check. An instance with
		// every timestamp zero stays STATE_WAITING.
		int status = STATE_WAITING;
		if(errors != null && !errors.isEmpty()) {
			status = STATE_FAILED;
		} else if(time_cancelled > 0) {
			status = STATE_CANCELLED;
		} else if(time_completed > 0 && exitCode != null) {
			if(exitCode == 0)
				status = STATE_SUCCESS;
			else
				status = STATE_FAILED;
		} else if(time_started > 0) {
			status = STATE_RUNNING;
		} else if(time_queued > 0) {
			status = STATE_QUEUED;
		} else if(time_submitted > 0) {
			status = STATE_SUBMITTING;
		} else if(time_backlogged > 0) {
			status = STATE_BACKLOGGED;
		} else if(time_initialized > 0) {
			status = STATE_INITIALIZED;
		} 
		return status;
	}
	@Override
	public boolean isState(int state) {
		// Each case tests the timestamps directly rather than calling getStatus. STATE_FAILED here
		// looks only at completion and exit code, not at the errors collection. States not listed,
		// such as STATE_WAITING, return false.
		switch (state) {
		case STATE_FINISHED:
			return time_completed > 0;
		case STATE_NOTFINISHED:
			return time_completed == 0 && time_cancelled == 0;
		case STATE_RUNNING:
			return time_completed == 0 && time_cancelled == 0 && time_started > 0;
		case STATE_ALREADY_INITIALIZED:
			return time_initialized > 0;
		case STATE_FAILED:
			return time_completed > 0 && exitCode != null && exitCode != 0;
		case STATE_SUCCESS:
			return time_completed > 0 && exitCode != null && exitCode == 0;
		case STATE_QUEUED:
			return time_completed == 0 && time_started == 0 && time_cancelled == 0 && time_queued > 0;
		case STATE_BACKLOGGED:
			return time_completed == 0 && time_started == 0 && time_queued == 0 
			&& time_submitted == 0 && time_cancelled == 0 && time_backlogged > 0;
		case STATE_INITIALIZED:
			return time_completed == 0 && time_started == 0 && time_queued == 0 
			&& time_submitted == 0 && time_cancelled == 0 && time_backlogged == 0 && time_initialized > 0;
		// Narrower than the inherited case, because the instance must also have been queued.
		case STATE_ACTIVE:
			return time_completed == 0 && time_cancelled == 0 && time_queued > 0;
		case STATE_NOT_YET_QUEUED:
			return time_queued == 0 && time_cancelled == 0;
		case STATE_CANCELLED:
			return time_cancelled > 0;
		case STATE_SUBMITTING:
			return time_completed == 0 && time_started == 0 && time_queued == 0 
			&& time_submitted > 0 && time_cancelled == 0;
		case STATE_TRANSLATED:
			return command != null;
		default:
			return false;
		}
	}
}
