package execution.message;

import java.util.LinkedList;
import java.util.List;

import messaging.AbstractMessage;

/**
 * Basic message that is sent from the client module to
 * the home node server running the module being canceled.
 * It contains all the information about the module being canceled.
 * Specifically the sessionID, the moduleID, and the
 * instance IDs of the modules being canceled.
 */
public class CancelModuleMessage extends AbstractMessage
{
	/**
	 * Serialization id shared by every message class in this package; changing it breaks reading
	 * instances serialized with the old value.
	 */
	static final long serialVersionUID = 1L;

	private final String 			sessionID;
	private final String 			moduleID;
	private final String 			iteration;
	private final List<Integer>		instances;
	private final String 			requestor;

	/**
	 * This message is used to request that a module be canceled by the
	 * home node server responsible for running this modules sessionID.
	 * In the request, the module name and the instance ids of the
	 * modules to be canceled are passed to the server.
	 * 
	 * @param source Sending server
	 * @param sink Receiving home node server
	 * @param sessionID Sessions of the module
	 * @param moduleID The module to be canceled
	 * @param iteration Iteration of the module
	 * @param instances List of instances of the module to be canceled
	 * @param requestor Entity that made the request
	 */
	public CancelModuleMessage(	String 			source,
								String 			sink,
								String 			sessionID,
								String 			moduleID,
								String			iteration,
								List<Integer>	instances,
								String 			requestor)
	{
		super(source, sink, "cancelModule");
		// sessionID, moduleID and requestor must be non-null and non-empty; iteration is not
		// checked and may be null or empty.
		if ((sessionID == null) || sessionID.equals(""))
			throw new IllegalArgumentException("sessionID can not be null or empty");
		if ((moduleID == null) || moduleID.equals(""))
			throw new IllegalArgumentException("moduleID can not be null or empty");
		if ((requestor == null) || requestor.equals(""))
			throw new IllegalArgumentException("requestor can not be null or empty");

		this.sessionID 	= sessionID;
		this.moduleID 	= moduleID;
		this.iteration	= iteration;
		// Copies the caller's list, so later edits to that list do not change this message. A null
		// list fails in addAll; an empty list gives an empty message.
		this.instances = new LinkedList<Integer>();
		this.instances.addAll(instances);
		this.requestor 	= requestor;
	} // end of constructor CancelModuleMessage

	public String getSessionID()
	{
		return sessionID;
	}

	public String getModuleID()
	{
		return moduleID;
	}

	/**
	 * Returns the internal list itself, so edits through it change this message.
	 */
	public List<Integer> getInstances()
	{
		return instances;
	}

	public String getRequestor()
	{
		return requestor;
	}

	public String getIteration() {
		return iteration;
	}


} // end of class CancelModuleMessage
