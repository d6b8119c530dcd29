/*
 * Immutable record of a workflow submission. The constructor copies the session ID, workflow XML,
 * unmodified XML, username, requestor, file name, email and web client ID out of an
 * ExecuteWorkfowOnServerMessage and pairs them with a communicator ID passed in separately; the
 * getters return those values.
 */
package messaging;

import execution.message.ExecuteWorkfowOnServerMessage;

public class SubmitWorkflowMessage {

    private final String sessionID;
    private final String workflowXML;
    private final String unmodifiedXML;
    private final String username;
    private final String communicatorID;
    private final String requestor;
    private final String fileName;
    private final String email;
    private final String webClientID;


    /**
     * ewosm must not be null, since every field except communicatorID is read from it; each value
     * is read once here, so later changes to ewosm do not reach this object.
     */
    public SubmitWorkflowMessage( String communicatorID, ExecuteWorkfowOnServerMessage ewosm ) {

        sessionID = ewosm.getSessionId();
        workflowXML = ewosm.getWorkflowXML();
        unmodifiedXML = ewosm.getUnmodifiedXML();
        username = ewosm.getUsername();
        this.communicatorID = communicatorID;
        requestor = ewosm.getRequestor();
        fileName = ewosm.getFileName();
        email = ewosm.getEmail();

        webClientID = ewosm.getWebClientID();
    }

    public String getCommunicatorID() {
        return communicatorID;
    }

    public String getEmail() {
        return email;
    }

    public String getFileName() {
        return fileName;
    }

    public String getRequestor() {
        return requestor;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getUnmodifiedXML() {
        return unmodifiedXML;
    }

    public String getUsername() {
        return username;
    }

    public String getWorkflowXML() {
        return workflowXML;
    }

    public String getWebClientID() {
        return webClientID;
    }
}
