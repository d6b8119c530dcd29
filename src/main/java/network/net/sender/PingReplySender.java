/*
 * Sends a pingReply message with no body on the stream given at construction. The message is a
 * four-byte big-endian byte count followed by the XML bytes. send builds the text with generateXML
 * and swallows every I/O failure, so the caller gets no sign that the write failed.
 */
package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;

import network.net.XMLProtocolGenerator;

public class PingReplySender extends AbstractSender {

	private DataOutputStream dataOutputStream = null;
		
	public PingReplySender(DataOutputStream dataOutputStream)
	{
		this.dataOutputStream = dataOutputStream;
	}

    public void send() {
        String xml;

        try {
            xml = generateXML();
            byte xmlBytes[] = xml.getBytes();
            dataOutputStream.writeInt(xmlBytes.length);
            dataOutputStream.flush();
            dataOutputStream.write(xmlBytes);
            dataOutputStream.flush();
        } catch (SocketException se) {
        } catch (IOException ioe) {
        }
    }

    public String generateXML() throws IOException {
        return XMLProtocolGenerator.generate("pingReply", null);
    }
	
    public String getSenderType()
	{
		return "pingReply";
	}	
}
