package execution.message;

import java.util.List;

import messaging.AbstractMessage;

/**
 * Sent when an execution is refused. The session ID must be non-null; an empty one is allowed.
 */
public class ExecutionRefusedMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private String sessionId;

	/**
	 * Constructor for ExecutionRefusedMessage
	 * @param source - the source of the message
	 * @param sink - the sink of the message
	 * @param sessionId - the sessionID
	 */
	public ExecutionRefusedMessage(String source, String sink, String sessionId) {
		super(source,sink,"EXECUTION_EXECUTE_REFUSED");
		// The check can only follow the super call, which Java requires to come first.
		if(sessionId == null)
			throw new IllegalArgumentException("Session id can't be null");
		this.sessionId = sessionId;
	}

	/**
	 * A refusal that carries its reason, for the client to show, as its object.
	 */
	public ExecutionRefusedMessage(String source, String sink, String sessionId, String reason) {
		super(source, sink, "EXECUTION_EXECUTE_REFUSED", reason);
		if(sessionId == null)
			throw new IllegalArgumentException("Session id can't be null");
		this.sessionId = sessionId;
	}

	/**
	 * Constructor for ExecutionRefusedMessage
	 * @param source - the source of the message
	 * @param sinks - the sinks of the message
	 * @param sessionId - the sessionID
	 */
	public ExecutionRefusedMessage(String source, List<String> sinks, String sessionId) {
		// Same as the single-sink form, but addressed to several sinks at once.
		super(source, sinks, "EXECUTION_EXECUTE_REFUSED");
		if(sessionId == null)
			throw new IllegalArgumentException("Session id can't be null");
		this.sessionId = sessionId;
	}

	/**
	 * Get the sessionID
	 * @return sessionID
	 */
	public String getSessionId() {
		return sessionId;
	}
}
