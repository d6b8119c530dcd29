package execution.message;

import messaging.AbstractMessage;

/**
 * Reply to a session ID request. It carries the same temp key so the requester can match the two.
 */
public class ExecutionSessionIdResponseMessage extends AbstractMessage {

	static final long serialVersionUID = 1L;
	private final String tempKey;
	private final String sessionId;

	/**
	 * Constructor for the ExecutionSessionIdResponseMessage
	 * @param source - source of the request
	 * @param sink - sink of the request
	 * @param tempKey - tempKey (links to request)
	 * @param sessionId - sessionID of the workflow
	 */
	public ExecutionSessionIdResponseMessage(String source, String sink, String tempKey, String sessionId) {
		super(source, sink, "sessionIdResponse");
		if(tempKey == null || tempKey.equals(""))
			throw new IllegalArgumentException("Temp Key can not be null or empty");
		this.tempKey = tempKey;
		// Unchecked here; both factory methods reject a null or empty session ID before building
		// this message.
		this.sessionId = sessionId;
	}

	/**
	 * Get the tempKey
	 * @return tempKey
	 */
	public String getTempKey() {
		return tempKey;
	}

	/**
	 * Get the sessionID
	 * @return sessionID
	 */
	public String getSessionId() {
		return sessionId;
	}
}
