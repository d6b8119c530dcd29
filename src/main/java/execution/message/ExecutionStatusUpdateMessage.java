package execution.message;

import messaging.AbstractMessage;

/**
 * Pushes a workflow's status as XML to a chosen sink.
 */
public class ExecutionStatusUpdateMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String workflowStatusXML;
	private final String sessionId;

	/**
	 * A Message with the current status of an execution
	 * @param source - the source of the message
	 * @param sink - the sink of the message
	 * @param sessionId - the sessionID of the execution workflow
	 * @param workflowStatusXML - the workflow status of the execution in XML format
	 */
	public ExecutionStatusUpdateMessage(String source, String sink, String sessionId, String workflowStatusXML) {
		super(source, sink, "statusUpdate");
		// Neither field is checked, so both may be null; the factory adds no checks either.
		this.sessionId = sessionId;
		this.workflowStatusXML = workflowStatusXML;
	}

	 /**
	  * Get the workflow status of the execution in XML format
	  * @return status of the execution in XML format
	  */
	public String getWorkflowStatusXML() {
		return workflowStatusXML;
	}

	 /**
	  * Get the sessionID of the execution
	  * @return sessionID of the execution
	  */
	public String getSessionId() {
		return sessionId;
	}
}
