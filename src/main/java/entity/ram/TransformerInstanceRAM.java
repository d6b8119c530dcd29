/*
 * Adds a transformer's exit code, result text and logs to an instance record, and derives its
 * state from these together with the inherited times and errors.
 */
package entity.ram;

/**
 * In memory (RAM) class for an instance of a transformer node.
 */
public class TransformerInstanceRAM extends InstanceRAM {
	private static final long serialVersionUID = 1L;
	private int exitCode;
	private String result;
	private String logs;

	public TransformerInstanceRAM() {
		super();
		// Sets the inherited node type so this record reports itself as a transformer node.
		this.nodeType = NodeRAM.TYPE_TRANSFORMER;
	}

	public int getExitCode() {
		return exitCode;
	}
	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public String getLogs() {
		return logs;
	}
	public void setLogs(String logs) {
		this.logs = logs;
	}

	/**
	 * As for concrete instances: errors first, then cancellation; a completed transformer
	 * succeeded when its exit code is 0.
	 */
	@Override
	public int getStatus() {
		int status = STATE_WAITING;
		if(errors != null && !errors.isEmpty()) {
			status = STATE_FAILED;
		} else if(time_cancelled > 0) {
			status = STATE_CANCELLED;
		} else if(time_completed > 0) {
			// Example: completed with exit code 2 gives STATE_FAILED and exit code 0 gives
			// STATE_SUCCESS; an instance with errors is failed even when it also has a cancel
			// time.
			if(exitCode == 0)
				status = STATE_SUCCESS;
			else
				status = STATE_FAILED;
		} else if(time_started > 0) {
			status = STATE_RUNNING;
		}
		return status;
	}
}
