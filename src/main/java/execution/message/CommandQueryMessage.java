package execution.message;

import entity.EntityRequest;

import messaging.AbstractMessage;

/**
 * Message to query for a command status sent to client server by Client rest/web service.
 * Must include a valid Entity Request, and requestor.
 *
 */
public class CommandQueryMessage extends AbstractMessage 
{
	static final long serialVersionUID = 1L;
	
	private final EntityRequest eReq;
	private final String requestor;

	public CommandQueryMessage(String source, String sink, 
						 	   EntityRequest eReq, String requestor) 
	{
		super(source, sink, "commandQuery");
		// Null is rejected here, before EntityRequest.validate_Instance sees the request. The
		// requestor must also be non-empty.
		if (eReq == null)
			throw new IllegalArgumentException("Entity request object cannot be null");
		if ((requestor == null) || requestor.equals(""))
			throw new IllegalArgumentException ("requestor can not be null or empty");
		
		// Runs before any field is set.
		EntityRequest.validate_Instance(eReq);
		this.eReq = eReq;
		this.requestor = requestor;
	}

	public EntityRequest getEntityRequest()
	{
		return eReq;
	}
	
	public String getRequestor() 
	{
		return requestor;
	}
	
}
