/*
 * Wraps a Message object in a messageTransfer XML message and writes it as one length-prefixed
 * frame. Conversion of the Message into XML happens inside DataObject and XMLProtocolGenerator.
 */
package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import messaging.Message;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.XMLProtocolGenerator;

public class MessageSender extends AbstractSender
{
	private Communicator communicator = null;
	private Acceptor acceptor = null;
	private DataOutputStream dataOutputStream = null;
	private OutputStream rawSocketStream = null;
	
	private final Message messageToSend;
	
	public MessageSender(Communicator communicator,Acceptor acceptor,DataOutputStream dataOutputStream,OutputStream rawSocketStream,Message messageToSend)
	{
		this.communicator = communicator;
		this.acceptor = acceptor;
		this.dataOutputStream = dataOutputStream;
		this.rawSocketStream = rawSocketStream;
		this.messageToSend = messageToSend;
	}
	
	public void send()
	{
		try
		{
			// The int written first is the byte count of the XML in the default charset, not its
			// character count.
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
		// The whole Message is handed over as the single field under the key message.
		dataObjects.add(new DataObject("message",messageToSend));
		
		return XMLProtocolGenerator.generate("messageTransfer",dataObjects);
	}
	
	@Override
	public String getSenderType()
	{
		return "messageTransfer";
	}
}
