/*
 * Sends a fileCheck request carrying a uuid, a path and, when given, a list of enabled operations.
 * The message is one length-prefixed XML frame. An IOException is printed and then reported to the
 * acceptor as a ProblemReply under the same uuid.
 */
package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.ProblemReply;
import network.net.XMLProtocolGenerator;

public class FileCheckSender extends AbstractSender
{
	private Communicator communicator = null;
	private Acceptor acceptor = null;
	private DataOutputStream dataOutputStream = null;
	
	private String uuid = null;
	private String path = null;
	private List<String> enabledOperations = null;

	public FileCheckSender(Communicator communicator,Acceptor acceptor,DataOutputStream dataOutputStream,String uuid,String path,List<String> enabledOperations)
	{
		this.communicator = communicator;
		this.acceptor = acceptor;
		this.dataOutputStream = dataOutputStream;
		this.uuid = uuid;
		this.path = path;
		this.enabledOperations = enabledOperations;
	}
	
	public void send()
	{
		try
		{
			// Frame layout is a 4-byte length followed by that many default-charset XML bytes.
			String xml = generateXML();	
			byte xmlBytes[] = xml.getBytes();
			
			dataOutputStream.writeInt(xmlBytes.length);
			dataOutputStream.flush();
			dataOutputStream.write(xmlBytes);
			dataOutputStream.flush();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			ProblemReply pr = new ProblemReply("ioException",ex.toString(),communicator.getID());
			acceptor.communicatorProblemReply(communicator,uuid,pr);
		}
	}
	
	public String generateXML()
	{
		List<DataObject> dataObjects = new LinkedList<DataObject>();
		dataObjects.add(new DataObject("uuid",uuid));
		dataObjects.add(new DataObject("path",path));
		
		// The list goes out under the key enabledOptions. With a null list the element is left out
		// entirely rather than sent empty.
		if (enabledOperations != null)
		{
			dataObjects.add(DataObject.createStringListDataObject("enabledOptions",enabledOperations));
		}
		
		return XMLProtocolGenerator.generate("fileCheck",dataObjects);
	}
	
	@Override
	public String getSenderType()
	{
		return "fileCheck";
	}
}
