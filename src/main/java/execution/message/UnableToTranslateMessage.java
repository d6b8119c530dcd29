/*
 * A message of type unableToTranslate whose only payload is the failed session's id, read back
 * through getSessionId.
 */
package execution.message;

import messaging.AbstractMessage;

/**
 * Sent back when the workflow of a session could not be turned into an execution graph.
 */
public class UnableToTranslateMessage extends AbstractMessage {

	static final long serialVersionUID = 1L;

	private final String sessionId;

	public UnableToTranslateMessage(String source, String sink, String sessionId) {
		super(source, sink, "unableToTranslate");
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}
}
