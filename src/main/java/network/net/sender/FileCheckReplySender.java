/*
 * Builds and sends a fileCheckReply message. The message carries the request uuid, the path, and a
 * FileCheck built for that path on this side. A write or generation failure is reported to the
 * acceptor as a ProblemReply tagged with the same uuid.
 */
package network.net.sender;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.FileCheck;
import network.net.ProblemReply;
import network.net.XMLProtocolGenerator;

public class FileCheckReplySender extends AbstractSender
{
	private Communicator communicator = null;
	private Acceptor acceptor = null;
	private DataOutputStream dataOutputStream = null;
	
	private String path = null;
	private boolean reply = false;
	private String uuid = null;
	private List<String> enabledOperations = null;

	public FileCheckReplySender(Communicator communicator,Acceptor acceptor,DataOutputStream out,String uuid,String path,List<String> enabledOperations)
	{
		this.communicator = communicator;
		this.acceptor = acceptor;
		this.dataOutputStream = out;
		this.uuid = uuid;
		this.path = path;
		this.reply = reply;
		this.enabledOperations = enabledOperations;
	}

	public String generateXML() throws IOException
	{
		List<DataObject> dataObjects = new LinkedList<DataObject>();
		dataObjects.add(new DataObject("uuid",uuid));
		dataObjects.add(new DataObject("path",path));
		
		FileCheck fileCheck = null;
		// A null list is passed on as null. Otherwise the operations are copied into a TreeSet,
		// which sorts them and drops duplicates. For example, [write, read, read] becomes {read,
		// write}.
		if (enabledOperations == null)
		{
			fileCheck = new FileCheck(new File(path),null);
		}
		else
		{
			fileCheck = new FileCheck(new File(path),new TreeSet<String>(enabledOperations));
		}
		dataObjects.add(new DataObject("fileCheck",fileCheck));

		return XMLProtocolGenerator.generate("fileCheckReply",dataObjects);
	}
	
	public void send()
	{
		try
		{
			// Framing is the same as for every sender: an int byte count, then the XML bytes.
			String xml = generateXML();	
			byte xmlBytes[] = xml.getBytes();
			
			dataOutputStream.writeInt(xmlBytes.length);
			dataOutputStream.flush();
			dataOutputStream.write(xmlBytes);
			dataOutputStream.flush();
		}
		catch(IOException ex)
		{
			ProblemReply pr = new ProblemReply("ioException",ex.toString(),communicator.getID());
			acceptor.communicatorProblemReply(communicator,uuid,pr);
		}
	}
	
	@Override
	public String getSenderType()
	{
		return "fileCheckReply";
	}
}
