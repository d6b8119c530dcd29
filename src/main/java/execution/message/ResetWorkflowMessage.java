package execution.message;

import messaging.AbstractMessage;

/**
 * Asks for the workflow of one session to be reset.
 */
public class ResetWorkflowMessage extends AbstractMessage {
    static final long serialVersionUID = 1L;

    private final String sessionId;

    /**
     * Constructor creating a reset workflow message
     */
    public ResetWorkflowMessage(String source, String sink, String sessionID) {
        super(source, sink, "resetWorkflow");

        // Rejects null and "". Note the stored field is sessionId while the parameter is
        // sessionID.
        if (sessionID == null || sessionID.equals("")) {
            throw new IllegalArgumentException("SessionID can not be null or empty");
        }

        this.sessionId = sessionID;
    }

    /**
     * Returns the corresponding session id
     *
     * @return The session id for which this reset workflow message is related to
     */
    public String getSessionId() {
        return this.sessionId;
    }

}
