/*
 * Adds a web service call's result flag and initialization time to an instance record, and derives
 * its state from the times, checked from the latest stage to the earliest.
 */
package entity.ram;

/**
 * In memory (RAM) class for an instance of a web service node.
 */
public class WebServiceInstanceRAM extends InstanceRAM {
	private static final long serialVersionUID = 1L;
	/**
	 * "true" or "false", as the completion of the call records it: true for exit code 1, a call
	 * that failed.
	 */
	private String result;
	private long time_initialized;

	public WebServiceInstanceRAM() {
		super();
		this.nodeType = NodeRAM.TYPE_WEBSERVICE;
	}

	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public long getTime_initialized() {
		return time_initialized;
	}
	public void setTime_initialized(long time_initialized) {
		this.time_initialized = time_initialized;
	}

	/**
	 * Cancellation outranks completion, which counts as success unless the call failed.
	 */
	@Override
	public int getStatus() {
		int status = STATE_WAITING;
		if(time_cancelled > 0) {
			status = STATE_CANCELLED;
		} else if(time_completed > 0) {
			// Boolean.parseBoolean is true only for "true" in any letter case, so a null or any
			// other result counts as success.
			status = Boolean.parseBoolean(result) ? STATE_FAILED : STATE_SUCCESS;
		} else if(time_started > 0) {
			status = STATE_RUNNING;
		} else if(time_initialized > 0) {
			// An instance that was initialized but not started reports STATE_INITIALIZED; with no
			// time set it stays STATE_WAITING. Errors are not consulted here.
			status = STATE_INITIALIZED;
		}
		return status;
	}
}
