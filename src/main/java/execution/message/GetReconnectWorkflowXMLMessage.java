package execution.message;

import messaging.AbstractMessage;

/**
 * Asks an execution node for a workflow's XML so a client can reconnect to it.
 */
public class GetReconnectWorkflowXMLMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String sessionID;
	private final String requestor;
	private final String communicatorID;
	private final String fileName;

	/**
	 * A message to request an XML representation of a workflow from an execution node
	 * @param source - the source of the message
	 * @param sink - the sink of the message
	 * @param sessionID - the sessionID
	 * @param communicatorID - the communicatorID
	 * @param requestor - the requestor of the message
	 * @param fileName - the file name
	 */
	public GetReconnectWorkflowXMLMessage(String source, String sink, String sessionID, String communicatorID, String requestor, String fileName) {
		super(source, sink, "reconnectXML");
		// No field is checked; any of the four may be null.
		this.sessionID = sessionID;
		this.requestor = requestor;
		this.communicatorID = communicatorID;
		this.fileName = fileName;
	}

	/**
	 * Get the sessionID
	 * @return sessionID
	 */
	public String getSessionID() {
		return sessionID;
	}

	/**
	 * Get the requestor
	 * @return requestor
	 */
	public String getRequestor() {
		return requestor;
	}

	/**
	 * The reply message carries this ID and the file name back unchanged.
	 */
	public String getCommunicatorID() {
		return communicatorID;
	}

	public String getFileName() {
		return fileName;
	}

}
