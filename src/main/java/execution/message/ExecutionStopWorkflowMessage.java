package execution.message;

import messaging.AbstractMessage;

/**
 * Asks for the running workflow with this session ID to stop.
 */
public class ExecutionStopWorkflowMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String sessionId;

	/**
	 * Constructor for a message to stop an executing workflow
	 * @param source - the source of the message
	 * @param sink - the sink of the message
	 * @param sessionId - the sessionID of the workflow
	 */
	public ExecutionStopWorkflowMessage(String source, String sink, String sessionId) {
		super(source, sink, "stopExecutingWorkflow");
		// Only null is rejected; an empty session ID is accepted.
		if(sessionId == null)
			throw new IllegalArgumentException("Session ID can not be null");
		this.sessionId = sessionId;
	}

	/**
	 * Get the session ID of the workflow that is executing
	 * @return sessionID of the executing workflow
	 */
	public String getSessionId(){
		return sessionId;
	}

}
