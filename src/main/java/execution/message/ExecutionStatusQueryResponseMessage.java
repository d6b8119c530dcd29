package execution.message;

import entity.EntityRequest;

import messaging.AbstractMessage;

/**
 * Reply carrying one execution node's status as XML, stamped with the time it was built.
 */
public class ExecutionStatusQueryResponseMessage extends AbstractMessage {

	static final long serialVersionUID = 1L;
	private final EntityRequest eReq;
	private final String requestor;
	private String execStatusXML;
	private final long timestamp;

	/**
	 * A message for the execution status of an execution node
	 * @param source - the source of the message
	 * @param sink - the sink of the message
	 * @param eReq - an Entity Request of the execution node
	 * @param requestor - the requestor of the message
	 * @param execStatusXML - the execution status of the execution node (in XML form)
	 */
	public ExecutionStatusQueryResponseMessage(String source, String sink, EntityRequest eReq, String requestor, String execStatusXML) {
		super(source, sink, "execStatusQueryResponse");
		if(requestor == null || requestor.equals(""))
			throw new IllegalArgumentException("requestor can not be null or empty");
		// Always validated as a node request, unlike the query, which may instead be
		// session-level.
		EntityRequest.validate_Node(eReq);
		// Taken when this message is built on the sending side, not when it is received.
		this.timestamp = System.currentTimeMillis();
		this.eReq = eReq;
		this.requestor = requestor;
		// The status XML is stored unchecked and may be null.
		this.execStatusXML = execStatusXML;
	}

	/**
	 * Get the Entity Request (that was sent)
	 * @return an Entity Request
	 */
	public EntityRequest getEntityRequest() {
		return eReq;
	}

	/**
	 * Get the message requestor
	 * @return requestor
	 */
	public String getRequestor() {
		return requestor;
	}

	/**
	 * Get the Execution Status in XML form of the execution node
	 * @return Execution Status XML
	 */
	public String getExecStatusXML() {
		return execStatusXML;
	}

	/**
	 * Get the timestamp of the message
	 * @return timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

}
