package execution.message;

import entity.EntityRequest;

import messaging.AbstractMessage;

/**
 * Asks for execution status, either for one node or for a whole session.
 */
public class ExecutionStatusQueryMessage extends AbstractMessage {

	static final long serialVersionUID = 1L;
	private final String requestor;
	private EntityRequest eReq;

	/**
	 * Constructor for ExecutionStatusQueryMessage (a request for the execution status of an execution workflow on a node)
	 * @param source - soruce of the message
	 * @param sink - sink of the message
	 * @param eReq - an Entity request object for the execution node
	 * @param requestor - the requestor of the message
	 */
	public ExecutionStatusQueryMessage(String source, String sink, EntityRequest eReq, String requestor) {
		super(source, sink, "execStatusQuery");
		// Checked before getNodeName, so a null request throws IllegalArgumentException rather
		// than NullPointerException.
		if(eReq == null)
			throw new IllegalArgumentException("Entity request object cannot be null");
		if(requestor == null || requestor.equals(""))
			throw new IllegalArgumentException("requestor can not be null or empty");

		// A non-null node name selects node validation; otherwise the request is validated as
		// session-level.
		if(eReq.getNodeName() != null ){
			EntityRequest.validate_Node(eReq);
		} else {
			EntityRequest .validate_Session(eReq);
		}
		this.eReq = eReq;
		this.requestor = requestor;
	}

	/**
	 * Get the entity request that was sent
	 * @return an Entity request
	 */
	public EntityRequest getEntityRequest() {
		return eReq;
	}

	/**
	 * Get the requestor of the message
	 * @return requestor
	 */
	public String getRequestor() {
		return requestor;
	}
}
