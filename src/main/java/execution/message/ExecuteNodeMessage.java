package execution.message;

import messaging.AbstractMessage;

/**
 * Basic message that is sent from a client module to
 * a home server node that is tasked with running a
 * particular node within a workflow.  This node is 
 * represented by the execution node xml string passed
 * in the message.
 */
public class ExecuteNodeMessage extends AbstractMessage
{
	static final long serialVersionUID = 1L;

	private final String executionNodeXML;
	private final String homeServerName;
	private final int homeServerPort;
	private final String iteration;

	public ExecuteNodeMessage(String source,
								  String sink,
								  String executionNodeXML,
								  String iteration,
								  String homeServerName,
								  int homeServerPort)
	{
		super(source, sink, "executeNode");
		// The XML and home server name must be non-empty; iteration is not checked and may be
		// null.
		if ((executionNodeXML == null) || executionNodeXML.equals(""))
			throw new IllegalArgumentException("The execution node xml can not be null or empty");
		if ((homeServerName == null) || homeServerName.equals(""))
			throw new IllegalArgumentException("The home server name can not be null or empty");
		// Accepts 1 to 65535, the valid TCP/UDP port range. For example 0, -1 and 65536 are all
		// rejected, while 65535 passes.
		if ((0 >= homeServerPort) || (homeServerPort > 65535))
			throw new IllegalArgumentException("Home Server Port number must be 0 < portNumber <= 65535");

		this.executionNodeXML = executionNodeXML;
		this.iteration = iteration;
		this.homeServerName = homeServerName;
		this.homeServerPort = homeServerPort;
	}

	public String getExecutionNodeXML()
	{
		return executionNodeXML;
	}

	public String getHomeServerName()
	{
		return homeServerName;
	}

	public int getHomeServerPort()
	{
		return homeServerPort;
	}

	public String getIteration() {
		return iteration;
	}
}
