package execution.message;

import entity.EntityRequest;

import messaging.AbstractMessage;

/**
 * Message to send result from query for a command status sent 
 * to client server by Client rest/web service.
 * The message will include a valid Entity Request, the result of 
 * the query (coming from the client server) and the requestor for who.
 *
 */
public class CommandQueryResultMessage extends AbstractMessage 
{
	static final long serialVersionUID = 1L;
	
	private final EntityRequest eReq;
	private final String requestor;
	private final String command;

	public CommandQueryResultMessage(String source, String sink, 
							EntityRequest eReq, String requestor,String command) 
	{
		super(source, sink, "commandQueryResult");
		// Unlike CommandQueryMessage, eReq gets no explicit null check; it goes straight to
		// EntityRequest.validate_Instance.
		if ((requestor == null) || requestor.equals(""))
			throw new IllegalArgumentException ("requestor can not be null or empty");
		
		EntityRequest.validate_Instance(eReq);
		this.eReq = eReq;
		this.requestor = requestor;
		// command is stored without any check and may be null or empty.
		this.command = command;
	}

	public EntityRequest getEntityRequest()
	{
		return eReq;
	}
	
	public String getRequestor() 
	{
		return requestor;
	}
	
	public String getCommand() {
		return command;
	}
	
}
