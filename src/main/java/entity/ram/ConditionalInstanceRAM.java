/*
 * In-memory record of one run of a conditional node, whose boolean result decides its final status
 * once it completes; state tests other than getStatus come from the inherited isState.
 */
package entity.ram;

public class ConditionalInstanceRAM extends InstanceRAM {
	private static final long serialVersionUID = 1L;
	private boolean result;
	
	public ConditionalInstanceRAM() {
		super();
		this.nodeType = NodeRAM.TYPE_CONDITIONAL;
	}

	public ConditionalInstanceRAM(String sessionId, String nodeName, int number,
			String command) {
		this();
		this.sessionId = sessionId;
		this.nodeName = nodeName;
		this.number = number;
		this.command = command;
	}

	public boolean getResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}
	
	@Override
	public int getStatus() {
		int status = STATE_WAITING;
		// Cancellation wins over completion, and a completed instance reports STATE_TRUE or
		// STATE_FALSE from result, never success or failure.
		if(time_cancelled > 0) {
			status = STATE_CANCELLED;
		} else if(time_completed > 0) {
			if(result)
				status = STATE_TRUE;
			else
				status = STATE_FALSE;
		} else if(time_started > 0) {
			status = STATE_RUNNING;
		} 
		return status;
	}

}
