/*
 * Message of type "pauseWorkflow" that names one execution session by its id and cannot be changed
 * once built.
 */
package execution.message;

import messaging.AbstractMessage;

public class PauseWorkflowMessage extends AbstractMessage {
    static final long serialVersionUID = 1L;

    private final String sessionID;

    /**
     * Create a new Pause Workflow Message for the indicated session.
     *
     */
    public PauseWorkflowMessage(String source, String sink, String sessionID) {
        super(source, sink, "pauseWorkflow");

        // A null or empty id throws IllegalArgumentException, so every built message holds a
        // non-empty session id.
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

    @Override
    public String toString() {
        // Appends to the parent's text, so the result is the base description followed by "Session
        // ID: " plus the id and a newline.
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("Session ID: ");
        sb.append(getSessionID());
        sb.append("\n");
        return sb.toString();
    }
}
