/*
 * Carries a workflow's XML back to the requesting manager for a reconnect, echoing the session ID,
 * communicator ID, requestor and file name. No constructor argument is checked, and the workflow
 * XML is the only field that can change after construction.
 */
package execution.message;

import messaging.AbstractMessage;

public class GetReconnectWorkflowXMLReplyMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String requestor;
	private final String communicatorID;
	private final String fileName;
	private final String sessionID;
	private String workflowXML;

	public GetReconnectWorkflowXMLReplyMessage(String source, String sink, String sessionID, String communicatorID, String requestor, String fileName, String workflowXML) {
		super(source, sink, "reconnectXMLReply");
		this.sessionID = sessionID;
		this.requestor = requestor;
		this.communicatorID = communicatorID;
		this.fileName = fileName;
		this.workflowXML = workflowXML;
	}

	public String getWorkflowXML() {
		return workflowXML;
	}

	/**
	 * Replaces the XML carried by this message; the other fields stay as set when it was built.
	 */
	public void setWorkflowXML(String xml){
		this.workflowXML = xml;
	}

	public String getSessionID() {
		return sessionID;
	}

	public String getRequestor() {
		return requestor;
	}

	public String getCommunicatorID() {
		return communicatorID;
	}

	public String getFileName() {
		return fileName;
	}
}
