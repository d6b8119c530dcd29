/*
 * Message of type "registerWorkflowForStatusUpdates" that pairs a session id with the requestor
 * asking for status updates on that session.
 */
package execution.message;

import messaging.AbstractMessage;

public class RegisterWorkflowForStatusUpdateMessage extends AbstractMessage {
    static final long serialVersionUID = 1L;
    private final String sessionId;
    private final String requestor;

    public RegisterWorkflowForStatusUpdateMessage(String source, String sink, String sessionId, String requestor) {
        super(source, sink, "registerWorkflowForStatusUpdates");

        // Both ids must be non-null and non-empty; the session id is checked first, so when both
        // are invalid the exception names the session id.
        if (sessionId == null || sessionId.equals("")) {
            throw new IllegalArgumentException("SessionID can not be null or empty");
        }
        if (requestor == null || requestor.equals("")) {
            throw new IllegalArgumentException("Requestor can not be null or empty");
        }

        this.sessionId = sessionId;
        this.requestor = requestor;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRequestor() {
        return requestor;
    }
}
