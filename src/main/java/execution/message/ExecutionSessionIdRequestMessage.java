package execution.message;

import messaging.AbstractMessage;

/**
 * Asks for a session ID, using a temp key to match the reply to this request.
 */
public class ExecutionSessionIdRequestMessage extends AbstractMessage {

	static final long serialVersionUID = 1L;
	private final String tempKey;
	private String requestor;

	/**
	 * Constructor for ExecutionSessionIdRequestMessage
	 * @param source - the source of hte message
	 * @param sink - the sink of the messasge
	 * @param tempKey - the tempKey (to link this message to the response message)
	 * @param requestor - the requestor of the request
	 */
	public ExecutionSessionIdRequestMessage(String source, String sink, String tempKey, String requestor) {
		super(source, sink, "sessionIdRequest");
		if(tempKey == null || tempKey.equals(""))
			throw new IllegalArgumentException("Temp Key can not be null or empty");
		// The requestor is stored unchecked and may be null or empty.
		this.requestor = requestor;
		this.tempKey = tempKey;
	}

	/**
	 * Get the requestor of the request
	 * @return requestor
	 */
	public String getRequestor() {
		return requestor;
	}

	/**
	 * Get the tempKey
	 * @return tempKey
	 */
	public String getTempKey() {
		return tempKey;
	}

}
