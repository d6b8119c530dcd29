/*
 * Writes a goodBye message with no data fields as one length-prefixed XML frame, ignoring every
 * I/O failure.
 */
package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;

import network.net.XMLProtocolGenerator;

public class GoodByeSender extends AbstractSender
{
	private DataOutputStream dataOutputStream = null;
	
	public GoodByeSender(DataOutputStream dataOutputStream)
	{
		this.dataOutputStream = dataOutputStream;
	}

	public void send()
	{
		try
		{
			String xml = generateXML();	
			byte xmlBytes[] = xml.getBytes();
			
			dataOutputStream.writeInt(xmlBytes.length);
			dataOutputStream.flush();
			dataOutputStream.write(xmlBytes);
			dataOutputStream.flush();
		}
		catch (SocketException ex)
		{
		}
		catch(IOException ex)
		{
		}
	}
	
	public String generateXML() throws IOException
	{
		// Null is passed in place of a data list, so the message carries only its type.
		return XMLProtocolGenerator.generate("goodBye",null);
	}
	
	@Override
	public String getSenderType()
	{
		return "goodBye";
	}
}
