package execution.message;

import data.module.ModuleGroup;

import messaging.AbstractMessage;

/**
 * Basic message that is sent from the client module to
 * the home node server running the given workflow
 * represented by a module group.
 * It contains all the information about the workflow being
 * run.  This includes the temporary key to the repository,
 * so that the module does not have to be downloaded on the 
 * server.  It will be downloaded by the receiving client 
 * server.
 */
public class ExecuteWorkflowMessage extends AbstractMessage
{
	static final long serialVersionUID = 1L;

	/**
	 * The ModuleGroup is held by reference, so changes made to it after construction show in the
	 * message.
	 */
	private final ModuleGroup 	workflow;
	private final String 		tempKey;
	private final String		requestor;
	private final String		email;
	private final String		fileName;

	public ExecuteWorkflowMessage(String 		source,
								  	String 			sink,
								  	ModuleGroup 	workflow,
								  	String 			tempKey,
								  	String 			requestor,
								  	String  		fileName,
								  	String          email)
	{
		super(source, sink, "executeWorkflow");
		// Only null is rejected: empty strings pass for tempKey, requestor and fileName, unlike
		// the other messages here. email is not checked at all.
		if (workflow == null)
			throw new IllegalArgumentException("Workflow can not be null");
		if (tempKey == null)
			throw new IllegalArgumentException("Temp Key can not be null");
		if (requestor == null)
			throw new IllegalArgumentException("Requestor can not be null");
		if (fileName == null)
			throw new IllegalArgumentException("File Name can not be null");

		this.workflow 	= workflow;
		this.tempKey	= tempKey;
		this.requestor 	= requestor;
		this.fileName   = fileName;
		this.email      = email;
	}
	
	
	public String getEmail(){
	    return email;
	}
	
	public String getFileName()
	{
		return fileName;
	}

	public String getRequestor()
	{
		return requestor;
	}

	/**
	 * Static, so it always returns 1 whatever the instance.
	 */
	public static long getSerialVersionUID()
	{
		return serialVersionUID;
	}

	public String getTempKey()
	{
		return tempKey;
	}

	public ModuleGroup getWorkflow()
	{
		return workflow;
	}

}
