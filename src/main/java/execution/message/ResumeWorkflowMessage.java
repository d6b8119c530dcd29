package execution.message;

import messaging.AbstractMessage;

/**
 * Asks for a paused workflow of one session to resume.
 */
public class ResumeWorkflowMessage extends AbstractMessage {
    static final long serialVersionUID = 1L;

    private final String sessionID;

    /**
     * Create a new Resume Workflow Message for the indicated session.
     *
     */
    public ResumeWorkflowMessage(String source, String sink, String sessionID) {
        super(source, sink, "resumeWorkflow");

        // Rejects null and "", as PauseWorkflowMessage does.
        if (sessionID == null || sessionID.equals("")) {
            throw new IllegalArgumentException("sessionID can not be null or empty");
        }

        this.sessionID = sessionID;
    }

    /**
     * Returns the session id
     *
     * @return The session id
     */
    public String getSessionID() {
        return this.sessionID;
    }

}
