/*
 * Sends a ping message with no body on the stream given at construction, as a four-byte byte count
 * and then the XML bytes. getSenderType names the same message type. send swallows any I/O
 * failure, so the caller does not notice a closed socket.
 */
package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;

import network.net.XMLProtocolGenerator;

public class PingSender extends AbstractSender {

	private DataOutputStream dataOutputStream = null;
		
	public PingSender(DataOutputStream dataOutputStream)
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
        return XMLProtocolGenerator.generate("ping", null);
    }
	
    public String getSenderType()
	{
		return "ping";
	}	
}
