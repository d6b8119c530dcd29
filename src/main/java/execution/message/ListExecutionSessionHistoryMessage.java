/*
 * Asks for the list of execution sessions on behalf of a requestor, optionally limited to sessions
 * that have not finished. Only the requestor is validated, and every field is final and set once
 * in the constructor.
 */
package execution.message;

import messaging.AbstractMessage;

public class ListExecutionSessionHistoryMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String requestor;
	private final String communicatorID;
	private final boolean notFinishedOnly;
	
	public ListExecutionSessionHistoryMessage(String source, String sink, String requestor, String communicatorID, boolean notFinishedOnly) {
		super(source, sink, "listSessionHistory");
		if(requestor == null || requestor.equals(""))
			throw new IllegalArgumentException("requestor can not be null or empty");
		this.requestor = requestor;
		// The communicator ID is not checked and may be null or empty.
		this.communicatorID = communicatorID;
		this.notFinishedOnly = notFinishedOnly;
	}

	public String getRequestor() {
		return requestor;
	}

	public String getCommunicatorID() {
		return communicatorID;
	}

	public boolean isNotFinishedOnly() {
		return notFinishedOnly;
	}
}
