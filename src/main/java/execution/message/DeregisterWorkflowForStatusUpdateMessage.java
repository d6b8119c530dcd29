package execution.message;

import messaging.AbstractMessage;

/**
 * Class used to deregister for collecting information about 
 * the status of a module execution.  In particular, the 
 * messages received about isLocal, the messages received 
 * about isRemote, and the notifications of when a module 
 * has finished or failed.
 */
public class DeregisterWorkflowForStatusUpdateMessage extends
		AbstractMessage {
	static final long serialVersionUID = 1L;
	/* The session ID of the workflow that has been executed */
	private final String sessionID;
	/* The requestor is just the name of the entity making the request */
	private final String requestor;

	/**
	 * This is the constructor to build a message for deregistering for
	 * the execution status.
	 * 
	 * @param source Name of server submitting request
	 * @param sink Name of server that should do collecting and holding
	 * @param sessionID Session ID of the workflow that was submitted
	 * @param requestor Name of entity making request
	 */
	public DeregisterWorkflowForStatusUpdateMessage(String source, String sink, String sessionID,
			String requestor)
	{
		// Type name given to AbstractMessage. Each message class here passes its own distinct
		// name, so a copied class must change it.
		super(source, sink, "deregisterWorkflowForStatusUpdates");
		// Only sessionID and requestor are carried. Both must be non-null and non-empty; a blank
		// value of either throws before any field is set.
		if ((sessionID == null) || sessionID.equals(""))
			throw new IllegalArgumentException ("SessionID can not be null or empty");
		
		if ((requestor == null) || requestor.equals(""))
			throw new IllegalArgumentException ("Requestor can not be null or empty");
		
		this.sessionID = sessionID;
		this.requestor = requestor;
	}

	public String getSessionID() {
		return sessionID;
	}
	
	public String getRequestor() {
		return requestor;
	}

}
