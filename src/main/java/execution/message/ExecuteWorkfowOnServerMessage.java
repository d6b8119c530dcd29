package execution.message;

import messaging.AbstractMessage;

/**
 * Basic message that is sent from the client module to
 * the home node server running the given workflow
 * represented by XML.
 * It contains all the information about the workflow being
 * run: the workflow XML, the unmodified XML, the session id,
 * the requestor, the file name and the email.
 */
public class ExecuteWorkfowOnServerMessage extends AbstractMessage 
{
	static final long serialVersionUID = 1L;
	
	private final String 		unmodifiedXML;
	private final String 		sessionId;
	private final String		requestor;
	private final String		email;
	private final String		fileName;
	/**
	 * Not final so setWorkflowXML can replace it; unmodifiedXML stays final and keeps the XML as
	 * first given.
	 */
	private String workflowXML;
	
	public ExecuteWorkfowOnServerMessage(String source, String sink, 
								  	String workflowXML, String unmodifiedXML,
								  	String sessionID, String requestor, 
								  	String fileName, String email) 
	{
		super(source, sink, "executeWorkflowOnServer");
		// Only nulls are rejected and empty strings pass. sessionID is not checked at all,
		// although getSessionId returns it, and email may be null.
		if (workflowXML == null)
			throw new IllegalArgumentException("Workflow XML can not be null");
		if (unmodifiedXML == null)
			throw new IllegalArgumentException("Unmodified Workflow XML can not be null");
		if (requestor == null)
			throw new IllegalArgumentException("Requestor can not be null");
		if (fileName == null)
			throw new IllegalArgumentException("File Name can not be null");

		this.workflowXML = workflowXML;
		this.unmodifiedXML	= unmodifiedXML;
		this.sessionId = sessionID;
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
		
	public String getSessionId() 
	{
		return sessionId;
	}

	public String getUnmodifiedXML() 
	{
		return unmodifiedXML;
	}
	
	public String getWorkflowXML() 
	{
		return workflowXML;
	}
	
	/**
	 * No null check here, so workflowXML can become null after construction even though the
	 * constructor rejects null.
	 */
	public void setWorkflowXML(String xml)
	{
		workflowXML = xml;
	}

}
