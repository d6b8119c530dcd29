/*
 * Sends the web client's ID as a one-field clientInfo XML message, framed by its byte length.
 */
package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.XMLProtocolGenerator;

public class ClientInfoSender extends AbstractSender
{
	private Communicator communicator = null;
	private Acceptor acceptor = null;
	private DataOutputStream dataOutputStream = null;
	private String webClientID;

	public ClientInfoSender(Communicator communicator,Acceptor acceptor,DataOutputStream dataOutputStream,String webClientID)
	{
		this.communicator = communicator;
		this.acceptor = acceptor;
		this.dataOutputStream = dataOutputStream;
		this.webClientID = webClientID;
	}
	
	@Override
	public String getSenderType()
	{
		return "clientInfo";
	}
	
	public void send()
	{
		try
		{
			// Each frame is a 4-byte big-endian length followed by the XML bytes in the platform's
			// default charset. For example, 120 XML bytes become 00 00 00 78 followed by those 120
			// bytes.
			String xml = generateXML();	
			byte xmlBytes[] = xml.getBytes();
			
			dataOutputStream.writeInt(xmlBytes.length);
			dataOutputStream.flush();
			dataOutputStream.write(xmlBytes);
			dataOutputStream.flush();
		}
		catch(IOException ex)
		{
		}
	}
	
	public String generateXML() throws IOException
	{
		List<DataObject> dataObjects = new LinkedList<DataObject>();
		dataObjects.add(new DataObject("webClientId",webClientID));
		
		return XMLProtocolGenerator.generate("clientInfo",dataObjects);
	}
}
