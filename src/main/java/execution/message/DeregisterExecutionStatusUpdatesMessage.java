package execution.message;

import messaging.AbstractMessage;

/**
 * Sent to the server holding the perspective, to stop status updates for one session to one node.
 * The type string must differ from the other message names.
 */
public class DeregisterExecutionStatusUpdatesMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	/* Session Id for execution request */
	private final String sessionId;
	/* Server name that submitted the request for perspective */
	private final String nodeName;
	/* Name of entity that made the request */
	private final String requestor;
	
	/**
	 * Constructor that performs sanity test on parameters
	 * Implements deregister for executing workflow on master
	 * MPJ Express server
	 * 
	 * @param source Name of server sending the request
	 * @param sink Name of server that has the perspective
	 * @param sessionId Session Id for workflow
	 * @param nodeName Name of server that submitted workflow
	 * @param requestor Name of entity that made the request
	 */
	public DeregisterExecutionStatusUpdatesMessage(String source, String sink,
			String sessionId, String nodeName, String requestor)
	{
		super(source, sink, "execStatusQueryDeregisterUpdates");
		
		// sessionId, requestor and nodeName must all be non-null and non-empty. They are checked
		// in this order, so the first failing one decides the exception text.
		if ((sessionId == null) || sessionId.equals(""))
				throw new IllegalArgumentException ("SessionID can not be null or empty");
		
		if ((requestor == null) || requestor.equals(""))
			throw new IllegalArgumentException ("Requestor can not be null or empty");
		
		if ((nodeName == null) || nodeName.equals(""))
			throw new IllegalArgumentException ("Node name can not be null or empty");
		
		this.nodeName = nodeName;
		this.sessionId = sessionId;
		this.requestor = requestor;
	}

	public String getNodeName() {
		return nodeName;
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public String getRequestor() {
		return requestor;
	}
}
