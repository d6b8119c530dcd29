/*
 * Message of type "remapExecution" that ties an execution session id to a communicator id; both
 * are fixed at construction.
 */
package execution.message;

import messaging.AbstractMessage;

public class RemapExecutionMessage extends AbstractMessage {
    static final long serialVersionUID = 1L;

    private final String sessionId;
    private final String communicatorID;

    public RemapExecutionMessage(String source, String sink, String sessionId, String communicatorID) {
        super(source, sink, "remapExecution");

        // A null or empty value for either id throws IllegalArgumentException; the session id is
        // checked first, so its error is the one raised when both fail.
        if (sessionId == null || sessionId.equals("")) {
            throw new IllegalArgumentException("SessionID can not be null or empty");
        }

        if (communicatorID == null || communicatorID.equals("")) {
            throw new IllegalArgumentException("CommunicatorID can not be null or empty");
        }

        this.sessionId = sessionId;
        this.communicatorID = communicatorID;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getCommunicatorID() {
        return communicatorID;
    }

}
