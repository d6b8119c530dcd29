/*
 * Sends a getFile request naming a source and a sink, with an update flag and this side's path
 * separator. The message goes out as one length-prefixed XML frame. If writing fails, an
 * ioException ProblemReply is passed to the acceptor under the request uuid, so the waiting
 * request can be failed.
 */
package network.net.sender;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.ProblemReply;
import network.net.XMLProtocolGenerator;

public class GetFileSender extends AbstractSender
{
	private Communicator communicator = null;
	private Acceptor acceptor = null;
	private DataOutputStream dataOutputStream = null;
	private String source = null;
	private String sink = null;
	private String uuid = null;
	private boolean updateFlag = false;

	public GetFileSender(Communicator communicator,Acceptor acceptor,DataOutputStream dataOutputStream,String source,String sink,String uuid,boolean updateFlag)
	{
		this.communicator = communicator;
		this.acceptor = acceptor;
		this.dataOutputStream = dataOutputStream;
		this.source = source;
		this.sink = sink;
		this.uuid = uuid;
		this.updateFlag = updateFlag;
	}
	
	public void send()
	{
		try
		{
			String xml = generateXML();
			
			byte xmlBytes[] = xml.getBytes();
			// Layout: a 4-byte big-endian length, then exactly that many XML bytes.
			dataOutputStream.writeInt(xmlBytes.length);
			dataOutputStream.flush();
			dataOutputStream.write(xmlBytes);
			dataOutputStream.flush();
		}
		catch(IOException ex)
		{
			ProblemReply pr = new ProblemReply("ioException",ex.toString(),communicator.getID());
			acceptor.communicatorProblemReply(communicator,uuid, pr);
		}
	}
	
	public String generateXML() throws IOException
	{
		List<DataObject> dataObjects = new LinkedList<DataObject>();
		dataObjects.add(new DataObject("uuid",uuid));
		dataObjects.add(new DataObject("update",updateFlag));
		dataObjects.add(new DataObject("source",source));
		dataObjects.add(new DataObject("sink",sink));
		// File.separator comes from this JVM: "/" on Unix-like systems, "\" on Windows.
		dataObjects.add(new DataObject("fileSeparator",File.separator));
		
		return XMLProtocolGenerator.generate("getFile",dataObjects);
	}
	
	@Override
	public String getSenderType()
	{
		return "getFile";
	}
}
